/*
 * Reads the video url, preview url and flags from the intent extras, shows the preview with a play
 * button, and hands playback to a VideoView whose prepared, completion and error callbacks come
 * back to this activity. play() sets the video source only on its first call, or on the first call
 * after an error, which mStarted tracks; it starts playback on every call. The playback position
 * is kept in mPosition across pause and saved state, and onPrepared seeks to it once and then
 * clears it, so a recreated screen resumes where it stopped. Local drafts play from their file
 * path, while server videos use a copy VideoManager already holds before falling back to
 * streaming.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.protocol.ImageProtocol;
import com.brinotro.xdddev.jia.system.DownloadedImageManager;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.system.ImageManager;
import com.brinotro.xdddev.jia.system.VideoManager;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.views.ImageViewLongClickListener;

import java.io.File;

/**
 * Plays a video from the server as it streams in (or a local file of a draft), over its preview
 * picture. A long press on a server video offers to save it.
 */
public class StreamingMediaPlayActivity extends BaseActivity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Bundle key for the playback position in milliseconds, written in onSaveInstanceState and
     * read back in onCreate.
     */
    private static final String SAVED_POSITION = "com.brinotro.xdddev.streaming_activity.position";

    private VideoView mVideoView;
    private ImageView mPreview;
    private ImageView mPlayButton;
    private ProgressBar mProgress;
    private String mVideoUrl;
    private boolean mUseLocalFile;
    /**
     * True once the source was set; onError clears it so the next play() sets the source again and
     * retries.
     */
    private boolean mStarted;
    /**
     * Position in milliseconds to resume from, set on pause or on restore and zeroed by the next
     * onPrepared once it has seeked there.
     */
    private int mPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_streaming_media_play);
        // When view setup failed the screen stays empty; onPause, onSaveInstanceState and
        // onDestroy check mVideoView for null for this case and for the early finish below.
        if (mInitViewFail) {
            return;
        }
        Bundle extras = getIntent().getExtras();
        String picUrl = null;
        boolean playNow = false;
        if (extras != null) {
            mVideoUrl = extras.getString("com.brinotro.xdddev.streaming_activity.video_url");
            if (mVideoUrl == null) {
                // The photo list hands a video over as its only url.
                mVideoUrl = extras.getString("com.brinotro.xdddev.jia.String");
                playNow = true;
            }
            picUrl = extras.getString("com.brinotro.xdddev.streaming_activity.video_pic_url");
            // An explicit play_immediately extra overrides the default, which is true only when
            // the url arrived under the fallback key.
            playNow = extras.getBoolean("com.brinotro.xdddev.streaming_activity.play_immediately", playNow);
            mUseLocalFile = extras.getBoolean("com.brinotro.xdddev.streaming_activity.use_local_file", false);
        }
        // Without a url there is nothing to play, so the screen closes before any view is bound.
        if (mVideoUrl == null || mVideoUrl.length() == 0) {
            finish();
            return;
        }
        // On recreation playback restarts by itself only if a position was saved: 12000 gives
        // playNow true and a seek to 12000 ms once prepared, while a saved 0 leaves the preview
        // and play button.
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt(SAVED_POSITION, 0);
            playNow = mPosition > 0;
        }

        mVideoView = (VideoView) findViewById(R.id.streaming_video);
        mPreview = (ImageView) findViewById(R.id.streaming_preview);
        mPlayButton = (ImageView) findViewById(R.id.streaming_play);
        mProgress = (ProgressBar) findViewById(R.id.streaming_progress);

        mVideoView.setMediaController(new MediaController(this));
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnErrorListener(this);

        // For a local draft the video path itself is given to the image loader at medium size; a
        // server video uses its separate picture url at original size, and no preview is loaded
        // when that url is absent.
        if (mUseLocalFile) {
            ImageLoader.load(DownloadedImageManager.getInstance(), mVideoUrl, ImageProtocol.Shrink.MEDIUM, mPreview, this);
        } else if (picUrl != null) {
            ImageLoader.load(DownloadedImageManager.getInstance(), picUrl, ImageProtocol.Shrink.ORIGINAL, mPreview, this);
        }
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });
        if (!mUseLocalFile) {
            // One handler serves long presses on both the preview and the playing video; local
            // drafts get none.
            ImageViewLongClickListener saver = new ImageViewLongClickListener(this, 10, mVideoUrl, null);
            mPreview.setOnLongClickListener(saver);
            mVideoView.setOnLongClickListener(saver);
        }
        if (playNow) {
            play();
        }
    }

    /**
     * A downloaded copy is played from the device; otherwise the server streams it.
     */
    private Uri videoUri() {
        if (mUseLocalFile) {
            return Uri.fromFile(new File(mVideoUrl));
        }
        // A copy VideoManager already holds is played from its file path; only without one is the
        // url passed through ImageManager.getNormalUrl and streamed.
        String local = VideoManager.getInstance().getFilePathIfExist(mVideoUrl);
        if (local != null) {
            return Uri.fromFile(new File(local));
        }
        return Uri.parse(ImageManager.getNormalUrl(mVideoUrl));
    }

    private void play() {
        mPlayButton.setVisibility(View.GONE);
        if (!mStarted) {
            mStarted = true;
            // The spinner shows only while the source loads; onPrepared or onError hides it again.
            mProgress.setVisibility(View.VISIBLE);
            mVideoView.setVideoURI(videoUri());
        }
        // start() runs on every press, so after a pause or a completed run the same source plays
        // again without being reloaded.
        mVideoView.start();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mProgress.setVisibility(View.GONE);
        // The preview stays on top until the video is ready, then gives way to it.
        mPreview.setVisibility(View.GONE);
        if (mPosition > 0) {
            mVideoView.seekTo(mPosition);
            // Zeroed so a later prepare of the same source does not seek back to this point again.
            mPosition = 0;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mPlayButton.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mProgress.setVisibility(View.GONE);
        mPlayButton.setVisibility(View.VISIBLE);
        // Resetting mStarted makes the next press of the play button reload the source instead of
        // only calling start(). Returning true marks the error as handled, so VideoView shows no
        // error dialog of its own and does not go on to call onCompletion.
        mStarted = false;
        activityToast.show(getString(R.string.video_play_failed), Toast.LENGTH_SHORT);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoView != null && mVideoView.isPlaying()) {
            // Remembered so both onSaveInstanceState and the next prepare can resume from this
            // point.
            mPosition = mVideoView.getCurrentPosition();
            mVideoView.pause();
            mPlayButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mVideoView != null) {
            // The larger of the two covers a video paused in onPause as well as one still running;
            // a video that never started saves 0, so recreation shows the preview instead of
            // playing.
            outState.putInt(SAVED_POSITION, mStarted ? Math.max(mPosition, mVideoView.getCurrentPosition()) : 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mVideoView != null) {
            // Releases the media player so streaming stops once the screen is gone.
            mVideoView.stopPlayback();
        }
    }
}
