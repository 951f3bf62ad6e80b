package com.brinotro.xdddev.jia.util;

import android.util.Log;

/**
 * Error and event reports for Umeng analytics. The Umeng stand-in (MobclickAgent) takes only page
 * visits, so these reports go to the log under the "UmengAnalytics" tag.
 */
public class UmengAnalyticsUtil {

    private static final String TAG = "UmengAnalytics";

    public static void errorReport(Throwable e) {
        errorReport("[UM_ERROR]: ", null, e);
    }

    /**
     * prefix and tag only label the report, e.g. "[UM_ERROR]: KPush".
     */
    public static void errorReport(String prefix, String tag, Throwable e) {
        StringBuilder label = new StringBuilder();
        if (prefix != null) {
            label.append(prefix);
        }
        if (tag != null) {
            label.append(tag);
        }
        if (e != null) {
            LogUtils.e(TAG, label.toString() + " " + Log.getStackTraceString(e));
        } else {
            LogUtils.e(TAG, label.toString());
        }
    }

    public static void eventReport(String eventId, String value) {
        LogUtils.i(TAG, "event " + eventId + ": " + value);
    }
}
