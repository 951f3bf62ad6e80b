/*
 * A player bar for a single voice clip, built in code: a play/pause button, a seek bar scaled to
 * 0–1000 of the clip's length, the time left and a close button. playUrl creates a MediaPlayer,
 * prepares it asynchronously and starts it once prepared. A main-thread Runnable then refreshes
 * the bar and the clip's listener every 200 ms while the clip plays. Only the player held in
 * mPlayer counts: stopPlayer clears that field before releasing, and every MediaPlayer callback
 * compares against it, so events from a replaced player are ignored. mPrepared gates every call
 * that needs a prepared player, and hide, completion, errors and detaching all end in stopPlayer.
 */
package com.brinotro.xdddev.jia.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.system.ImageManager;
import com.brinotro.xdddev.jia.util.LogUtils;
import com.brinotro.xdddev.jia.util.StringUtil;

/**
 * Player bar for voice clips, shown while a clip plays: play/pause, a seek bar, the time left and
 * a close button. playUrl on the clip that is already loaded toggles pause; another URL stops the
 * current clip first. The clip's own play button and length text follow the player through an
 * OnPlayerStateChangeListener.
 */
public class AudioPlayerView extends LinearLayout {
    private static final String TAG = "AudioPlayerView";
    /**
     * The delay between progress refreshes while playing.
     */
    private static final int PROGRESS_INTERVAL_MS = 200;

    /**
     * Keeps a clip's control icon and timer text in step with the player: the pause icon while
     * playing, the play icon otherwise, and the seconds left counting down from the clip length.
     */
    public static class OnPlayerStateChangeListener {
        private TextView mTimer;
        private ImageView mControl;
        /**
         * The length is in seconds; onProgress counts down from it, and onStop resets the timer
         * text to it.
         */
        private int mLength;
        private int mPlayRes;
        private int mPauseRes;

        /**
         * length is the clip's length in seconds; control may be null.
         */
        public OnPlayerStateChangeListener(TextView txtTimer, ImageView control, int length,
                int playRes, int pauseRes) {
            mTimer = txtTimer;
            mControl = control;
            mLength = length;
            mPlayRes = playRes;
            mPauseRes = pauseRes;
        }

        /**
         * The clip's button shows pause while playing, so a tap on the clip can pause it.
         */
        void onPlay() {
            if (mControl != null) {
                mControl.setImageResource(mPauseRes);
            }
        }

        void onPause() {
            if (mControl != null) {
                mControl.setImageResource(mPlayRes);
            }
        }

        void onStop() {
            if (mControl != null) {
                mControl.setImageResource(mPlayRes);
            }
            if (mTimer != null) {
                mTimer.setText(StringUtil.stringForTimeDuration(mLength));
            }
        }

        void onProgress(int positionMs) {
            if (mTimer != null) {
                // Rounded up, so the count shows 1'' until the clip really ends.
                int left = mLength - positionMs / 1000;
                mTimer.setText(StringUtil.stringForTimeDuration(left < 0 ? 0 : left));
            }
        }
    }

    /**
     * The current MediaPlayer, or null when nothing is loaded; any callback whose player differs
     * from this one is stale.
     */
    private MediaPlayer mPlayer;
    private String mUrl;
    /**
     * This becomes true only in onPrepared; until then seeking, pausing and progress reads are
     * skipped, since they need a prepared player.
     */
    private boolean mPrepared;
    private OnPlayerStateChangeListener mListener;
    /**
     * This is true while the user drags the seek bar, so updateProgress does not move the thumb
     * under the finger.
     */
    private boolean mTracking;

