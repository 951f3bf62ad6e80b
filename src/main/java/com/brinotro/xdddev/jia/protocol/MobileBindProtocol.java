package com.brinotro.xdddev.jia.protocol;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.entity.User;

import java.util.Map;

import org.json.JSONObject;

/**
 * Verification codes sent by SMS: binding a mobile number to the signed-in account, and proving
 * the number of an account whose password is to be reset (the reset then goes through
 * AccountSecurityProtocol.resetPwdByMobileCode with the same code).
 */
public class MobileBindProtocol extends JSONProtocol {

    private static final String URL_BIND_CODE = "s/vcode/bindmobile";
    private static final String URL_BIND = "s/me/mobile";
    private static final String URL_RESET_CODE = "vcode/resetpwd";
    private static final String URL_RESET_VERIFY = "vcode/resetpwd/verify";

    private static final int TYPE_SEND_SMS = 1;
    private static final int TYPE_BIND = 2;

    /** Codes the binding screens show their own alerts for. */
    private static final int CODE_INVALID_MOBILE = 20009;
    private static final int CODE_MOBILE_BOUND = 20010;
    private static final int CODE_MISSING_MOBILE = 20011;

    private final int mType;
    private final boolean mIsReset;
    private final String mMobile;
    private String mCode;

    private MobileBindProtocol(int type, String mobile, boolean isReset) {
        mType = type;
        mMobile = mobile == null ? "" : mobile.trim();
        mIsReset = isReset;
        if (type == TYPE_BIND && !isReset) {
            this.method = Method.PUT;
        } else {
            this.method = Method.POST;
        }
        this.needAuth = !isReset;
    }

    /**
     * Sends a code for binding the number to the signed-in account.
     */
    public static MobileBindProtocol sendSMS(String mobile) {
        return new MobileBindProtocol(TYPE_SEND_SMS, mobile, false);
    }

    /**
     * With isReset, sends a code to the number of an account for a password reset (404 when no
     * account has it, 400 for a malformed number); otherwise the same as sendSMS(mobile).
     */
    public static MobileBindProtocol sendSMS(String mobile, boolean isReset) {
        return new MobileBindProtocol(TYPE_SEND_SMS, mobile, isReset);
    }

    /**
     * Binds the number with the code it received; the stored profile gets the new number.
     */
    public static MobileBindProtocol bindMobile(String mobile, String code) {
        MobileBindProtocol protocol = new MobileBindProtocol(TYPE_BIND, mobile, false);
        protocol.mCode = code;
        return protocol;
    }

    /**
     * With isReset, checks the reset code without using it up; otherwise verifying the code is
     * binding the number.
     */
    public static MobileBindProtocol verifyCode(String mobile, boolean isReset, String code) {
        MobileBindProtocol protocol = new MobileBindProtocol(TYPE_BIND, mobile, isReset);
        protocol.mCode = code;
        return protocol;
    }

    @Override
    protected String getURL() {
        if (mType == TYPE_SEND_SMS) {
            return XddApp.SYSTEM_HOST + (mIsReset ? URL_RESET_CODE : URL_BIND_CODE);
        }
        return XddApp.SYSTEM_HOST + (mIsReset ? URL_RESET_VERIFY : URL_BIND);
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        params.put("mobile", mMobile);
        if (mType == TYPE_BIND && mCode != null) {
            params.put("vcode", mCode.trim());
        }
    }

    /**
     * The reset screens tell number problems apart by HTTP status, the binding screens by these
     * codes.
     */
    @Override
    protected int getErrorCode(int httpStatus, String error) {
        if (!mIsReset) {
            if ("InvalidMobile".equals(error)) {
                return CODE_INVALID_MOBILE;
            } else if ("MobileBinded".equals(error)) {
                return CODE_MOBILE_BOUND;
            } else if ("MissingMobile".equals(error)) {
                return CODE_MISSING_MOBILE;
            }
        }
        return super.getErrorCode(httpStatus, error);
    }

    @Override
    protected void handleJson(JSONObject object) throws Exception {
        // Binding answers with the updated profile.
        if (mType == TYPE_BIND && !mIsReset && object.optString("id").length() > 0) {
            Profile profile = parseProfile(object);
            User user = parseUser(object);
            ProfileProtocol.storeProfile(profile, user);
        }
    }
}
