package com.brinotro.xdddev.jia.util;

import android.content.Context;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;

/**
 * The app's update check. There is no update service for this build, so every check answers
 * that the installed version is the newest one.
 */
public class UmengUpdateUtil {

    private static final String TAG = "UmengUpdateUtil";

    public static void update(Context context, boolean silent) {
        update(context, silent, 0L);
    }

    /**
     * A silent check (a background one, e.g. for an unknown push type) only logs the answer; a
     * check the user asked for tells them, after delayMillis.
     */
    public static void update(Context context, final boolean silent, long delayMillis) {
        final Context appContext = context != null ? context.getApplicationContext() : XddApp.context;
        XddApp.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtils.d(TAG, "Update check: no update, version " + SystemUtil.getCurrentVersionName());
                if (!silent && appContext != null) {
                    Toast.makeText(appContext, R.string.update_latest_version, Toast.LENGTH_SHORT).show();
                }
            }
        }, delayMillis > 0 ? delayMillis : 0L);
    }
}
