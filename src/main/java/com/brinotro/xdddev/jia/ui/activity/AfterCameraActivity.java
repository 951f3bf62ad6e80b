/*
 * Shows a just-captured picture or video passed in through extras, lets the user play or pause the
 * video, and hands the decision back to the caller with setResult. onCreate reads the type, the
 * path and the preview flag, and init then wires the views according to them. In preview mode only
 * a delete button is offered. Otherwise cancel deletes the file and done returns its path and
 * type. Taps on the play button and single taps on the screen run the same toggle, and the
 * MediaPlayer callbacks restore the play state on completion or close the screen on some errors.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.util.FileUtil;
import com.brinotro.xdddev.jia.util.ImageUtil;
import com.brinotro.xdddev.jia.util.LogUtils;
import com.brinotro.xdddev.jia.util.SystemUtil;
import com.brinotro.xdddev.jia.util.VideoUtil;
import com.brinotro.xdddev.jia.views.CustomerVideoView;

/**
 * 选择图片或视频之后的界面
 */
public class AfterCameraActivity extends BaseActivity implements
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
		GestureDetector.OnGestureListener {

	private String videoPath;

	private String picturePath;

	/**
	 * Stays 0 when there are no extras or the Type extra is missing, and then init takes neither
	 * the picture branch nor the video branch.
	 */
	private int type = 0;

	/**
	 * Values of the Type extra; the done button writes the same key and values back into the
	 * result.
	 */
	public static final int TYPE_CAMERA = 1;

	public static final int TYPE_VIDEO = 2;

	private ImageView picView;

	private CustomerVideoView videoView;

	private ImageView playButton;

	private GestureDetector gestureDetector;

	// 为true时候是发布的预览
	private boolean isPublishPreview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.after_camera);
		// When mInitViewFail is set, init is skipped and every view field stays null.
		if (mInitViewFail) {
			return;
		}

		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			// The picture path and the video path both arrive under the same String key, and type
			// decides which field receives it.
			type = bundle.getInt("com.brinotro.xdddev.jia.Type");
			isPublishPreview = bundle.getBoolean("com.brinotro.xdddev.jia.flag",
					false);

			if (type == TYPE_CAMERA) {
				picturePath = bundle.getString("com.brinotro.xdddev.jia.String");
			} else if (type == TYPE_VIDEO) {
				videoPath = bundle.getString("com.brinotro.xdddev.jia.String");
			}
		}

		init();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		videoView.stopPlayback();
	}

	private void init() {
		picView = (ImageView) findViewById(R.id.pic_view);
		videoView = (CustomerVideoView) findViewById(R.id.videoView);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);

		// Receives the touches that onTouchEvent forwards; this activity is its listener, and only
		// onSingleTapUp acts on them.
		gestureDetector = new GestureDetector(this);

		// Preview mode hides the choose bar and shows only delete, and the result then carries
		// just the flag extra set to true, with no path.
		if (isPublishPreview) {
			findViewById(R.id.video_choose_layout).setVisibility(View.GONE);
			findViewById(R.id.delete_layout).setVisibility(View.VISIBLE);
			Button deleteBt = (Button) findViewById(R.id.delete_photo);
			deleteBt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only a video file is deleted here; for a picture the file stays on disk and
					// only the flag is returned.
					if (type == TYPE_VIDEO) {
						FileUtil.fileDelete(videoPath);
						videoView.stopPlayback();
					}

					Intent intent = new Intent();
					intent.putExtra("com.brinotro.xdddev.jia.flag", true);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
		} else {
			ImageView cancelButton = (ImageView) findViewById(R.id.cancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Cancel removes the captured file before closing and never calls setResult,
					// so the caller receives the default RESULT_CANCELED.
					if (type == TYPE_CAMERA) {
						FileUtil.fileDelete(picturePath);
					} else if (type == TYPE_VIDEO) {
						FileUtil.fileDelete(videoPath);
						videoView.stopPlayback();
					}

					AfterCameraActivity.this.finish();
				}
			});

			ImageView doneButton = (ImageView) findViewById(R.id.done);
			doneButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();

					// Any type other than TYPE_CAMERA, including the default 0, is returned as a
					// video together with videoPath.
					if (type == TYPE_CAMERA) {
						intent.putExtra("com.brinotro.xdddev.jia.String", picturePath);
						intent.putExtra("com.brinotro.xdddev.jia.Type", TYPE_CAMERA);
					} else {
						intent.putExtra("com.brinotro.xdddev.jia.String", videoPath);
						intent.putExtra("com.brinotro.xdddev.jia.Type", TYPE_VIDEO);
						videoView.stopPlayback();
					}

					setResult(RESULT_OK, intent);
					finish();
				}
			});
		}
		playButton = (ImageView) findViewById(R.id.play_button);
		playButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Playing hides the cover image and the play button, and pausing shows the button
				// again; the play label then copies the button's visibility.
				if (!videoView.isPlaying()) {
					videoView.start();
					picView.setVisibility(View.GONE);
					playButton.setVisibility(View.GONE);
				} else {
					videoView.pause();
					playButton.setVisibility(View.VISIBLE);
				}
				findViewById(R.id.play_label).setVisibility(playButton.getVisibility());
			}
		});

		if (type == TYPE_CAMERA) {
			Bitmap bitmap = null;
			// A decode failure is logged and picView is still made visible, possibly empty. The
			// screen width in pixels bounds the decoded size.
			try {
				bitmap = ImageUtil.getLargeBitmap(picturePath, getResources()
						.getDisplayMetrics().widthPixels,
						ImageUtil.ImageSizeType.MAX_SIZE);
				picView.setImageBitmap(bitmap);
			} catch (Exception e) {
				LogUtils.e("aftercamera", "load picture failed: " + picturePath + " " + e);
			}
			picView.setVisibility(View.VISIBLE);
			videoView.setVisibility(View.GONE);
			playButton.setVisibility(View.GONE);
		} else if (type == TYPE_VIDEO) {
			Bitmap bitmap = null;
			// A thumbnail frame is fetched only when SystemUtil reports that frame extraction is
			// supported; without a frame, picView is hidden and the video view shows through
			// directly.
			if (SystemUtil.isSupportGetVideoFrame()) {
				bitmap = VideoUtil.getVideoFileBitmap(videoPath, true);
			}
			if (bitmap == null) {
				picView.setVisibility(View.GONE);
			} else {
				picView.setImageBitmap(bitmap);
				picView.setVisibility(View.VISIBLE);
			}
			videoView.setVideoPath(videoPath);
			videoView.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.VISIBLE);
		}
		findViewById(R.id.play_label).setVisibility(playButton.getVisibility());
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		// Same toggle as the play button, run for taps that reach the activity; returning false
		// leaves the tap unconsumed.
		if (!videoView.isPlaying()) {
			videoView.start();
			picView.setVisibility(View.GONE);
			playButton.setVisibility(View.GONE);
		} else {
			videoView.pause();
			playButton.setVisibility(View.VISIBLE);
		}
		findViewById(R.id.play_label).setVisibility(playButton.getVisibility());
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The activity gets touch events that no view consumed, passes them to the detector and
		// returns its result.
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// 播放完成
		videoView.seekTo(1);
		// After seekTo(1) rewinds to 1 ms, the cover image stays hidden and the play button and
		// label come back so the video can be replayed.
		picView.setVisibility(View.GONE);
		playButton.setVisibility(View.VISIBLE);
		findViewById(R.id.play_label).setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		LogUtils.e("aftercamera", "MediaPlayer  onError" + what);
		// Returning true marks these two error codes as handled, so MediaPlayer does not also call
		// onCompletion. Other codes return false, and onCompletion follows.
		if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK
				|| what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
			finish();
			return true;
		}
		return false;
	}
}
