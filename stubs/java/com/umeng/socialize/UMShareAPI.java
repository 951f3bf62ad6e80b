// Stand-in for Umeng's UMShareAPI: no third-party account service exists in this build, so
// every sign-in answers onError on the main thread and there is never an authorization to delete.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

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
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(platform, ACTION_GET_INFO,
                        new UnsupportedOperationException("No sign-in service for " + platform + " in this build"));
            }
        });
    }

    /**
     * Nothing is ever authorized, so deleting succeeds at once; null data tells callers there is
     * no profile to act on.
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
