/*
 * Builds one of eight password or security-question requests, chosen by the type its factory
 * method sets. The constructor fixes the HTTP method and whether the token is sent, getURL and
 * getParams turn the type into a path and a body, and handleJson reads the answer. Question lists
 * are kept for getQuesListResult. The answer to either password reset is stored as the signed-in
 * account, and the push alarm is started. After questions are set, execute also fetches the
 * profile.
 */
package com.brinotro.xdddev.jia.protocol;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.entity.Account;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Password and security questions. A question with its answer travels as one string,
 * "question\nanswer"; the questions of an account asked for by login name come without answers.
 * A password reset answers as sign-in does and signs the account in.
 */
public class AccountSecurityProtocol extends JSONProtocol {

    private static final String URL_SYS_QUESTIONS = "security/questions";
    private static final String URL_ME_QUESTIONS = "s/me/security/questions";
    private static final String URL_USER_QUESTIONS = "security/questions/user";
    private static final String URL_VERIFY_QUESTIONS = "security/questions/verify";
    private static final String URL_RESET_BY_QUESTIONS = "security/password/reset";
    private static final String URL_ME_PASSWORD = "s/me/password";
    private static final String URL_RESET_BY_MOBILE = "password/reset/mobile";

    private static final int TYPE_SYS_QUESTIONS = 1;
    private static final int TYPE_ME_QUESTIONS = 2;
    private static final int TYPE_SET_ME_QUESTIONS = 3;
    private static final int TYPE_USER_QUESTIONS = 4;
    private static final int TYPE_VERIFY_QUESTIONS = 5;
    private static final int TYPE_RESET_BY_QUESTIONS = 6;
    private static final int TYPE_CHANGE_PASSWORD = 7;
    private static final int TYPE_RESET_BY_MOBILE = 8;

    private final int mType;
    private String mLoginName;
    private String mPassword;
    private String mNewPassword;
    private String mCode;
    private List<String> mQuestions;

    /**
     * Starts as an empty list so getQuesListResult never returns null. handleJson replaces the
     * whole list rather than adding to it.
     */
    private List<String> mQuesListResult = new ArrayList<String>();

    private AccountSecurityProtocol(int type) {
        mType = type;
        // GET for the three question reads, PUT for setting one's own questions and changing the
        // password, and POST for verifying questions and for both password resets.
        switch (type) {
        case TYPE_SYS_QUESTIONS:
        case TYPE_ME_QUESTIONS:
        case TYPE_USER_QUESTIONS:
            this.method = Method.GET;
            break;
        case TYPE_SET_ME_QUESTIONS:
        case TYPE_CHANGE_PASSWORD:
            this.method = Method.PUT;
            break;
        default:
            this.method = Method.POST;
            break;
        }
        // Only the signed-in user's own operations send the token. The others name the account by
        // login name or mobile, so they work for someone who is not signed in.
        this.needAuth = type == TYPE_ME_QUESTIONS || type == TYPE_SET_ME_QUESTIONS || type == TYPE_CHANGE_PASSWORD;
    }

    /**
     * The questions a user can choose from.
     */
    public static AccountSecurityProtocol getSysSecurityQuestions() {
        return new AccountSecurityProtocol(TYPE_SYS_QUESTIONS);
    }

    /**
     * The signed-in user's questions with their answers; 403 for a wrong password.
     */
    public static AccountSecurityProtocol getMeSecurityQuestions(String password) {
        AccountSecurityProtocol protocol = new AccountSecurityProtocol(TYPE_ME_QUESTIONS);
        protocol.mPassword = password;
        return protocol;
    }

    public static AccountSecurityProtocol setMeSecurityQuestions(String password, List<String> questions) {
        AccountSecurityProtocol protocol = new AccountSecurityProtocol(TYPE_SET_ME_QUESTIONS);
        protocol.mPassword = password;
        protocol.mQuestions = questions;
        return protocol;
    }

    /**
     * The questions (without answers) of the account with this login name; 400 for an empty name,
     * 403 when there is no such account.
     */
    public static AccountSecurityProtocol getUserQuestions(String loginName) {
        AccountSecurityProtocol protocol = new AccountSecurityProtocol(TYPE_USER_QUESTIONS);
        protocol.mLoginName = loginName;
        return protocol;
    }

    public static AccountSecurityProtocol verifySecurityQuestions(String loginName, List<String> questions) {
        AccountSecurityProtocol protocol = new AccountSecurityProtocol(TYPE_VERIFY_QUESTIONS);
        protocol.mLoginName = loginName;
        protocol.mQuestions = questions;
        return protocol;
    }

