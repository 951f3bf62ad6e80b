package com.brinotro.xdddev.jia.system;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.protocol.ImageProtocol;
import com.brinotro.xdddev.jia.util.IOUtils;
import com.brinotro.xdddev.jia.util.LogUtils;
import com.brinotro.xdddev.jia.util.StorageUtil;
import com.brinotro.xdddev.jia.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A folder of cached images, one file per url and size, plus the bitmaps decoded from them. The
 * server serves url + "/t" as the thumbnail, url + "/m" as the medium size and the url itself as
 * the original; ImageProtocol downloads into getImagePath(url, shrink).
 */
public abstract class ImageManager {

    private static final String TAG = "ImageManager";

    private static final String TEMP_DIRECTORY = "temp";
    private static final String XUTILS_CACHE_DIRECTORY = "xutils_cache";

    // Cached bitmaps per shrink, keyed by url. Guarded by the map itself.
    private final Map<ImageProtocol.Shrink, Map<String, Bitmap>> mBitmaps =
            new HashMap<ImageProtocol.Shrink, Map<String, Bitmap>>();

    private final String mDirectoryName;

    protected ImageManager(String directoryName) {
        mDirectoryName = directoryName;
    }

    public static String getDiskCacheForXUtils() {
        String dir = StorageUtil.getAppDataFolder() + XUTILS_CACHE_DIRECTORY + File.separator;
        StorageUtil.ensureDirectory(dir);
        return dir;
    }

    /**
     * Files made on the device before upload (camera shots, compressed copies) go here, so they
     * can be deleted once they are sent.
     */
    public static String getTempDirectory() {
        String dir = StorageUtil.getAppDataFolder() + TEMP_DIRECTORY + File.separator;
        StorageUtil.ensureDirectory(dir);
        return dir;
    }

