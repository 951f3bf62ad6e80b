package com.brinotro.xdddev.jia.protocol;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.entity.Account;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.net.Base64;
import com.brinotro.xdddev.jia.util.LogUtils;
import com.brinotro.xdddev.jia.util.push.AbstractPushManager;

import java.util.Map;

import org.json.JSONObject;

/**
 * Signing in with a login name (mobile, e-mail or number) and password, signing out, and asking
 * for a password reset by e-mail.
 */
public class AccountProtocol extends JSONProtocol {

    private static final String URL_SIGN_IN = "signin";
    private static final String URL_SIGN_OUT = "s/signout";
    private static final String URL_RESET_PASSWORD = "password/reset";

    private static final int TYPE_SIGN_IN = 1;
    private static final int TYPE_SIGN_OUT = 2;
    private static final int TYPE_RESET_PASSWORD = 3;

    /** The account is already signed in on this device (SignInActivity offers to go home). */
    private static final int CODE_ALREADY_SIGNED_IN = 20020;

    private final int mType;
    private String mLoginName;
    private String mPassword;
    private String mEmail;

    private String mUserId;
    private String mToken;

    private AccountProtocol(int type) {
        mType = type;
        this.method = Method.POST;
        // Only signing out needs the token; the others are for someone not signed in.
        this.needAuth = type == TYPE_SIGN_OUT;
    }

    /**
     * Signs in and fetches the profile; only when both succeed is the account stored as the
     * current one (AccountDao.getCurrent) with its profile in ProfileDao. Signing in to the
     * account that is already current fails with 20020.
     */
    public static AccountProtocol signIn(String loginName, String password) {
        AccountProtocol protocol = new AccountProtocol(TYPE_SIGN_IN);
        protocol.mLoginName = loginName == null ? "" : loginName.trim();
        protocol.mPassword = password;
        return protocol;
    }

    /**
     * Ends the current sign-in: the account stays in the list without its token, and the push and
     * publishing services stop.
     */
    public static AccountProtocol signOut() {
        return new AccountProtocol(TYPE_SIGN_OUT);
    }

    /**
     * Mails a new password to the account with this e-mail; 404 when there is none.
     */
    public static AccountProtocol resetPassword(String email) {
        AccountProtocol protocol = new AccountProtocol(TYPE_RESET_PASSWORD);
        protocol.mEmail = email;
        return protocol;
    }

    @Override
    protected String getURL() {
        switch (mType) {
        case TYPE_SIGN_IN:
            return XddApp.SYSTEM_HOST + URL_SIGN_IN;
        case TYPE_SIGN_OUT:
            return XddApp.SYSTEM_HOST + URL_SIGN_OUT;
        case TYPE_RESET_PASSWORD:
            return XddApp.SYSTEM_HOST + URL_RESET_PASSWORD;
        default:
            return null;
        }
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        if (mType == TYPE_SIGN_IN) {
            params.put("loginName", mLoginName);
            params.put("passwd", mPassword);
            params.put("device", android.os.Build.MODEL);
        } else if (mType == TYPE_RESET_PASSWORD) {
            params.put("email", mEmail);
        }
    }

    @Override
    public void execute() throws Exception {
        if (mType == TYPE_SIGN_IN) {
            executeSignIn();
        } else if (mType == TYPE_SIGN_OUT) {
            executeSignOut();
        } else {
            super.execute();
        }
    }

    private void executeSignIn() throws Exception {
        super.execute();
        if (mUserId == null || mUserId.length() == 0 || mToken == null || mToken.length() == 0) {
            throw new XddException(30000, "Sign-in answer without user or token");
        }
        Account current = AccountDao.getCurrent();
        if (current != null && mUserId.equals(current.userid) && current.token != null
                && current.token.length() > 0 && ProfileDao.getCurrent() != null) {
            throw new XddException(CODE_ALREADY_SIGNED_IN, "Already signed in as " + mUserId);
        }

        // The profile is fetched with the new token before the account is stored, so a failure
        // here leaves the previous sign-in untouched.
        checkCancel();
        byte[] idAndToken = (mUserId + ":" + mToken).getBytes();
        ProfileProtocol profileProtocol = ProfileProtocol.getFetchProtocol();
        profileProtocol.setAuthHeader("Basic " + Base64.encode(idAndToken, 0, idAndToken.length));
        profileProtocol.execute();
        checkCancel();

        Account account = new Account(mUserId, mToken, mLoginName);
        account.status = Account.STATUS_ACTIVE;
        AccountDao.updateAccount(account);
        LogUtils.i("Signed in as " + mUserId);
        XddApp.startPushAlarm();
    }

    private void executeSignOut() throws Exception {
        try {
            super.execute();
        } catch (XddException e) {
            // A token the server no longer accepts is signed out already.
            if (e.getCode() != 401) {
                throw e;
            }
        }
        // stop() starts the push service first when it is not running, so it is only called on a
        // running one.
        if (AbstractPushManager.isStarted()) {
            AbstractPushManager.stop();
        }
        XddApp.stopPushAlarm();
        XddApp.stopPublishService();
        AccountDao.clean();
    }

    @Override
    protected void handleJson(JSONObject object) throws Exception {
        if (mType == TYPE_SIGN_IN) {
            JSONObject data = object.optJSONObject("data");
            if (data != null) {
                mUserId = data.optString("userId");
                mToken = data.optString("token");
            }
        }
    }
}
