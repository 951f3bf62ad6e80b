// Stand-in for Baidu push's PushSettings: only the debug switch, which makes PushManager log.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushSettings {

    private static volatile boolean debugMode;

    public static void enableDebugMode(Context context, boolean debugEnabled) {
        debugMode = debugEnabled;
    }

    static boolean isDebugMode() {
        return debugMode;
    }
}
