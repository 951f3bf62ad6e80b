/*
 * Answers whether the device is online and whether that connection is Wi-Fi, querying the system
 * connectivity service anew on each call through the app-wide context in XddApp; nothing is
 * cached.
 */
package com.brinotro.xdddev.jia.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brinotro.xdddev.jia.XddApp;

public class ConnectivityUtil {

    private ConnectivityUtil() {
    }

    /**
     * True when the active network is connected, whatever its type.
     */
    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True only when the connected active network is Wi-Fi.
     */
    public static boolean isWifi() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) XddApp.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no network, so both public checks then return
        // false.
        if (cm == null) {
            return null;
        }
        // This is null when no network is active, and both callers treat that as not connected.
        return cm.getActiveNetworkInfo();
    }
}
