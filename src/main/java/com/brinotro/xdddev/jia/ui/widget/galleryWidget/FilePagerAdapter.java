package com.brinotro.xdddev.jia.ui.widget.galleryWidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.util.IOUtils;
import com.brinotro.xdddev.jia.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Pages of the full-screen gallery, one zoomable picture per URL. A URL is an http(s) address, a
 * file:// or content:// URI, or a plain file path. Pictures are decoded off the main thread at
 * about screen size and kept in GalleryCache.
 */
public class FilePagerAdapter extends PagerAdapter {
	private static final String TAG = "FilePagerAdapter";
	private static final int TIMEOUT_MS = 15000;

	/**
	 * What a page does with a long press (onAction) and a tap (onClickAction).
	 */
	public interface onImageViewAction {
		boolean onAction(View v);

		void onClickAction(View v);
	}

	private final Context mContext;
	private List<String> mUrls;
	private onImageViewAction mAction;
	// Shared by all galleries, so opening one does not leave threads behind. Daemon threads do not
	// keep the process alive.
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(2, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "gallery-loader");
			thread.setDaemon(true);
			return thread;
		}
	});
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public FilePagerAdapter(Context context, List<String> urls) {
		mContext = context;
		mUrls = copy(urls);
	}

	private static List<String> copy(List<String> urls) {
		return urls != null ? new ArrayList<String>(urls) : new ArrayList<String>();
	}

	public void setOnImageViewAction(onImageViewAction action) {
		mAction = action;
	}

	/**
	 * Replaces the pictures, e.g. after one was deleted.
	 */
	public void reloadData(List<String> urls) {
		mUrls = copy(urls);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mUrls.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	// Pages are rebuilt after reloadData instead of being matched to the new list.
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final String url = mUrls.get(position);
		FrameLayout page = new FrameLayout(mContext);
		page.setBackgroundColor(Color.BLACK);

		final GalleryViewPager.TouchImageView image = new GalleryViewPager.TouchImageView(mContext);
		image.setTag(url);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mAction != null) {
					mAction.onClickAction(v);
				}
			}
		});
		image.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return mAction != null && mAction.onAction(v);
			}
		});
		page.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		final ProgressBar progress = new ProgressBar(mContext);
		page.addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		final TextView failed = new TextView(mContext);
		failed.setText(R.string.cannot_loading_picture);
		failed.setTextColor(Color.LTGRAY);
		failed.setVisibility(View.GONE);
		page.addView(failed, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		container.addView(page);

		Bitmap cached = GalleryCache.getInstance().get(url);
		if (cached != null) {
			image.setImageBitmap(cached);
			progress.setVisibility(View.GONE);
		} else {
			final DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
			sExecutor.execute(new Runnable() {
				@Override
				public void run() {
					final Bitmap bitmap = loadBitmap(url, dm.widthPixels, dm.heightPixels);
					if (bitmap != null) {
						GalleryCache.getInstance().put(url, bitmap);
					}
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							// The page may have been destroyed and its view reused meanwhile.
							if (!url.equals(image.getTag())) {
								return;
							}
							progress.setVisibility(View.GONE);
							if (bitmap != null) {
								image.setImageBitmap(bitmap);
							} else {
								failed.setVisibility(View.VISIBLE);
							}
						}
					});
				}
			});
		}
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View page = (View) object;
		// Clearing the tag tells a load still running that its page is gone.
		if (page instanceof ViewGroup && ((ViewGroup) page).getChildCount() > 0) {
			((ViewGroup) page).getChildAt(0).setTag(null);
		}
		container.removeView(page);
	}

	private Bitmap loadBitmap(String url, int reqWidth, int reqHeight) {
		try {
			byte[] data = readAll(url);
			if (data == null || data.length == 0) {
				return null;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inSampleSize = sampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (IOException e) {
			LogUtils.e(TAG, "cannot load " + url, e);
		} catch (OutOfMemoryError e) {
			LogUtils.e(TAG, "out of memory decoding " + url);
		}
		return null;
	}

	/**
	 * Halves the picture while the result stays at least twice the screen in both directions,
	 * which leaves detail for zooming without holding the full camera size.
	 */
	private static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
		int sample = 1;
		if (width <= 0 || height <= 0 || reqWidth <= 0 || reqHeight <= 0) {
			return sample;
		}
		while (width / (sample * 2) >= reqWidth * 2 && height / (sample * 2) >= reqHeight * 2) {
			sample *= 2;
		}
		return sample;
	}

	private byte[] readAll(String url) throws IOException {
		InputStream in = null;
		HttpURLConnection connection = null;
		try {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(TIMEOUT_MS);
				connection.setReadTimeout(TIMEOUT_MS);
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					LogUtils.e(TAG, "HTTP " + connection.getResponseCode() + " for " + url);
					return null;
				}
				in = connection.getInputStream();
			} else if (url.startsWith("content://") || url.startsWith("file://")) {
				in = mContext.getContentResolver().openInputStream(Uri.parse(url));
			} else {
				in = new FileInputStream(url);
			}
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			IOUtils.copy(in, out);
			return out.toByteArray();
		} finally {
			IOUtils.closeQuietly(in);
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
