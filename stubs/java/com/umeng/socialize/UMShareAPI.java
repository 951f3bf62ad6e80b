// Stand-in for Umeng's UMShareAPI: no third-party account service exists in this build. A sign-in
// reports the identity given by the settings xdd.umeng.openid (required), xdd.umeng.nickname and
// xdd.umeng.gender, the same for every platform, and answers onError when no openid is set; all on
// the main thread. Deleting an authorization always succeeds.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {

    private static final int ACTION_GET_INFO = 2;
    private static final int ACTION_DELETE = 1;

    private static UMShareAPI sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (sInstance == null) {
            sInstance = new UMShareAPI();
        }
        return sInstance;
    }

    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        if (listener == null) {
            return;
        }
        final String openId = System.getProperty("xdd.umeng.openid", "");
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (openId.length() == 0) {
                    listener.onError(platform, ACTION_GET_INFO,
                            new UnsupportedOperationException("No sign-in service for " + platform + " in this build"));
                    return;
                }
                // The keys Umeng's profile map has; the union id of WeChat is the open id here.
                Map<String, String> data = new HashMap<String, String>();
                data.put("openid", openId);
                data.put("unionid", openId);
                data.put("access_token", "token-" + openId);
                data.put("screen_name", System.getProperty("xdd.umeng.nickname", ""));
                data.put("gender", System.getProperty("xdd.umeng.gender", ""));
                data.put("profile_image_url", "");
                listener.onComplete(platform, ACTION_GET_INFO, data);
            }
        });
    }

    /**
     * Deleting succeeds at once; null data tells callers there is no profile to act on.
     */
    public void deleteOauth(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        if (listener == null) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(platform, ACTION_DELETE, null);
            }
        });
    }

    // No sign-in activity is ever started, so no result belongs to this service.
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
