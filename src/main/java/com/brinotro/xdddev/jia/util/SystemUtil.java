/*
 * Exposes the app's package name, version code and name, release channel, and checks based on the
 * API level. Version data and the channel are read from the PackageManager once, while the class
 * initialises, so XddApp.context must already be set when the class is first used. Static
 * initialisers run in source order: packageName is set before the block that looks up the version,
 * and umengChannel is read after it.
 */
package com.brinotro.xdddev.jia.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.brinotro.xdddev.jia.XddApp;

public class SystemUtil {

    private static final String CHANNEL_KEY = "UMENG_CHANNEL";

    private static final String CHANNEL_DEV = "DEV_CHANNEL";

    private static final String CHANNEL_BETA = "BETA_CHANNEL";

    private static final String CHANNEL_RELEASE = "RELEASE_CHANNEL";

    private static final String CHANNEL_SAMSUNG = "SamsungApp";

    private static final String packageName = XddApp.context.getPackageName();
    private static final int currentVersionCode;
    private static final String currentVersionName;

    static {

        // Defaults kept when the package lookup fails with NameNotFoundException.
        int versionCode = 1;
        String versionName = "1.0.0";

        PackageManager pkManager = XddApp.context.getPackageManager();
        assert (pkManager != null);
        try {
            PackageInfo pkInfo = pkManager.getPackageInfo(packageName, 0);
            versionCode = pkInfo.versionCode;
            versionName = pkInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        currentVersionCode = versionCode;
        currentVersionName = versionName;

        LogUtils.d("currentVersionCode " + currentVersionCode);
        LogUtils.d("currentVersionName " + currentVersionName);

    }

    /**
     * Initialised after the version block because static fields and blocks run top to bottom.
     */
    private static final String umengChannel = getUmengChannel();

    static {
        LogUtils.d("Channel is " + umengChannel);
    }

    public static String getPackageName() {
        return packageName;
    }

    public static int getCurrentVersionCode() {
        return currentVersionCode;
    }

    public static String getCurrentVersionName() {
        return currentVersionName;
    }

    /**
     * True only for the DEV channel, the same test as isDev.
     */
    public static boolean isCheckUpdateEnabled() {
        return umengChannel.equals(CHANNEL_DEV);
    }

    /**
     * The dev channel is included, so a dev build also counts as beta.
     */
    public static boolean isBeta() {
        return umengChannel.equals(CHANNEL_BETA) || isDev();
    }

    public static boolean isDev() {
        return umengChannel.equals(CHANNEL_DEV);
    }

    /**
     * Null until isOnDevServer first runs; the first answer from XddApp.isDevServer is then cached
     * for the life of the class.
     */
    private static Boolean onDevServer = null;

    public static boolean isOnDevServer() {
        if (onDevServer == null) {
            onDevServer = XddApp.isDevServer();
        }
        LogUtils.d("SystemUtil", "isOnDevServer called: " + onDevServer);

        return onDevServer;
    }

    public static int getAPILevel() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isVideoRecorderSupport() {
        return getAPILevel() >= 10 ? true : false;
    }

    public static boolean isAudioSupport() {
        return true;
    }

    public static boolean isFrontCameraSupported() {
        return getAPILevel() >= 9;
    }

    /**
     * The exact complement of isFrontCameraSupported: below API 9 the system camera is used.
     */
    public static boolean useSystemCamera() {
        return getAPILevel() < 9;
    }

    public static boolean isSupportGetVideoFrame() {
        return getAPILevel() >= 10;
    }

    public static boolean isUnicode6Support() {
        return getAPILevel() >= 14;
    }

    /**
     * Reads the UMENG_CHANNEL meta-data entry from the manifest. Any exception, including a
     * missing meta-data bundle, gives RELEASE_CHANNEL, and so does a null or empty value.
     */
    private static String getUmengChannel() {

        String result = CHANNEL_RELEASE;

        try {
            PackageManager packageManager = XddApp.context.getPackageManager();
            ApplicationInfo info = packageManager.getApplicationInfo(XddApp.context.getPackageName(),
                PackageManager.GET_META_DATA);
            result = info.metaData.getString(CHANNEL_KEY);
        } catch (Exception e) {
        }

        if (result == null || result.length() <= 0) {
            result = CHANNEL_RELEASE;
        }

        return result;
    }
}
