/*
 * Panel of four entries (emotion, camera, photo, video) that passes each tap to one registered
 * PannelClickListener and can be shown, hidden or toggled. The layout is inflated into this view
 * at construction. Each entry's click handler reads the listener field when it is tapped, so the
 * listener can be set or replaced later, and taps before that do nothing. isShowing tracks
 * visibility and is kept in step by toggle, showPanne and hidePanel.
 */
package com.brinotro.xdddev.jia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.brinotro.xdddev.jia.R;

public class CustomEntryPanel extends LinearLayout {
	public static interface PannelClickListener {
		public void emotionClickHandle();

		public void cameraClickHandle();

		public void photoClickHandle();

		public void videoClickHandle();
	}

	private View mPanelView;
	private Context mContext;
	private View mEmotionView;
	private View mCameraView;
	private View mPhotoView;
	private View mVideoView;
	/**
	 * Starts false whatever visibility the layout sets, so the first toggle always makes the panel
	 * visible.
	 */
	private boolean isShowing;
	private PannelClickListener mPannelClickListener;

	public CustomEntryPanel(Context context) {
		super(context);
		this.mContext = context;
		initCustomEntryPanel();
	}

	public CustomEntryPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		initCustomEntryPanel();
	}

	private void initCustomEntryPanel() {
		// Passing this as the root attaches the inflated layout, so the view returned is this
		// panel itself, and the visibility methods act on the whole panel.
		mPanelView = View.inflate(mContext, R.layout.custom_entry_panel, this);

		mEmotionView = mPanelView.findViewById(R.id.rl_chat_emotion);
		mCameraView = mPanelView.findViewById(R.id.rl_chat_camera);
		mPhotoView = mPanelView.findViewById(R.id.rl_chart_photo);
		mVideoView = mPanelView.findViewById(R.id.rl_chat_video);

		mEmotionView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps that arrive before a listener is registered are ignored.
				if (null != mPannelClickListener) {
					mPannelClickListener.emotionClickHandle();
				}
			}
		});
		mCameraView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (null != mPannelClickListener) {
					mPannelClickListener.cameraClickHandle();
				}
			}
		});
		mPhotoView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (null != mPannelClickListener) {
					mPannelClickListener.photoClickHandle();
				}
			}
		});
		mVideoView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (null != mPannelClickListener) {
					mPannelClickListener.videoClickHandle();
				}
			}
		});
	}

	public void toggle() {
		if (isShowing) {
			mPanelView.setVisibility(View.GONE);
			isShowing = false;
		} else {
			mPanelView.setVisibility(View.VISIBLE);
			isShowing = true;
		}
	}

	public void showPanne() {
		mPanelView.setVisibility(View.VISIBLE);
		isShowing = true;
	}

	public void hidePanel() {
		mPanelView.setVisibility(View.GONE);
		isShowing = false;
	}

	public void setPannelClictListener(PannelClickListener pannelClickListener) {
		mPannelClickListener = pannelClickListener;
	}
}
