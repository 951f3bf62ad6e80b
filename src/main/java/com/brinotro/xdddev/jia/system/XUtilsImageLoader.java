/*
 * Wraps one shared xUtils BitmapUtils instance to display images in ImageViews, either from a URL
 * rewritten with a size suffix or from a MediaStore thumbnail looked up by image id. init must run
 * before any load, display or getBitmapTaskHandler call, since they all use the static mBitmapUtil
 * it creates. The URL overloads funnel into the five-argument load. It clones the default display
 * config, swaps in a placeholder drawable when one is given, and passes an ImageLoaderCallback
 * that forwards xUtils events to an optional ImageLoaderListener. The user-icon helpers pick the
 * placeholder from a gender code, and loadLocalImage maps Shrink to ImageProtocol.Shrink for a
 * direct fetch through ImageManager.
 */
package com.brinotro.xdddev.jia.system;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.ImageView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.protocol.ImageProtocol;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.task.TaskHandler;

public class XUtilsImageLoader {

    /**
     * Cache budgets in bytes: 20 * 1024 * 1024 = 20,971,520 for disk and 4 * 1024 * 1024 =
     * 4,194,304 for memory, both handed to BitmapUtils in init.
     */
    private static final int DISK_CACHE_SIZE = 20 * 1024 * 1024;
    private static final int MEM_CACHE_SIZE = 4 * 1024 * 1024;

    /**
     * Null until init runs, so any load or getBitmapTaskHandler call made earlier dereferences
     * null.
     */
    private static BitmapUtils mBitmapUtil;
    /**
     * Listener-less callback used when a URL load gets no callback and by setImageViewResource.
     * With no listener it does only the default xUtils display work.
     */
    private static final ImageLoaderCallback DEFAULT_CALLBACK = new ImageLoaderCallback();

	public static void init(Context context) {
        // The failed-load image and disk caching set here become part of the default display
        // config that each URL load clones.
        mBitmapUtil = new BitmapUtils(context, ImageManager.getDiskCacheForXUtils(), DISK_CACHE_SIZE, MEM_CACHE_SIZE);
        mBitmapUtil.configDefaultLoadFailedImage(R.drawable.cover_default_bg);
        mBitmapUtil.configDiskCacheEnabled(true);
	}

    /**
     * Hands out the shared BitmapUtils through the TaskHandler interface it implements, so callers
     * reach only its task controls.
     */
    public static TaskHandler getBitmapTaskHandler() {
        return mBitmapUtil;
    }

    /**
     * Each override calls super first so xUtils still puts the bitmap or placeholder on the view,
     * then forwards the event to the listener. With a null listener it behaves like
     * DefaultBitmapLoadCallBack.
     */
    public static class ImageLoaderCallback extends DefaultBitmapLoadCallBack<ImageView> {

        private ImageLoaderListener mLoaderListener;

        public ImageLoaderCallback() {
            this(null);
        }

        public ImageLoaderCallback(ImageLoaderListener callback) {
            mLoaderListener = callback;
        }

        @Override
        public void onLoading(ImageView container, String uri, BitmapDisplayConfig config, long total, long current) {
            super.onLoading(container, uri, config, total, current);
            if (mLoaderListener != null) {
                // Byte counts pass through unchanged, e.g. total 2048 and current 512 for a
                // quarter-loaded image.
                mLoaderListener.onLoading(total, current);
            }
        }

        @Override
        public void onLoadStarted(ImageView container, String uri, BitmapDisplayConfig config) {
            super.onLoadStarted(container, uri, config);
            if (mLoaderListener != null) {
                mLoaderListener.onLoadStarted();
            }
        }

        @Override
        public void onLoadFailed(ImageView container, String uri, Drawable drawable) {
            super.onLoadFailed(container, uri, drawable);
            if (mLoaderListener != null) {
                mLoaderListener.onLoadFailed();
            }
        }

