// Stand-in for Baidu push's PushManager: no push service exists in this build, so startWork
// binds a locally generated, persisted channel and tells the app as the push service would.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class PushManager {

    private static final String TAG = "PushManager";
    private static final String PREFS = "baidu_pushservice_stand_in";
    private static final String KEY_CHANNEL_ID = "channel_id";
    private static final String KEY_USER_ID = "user_id";
    // The app has no push receiver of its own: the push results land in these public static
    // hooks of its push coordinator (setStarted, ensureSignIn, onTagsSet, onTagsDeleted).
    private static final String APP_HOOKS = "com.brinotro.xdddev.jia.util.push.AbstractPushManager";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Binds this device and, on the main thread, marks push as started and hands the app the
     * channel id and push user id, with no app user recorded yet (the app's setCurrentUser
     * records one later).
     */
    public static void startWork(Context context, int loginType, String apiKey) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String channelId = prefs.getString(KEY_CHANNEL_ID, null);
        String userId = prefs.getString(KEY_USER_ID, null);
        if (channelId == null || userId == null) {
            SecureRandom random = new SecureRandom();
            channelId = Long.toString(random.nextLong() & Long.MAX_VALUE);
            userId = Long.toString(random.nextLong() & Long.MAX_VALUE);
            prefs.edit().putString(KEY_CHANNEL_ID, channelId).putString(KEY_USER_ID, userId).apply();
        }
        log("startWork: channel " + channelId + ", user " + userId);
        final String fChannelId = channelId;
        final String fUserId = userId;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                callApp("setStarted", new Class<?>[]{boolean.class}, true);
                callApp("ensureSignIn", new Class<?>[]{String.class, String.class, String.class, String.class},
                        fChannelId, fUserId, "", null);
            }
        });
    }

    public static void stopWork(Context context) {
        log("stopWork");
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                callApp("setStarted", new Class<?>[]{boolean.class}, false);
            }
        });
    }

    public static void setTags(Context context, List<String> tags) {
        final List<String> copy = new ArrayList<String>(tags);
        log("setTags " + copy);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                callApp("onTagsSet", new Class<?>[]{List.class}, copy);
            }
        });
    }

    public static void delTags(Context context, List<String> tags) {
        final List<String> copy = new ArrayList<String>(tags);
        log("delTags " + copy);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                callApp("onTagsDeleted", new Class<?>[]{List.class}, copy);
            }
        });
    }

    private static void callApp(String name, Class<?>[] types, Object... args) {
        try {
            Method hook = Class.forName(APP_HOOKS).getMethod(name, types);
            hook.invoke(null, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            Log.e(TAG, "App push hook " + name + " failed", cause);
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "App push hook " + name + " not available: " + e);
        }
    }

    private static void log(String msg) {
        if (PushSettings.isDebugMode()) {
            Log.d(TAG, msg);
        }
    }
}