    /**
     * Server paths without a host ("files/abc" or "/files/abc") are made absolute on
     * XddApp.SYSTEM_HOST. Absolute urls, content/file uris and local paths are returned unchanged.
     */
    public static String getNormalUrl(String url) {
        if (url == null || url.length() == 0) {
            return url;
        }
        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("content:")
                || isLocalPath(url)) {
            return url;
        }
        return XddApp.SYSTEM_HOST + (url.startsWith("/") ? url.substring(1) : url);
    }

    /**
     * The address of the given size of a server image, e.g. "U" with THUMBNAIL gives "U/t".
     */
    public static String getShrinkUrl(String url, ImageProtocol.Shrink shrink) {
        String normal = getNormalUrl(url);
        if (normal == null || isLocalPath(normal)) {
            return normal;
        }
        switch (shrink) {
            case THUMBNAIL:
                return normal + "/t";
            case MEDIUM:
                return normal + "/m";
            default:
                return normal;
        }
    }

    /**
     * A file uri, or an absolute path of a file on the device (one that exists, or one under the
     * device's storage or data folders). Other absolute paths are server paths.
     */
    static boolean isLocalPath(String url) {
        if (url == null) {
            return false;
        }
        if (url.startsWith("file:")) {
            return true;
        }
        if (!url.startsWith("/")) {
            return false;
        }
        return new File(url).exists()
                || url.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())
                || url.startsWith(Environment.getDataDirectory().getAbsolutePath())
                || url.startsWith("/storage/") || url.startsWith("/sdcard") || url.startsWith("/mnt/");
    }

    static String localFilePath(String url) {
        return url.startsWith("file:") ? Uri.parse(url).getPath() : url;
    }

    public String getCacheDirectory() {
        String dir = StorageUtil.getAppDataFolder() + mDirectoryName + File.separator;
        StorageUtil.ensureDirectory(dir);
        return dir;
    }

    /**
     * The file the image of this url and size is stored in, whether or not it exists yet.
     */
    public String getImagePath(String url, ImageProtocol.Shrink shrink) {
        if (url == null || url.length() == 0) {
            return null;
        }
        return getCacheDirectory() + shrinkPrefix(shrink) + md5(url);
    }

    /**
     * The cached file of this url and size, or null when it is not there yet. A local picture is
     * its own file; for a local video a frame is taken once and cached under the video's path.
     */
    public String getImagePathIfExist(String url, ImageProtocol.Shrink shrink) {
        String path = getImagePath(url, shrink);
        if (path == null) {
            return null;
        }
        if (new File(path).exists()) {
            return path;
        }
        if (isLocalPath(url)) {
            String local = localFilePath(url);
            File file = new File(local);
            if (!file.isFile()) {
                return null;
            }
            if (isDecodableImage(local)) {
                return local;
            }
            return saveVideoFrame(local, path);
        }
        return null;
    }

    /**
     * Where the original of a server image is saved for the user: the shared media folder, named
     * after the url's file id. Null when there is no external storage.
     */
    public String getSavedPath(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        return getCustomSavedPath(StringUtil.getFileIDFromUrl(url));
    }

    public String getCustomSavedPath(String name) {
        String dir = StorageUtil.getOriginalMediaPath();
        if (dir == null || name == null || name.length() == 0) {
            return null;
        }
        // A name taken from an image url already ends in its extension.
        return dir + name + (name.matches("(?i).*\\.(jpe?g|png|gif)") ? "" : ".jpg");
    }

    /**
     * A file in the temp folder for the system camera to write to.
     */
    public Uri createPhotoUri() {
        File file = new File(getTempDirectory(), "IMG_" + System.currentTimeMillis() + ".jpg");
        return Uri.fromFile(file);
    }

    /**
     * Decodes the cached image no larger than needed for width x height (a size of 0 or less means
     * the screen size) and keeps it for the next call. Null when nothing is cached.
     */
    public Bitmap getImage(String url, ImageProtocol.Shrink shrink, int width, int height) {
        if (url == null || url.length() == 0) {
            return null;
        }
        DisplayMetrics dm = XddApp.context.getResources().getDisplayMetrics();
        int reqWidth = width > 0 ? width : dm.widthPixels;
        int reqHeight = height > 0 ? height : dm.heightPixels;
        Bitmap cached = getCachedBitmap(url, shrink);
        if (cached != null && cached.getWidth() >= reqWidth && cached.getHeight() >= reqHeight) {
            return cached;
        }
        String path = getImagePathIfExist(url, shrink);
        if (path == null) {
            return cached;
        }
        Bitmap bitmap = decodeFile(path, reqWidth, reqHeight);
        if (bitmap != null) {
            putCachedBitmap(url, shrink, bitmap);
        }
        return bitmap != null ? bitmap : cached;
    }

    /**
     * Screen-sized bitmap for a pager page, from a local file or from the cache.
     */
    public Bitmap getImageForViewPager(String url, ImageProtocol.Shrink shrink) {
        return getImage(url, shrink, 0, 0);
    }

    /**
     * Drops the cached bitmaps of this size whose url is not in reservedUrls. They are not
     * recycled: an ImageView may still draw them, and the garbage collector frees them once it
     * stops.
     */
    public void recycleMediumBitmap(List<String> reservedUrls, ImageProtocol.Shrink shrink) {
        Set<String> reserved = new HashSet<String>();
        if (reservedUrls != null) {
            reserved.addAll(reservedUrls);
        }
        synchronized (mBitmaps) {
            Map<String, Bitmap> map = mBitmaps.get(shrink);
            if (map == null) {
                return;
            }
            for (String url : new ArrayList<String>(map.keySet())) {
                if (!reserved.contains(url)) {
                    map.remove(url);
                }
            }
        }
    }

    public void releaseAllCachedBitmap() {
        synchronized (mBitmaps) {
            mBitmaps.clear();
        }
    }

    private Bitmap getCachedBitmap(String url, ImageProtocol.Shrink shrink) {
        synchronized (mBitmaps) {
            Map<String, Bitmap> map = mBitmaps.get(shrink);
            if (map == null) {
                return null;
            }
            Bitmap bitmap = map.get(url);
            if (bitmap != null && bitmap.isRecycled()) {
                map.remove(url);
                return null;
            }
            return bitmap;
        }
    }

    private void putCachedBitmap(String url, ImageProtocol.Shrink shrink, Bitmap bitmap) {
        synchronized (mBitmaps) {
            Map<String, Bitmap> map = mBitmaps.get(shrink);
            if (map == null) {
                map = new HashMap<String, Bitmap>();
                mBitmaps.put(shrink, map);
            }
            map.put(url, bitmap);
        }
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps both sides at least the
     * requested size, e.g. 4000x3000 into 1080x1920 gives a sample size of 1 (3000 / 2 < 1920).
     */
    static Bitmap decodeFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        if (options.outWidth > 0 && options.outHeight > 0) {
            while (options.outWidth / (sample * 2) >= reqWidth
                    && options.outHeight / (sample * 2) >= reqHeight) {
                sample *= 2;
            }
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            LogUtils.e(TAG, "Out of memory decoding " + path);
            return null;
        }
    }

    private static boolean isDecodableImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    private static String saveVideoFrame(String videoPath, String destPath) {
        Bitmap frame;
        try {
            frame = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
        } catch (RuntimeException e) {
            return null;
        }
        if (frame == null) {
            return null;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(destPath);
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return destPath;
        } catch (IOException e) {
            LogUtils.e(TAG, "Could not save video frame", e);
            new File(destPath).delete();
            return null;
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    private static String shrinkPrefix(ImageProtocol.Shrink shrink) {
        if (shrink == null) {
            return "o_";
        }
        switch (shrink) {
            case THUMBNAIL:
                return "t_";
            case MEDIUM:
                return "m_";
            default:
                return "o_";
        }
    }

    static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(text.hashCode());
        } catch (IOException e) {
            return String.valueOf(text.hashCode());
        }
    }
}