    public static AccountSecurityProtocol resetPwdBySecurityQuestions(String loginName, String newPassword,
            List<String> questions) {
        AccountSecurityProtocol protocol = new AccountSecurityProtocol(TYPE_RESET_BY_QUESTIONS);
        protocol.mLoginName = loginName;
        protocol.mNewPassword = newPassword;
        protocol.mQuestions = questions;
        return protocol;
    }

    /**
     * Changes the signed-in user's password; 403 when the current one is wrong.
     */
    public static AccountSecurityProtocol changePwd(String password, String newPassword) {
        AccountSecurityProtocol protocol = new AccountSecurityProtocol(TYPE_CHANGE_PASSWORD);
        protocol.mPassword = password;
        protocol.mNewPassword = newPassword;
        return protocol;
    }

    /**
     * Sets a new password for the account of the mobile number, with the code sent by
     * MobileBindProtocol.sendSMS(mobile, true).
     */
    public static AccountSecurityProtocol resetPwdByMobileCode(String mobile, String code, String newPassword) {
        AccountSecurityProtocol protocol = new AccountSecurityProtocol(TYPE_RESET_BY_MOBILE);
        protocol.mLoginName = mobile;
        protocol.mCode = code;
        protocol.mNewPassword = newPassword;
        return protocol;
    }

    /**
     * The questions a question request returned; empty before it has run.
     */
    public List<String> getQuesListResult() {
        return mQuesListResult;
    }

    @Override
    protected String getURL() {
        String path;
        switch (mType) {
        case TYPE_SYS_QUESTIONS:
            path = URL_SYS_QUESTIONS;
            break;
        // Reading and setting one's own questions share a path and differ only by method, GET or
        // PUT.
        case TYPE_ME_QUESTIONS:
        case TYPE_SET_ME_QUESTIONS:
            path = URL_ME_QUESTIONS;
            break;
        case TYPE_USER_QUESTIONS:
            path = URL_USER_QUESTIONS;
            break;
        case TYPE_VERIFY_QUESTIONS:
            path = URL_VERIFY_QUESTIONS;
            break;
        case TYPE_RESET_BY_QUESTIONS:
            path = URL_RESET_BY_QUESTIONS;
            break;
        case TYPE_CHANGE_PASSWORD:
            path = URL_ME_PASSWORD;
            break;
        case TYPE_RESET_BY_MOBILE:
            path = URL_RESET_BY_MOBILE;
            break;
        default:
            return null;
        }
        return XddApp.SYSTEM_HOST + path;
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        // For a mobile reset, mLoginName holds the mobile number, so it goes out under "mobile";
        // every other type uses "loginName". The value is trimmed in both cases.
        if (mLoginName != null) {
            params.put(mType == TYPE_RESET_BY_MOBILE ? "mobile" : "loginName", mLoginName.trim());
        }
        // Changing the password always sends the current one as "oldPasswd", even when it is null.
        // Every other type sends a non-null current password as "passwd".
        if (mType == TYPE_CHANGE_PASSWORD) {
            params.put("oldPasswd", mPassword);
        } else if (mPassword != null) {
            params.put("passwd", mPassword);
        }
        // The key for the new password depends on the type. Changing the password sends it as
        // "passwd", beside "oldPasswd" from above. The resets send it as "newPasswd", so "passwd"
        // never carries two values.
        if (mNewPassword != null) {
            params.put(mType == TYPE_CHANGE_PASSWORD ? "passwd" : "newPasswd", mNewPassword);
        }
        if (mCode != null) {
            params.put("vcode", mCode.trim());
        }
        // Each entry is one "question\nanswer" string, or a bare question where there is no
        // answer. The list is passed on as given.
        if (mQuestions != null) {
            params.put("questions", mQuestions);
        }
    }

    @Override
    public void execute() throws Exception {
        // The profile is fetched only after the request succeeds; a failure in super.execute skips
        // it.
        super.execute();
        // The profile tells whether questions are set, which the security screen shows.
        if (mType == TYPE_SET_ME_QUESTIONS) {
            ProfileProtocol.getFetchProtocol().execute();
        }
    }

    @Override
    protected void handleJson(JSONObject object) throws Exception {
        // "data" is an array for the question lists and an object for the resets. org.json's
        // optJSONArray and optJSONObject each return null for the other shape, so at most one of
        // the two branches runs.
        JSONArray data = object.optJSONArray("data");
        if (data != null) {
            mQuesListResult = parseStringArray(data);
        }
        JSONObject signIn = object.optJSONObject("data");
        // Only the two password resets sign the account in. Sign-in's checks for an empty user id
        // or token are not repeated here, and optString yields "" for a missing key.
        if (signIn != null && (mType == TYPE_RESET_BY_QUESTIONS || mType == TYPE_RESET_BY_MOBILE)) {
            AccountDao.updateAccount(new Account(signIn.optString("userId"), signIn.optString("token"), mLoginName.trim()));
            XddApp.startPushAlarm();
        }
    }
}
