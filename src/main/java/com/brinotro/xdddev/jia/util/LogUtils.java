/*
 * Passes each log call on to android.util.Log at the matching level. The one-argument and
 * (message, Throwable) forms take their tag from callerTag, which walks the current stack.
 * Messages go through String.valueOf, so a null message is logged as "null".
 */
package com.brinotro.xdddev.jia.util;

import android.util.Log;

/**
 * The app's logger, handing every call on to android.util.Log. Calls without a tag are logged
 * under the simple name of the calling class.
 */
public class LogUtils {

    /**
     * Used only when every stack frame belongs to LogUtils.
     */
    private static final String DEFAULT_TAG = "XddJia";

    private LogUtils() {
    }

    // verbose

    public static void v(String msg) {
        Log.v(callerTag(), String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg, Throwable tr) {
        Log.v(tag, String.valueOf(msg), tr);
    }

    // debug

    public static void d(String msg) {
        Log.d(callerTag(), String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, String.valueOf(msg), tr);
    }

    // info

    public static void i(String msg) {
        Log.i(callerTag(), String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg, Throwable tr) {
        Log.i(tag, String.valueOf(msg), tr);
    }

    // warn

    public static void w(String msg) {
        Log.w(callerTag(), String.valueOf(msg));
    }

    /**
     * Logs just the throwable and its stack, with no message.
     */
    public static void w(Throwable tr) {
        Log.w(callerTag(), tr);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, String.valueOf(msg), tr);
    }

    // error

    public static void e(Object msg) {
        Log.e(callerTag(), String.valueOf(msg));
    }

    public static void e(String tag, Object msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * A call with a String and a Throwable binds here, not to e(String, Object), so the first
     * String is the message and the tag comes from the caller.
     */
    public static void e(String msg, Throwable tr) {
        Log.e(callerTag(), String.valueOf(msg), tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }

    /**
     * The first stack frame outside this class names the caller; inner and anonymous classes are
     * reported under their outer class.
     */
    private static String callerTag() {
        // Frame 0 is callerTag itself and the next is the logging method, so the first frame
        // outside LogUtils is the code that called the logger.
        StackTraceElement[] trace = new Throwable().getStackTrace();
        String self = LogUtils.class.getName();
        for (StackTraceElement element : trace) {
            String className = element.getClassName();
            if (!className.equals(self)) {
                // Cuts at the first '$' to strip any inner class names.
                int dollar = className.indexOf('$');
                if (dollar > 0) {
                    className = className.substring(0, dollar);
                }
                int dot = className.lastIndexOf('.');
                // For example, "com.brinotro.xdddev.jia.ui.HomeActivity$1" becomes
                // "HomeActivity$1" at the outer-class step, then "HomeActivity".
                return dot >= 0 ? className.substring(dot + 1) : className;
            }
        }
        return DEFAULT_TAG;
    }
}
