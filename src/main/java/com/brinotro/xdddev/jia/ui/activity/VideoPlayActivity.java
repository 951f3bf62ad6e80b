/*
 * Plays one video full screen, showing a preview image and a play button until playback is
 * requested. onCreate reads the video path, preview path and flags from the intent extras and
 * loads the preview. It then either waits for a tap on the play button or starts at once when
 * direct play is requested. A non-draft video with no local copy is first fetched by
 * downLoadVideo, whose completion callback starts playback. The isHasPlayed and playCount flags
 * are shared by the click handler and the completion and error callbacks, and decide whether a tap
 * resumes the current player or sets its source anew. Touches go to a GestureDetector: a single
 * tap pauses or closes, and a long press opens a save dialog that pauses and later resumes
 * playback through isNeedResume.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.ImageProtocol;
import com.brinotro.xdddev.jia.protocol.VideoProtocol;
import com.brinotro.xdddev.jia.system.DownloadedImageManager;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.system.VideoManager;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.util.FileUtil;
import com.brinotro.xdddev.jia.util.LogUtils;
import com.brinotro.xdddev.jia.util.StorageUtil;
import com.brinotro.xdddev.jia.util.SystemUtil;
import com.brinotro.xdddev.jia.views.CustomerVideoView;

import java.io.File;

public class VideoPlayActivity extends BaseActivity implements MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, GestureDetector.OnGestureListener {

    private static final String TAG = "VideoPlayActivity";

    private CustomerVideoView mVideoView;
    private GestureDetector gestureDetector;
    /**
     * Playback position stored in onPause and restored in onResume; -1 means there is nothing to
     * restore.
     */
    private int mPositionWhenPaused = -1;

    private TextView currentTimeTextView;
    private ImageView playButton;
    private ImageView previewPic;

    private String videoPath;
    private String previewPath;
    /**
     * True once playback has been requested in the current cycle, so the play button only resumes
     * the player. Completion and a handled error set it back to false.
     */
    private boolean isHasPlayed;
    private boolean isDraft;
    boolean isDirectPlay;
    /**
     * While 0, the next play request sets the video path through videoStartPlay; once above 0, a
     * tap after completion only calls start on the player that already has a source. onError sets
     * it back to 0.
     */
    private int playCount = 0;
    private VideoManager videoManager = VideoManager.getInstance();

    /**
     * Set only when videoPause actually paused a playing video, so the dialog handlers resume only
     * what the long press paused.
     */
    private boolean isNeedResume = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoplay_activity);
        // Skips all setup when the inherited mInitViewFail flag is set.
        if (mInitViewFail) {
            return;
        }
        // The activity itself is the gesture listener; onTouchEvent feeds it every touch.
        gestureDetector = new GestureDetector(this);
        Bundle bundle = this.getIntent().getExtras();
        if (null != bundle) {
            videoPath = bundle.getString("com.brinotro.xdddev.jia.String");
            previewPath = bundle.getString("preview_pic");
            isDirectPlay = bundle.getBoolean("direct_play");
            isDraft = bundle.getBoolean("com.brinotro.xdddev.jia.flag");
        }
        if (null != videoPath && videoPath.length() > 0) {
            isHasPlayed = false;
            previewPic = (ImageView) findViewById(R.id.preview_pic);
            // Drafts take their preview from the image cache, keyed by the video path at MEDIUM
            // size, and only when frame extraction is reported as supported. Other videos load the
            // preview path from the extras at ORIGINAL size.
            if (isDraft) {
                if (SystemUtil.isSupportGetVideoFrame()) {
                    previewPath = DownloadedImageManager.getInstance().getImagePathIfExist(
                            videoPath, ImageProtocol.Shrink.MEDIUM);
                    ImageLoader.load(DownloadedImageManager.getInstance(), previewPath,
                            ImageProtocol.Shrink.MEDIUM, previewPic, this);
                }
            } else {
                ImageLoader.load(DownloadedImageManager.getInstance(), previewPath, ImageProtocol.Shrink.ORIGINAL,
                        previewPic, this);
            }
        } else {
            // Without a video path there is nothing to play, so the activity closes.
            finish();
            return;
        }
        // A NullPointerException from any view lookup or listener setup below closes the activity
        // instead of leaving it partly built.
        try {
            mVideoView = (CustomerVideoView) this.findViewById(R.id.video_surface);
            currentTimeTextView = (TextView) findViewById(R.id.currenttime_text);
            currentTimeTextView.setVisibility(View.GONE);
            playButton = (ImageView) this.findViewById(R.id.playButton);

            mVideoView.setOnCompletionListener(this);

            mVideoView.setOnErrorListener(this);

            playButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // After playback has been requested, a tap only resumes. The first tap hides
                    // the preview and button, then either downloads or plays.
                    if (isHasPlayed) {
                        mVideoView.start();
                        playButton.setVisibility(View.GONE);
                        previewPic.setVisibility(View.GONE);
                    } else {
                        isHasPlayed = true;
                        playButton.setVisibility(View.GONE);
                        previewPic.setVisibility(View.GONE);
                        // A non-draft video with no local file must be downloaded first. The
                        // download callback starts playback, so the handler returns here.
                        if ((videoManager.getFilePathIfExist(videoPath)) == null && !isDraft) {
                            downLoadVideo();
                            return;
                        } else {
                            // playCount is 0 only before the first videoStartPlay or after an
                            // error. For example, after a normal completion it is 1, so the tap
                            // restarts the same player with start.
                            if (playCount == 0) {
                                playCount++;
                                videoStartPlay();
                            } else {
                                mVideoView.start();
                            }
                        }
                    }
                }
            });

            // Mirrors the first tap, but runs during onCreate. playCount is raised even on the
            // download path, so after the downloaded video completes, a tap calls start rather
            // than setting the path again.
            if (isDirectPlay) {
                playCount++;
                isHasPlayed = true;
                playButton.setVisibility(View.GONE);
                previewPic.setVisibility(View.GONE);
                if ((videoManager.getFilePathIfExist(videoPath)) == null && !isDraft) {
                    downLoadVideo();
                    return;
                } else {
                    videoStartPlay();
                }
            }
        } catch (NullPointerException e) {
            finish();
            return;
        }
    }

    private void videoStartPlay() {
        String videoUrl;
        // Drafts play from their own path; other videos play from the local file VideoManager
        // reports. When that is null or empty, nothing happens.
        if (isDraft) {
            videoUrl = videoPath;
        } else {
            videoUrl = videoManager.getFilePathIfExist(videoPath);
        }
        try {
            if (null != videoUrl && videoUrl.length() > 0) {
                mVideoView.setVideoPath(videoUrl);
                mVideoView.start();
            }
        } catch (IllegalStateException e) {
            activityToast.show(R.string.voice_play_fail, Toast.LENGTH_LONG);
        } catch (NullPointerException e) {
            activityToast.show(R.string.voice_play_fail, Toast.LENGTH_LONG);
        } catch (Exception e) {
            activityToast.show(R.string.voice_play_fail, Toast.LENGTH_LONG);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Seeks back to the position stored in onPause, then clears it so that a resume without a
        // pause does not seek. If seekTo throws IllegalStateException, the stored value is kept.
        if (mPositionWhenPaused >= 0) {
            try {
                mVideoView.seekTo(mPositionWhenPaused);
                mPositionWhenPaused = -1;
            }
            catch (IllegalStateException e) {
            } catch (Exception e) {
                activityToast.show(R.string.voice_play_fail, Toast.LENGTH_LONG);
            }
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The position is read before pausing. canPause guards the pause, and an
        // IllegalStateException from the player is ignored.
        mPositionWhenPaused = mVideoView.getCurrentPosition();
        try {
            if(mVideoView.canPause()){
                mVideoView.pause();
            } 
        } catch (IllegalStateException e) {
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mVideoView != null) {
            try {
                // Rewinds to position 1. The preview and button are then restored, and the next
                // tap takes the playCount branch and calls start.
                mVideoView.seekTo(1);
            } catch (IllegalStateException e) {
            }
        }
        isHasPlayed = false;
        previewPic.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogUtils.d(TAG, "MediaPlayer  onError" + what);
        // While the activity is showing, the UI returns to its pre-play state with playCount 0 and
        // the method returns false, meaning the error is not marked handled. Otherwise it returns
        // true.
        boolean isShowing = isShowing();
        if (isShowing) {
            playCount = 0;
            isHasPlayed = false;
            previewPic.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
        }
        return !isShowing;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A tap during playback pauses and shows the button; isHasPlayed stays true, so the button
        // resumes. A tap when not playing closes the activity.
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
            playButton.setVisibility(View.VISIBLE);
        } else {
            finish();
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // The save dialog is offered only for non-draft videos while the activity is showing. It
        // is shown before videoPause, which sets isNeedResume only if the video was playing.
        if (!isDraft && isShowing()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(R.array.video_dialog, new VideoCloseOrSave());
            builder.setNegativeButton(getResources().getString(R.string.common_cancel), new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (isNeedResume) {
                        videoResume();
                    }
                }
            });
            builder.create().show();
            videoPause();
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Item 0 of the video_dialog array saves the video, then resumes if the long press paused it.
     * Any other item only dismisses and leaves the video paused with isNeedResume still set.
     */
    private class VideoCloseOrSave implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    saveVideo();
                    if (isNeedResume) {
                        videoResume();
                    }
                    break;
                default:
                    break;
            }
            dialog.dismiss();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch on the activity is routed through the gesture detector.
        return gestureDetector.onTouchEvent(event);
    }

    private void videoResume() {
        try {
            if (null != mVideoView){
                mVideoView.start();
                // Cleared only after start succeeds, so a failed start leaves isNeedResume set.
                isNeedResume = false;
            }
        } catch (IllegalStateException e) {
            activityToast.show(R.string.voice_play_fail, Toast.LENGTH_LONG);
        } catch (NullPointerException e) {
            activityToast.show(R.string.voice_play_fail, Toast.LENGTH_LONG);
        } catch (Exception e) {
            activityToast.show(R.string.voice_play_fail, Toast.LENGTH_LONG);
        }
    }

    private void videoPause() {
        try {
            // Pauses only a playing video, recording that it did so.
            if (null != mVideoView && mVideoView.isPlaying()) {
                isNeedResume = true;
                mVideoView.pause();
            }
        } catch (IllegalStateException e) {
        }
    }

    private void downLoadVideo() {
        // Runs the download protocol for the video path on a task thread. The progress bar opened
        // below is closed first thing in the callback.
        VideoProtocol protocol = new VideoProtocol(videoPath);
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, XddException exception) {
                closeProgressBar();
                switch (code) {
                    case 0:
                        // Code 0 plays the file that is now stored locally.
                        videoStartPlay();
                        break;

                    // Both codes delete any local file for the path. The activity closes only when
                    // such a file existed and was deleted.
                    case 50000:
                    case 40000: {
                        // 视频下载取消删除下载的文件 //
                        String destVideoPath = videoManager.getFilePathIfExist(videoPath);
                        if (null != destVideoPath) {
                            File download = new File(destVideoPath);
                            if (download.exists()) {
                                download.delete();
                                LogUtils.e(TAG, "onZellaException video cancel");
                                finish();
                            }
                        }
                        break;
                    }
                    default:{
                        // Any other code deletes the partial file, then passes the code and
                        // exception to the inherited onException.
                        String destVideoPath = videoManager.getFilePathIfExist(videoPath);
                        if (null != destVideoPath) {
                            File download = new File(destVideoPath);
                            if (download.exists()) {
                                download.delete();
                                LogUtils.e(TAG, "onZellaException delete video file");
                            }
                        }
                        onException(code, exception, -1);
                        break;
                    }
                }
            }
        });
        // The thread is registered with the base activity, and the progress bar is started with
        // it.
        registerThread(thread);
        startProgressBar(R.string.video_downloading, thread);
    }

    private void saveVideo() {
        // Copies between the save path and the local file path that VideoManager gives for this
        // video. It then shows the media directory from StorageUtil in a toast. Any exception is
        // logged and reported with a save-failed toast.
        String destVideoPath = videoManager.getSavedPath(videoPath);
        try {
            FileUtil.copyFile(destVideoPath, videoManager.getFilePathIfExist(videoPath));
            String pathString = StorageUtil.getOriginalMediaPath();
            activityToast
                    .show(String.format(getString(R.string.video_saved), pathString), Toast.LENGTH_LONG);
        } catch (Exception e) {
            LogUtils.e(TAG, "save video failed: " + e.getMessage());
            activityToast.show(R.string.err_save_file_failed, Toast.LENGTH_LONG);
        }
    }
}
