/*
 * Pull-to-refresh header whose inner container height is set by the caller. Its progress bar
 * appears only in the refreshing state, and only if setProgressBarVisible enabled it. The header
 * starts collapsed at zero height. Callers grow it with setVisiableHeight during a drag and move
 * it through the three states with setState.
 */
package com.brinotro.xdddev.jia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.brinotro.xdddev.jia.R;

public class DemoRefreshHeader extends LinearLayout {
	public final static int STATE_NORMAL = 0;
	public final static int STATE_READY = 1;
	public final static int STATE_REFRESHING = 2;
	private LinearLayout mContainer;
	private ProgressBar mProgressBar;
	private int mState = STATE_NORMAL;
	private Boolean progressBarVisible = false;

	public DemoRefreshHeader(Context context) {
		super(context);
		initView(context);
	}

	public DemoRefreshHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
		// set height to zero, just hidden it when show normal.
		mContainer = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.demo_refresh_header, null);
		addView(mContainer, lp);
		// Bottom gravity keeps the container pinned to the bottom edge as its height changes.
		setGravity(Gravity.BOTTOM);

		mProgressBar = (ProgressBar) findViewById(R.id.refresh_header_progressbar);
	}

	public void setProgressBarVisible(Boolean visible) {
		progressBarVisible = visible;
	}

	public void setState(int state) {
		// A repeated state returns early, so enabling the progress bar while already refreshing
		// only takes effect the next time the header enters the refreshing state.
		if (state == mState)
			return;

		if (state == STATE_REFRESHING) { // 显示进度
			if (progressBarVisible) {
				mProgressBar.setVisibility(View.VISIBLE);
			} else {
				mProgressBar.setVisibility(View.INVISIBLE);
			}
		} else {
			mProgressBar.setVisibility(View.INVISIBLE);
		}

		mState = state;
	}

	public void setVisiableHeight(int height) {
		// Negative heights are clamped to zero, which collapses the header.
		if (height < 0)
			height = 0;
		LayoutParams lp = (LayoutParams) mContainer.getLayoutParams();
		lp.height = height;
		mContainer.setLayoutParams(lp);
	}

	public int getVisiableHeight() {
		// Returns the laid-out height, which reflects a new setVisiableHeight only after the next
		// layout pass.
		return mContainer.getHeight();
	}

}
