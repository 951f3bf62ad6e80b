// Stand-in for xUtils' BitmapUtils: displays images in views by handing URI loads to Glide 3.7,
// and runs custom BitmapLoaders on a small background pool with a memory cache of their own.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.model.stream.StreamStringLoader;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.task.TaskHandler;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BitmapUtils implements TaskHandler {

    /**
     * Produces a bitmap itself (for example from the media store) instead of from a URI. The
     * unique uri is its memory cache key.
     */
    public static abstract class BitmapLoader {
        public abstract String genUniqueUri();

        public abstract Bitmap load();
    }

    private static final int LOADER_THREADS = 3;

    private final Context mContext;
    private final BitmapDisplayConfig mDefaultConfig = new BitmapDisplayConfig();
    private final LruCache<String, Bitmap> mLoaderCache;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    // The load still running for each view (main thread only): a view recycled by a list drops
    // its previous load so a late answer cannot overwrite the newer image.
    private final Map<View, Object> mPending = new WeakHashMap<View, Object>();
    private final Object mPauseLock = new Object();
    private boolean mPaused;
    private boolean mDiskCacheEnabled = true;
    private RequestManager mGlide;
    private StreamStringLoader mStreamLoader;
    private ExecutorService mLoaderExecutor;

    public BitmapUtils(Context context, String diskCachePath, int diskCacheSize, int memCacheSize) {
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
        // Glide's caches can only be chosen before its first use; later calls keep what it has.
        if (!Glide.isSetup() && diskCachePath != null) {
            Glide.setup(new GlideBuilder(mContext)
                    .setDiskCache(new DiskLruCacheFactory(diskCachePath, diskCacheSize))
                    .setMemoryCache(new LruResourceCache(memCacheSize)));
        }
        mLoaderCache = new LruCache<String, Bitmap>(Math.max(1, memCacheSize)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    public void configDefaultLoadFailedImage(int resId) {
        mDefaultConfig.setLoadFailedDrawable(mContext.getResources().getDrawable(resId));
    }

    public void configDiskCacheEnabled(boolean enabled) {
        mDiskCacheEnabled = enabled;
    }

    public BitmapDisplayConfig cloneDefaultDisplayConfig() {
        BitmapDisplayConfig config = new BitmapDisplayConfig();
        config.setLoadingDrawable(mDefaultConfig.getLoadingDrawable());
        config.setLoadFailedDrawable(mDefaultConfig.getLoadFailedDrawable());
        return config;
    }

    /**
     * Loads uri (a URL or a file path) with Glide and reports it to callBack, whose default
     * handling shows it in container. container may be null: the callback is still told.
     */
    public <T extends View> void display(T container, String uri, BitmapDisplayConfig displayConfig,
                                         DefaultBitmapLoadCallBack<T> callBack) {
        BitmapDisplayConfig config = displayConfig != null ? displayConfig : mDefaultConfig;
        DefaultBitmapLoadCallBack<T> cb = callBack != null ? callBack : new DefaultBitmapLoadCallBack<T>();
        dropPending(container);
        if (TextUtils.isEmpty(uri)) {
            cb.onLoadFailed(container, uri, config.getLoadFailedDrawable());
            return;
        }
        GlideTarget<T> target = new GlideTarget<T>(container, targetSize(container), uri, config, cb);
        if (container != null) {
            mPending.put(container, target);
        }
        target.mInInto = true;
        // Stream loading only: these are pictures, and Glide's file-descriptor (video frame) path
        // needs reflective access to FileDescriptor that a plain JVM (Robolectric) refuses.
        glide().using(mStreamLoader)
                .load(uri)
                .asBitmap()
                .placeholder(config.getLoadingDrawable())
                .error(config.getLoadFailedDrawable())
                .diskCacheStrategy(mDiskCacheEnabled ? DiskCacheStrategy.ALL : DiskCacheStrategy.NONE)
                .into(target);
        target.mInInto = false;
    }

    public <T extends View> void display(T container, BitmapLoader loader, DefaultBitmapLoadCallBack<T> callBack) {
        BitmapDisplayConfig config = mDefaultConfig;
        DefaultBitmapLoadCallBack<T> cb = callBack != null ? callBack : new DefaultBitmapLoadCallBack<T>();
        dropPending(container);
        String key = loader.genUniqueUri();
        Bitmap cached = mLoaderCache.get(key);
        if (cached != null) {
            cb.onLoadCompleted(container, key, cached, config, BitmapLoadFrom.MEMORY_CACHE);
            return;
        }
        LoaderTask<T> task = new LoaderTask<T>(container, key, loader, config, cb);
        if (container != null) {
            mPending.put(container, task);
            if (config.getLoadingDrawable() != null) {
                cb.setDrawable(container, config.getLoadingDrawable());
            }
        }
        cb.onLoadStarted(container, key, config);
        loaderExecutor().execute(task);
    }

    @Override
    public void pause() {
        synchronized (mPauseLock) {
            mPaused = true;
        }
        glide().pauseRequests();
    }

    @Override
    public void resume() {
        synchronized (mPauseLock) {
            mPaused = false;
            mPauseLock.notifyAll();
        }
        glide().resumeRequests();
    }

    // One application-wide request manager, so pause/resume reach every load started here.
    private RequestManager glide() {
        if (mGlide == null) {
            mGlide = Glide.with(mContext);
            mStreamLoader = new StreamStringLoader(mContext);
        }
        return mGlide;
    }

    private synchronized ExecutorService loaderExecutor() {
        if (mLoaderExecutor == null) {
            mLoaderExecutor = Executors.newFixedThreadPool(LOADER_THREADS, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "BitmapUtils-loader");
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        return mLoaderExecutor;
    }

    // Only loads still running are cancelled: a finished Glide request keeps its bitmap, which
    // the view may still be showing, out of Glide's reuse pool.
    private void dropPending(View container) {
        if (container == null) {
            return;
        }
        Object old = mPending.remove(container);
        if (old instanceof Target) {
            Glide.clear((Target<?>) old);
        } else if (old instanceof LoaderTask) {
            ((LoaderTask<?>) old).mCancelled = true;
        }
    }

    // True when the finished load is still the current one for its view.
    private boolean finish(View container, Object load) {
        if (container == null) {
            return true;
        }
        if (mPending.get(container) != load) {
            return false;
        }
        mPending.remove(container);
        return true;
    }

    private int[] targetSize(View container) {
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        int width = container != null && container.getWidth() > 0 ? container.getWidth() : dm.widthPixels;
        int height = container != null && container.getHeight() > 0 ? container.getHeight() : dm.heightPixels;
        if (width <= 0 || height <= 0) {
            return new int[]{Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL};
        }
        return new int[]{width, height};
    }

    private void waitWhilePaused() throws InterruptedException {
        synchronized (mPauseLock) {
            while (mPaused) {
                mPauseLock.wait();
            }
        }
    }

    private class GlideTarget<T extends View> extends SimpleTarget<Bitmap> {
        private final T mContainer;
        private final String mUri;
        private final BitmapDisplayConfig mConfig;
        private final DefaultBitmapLoadCallBack<T> mCallBack;
        // Glide answers a memory cache hit synchronously, inside into().
        boolean mInInto;

        GlideTarget(T container, int[] size, String uri, BitmapDisplayConfig config,
                    DefaultBitmapLoadCallBack<T> callBack) {
            super(size[0], size[1]);
            mContainer = container;
            mUri = uri;
            mConfig = config;
            mCallBack = callBack;
        }

        @Override
        public void onLoadStarted(Drawable placeholder) {
            if (placeholder != null && mContainer != null) {
                mCallBack.setDrawable(mContainer, placeholder);
            }
            mCallBack.onLoadStarted(mContainer, mUri, mConfig);
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            if (finish(mContainer, this)) {
                // Only a memory-cache hit answered inside into() is reported as MEMORY_CACHE. A
                // bitmap that Glide reads from its disk cache is reported as URI, where xUtils
                // would report DISK_CACHE.
                mCallBack.onLoadCompleted(mContainer, mUri, resource, mConfig,
                        mInInto ? BitmapLoadFrom.MEMORY_CACHE : BitmapLoadFrom.URI);
            }
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            if (finish(mContainer, this)) {
                mCallBack.onLoadFailed(mContainer, mUri, errorDrawable);
            }
        }
    }

    private class LoaderTask<T extends View> implements Runnable {
        private final T mContainer;
        private final String mKey;
        private final BitmapLoader mLoader;
        private final BitmapDisplayConfig mConfig;
        private final DefaultBitmapLoadCallBack<T> mCallBack;
        volatile boolean mCancelled;

        LoaderTask(T container, String key, BitmapLoader loader, BitmapDisplayConfig config,
                   DefaultBitmapLoadCallBack<T> callBack) {
            mContainer = container;
            mKey = key;
            mLoader = loader;
            mConfig = config;
            mCallBack = callBack;
        }

        @Override
        public void run() {
            try {
                waitWhilePaused();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            if (mCancelled) {
                return;
            }
            Bitmap bitmap;
            try {
                bitmap = mLoader.load();
            } catch (RuntimeException e) {
                bitmap = null;
            }
            final Bitmap result = bitmap;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCancelled || !finish(mContainer, LoaderTask.this)) {
                        return;
                    }
                    if (result != null) {
                        mLoaderCache.put(mKey, result);
                        mCallBack.onLoadCompleted(mContainer, mKey, result, mConfig, BitmapLoadFrom.URI);
                    } else {
                        mCallBack.onLoadFailed(mContainer, mKey, mConfig.getLoadFailedDrawable());
                    }
                }
            });
        }
    }
}
