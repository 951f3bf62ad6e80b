/*
 * Builds inline playback controls in code. The progress row holds elapsed time, a seek bar and
 * total time. The button row holds previous, rewind, play/pause with a loading spinner stacked on
 * it, fast-forward and next. The player set through setMediaPlayer supplies position, duration,
 * buffering and playing state, and the buttons and seek bar call back into it. While playing, a
 * runnable on a main-thread handler refreshes progress every 500 ms. updateButtons derives each
 * control's enabled state and dimmed look from the player, the enable flags and the initializing
 * flag.
 */
package com.brinotro.xdddev.jia.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;

/**
 * Playback controls that stay in the page (unlike MediaController, which floats and hides):
 * elapsed time, a seek bar and the total time, then previous, rewind, play/pause, fast-forward
 * and next. It drives any MediaController.MediaPlayerControl. While the player is preparing, a
 * spinner takes the place of the play button.
 */
public class KMediaController extends LinearLayout {
	private static final int PROGRESS_INTERVAL_MS = 500;
	private static final int REW_MS = 5000;
	private static final int FFWD_MS = 15000;
	/**
	 * The seek bar runs from 0 to 1000, so a position is shown as thousandths of the duration.
	 */
	private static final int SEEK_MAX = 1000;

	private MediaController.MediaPlayerControl mPlayer;
	private boolean mInitializing;
	private boolean mFwdRewSupported = true;
	private boolean mDragging;
	private boolean mPrevEnabled = true;
	private boolean mNextEnabled = true;

	private TextView mCurrentTime;
	private TextView mEndTime;
	private SeekBar mSeekBar;
	private ImageView mPrevButton;
	private ImageView mRewButton;
	private ImageView mPauseButton;
	private ProgressBar mLoading;
	private ImageView mFfwdButton;
	private ImageView mNextButton;
	private IconDrawable mPauseIcon;
	private View.OnClickListener mNextListener;
	private View.OnClickListener mPrevListener;

	/**
	 * Bound to the main looper, so the progress runnable always runs on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Refreshes once, then reposts itself only while a player is set, is playing and no drag is
	 * under way. start, resume and the end of a drag post it again.
	 */
	private Runnable mShowProgress = new Runnable() {
		@Override
		public void run() {
			setProgress();
			if (mPlayer != null && !mDragging && mPlayer.isPlaying()) {
				mHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
			}
		}
	};

	public KMediaController(Context context) {
		super(context);
		init(context);
	}

	public KMediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		int padding = dp(8);
		setPadding(padding, padding, padding, padding);
		int color = getResources().getColor(R.color.common_theme_color);