        @Override
        public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
            super.onLoadCompleted(container, uri, bitmap, config, from);
            if (mLoaderListener != null) {
                mLoaderListener.onLoadCompleted();
            }
        }
    }

    /**
     * Abstract only to force subclassing; every method is an empty default, so a subclass
     * overrides just the events it needs.
     */
    public static abstract class ImageLoaderListener {
        public void onLoadStarted() {
        }

        public void onLoadCompleted() {
        }

        public void onLoading(long total, long current) {
        }

        public void onLoadFailed() {
        }
    }


    // gender: 0 = none, 1 = female, 2 = male
    private static int getDefaultIconId(int gender) {
        switch (gender) {
            case 0:
                return R.drawable.user_icon_default_none;
            case 1:
                return R.drawable.user_icon_default_female;
            case 2:
                return R.drawable.user_icon_default_male;
            // Any other code, such as -1 or 3, falls back to the generic icon.
            default:
                return R.drawable.user_icon_default;
        }
    }

    /**
     * In getRealImageUrl, MEDIUM adds "/m", THUMBNAIL adds "/t", and NONE and ORIGINAL add
     * nothing. In loadLocalImage, NONE is treated as THUMBNAIL.
     */
    public enum Shrink {
        NONE,
        THUMBNAIL,
        MEDIUM,
        ORIGINAL,
    }

    /**
     * Lets BitmapUtils cache and display a MediaStore micro thumbnail found by image id instead of
     * by URL.
     */
    public static class MediaStoreThumbLoader extends BitmapUtils.BitmapLoader {

        private static final String PREFIX = "MSThumb:";

        private Context mContext;
        private long mImageId;

        public MediaStoreThumbLoader(Context context, long imageId) {
            mContext = context;
            mImageId = imageId;
        }

        @NonNull
        @Override
        public String genUniqueUri() {
            // Cache key for the thumbnail, e.g. image id 42 gives "MSThumb:42", so each id gets
            // its own cache entry.
            return PREFIX + mImageId;
        }

        @Override
        public Bitmap load() {
            Bitmap bitmap = null;
            // Any Throwable, errors included, is caught and printed, so a failed lookup makes load
            // return null rather than throw.
            try {
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                        mContext.getContentResolver(),
                        mImageId,
                        MediaStore.Images.Thumbnails.MICRO_KIND,
                        null);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return bitmap;
        }
    }

    /**
     * The shorter overloads pass -1 for defDrawableID, which keeps the default placeholders
     * because only positive ids apply. A null callback becomes DEFAULT_CALLBACK.
     */
    public static void load(String originUrl, Shrink shrink, ImageView iv) {
        load(originUrl, shrink, iv, null, -1);
    }

    public static void load(String originUrl, Shrink shrink, ImageView iv, ImageLoaderCallback callback) {
        load(originUrl, shrink, iv, callback, -1);
    }

    public static void load(String originUrl, Shrink shrink, ImageView iv, int defDrawableID) {
        load(originUrl, shrink, iv, null, defDrawableID);
    }

    public static void load(String originUrl, Shrink shrink, ImageLoaderCallback callback) {
        // No view is given; with defDrawableID -1 the branch that reads iv.getContext is skipped,
        // and display receives a null view.
        load(originUrl, shrink, null, callback, -1);
    }

    public static void load(String originUrl, Shrink shrink, ImageView iv,
                            ImageLoaderCallback callback, int defDrawableID) {
        // Cloned so the per-call placeholder below leaves the shared default config untouched.
        BitmapDisplayConfig config = mBitmapUtil.cloneDefaultDisplayConfig();
        // Only positive resource ids apply, and one drawable serves as both the loading and the
        // failed image. This branch reads iv's context, so iv must be non-null when an id is
        // given.
        if (defDrawableID > 0) {
            Drawable drawable = iv.getContext().getResources().getDrawable(defDrawableID);
            config.setLoadFailedDrawable(drawable);
            config.setLoadingDrawable(drawable);
        }
        mBitmapUtil.display(iv,
                getRealImageUrl(originUrl, shrink),
                config,
                callback == null ? DEFAULT_CALLBACK : callback);
    }

    /**
     * Thumbnail path: the view's context supplies the ContentResolver used by
     * MediaStoreThumbLoader.load.
     */
    public static void load(long id, ImageView iv) {
        load(id, iv, DEFAULT_CALLBACK);
    }

    public static void load(long id, ImageView iv, ImageLoaderCallback callback) {
        // The callback is passed as given, without the DEFAULT_CALLBACK substitution done by the
        // URL overloads.
        mBitmapUtil.display(iv, new MediaStoreThumbLoader(iv.getContext(), id), callback);
    }

    public static void loadUserIcon(ImageView iv, String userIconUrl, int userGender) {
        load(userIconUrl, Shrink.THUMBNAIL, iv,
                getDefaultIconId(userGender));
    }

    public static void loadUserIcon(ImageView iv, User user) {
        // A null user loads a null URL with gender 0, so the "none" placeholder is configured.
        if (user != null) {
            loadUserIcon(iv, user.icon, user.gender);
        } else {
            loadUserIcon(iv, null, 0);
        }
    }

    /**
     * Same as loadUserIcon, but the caller picks the placeholder; an id of 0 or less keeps the
     * default failed image.
     */
    public static void loadKeywordUserIcon(ImageView iv, String userIconUrl,
                                           int defaultIconResId) {
        load(userIconUrl, Shrink.THUMBNAIL, iv,
                defaultIconResId);
    }

    public static Bitmap loadLocalImage(ImageManager im, String url, Shrink shrink) {
        // A null or empty URL returns null without calling ImageManager.
        if (url != null && url.length() > 0) {
            ImageProtocol.Shrink shrinkIP;
            switch (shrink) {
                case MEDIUM:
                    shrinkIP = ImageProtocol.Shrink.MEDIUM;
                    break;
                case ORIGINAL:
                    shrinkIP = ImageProtocol.Shrink.ORIGINAL;
                    break;
                case THUMBNAIL:
                case NONE:
                default:
                    shrinkIP = ImageProtocol.Shrink.THUMBNAIL;
                    break;
            }
            return im.getImageForViewPager(url, shrinkIP);
        }
        return null;
    }

    /**
     * Null or empty input is returned unchanged. Otherwise, if getNormalUrl yields q, THUMBNAIL
     * gives q + "/t", MEDIUM gives q + "/m", and NONE or ORIGINAL give q.
     */
    private static String getRealImageUrl(String originUrl, Shrink shrink) {
        if (!TextUtils.isEmpty(originUrl)) {
            String query = ImageManager.getNormalUrl(originUrl);
            switch (shrink) {
                case MEDIUM:
                    originUrl = query + "/m";
                    break;
                case THUMBNAIL:
                    originUrl = query + "/t";
                    break;
                case NONE:
                case ORIGINAL:
                default:
                    originUrl = query;
                    break;
            }
        }
        return originUrl;
    }

    public static void setImageViewResource(ImageView iv, int resID) {
        // Sets a resource drawable through the callback's setDrawable, the same xUtils call used
        // for loaded images.
        DEFAULT_CALLBACK.setDrawable(iv, iv.getResources().getDrawable(resID));
    }

}
