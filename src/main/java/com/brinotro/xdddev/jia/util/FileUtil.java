package com.brinotro.xdddev.jia.util;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    private static final String TAG = "FileUtil";

    private FileUtil() {
    }

    public static boolean fileExists(String path) {
        return path != null && path.length() > 0 && new File(path).exists();
    }

    /**
     * Returns true when nothing is left at path afterwards.
     */
    public static boolean fileDelete(String path) {
        if (path == null || path.length() == 0) {
            return true;
        }
        File file = new File(path);
        if (!file.exists()) {
            return true;
        }
        boolean deleted = file.delete();
        if (!deleted) {
            LogUtils.w(TAG, "Could not delete " + path);
        }
        return deleted;
    }

    /**
     * The destination comes first and the source second. A missing path or source file is an
     * IllegalArgumentException; a half-written destination is removed when the copy fails.
     */
    public static void copyFile(String destPath, String srcPath) throws IOException {
        if (destPath == null || destPath.length() == 0 || srcPath == null || srcPath.length() == 0) {
            throw new IllegalArgumentException("copyFile needs both paths: " + destPath + " <- " + srcPath);
        }
        File src = new File(srcPath);
        if (!src.isFile()) {
            throw new IllegalArgumentException("No file to copy: " + srcPath);
        }
        File dest = new File(destPath);
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        boolean done = false;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            IOUtils.copy(in, out);
            // Closed here rather than quietly, so a failed final write is reported.
            out.close();
            out = null;
            done = true;
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
            if (!done) {
                dest.delete();
            }
        }
    }

    /**
     * Copies what a content Uri holds to file: the file's path, or null when nothing could be read.
     */
    public static String copyFromUri(ContentResolver resolver, Uri uri, File file) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = resolver.openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(file);
            IOUtils.copy(in, out);
        } catch (IOException e) {
            LogUtils.e(TAG, "Cannot copy " + uri, e);
            return null;
        } catch (SecurityException e) {
            LogUtils.e(TAG, "Cannot read " + uri, e);
            return null;
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
        return file.length() > 0 ? file.getAbsolutePath() : null;
    }
}
