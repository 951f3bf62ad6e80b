/*
 * Chooses where the app keeps its data and photos, preferring external storage when it is mounted
 * and falling back to the app's internal data directory otherwise. All paths, and the mounted
 * state, are computed once when the class loads; setExtMediaMounted can later override that state.
 * Each getter reads the flag and creates the chosen directory before returning it.
 * isStorageNearlyFull measures free space in the app data folder against a fixed 100 MiB limit.
 */
package com.brinotro.xdddev.jia.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;

public class StorageUtil {
    /**
     * Read once at class load; later changes to the media state are seen only if
     * setExtMediaMounted is called.
     */
    private static boolean mExtMediaMounted        = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);;
    private static File    mExtMediaRootPath       = Environment.getExternalStorageDirectory();
    private static String  mExtStorageDirectory    = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".XddJia" + File.separator;
    private static String  mIntStorageDirectory    = Environment.getDataDirectory().getAbsolutePath() + File.separator + "data" + File.separator + "com.brinotro.xdddev.jia" + File.separator;
    private static String  mExtPhotoLibDirectory   = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "DCIM" + File.separator + "Camera" + File.separator;
    private static String  mIntPhotoLibDirectory   = Environment.getDataDirectory().getAbsolutePath() + File.separator + "data" + File.separator + "com.brinotro.xdddev.jia" + File.separator;

    /**
     * 100 × 1024 × 1024 = 104,857,600 bytes, which fits in int before widening to long.
     */
    public static final long MAX_STORAGE_SIZE_IN_BYTE = 100 * 1024 * 1024;

    public static void setExtMediaMounted(boolean mounted) {
        mExtMediaMounted = mounted;
    }

    public static boolean isExtMediaMounted() {
        return mExtMediaMounted;
    }

    public static void ensureDirectory(String dir) {
        File file = new File(dir);
        if (!file.isDirectory() || file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * A .nomedia file asks the Android media scanner to skip the directory. createNewFile returns
     * false when the file already exists, and an I/O or security error also leaves the result
     * false.
     */
    private static boolean createNoMediaFile(String dir) {
        boolean ret = false;
        File file = new File(dir);
        if (file.isDirectory()) {
            String noMediaFileName = dir + File.separator + ".nomedia";
            try {
                ret = new File(noMediaFileName).createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static String getAppDataFolder() {
        String appFolder;
        if (isExtMediaMounted()) {
            appFolder = mExtStorageDirectory;
        } else {
            appFolder = mIntStorageDirectory;
        }

        ensureDirectory(appFolder);
        // The result of createNoMediaFile is ignored, so a failure here does not stop the folder
        // from being returned.
        createNoMediaFile(appFolder);

        return appFolder;
    }

    public static String getPhotoLibPath() {
        String photoLibPath;
        if (isExtMediaMounted()) {
            photoLibPath = mExtPhotoLibDirectory;
        } else {
            // Without external storage the photo path is the same internal directory as the app
            // data folder.
            photoLibPath = mIntPhotoLibDirectory;
        }

        ensureDirectory(photoLibPath);

        return photoLibPath;
    }

    public static boolean isStorageNearlyFull() {
        boolean nearlyFull = false;

        String sdcard = getAppDataFolder();

        // StatFs throws IllegalArgumentException for an unusable path, and the catch then reports
        // the storage as not nearly full.
        try {
            StatFs sf = new StatFs(sdcard);
            long blockSize = sf.getBlockSize();
            long availaBlocks = sf.getAvailableBlocks();

            // Free bytes are available blocks times block size; for example 25,600 blocks of 4,096
            // bytes give 104,857,600, which equals the limit and counts as nearly full.
            long size = availaBlocks * blockSize;

            long m = size / 1024 / 1024;
            LogUtils.d("StorageCleanHelper", "=== isStorageNearlyFull -- " + m + " MB");

            if (size <= MAX_STORAGE_SIZE_IN_BYTE) {
                nearlyFull = true;
            }
        } catch (IllegalArgumentException e) {
        }

        return nearlyFull;
    }

    /**
     * Returns null when external storage is not mounted; otherwise returns an XddApp folder under
     * the external root, created if needed.
     */
    public static String getOriginalMediaPath() {
        String path = null;
        File sdDir = null;

        if (isExtMediaMounted()) {
            sdDir = mExtMediaRootPath;
        }
        if (sdDir != null) {
            path = sdDir.toString() + File.separator + "XddApp" + File.separator;
            ensureDirectory(path);
        }

        return path;
    }
}