    private ImageView mBtnPlay;
    private SeekBar mSeekBar;
    private TextView mTime;
    private PlayIconDrawable mPlayIcon;
    /**
     * Bound to the main looper, so progress updates touch the views on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // The runnable re-posts itself only while playing, so a pause or end stops the chain
            // without any extra flag.
            if (mPlayer != null && mPrepared && mPlayer.isPlaying()) {
                mHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public AudioPlayerView(Context context) {
        super(context);
        init(context);
    }

    public AudioPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xE0303030);
        int padding = dp(8);
        setPadding(padding, padding, padding, padding);
        int iconSize = dp(32);

        mPlayIcon = new PlayIconDrawable(iconSize);
        mBtnPlay = new ImageView(context);
        mBtnPlay.setImageDrawable(mPlayIcon);
        mBtnPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePause();
            }
        });
        // The button shows mPlayIcon, so later setPlaying calls redraw it in place.
        addView(mBtnPlay, new LayoutParams(iconSize, iconSize));

        mSeekBar = new SeekBar(context);
        // Progress is in thousandths of the clip's length, not milliseconds, so it works for any
        // duration.
        mSeekBar.setMax(1000);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mPlayer != null && mPrepared) {
                    // The product is computed as a long to avoid int overflow on long clips. For
                    // example, a duration of 60000 ms and progress 250 give 15000 ms. While
                    // dragging, the text shows the position under the thumb.
                    int position = (int) ((long) mPlayer.getDuration() * progress / 1000);
                    mTime.setText(formatTime(position));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mTracking = false;
                if (mPlayer != null && mPrepared) {
                    // The seek happens only on release, not on each drag step, and updateProgress
                    // then syncs the bar and listener to the new position.
                    mPlayer.seekTo((int) ((long) mPlayer.getDuration() * seekBar.getProgress() / 1000));
                    updateProgress();
                }
            }
        });
        // Zero width with weight 1 makes the seek bar take all the space left by the fixed-size
        // views.
        LayoutParams seekLp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        seekLp.leftMargin = padding;
        seekLp.rightMargin = padding;
        addView(mSeekBar, seekLp);

        mTime = new TextView(context);
        mTime.setTextColor(Color.WHITE);
        mTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        mTime.setText(formatTime(0));
        addView(mTime, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        ImageView close = new ImageView(context);
        close.setImageDrawable(new CloseIconDrawable(iconSize));
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        LayoutParams closeLp = new LayoutParams(iconSize, iconSize);
        closeLp.leftMargin = padding;
        addView(close, closeLp);

        // The bar starts hidden; playUrl shows it.
        setVisibility(View.GONE);
    }

    private int dp(int value) {
        // The +0.5 rounds to the nearest pixel; for example, 8 dp at density 1.5 gives 12.5, which
        // becomes 12.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private static String formatTime(int ms) {
        int seconds = ms / 1000;
        // Minutes are not capped at 59; for example, 75000 ms gives "01:15" and 3600000 ms gives
        // "60:00". Partial seconds are dropped.
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    public void playUrl(Context context, String url) {
        if (url == null || url.length() == 0) {
            return;
        }
        // The same URL with a live player toggles pause; before preparation ends togglePause
        // ignores the tap.
        if (url.equals(mUrl) && mPlayer != null) {
            togglePause();
            return;
        }
        // Stopping the old clip first also sends onStop to the listener still set, which is the
        // previous clip's, so its icon and timer reset.
        stopPlayer();
        mUrl = url;
        mPrepared = false;
        mSeekBar.setProgress(0);
        mTime.setText(formatTime(0));
        // The pause icon shows at once, although playback starts only when preparation ends.
        mPlayIcon.setPlaying(true);
        setVisibility(View.VISIBLE);
        final MediaPlayer player = new MediaPlayer();
        mPlayer = player;
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // A server path gets the server's address, as photos and video do; Uri.parse of a
            // plain file path has no scheme and is read as a file.
            player.setDataSource(context.getApplicationContext(), Uri.parse(ImageManager.getNormalUrl(url)));
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // A player replaced by another playUrl before it finished preparing must not
                    // start.
                    if (mp != mPlayer) {
                        return;
                    }
                    mPrepared = true;
                    mp.start();
                    onStarted();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mp == mPlayer) {
                        // When a clip ends, the player is released and the bar closes.
                        hide();
                    }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    LogUtils.e(TAG, "play error " + what + "/" + extra + ": " + mUrl);
                    if (mp == mPlayer) {
                        Toast.makeText(getContext(), R.string.voice_play_fail, Toast.LENGTH_SHORT).show();
                        hide();
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
            player.prepareAsync();
        } catch (Exception e) {
            LogUtils.e(TAG, "cannot play " + url, e);
            Toast.makeText(getContext(), R.string.voice_play_fail, Toast.LENGTH_SHORT).show();
            hide();
        }
    }

    /**
     * The listener is given the current state at once, since it usually replaces the one of the
     * same clip right after playUrl.
     */
    public void setPlayStateChangeListener(OnPlayerStateChangeListener listener) {
        mListener = listener;
        if (listener == null) {
            return;
        }
        // With no player the state is stopped; a player still preparing counts as playing, since
        // it will start by itself; a prepared player that is not playing is paused.
        if (mPlayer == null) {
            listener.onStop();
        } else if (!mPrepared || mPlayer.isPlaying()) {
            listener.onPlay();
        } else {
            listener.onPause();
        }
    }

    /**
     * Stops the clip and hides the bar.
     */
    public void hide() {
        stopPlayer();
        setVisibility(View.GONE);
    }

