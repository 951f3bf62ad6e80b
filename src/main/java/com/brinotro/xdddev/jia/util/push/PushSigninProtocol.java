/*
 * Builds the server request that registers or unregisters the device's push channel. Sign-in POSTs
 * the push type, channel id, push user id and tag JSON, and sign-out sends a DELETE without auth
 * that adds the app user id. Instances come only from the two factories, which fix the protocol
 * type and set the push type to "baidu". The response body is handled only for the "kpush" type,
 * which yields the host and port returned by getHost and getPort.
 */
package com.brinotro.xdddev.jia.util.push;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.protocol.AbstractProtocol;
import com.brinotro.xdddev.jia.protocol.JSONProtocol;
import com.brinotro.xdddev.jia.util.LogUtils;

import java.io.InputStream;
import java.util.Map;

import org.json.JSONObject;

public class PushSigninProtocol extends JSONProtocol {
    private static final String URL_SIGN_IN = "s/push/signin";
    private static final String URL_SIGN_OUT = "push/signout";

    private static final int PROTOCOL_TYPE_SIGN_IN = 1;
    private static final int PROTOCOL_TYPE_SIGN_OUT = 2;

    private static final String TYPE_JPUSH = "jpush";
    private static final String TYPE_KPUSH = "kpush";
    private static final String TYPE_BDPUSH = "baidu";

    private String mBdChannelId;
    private String mBdUserId;
    private String mUserId;
    private String mTagString;

    /**
     * Set to 1 or 2 by the constructor; getURL returns null for any other value.
     */
    private int mProtocolType = 0;
    private String mPushType = null;
    /**
     * Sent as "ptoken" only for the "jpush" type.
     */
    private String mToken = null;

    @Override
    protected boolean isGetParamsForPostMethodOnly() {
        return false;
    }
    
    // Keys list String: [ "taga", "tagb"]
    private PushSigninProtocol(int protocolType, String pushType,
            String bdChannelId,
            String bdUserId, String userId, String tagJsonArray) {
        super();
        mProtocolType = protocolType;
        mPushType = pushType;
        mBdChannelId = bdChannelId;
        mBdUserId = bdUserId;
        mUserId = userId;
        mTagString = tagJsonArray;
        // Only sign-out switches to DELETE and turns off auth.
        if (mProtocolType == PROTOCOL_TYPE_SIGN_IN) {
            this.method = AbstractProtocol.Method.POST;
        } else {
            this.method = AbstractProtocol.Method.DELETE;
            this.needAuth = false;
        }
    }

    public static PushSigninProtocol getBDPush(String channelId, String bdUserId,
            String tags) {
        // The app user id is passed as null, so sign-in sends no "u" parameter.
        LogUtils.d("DEBUGTAG", "Baidu Push Sign in: " + channelId + " " + bdUserId);
        return new PushSigninProtocol(PROTOCOL_TYPE_SIGN_IN, TYPE_BDPUSH,
                channelId, bdUserId, null, tags);
    }

    public static PushSigninProtocol getBDSignOut(String channelId,
            String bdUserId, String userId) {
        LogUtils.d("DEBUGTAG", "Baidu Push Sign out: " + userId + " " + channelId + " " + bdUserId);
        return new PushSigninProtocol(PROTOCOL_TYPE_SIGN_OUT, TYPE_BDPUSH,
                channelId, bdUserId, userId, null);
    }

    protected String getURL() {
        if (mProtocolType == PROTOCOL_TYPE_SIGN_IN) {
            return XddApp.SYSTEM_HOST + URL_SIGN_IN;
        } else if (mProtocolType == PROTOCOL_TYPE_SIGN_OUT) {
            // A sign-out of any push type other than "baidu" falls through and gets a null URL.
            if (mPushType.equals(TYPE_BDPUSH)) {
                return XddApp.SYSTEM_HOST + URL_SIGN_OUT;
            }
        }
        return null;
    }

    /**
     * Example: getBDSignOut("c1", "b1", "u1") gives type=baidu, channelId=c1, userId=b1 and u=u1,
     * with tag left out because it is null. Note that "userId" carries the push user id, while "u"
     * carries the app's own user id.
     */
    protected void getParams(Map<String, Object> params) {
        params.put("type", mPushType);

        if (mPushType.equals(TYPE_JPUSH)) {
            params.put("ptoken", mToken);
        } else if (mPushType.equals(TYPE_BDPUSH)) {
            params.put("channelId", mBdChannelId);
            params.put("userId", mBdUserId);
            if (mTagString != null && mTagString.length() > 0) {
                // array, like: [ "taga", "tagb"]
                params.put("tag", mTagString);
            }
            if (mUserId != null) {
                // the app's own user id
                params.put("u", mUserId);
            }
        }
    }

    private String host;
    private int port;

    @Override
    protected void handleJson(JSONObject json)
            throws Exception {
        // host and port are only filled for "kpush", so they stay null and 0 for the other types.
        if (mPushType.equals(TYPE_KPUSH)) {
            JSONObject data = json.getJSONObject("data");
            host = data.getString("host");
            port = data.getInt("port");
        }
    }

    /**
     * For any type other than "kpush" the stream is not passed to the parent's JSON handling, so
     * the response body is not parsed at all.
     */
    protected void handleResponse(InputStream is) throws Exception {
        if (mPushType.equals(TYPE_KPUSH)) {
            super.handleResponse(is);
        }
    }

    public String getHost() {
        // Only "kpush" requests may read these values, and calls for the other types throw instead
        // of returning defaults.
        if (!mPushType.equals(TYPE_KPUSH)) {
            throw new UnsupportedOperationException(
                    "Only KPush needs to getHost()");
        }
        return host;
    }

    public int getPort() {
        if (!mPushType.equals(TYPE_KPUSH)) {
            throw new UnsupportedOperationException(
                    "Only KPush needs to getPort()");
        }
        return port;
    }
}
