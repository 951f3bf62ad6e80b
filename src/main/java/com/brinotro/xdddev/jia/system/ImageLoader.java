package com.brinotro.xdddev.jia.system;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.protocol.ImageProtocol;
import com.brinotro.xdddev.jia.util.ConnectivityUtil;
import com.brinotro.xdddev.jia.util.LogUtils;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Shows images in ImageViews through Glide: the copy cached by an ImageManager when there is one,
 * otherwise the local file or the server's url of the wanted size. It also downloads note images
 * into the cache in the background, but only while startBgDownload allows it (on Wi-Fi).
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";

    /**
     * At most this many images wait for a background download; the oldest request is dropped
     * first, since the newest notes are the ones being looked at.
     */
    private static final int MAX_BG_QUEUE = 200;

    private static final Object BG_LOCK = new Object();
    private static final LinkedHashMap<String, BgRequest> sBgQueue = new LinkedHashMap<String, BgRequest>();
    // Null until first needed, then read from the connection type.
    private static Boolean sBgEnabled;
    private static Thread sBgThread;
    private static ImageProtocol sBgProtocol;

    public static void load(ImageManager im, String url, ImageProtocol.Shrink shrink,
                            ImageView iv, Activity activity) {
        load(im, url, shrink, iv, activity, 0);
    }

    /**
     * defResId (when above 0) is shown while loading, on failure and for an empty url.
     */
    public static void load(ImageManager im, String url, ImageProtocol.Shrink shrink,
                            ImageView iv, Activity activity, int defResId) {
        if (iv == null) {
            return;
        }
        if (url == null || url.length() == 0) {
            Glide.clear(iv);
            if (defResId > 0) {
                iv.setImageResource(defResId);
            } else {
                iv.setImageDrawable(null);
            }
            return;
        }
        RequestManager glide = glideFor(activity, iv);
        DrawableRequestBuilder<?> request;
        String cached = im != null ? im.getImagePathIfExist(url, shrink) : null;
        if (cached != null) {
            request = glide.load(new File(cached));
        } else if (ImageManager.isLocalPath(url)) {
            request = glide.load(new File(ImageManager.localFilePath(url)));
        } else {
            request = glide.load(ImageManager.getShrinkUrl(url, shrink));
        }
        if (defResId > 0) {
            request = request.placeholder(defResId).error(defResId);
        }
        request.dontAnimate().into(iv);
    }

    public static void loadUserIcon(ImageView iv, Activity activity, String iconUrl, int gender) {
        load(DownloadedImageManager.getInstance(), iconUrl, ImageProtocol.Shrink.THUMBNAIL, iv,
                activity, getDefaultIconId(gender));
    }

    /**
     * A null user shows the "none" icon.
     */
    public static void loadUserIcon(ImageView iv, Activity activity, User user) {
        if (user != null) {
            loadUserIcon(iv, activity, user.icon, user.gender);
        } else {
            loadUserIcon(iv, activity, null, 0);
        }
    }

    public static Bitmap loadLocalImage(ImageManager im, String url, ImageProtocol.Shrink shrink) {
        if (im == null || url == null || url.length() == 0) {
            return null;
        }
        return im.getImageForViewPager(url, shrink);
    }

    /**
     * Frees the images held in memory, e.g. when the app goes to the background. Call it on the
     * main thread.
     */
    public static void clear() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Glide.get(XddApp.context).clearMemory();
        }
        DownloadedImageManager.getInstance().releaseAllCachedBitmap();
    }

    /**
     * Queues the image for download into im's cache. Already cached images are skipped, and a
     * repeated request only moves to the end of the queue.
     */
    public static void downloadImageBackground(ImageManager im, String url, ImageProtocol.Shrink shrink) {
        if (im == null || url == null || url.length() == 0 || ImageManager.isLocalPath(url)) {
            return;
        }
        synchronized (BG_LOCK) {
            String key = shrink + "|" + url;
            sBgQueue.remove(key);
            sBgQueue.put(key, new BgRequest(im, url, shrink));
            while (sBgQueue.size() > MAX_BG_QUEUE) {
                Iterator<String> it = sBgQueue.keySet().iterator();
                it.next();
                it.remove();
            }
            if (sBgEnabled == null) {
                sBgEnabled = ConnectivityUtil.isWifi();
            }
            ensureBgThread();
            BG_LOCK.notifyAll();
        }
    }

    public static void startBgDownload() {
        synchronized (BG_LOCK) {
            sBgEnabled = true;
            ensureBgThread();
            BG_LOCK.notifyAll();
        }
    }

    /**
     * The download running now is cancelled; the queue is kept for the next start.
     */
    public static void stopBgDownload() {
        ImageProtocol running;
        synchronized (BG_LOCK) {
            sBgEnabled = false;
            running = sBgProtocol;
        }
        if (running != null && !running.isCanceled()) {
            running.cancel();
        }
    }

    private static void ensureBgThread() {
        if (sBgThread == null || !sBgThread.isAlive()) {
            sBgThread = new Thread(new BgDownloader(), "ImageLoader-bg");
            sBgThread.setDaemon(true);
            sBgThread.start();
        }
    }

    private static class BgRequest {
        final ImageManager im;
        final String url;
        final ImageProtocol.Shrink shrink;

        BgRequest(ImageManager im, String url, ImageProtocol.Shrink shrink) {
            this.im = im;
            this.url = url;
            this.shrink = shrink;
        }
    }

    private static class BgDownloader implements Runnable {
        @Override
        public void run() {
            while (true) {
                BgRequest request;
                ImageProtocol protocol;
                synchronized (BG_LOCK) {
                    while (sBgQueue.isEmpty() || !Boolean.TRUE.equals(sBgEnabled)) {
                        try {
                            BG_LOCK.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    Iterator<BgRequest> it = sBgQueue.values().iterator();
                    request = it.next();
                    it.remove();
                    if (request.im.getImagePathIfExist(request.url, request.shrink) != null) {
                        continue;
                    }
                    protocol = new ImageProtocol(request.im, request.url, request.shrink);
                    sBgProtocol = protocol;
                }
                try {
                    protocol.execute();
                } catch (Exception e) {
                    LogUtils.d(TAG, "Background download failed: " + request.url);
                } finally {
                    synchronized (BG_LOCK) {
                        sBgProtocol = null;
                    }
                }
            }
        }
    }

    /**
     * Glide refuses loads for a destroyed activity, so those fall back to the application.
     */
    private static RequestManager glideFor(Activity activity, ImageView iv) {
        if (activity != null && (Build.VERSION.SDK_INT < 17 || !activity.isDestroyed())) {
            return Glide.with(activity);
        }
        Context context = iv.getContext() != null ? iv.getContext().getApplicationContext() : XddApp.context;
        return Glide.with(context);
    }

    // gender: 0 = none, 1 = female, 2 = male; anything else gets the generic icon
    private static int getDefaultIconId(int gender) {
        switch (gender) {
            case 0:
                return R.drawable.user_icon_default_none;
            case 1:
                return R.drawable.user_icon_default_female;
            case 2:
                return R.drawable.user_icon_default_male;
            default:
                return R.drawable.user_icon_default;
        }
    }
}
