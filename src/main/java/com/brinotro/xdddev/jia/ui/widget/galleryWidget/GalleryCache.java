package com.brinotro.xdddev.jia.ui.widget.galleryWidget;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded pictures of the full-screen gallery, by URL, shared by its pages so that paging back
 * does not decode again. Bounded to an eighth of the heap; releaseBitmap empties it when the
 * gallery closes.
 */
public class GalleryCache {

	private static GalleryCache sInstance;

	private final LruCache<String, Bitmap> mCache;

	private GalleryCache() {
		int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
		mCache = new LruCache<String, Bitmap>(Math.max(1024, maxKb / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return Math.max(1, value.getRowBytes() * value.getHeight() / 1024);
			}
		};
	}

	public static synchronized GalleryCache getInstance() {
		if (sInstance == null) {
			sInstance = new GalleryCache();
		}
		return sInstance;
	}

	Bitmap get(String url) {
		if (url == null) {
			return null;
		}
		Bitmap bitmap = mCache.get(url);
		return (bitmap != null && !bitmap.isRecycled()) ? bitmap : null;
	}

	void put(String url, Bitmap bitmap) {
		if (url != null && bitmap != null) {
			mCache.put(url, bitmap);
		}
	}

	/**
	 * Drops every cached picture. They are not recycled: another gallery still open further down
	 * the back stack may be showing some of them, and the GC frees the rest.
	 */
	public void releaseBitmap() {
		mCache.evictAll();
	}
}