    private void togglePause() {
        // Pausing or resuming is ignored until the player is prepared.
        if (mPlayer == null || !mPrepared) {
            return;
        }
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
            // Stopping the updater keeps the timer from ticking while paused.
            mHandler.removeCallbacks(mProgressUpdater);
            mPlayIcon.setPlaying(false);
            if (mListener != null) {
                mListener.onPause();
            }
        } else {
            mPlayer.start();
            onStarted();
        }
    }

    private void onStarted() {
        mPlayIcon.setPlaying(true);
        setVisibility(View.VISIBLE);
        if (mListener != null) {
            mListener.onPlay();
        }
        // The pending post is removed first, so repeated starts never run two update chains at
        // once.
        mHandler.removeCallbacks(mProgressUpdater);
        mHandler.post(mProgressUpdater);
    }

    private void updateProgress() {
        if (mPlayer == null || !mPrepared) {
            return;
        }
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        // For example, a position of 15000 ms in a 60000 ms clip sets progress to 250 and shows
        // "00:45" left. While dragging only the listener is updated.
        if (!mTracking && duration > 0) {
            mSeekBar.setProgress((int) ((long) position * 1000 / duration));
            mTime.setText(formatTime(duration - position));
        }
        if (mListener != null) {
            mListener.onProgress(position);
        }
    }

    private void stopPlayer() {
        mHandler.removeCallbacks(mProgressUpdater);
        if (mPlayer != null) {
            // mPlayer is cleared before stop and release, so callbacks from this player fail the
            // mp == mPlayer checks.
            MediaPlayer player = mPlayer;
            mPlayer = null;
            try {
                // stop is called only when prepared and playing; IllegalStateException from an odd
                // state is only logged, so release below always runs.
                if (mPrepared && player.isPlaying()) {
                    player.stop();
                }
            } catch (IllegalStateException e) {
                LogUtils.w(TAG, "stop in a bad state", e);
            }
            player.release();
        }
        mPrepared = false;
        mUrl = null;
        mPlayIcon.setPlaying(false);
        if (mListener != null) {
            mListener.onStop();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A view leaving the window releases its MediaPlayer, even if no close button or
        // completion happened.
        stopPlayer();
        super.onDetachedFromWindow();
    }

    /**
     * A white triangle (play) or two bars (pause).
     */
    private static class PlayIconDrawable extends ShapeIconDrawable {
        private boolean mPlaying;

        PlayIconDrawable(int size) {
            super(size, size);
            mPaint.setColor(Color.WHITE);
            mPaint.setStyle(Paint.Style.FILL);
        }

        void setPlaying(boolean playing) {
            mPlaying = playing;
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float w = b.width();
            float h = b.height();
            // While playing it draws the pause sign: two bars, each 20% of the width, set 25% in
            // from each side and 20% from top and bottom.
            if (mPlaying) {
                float barW = w * 0.2f;
                canvas.drawRect(b.left + w * 0.25f, b.top + h * 0.2f, b.left + w * 0.25f + barW,
                        b.bottom - h * 0.2f, mPaint);
                canvas.drawRect(b.right - w * 0.25f - barW, b.top + h * 0.2f, b.right - w * 0.25f,
                        b.bottom - h * 0.2f, mPaint);
            } else {
                mPath.reset();
                // The play triangle starts 30% in from the left and points to 20% short of the
                // right edge at the vertical center.
                mPath.moveTo(b.left + w * 0.3f, b.top + h * 0.2f);
                mPath.lineTo(b.right - w * 0.2f, b.exactCenterY());
                mPath.lineTo(b.left + w * 0.3f, b.bottom - h * 0.2f);
                mPath.close();
                canvas.drawPath(mPath, mPaint);
            }
        }
    }

    /**
     * A white cross.
     */
    private static class CloseIconDrawable extends ShapeIconDrawable {

        CloseIconDrawable(int size) {
            super(size, size);
            mPaint.setColor(Color.WHITE);
            mPaint.setStyle(Paint.Style.STROKE);
            // The stroke is a twelfth of the size, but at least 2 pixels; for example, size 64
            // gives 5 after integer division.
            mPaint.setStrokeWidth(Math.max(2, size / 12));
            mPaint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // The cross's ends sit 30% in from each edge of the bounds.
            float inset = b.width() * 0.3f;
            canvas.drawLine(b.left + inset, b.top + inset, b.right - inset, b.bottom - inset, mPaint);
            canvas.drawLine(b.right - inset, b.top + inset, b.left + inset, b.bottom - inset, mPaint);
        }
    }
}