		LinearLayout progressRow = new LinearLayout(context);
		progressRow.setOrientation(HORIZONTAL);
		progressRow.setGravity(Gravity.CENTER_VERTICAL);
		mCurrentTime = createTimeText(context);
		mEndTime = createTimeText(context);
		mSeekBar = new SeekBar(context);
		mSeekBar.setMax(SEEK_MAX);
		mSeekBar.setOnSeekBarChangeListener(mSeekListener);
		progressRow.addView(mCurrentTime);
		progressRow.addView(mSeekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		progressRow.addView(mEndTime);
		addView(progressRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		LinearLayout buttonRow = new LinearLayout(context);
		buttonRow.setOrientation(HORIZONTAL);
		buttonRow.setGravity(Gravity.CENTER);
		int small = dp(40);
		int big = dp(56);
		mPrevButton = createButton(context, new IconDrawable(IconDrawable.PREV, small, color));
		mRewButton = createButton(context, new IconDrawable(IconDrawable.REW, small, color));
		mPauseIcon = new IconDrawable(IconDrawable.PLAY, big, color);
		mPauseButton = createButton(context, mPauseIcon);
		mFfwdButton = createButton(context, new IconDrawable(IconDrawable.FFWD, small, color));
		mNextButton = createButton(context, new IconDrawable(IconDrawable.NEXT, small, color));
		mLoading = new ProgressBar(context);
		mLoading.setVisibility(View.GONE);

		FrameLayout pauseFrame = new FrameLayout(context);
		// The play button and the spinner share one centred cell of the same size, so
		// setInitializing can swap them in place.
		pauseFrame.addView(mPauseButton, new FrameLayout.LayoutParams(big, big, Gravity.CENTER));
		pauseFrame.addView(mLoading, new FrameLayout.LayoutParams(big, big, Gravity.CENTER));

		LayoutParams smallLp = new LayoutParams(small, small);
		smallLp.leftMargin = padding;
		smallLp.rightMargin = padding;
		buttonRow.addView(mPrevButton, smallLp);
		// Each further small button gets its own copy of the params, so no two views share one
		// params object.
		buttonRow.addView(mRewButton, new LayoutParams(smallLp));
		LayoutParams bigLp = new LayoutParams(big, big);
		bigLp.leftMargin = padding;
		bigLp.rightMargin = padding;
		buttonRow.addView(pauseFrame, bigLp);
		buttonRow.addView(mFfwdButton, new LayoutParams(smallLp));
		buttonRow.addView(mNextButton, new LayoutParams(smallLp));
		addView(buttonRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doPauseResume();
			}
		});
		mRewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				seekBy(-REW_MS);
			}
		});
		mFfwdButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				seekBy(FFWD_MS);
			}
		});
		// Hidden until setPrevNextListeners gives them something to do.
		mPrevButton.setVisibility(View.GONE);
		mNextButton.setVisibility(View.GONE);
		// Puts the bar and labels at zero and the icon at play. Every view exists by now, so
		// updateButtons runs fully.
		reset();
	}

	private TextView createTimeText(Context context) {
		TextView text = new TextView(context);
		text.setTextColor(Color.GRAY);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		text.setText(stringForTime(0));
		return text;
	}

	private ImageView createButton(Context context, Drawable icon) {
		ImageView button = new ImageView(context);
		button.setImageDrawable(icon);
		button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		return button;
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 3,725,000 ms is 3725 s, which gives "1:02:05". 65,000 ms gives "01:05". Minutes wrap at 60
	 * only when hours are shown.
	 */
	private static String stringForTime(int timeMs) {
		int totalSeconds = timeMs / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format("%02d:%02d", minutes, seconds);
	}

	public void setMediaPlayer(MediaController.MediaPlayerControl player) {
		mPlayer = player;
		// Drops any pending refresh, because a cleared player leaves the progress loop nothing to
		// read.
		if (player == null) {
			mHandler.removeCallbacks(mShowProgress);
		}
		updateUI();
	}

	/**
	 * Note the order: the next listener comes first.
	 */
	public void setPrevNextListeners(View.OnClickListener next, View.OnClickListener prev) {
		// A button is shown only when its listener is non-null. Enabling it also needs its own
		// flag and the whole view to be enabled.
		mNextListener = next;
		mPrevListener = prev;
		mNextButton.setOnClickListener(next);
		mPrevButton.setOnClickListener(prev);
		mNextButton.setVisibility(next != null ? View.VISIBLE : View.GONE);
		mPrevButton.setVisibility(prev != null ? View.VISIBLE : View.GONE);
		updateButtons();
	}

	public void setFwdRewSupported(boolean supported) {
		mFwdRewSupported = supported;
		mRewButton.setVisibility(supported ? View.VISIBLE : View.GONE);
		mFfwdButton.setVisibility(supported ? View.VISIBLE : View.GONE);
	}

	public void setPrevButtonEnabled(boolean enabled) {
		mPrevEnabled = enabled;
		updateButtons();
	}

	public void setNextButtonEnabled(boolean enabled) {
		mNextEnabled = enabled;
		updateButtons();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		updateButtons();
	}

	/**
	 * While initializing the play button is replaced by a spinner and seeking is off.
	 */
	public void setInitializing(boolean initializing) {
		mInitializing = initializing;
		mLoading.setVisibility(initializing ? View.VISIBLE : View.GONE);
		mPauseButton.setVisibility(initializing ? View.INVISIBLE : View.VISIBLE);
		updateButtons();
	}

	/**
	 * Shows the player's current state once: play/pause icon, position and length.
	 */
	public void updateUI() {
		updatePausePlay();
		setProgress();
		updateButtons();
	}

	/**
	 * Playback has started: the progress follows it until it pauses or stops.
	 */
	public void start() {
		// Clears initializing, refreshes once, then restarts the loop. The runnable is removed
		// before posting, so only one copy is ever queued.
		setInitializing(false);
		updateUI();
		mHandler.removeCallbacks(mShowProgress);
		mHandler.post(mShowProgress);
	}

	public void show() {
		setVisibility(View.VISIBLE);
		updateUI();
	}

	/**
	 * Back to nothing loaded: position and length zero, the play icon.
	 */
	public void reset() {
		mHandler.removeCallbacks(mShowProgress);
		mSeekBar.setProgress(0);
		mSeekBar.setSecondaryProgress(0);
		mCurrentTime.setText(stringForTime(0));
		mEndTime.setText(stringForTime(0));
		mPauseIcon.setType(IconDrawable.PLAY);
		updateButtons();
	}

	public void updateProgressBarImmediately() {
		setProgress();
	}

	private void updateButtons() {
		if (mPauseButton == null) {
			// Still inside the View constructor.
			return;
		}
		// Play, seek, rewind and fast-forward need both an enabled view and a player. Previous and
		// next ignore the player, so they stay usable without one. Disabled buttons are drawn at
		// 35% opacity.
		boolean enabled = isEnabled() && mPlayer != null;
		mPauseButton.setEnabled(enabled && !mInitializing);
		mSeekBar.setEnabled(enabled && !mInitializing);
		mRewButton.setEnabled(enabled && !mInitializing && mFwdRewSupported);
		mFfwdButton.setEnabled(enabled && !mInitializing && mFwdRewSupported);
		mPrevButton.setEnabled(isEnabled() && mPrevEnabled && mPrevListener != null);
		mNextButton.setEnabled(isEnabled() && mNextEnabled && mNextListener != null);
		for (ImageView button : new ImageView[] { mPauseButton, mRewButton, mFfwdButton, mPrevButton, mNextButton }) {
			button.setAlpha(button.isEnabled() ? 1f : 0.35f);
		}
	}

	private void updatePausePlay() {
		boolean playing = mPlayer != null && mPlayer.isPlaying();
		mPauseIcon.setType(playing ? IconDrawable.PAUSE : IconDrawable.PLAY);
	}

	/**
	 * Returns the position in ms. With no player, or during a drag, it returns 0 and leaves the
	 * bar where the user's finger put it.
	 */
	private int setProgress() {
		if (mPlayer == null || mDragging) {
			return 0;
		}
		int position = mPlayer.getCurrentPosition();
		int duration = mPlayer.getDuration();
		if (duration > 0) {
			// The multiply is done in long so long media cannot overflow int: 1000 × 3,000,000 ms
			// exceeds int range. For example, position 30,000 of 120,000 gives 250.
			mSeekBar.setProgress((int) ((long) SEEK_MAX * position / duration));
		} else {
			mSeekBar.setProgress(0);
		}
		// Buffer percentage 0 to 100 is scaled to the bar's 0 to 1000, so 45% becomes 450.
		mSeekBar.setSecondaryProgress(mPlayer.getBufferPercentage() * SEEK_MAX / 100);
		mEndTime.setText(stringForTime(Math.max(0, duration)));
		mCurrentTime.setText(stringForTime(Math.max(0, position)));
		updatePausePlay();
		return position;
	}

	private void doPauseResume() {
		if (mPlayer == null) {
			return;
		}
		// Pausing stops the loop. Starting restarts it, removing the old pending one first so it
		// is not queued twice.
		if (mPlayer.isPlaying()) {
			mPlayer.pause();
			mHandler.removeCallbacks(mShowProgress);
		} else {
			mPlayer.start();
			mHandler.removeCallbacks(mShowProgress);
			mHandler.post(mShowProgress);
		}
		updatePausePlay();
	}

	private void seekBy(int deltaMs) {
		if (mPlayer == null) {
			return;
		}
		// The target is clamped to 0, and to the duration when the duration is positive. So
		// rewinding 5 s from 3 s seeks to 0.
		int position = mPlayer.getCurrentPosition() + deltaMs;
		int duration = mPlayer.getDuration();
		if (position < 0) {
			position = 0;
		} else if (duration > 0 && position > duration) {
			position = duration;
		}
		mPlayer.seekTo(position);
		setProgress();
	}

	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			// The loop stops during a drag so it cannot move the thumb under the finger.
			mDragging = true;
			mHandler.removeCallbacks(mShowProgress);
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			if (!fromUser || mPlayer == null) {
				return;
			}
			// Only the elapsed label follows the drag. The real seek waits for the release.
			long position = (long) mPlayer.getDuration() * progress / SEEK_MAX;
			mCurrentTime.setText(stringForTime((int) position));
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			mDragging = false;
			if (mPlayer != null) {
				// Progress 500 of a 200,000 ms track seeks to 100,000 ms. The reposted loop stops
				// by itself if the player is not playing.
				mPlayer.seekTo((int) ((long) mPlayer.getDuration() * bar.getProgress() / SEEK_MAX));
			}
			setProgress();
			mHandler.post(mShowProgress);
		}
	};

	@Override
	protected void onDetachedFromWindow() {
		// Drops the pending refresh so the loop does not keep running after the view leaves the
		// window.
		mHandler.removeCallbacks(mShowProgress);
		super.onDetachedFromWindow();
	}

	/**
	 * The transport icons, drawn as filled shapes.
	 */
	private static class IconDrawable extends ShapeIconDrawable {
		/**
		 * Icon kinds for setType. A change of kind redraws, while the same kind does nothing.
		 */
		static final int PLAY = 0;
		static final int PAUSE = 1;
		static final int PREV = 2;
		static final int NEXT = 3;
		static final int REW = 4;
		static final int FFWD = 5;

		private int mType;

		IconDrawable(int type, int size, int color) {
			super(size, size);
			mType = type;
			mPaint.setColor(color);
			mPaint.setStyle(Paint.Style.FILL);
		}

		void setType(int type) {
			if (mType != type) {
				mType = type;
				invalidateSelf();
			}
		}

		private void triangle(float x0, float x1, float top, float bottom) {
			// Points to the right when x1 > x0, to the left otherwise.
			mPath.moveTo(x0, top);
			// The apex sits at the vertical middle of the top–bottom span.
			mPath.lineTo(x1, (top + bottom) / 2f);
			mPath.lineTo(x0, bottom);
			mPath.close();
		}

		@Override
		public void draw(Canvas canvas) {
			Rect b = getBounds();
			float w = b.width();
			float h = b.height();
			float l = b.left;
			// Most icons use the middle half of the height, with top and bottom each a quarter in.
			float top = b.top + h * 0.25f;
			float bottom = b.bottom - h * 0.25f;
			// Triangles from each case build up in mPath and are drawn in one call after the
			// switch, so the path is reset first to drop the previous frame's shapes. Rectangles
			// are drawn straight away.
			mPath.reset();
			switch (mType) {
			case PLAY:
				triangle(l + w * 0.3f, l + w * 0.78f, b.top + h * 0.2f, b.bottom - h * 0.2f);
				break;
			case PAUSE:
				canvas.drawRect(l + w * 0.28f, b.top + h * 0.22f, l + w * 0.43f, b.bottom - h * 0.22f, mPaint);
				canvas.drawRect(l + w * 0.57f, b.top + h * 0.22f, l + w * 0.72f, b.bottom - h * 0.22f, mPaint);
				break;
			case PREV:
				canvas.drawRect(l + w * 0.25f, top, l + w * 0.33f, bottom, mPaint);
				triangle(l + w * 0.75f, l + w * 0.33f, top, bottom);
				break;
			case NEXT:
				triangle(l + w * 0.25f, l + w * 0.67f, top, bottom);
				canvas.drawRect(l + w * 0.67f, top, l + w * 0.75f, bottom, mPaint);
				break;
			case REW:
				triangle(l + w * 0.5f, l + w * 0.15f, top, bottom);
				triangle(l + w * 0.85f, l + w * 0.5f, top, bottom);
				break;
			case FFWD:
			// Any unknown type is drawn as fast-forward.
			default:
				triangle(l + w * 0.15f, l + w * 0.5f, top, bottom);
				triangle(l + w * 0.5f, l + w * 0.85f, top, bottom);
				break;
			}
			canvas.drawPath(mPath, mPaint);
		}
	}
}
