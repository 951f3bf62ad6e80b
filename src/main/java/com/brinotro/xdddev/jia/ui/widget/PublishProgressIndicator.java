/*
 * Shows publish progress as one of 25 frame images chosen from a progress value, inside a layout
 * inflated into this RelativeLayout. It starts with no image.
 */
package com.brinotro.xdddev.jia.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brinotro.xdddev.jia.R;

public class PublishProgressIndicator extends RelativeLayout {

	/**
	 * Slot 0 holds id 0 rather than a frame, so the lowest progress values select no frame
	 * drawable.
	 */
	private static final int[] PROGRESS_DRAWABLE_IDS = new int[] {
		0,
		R.drawable.publish_progress_01,
		R.drawable.publish_progress_02,
		R.drawable.publish_progress_03,
		R.drawable.publish_progress_04,
		R.drawable.publish_progress_05,
		R.drawable.publish_progress_06,
		R.drawable.publish_progress_07,
		R.drawable.publish_progress_08,
		R.drawable.publish_progress_09,
		R.drawable.publish_progress_10,
		R.drawable.publish_progress_11,
		R.drawable.publish_progress_12,
		R.drawable.publish_progress_13,
		R.drawable.publish_progress_14,
		R.drawable.publish_progress_15,
		R.drawable.publish_progress_16,
		R.drawable.publish_progress_17,
		R.drawable.publish_progress_18,
		R.drawable.publish_progress_19,
		R.drawable.publish_progress_20,
		R.drawable.publish_progress_21,
		R.drawable.publish_progress_22,
		R.drawable.publish_progress_23,
		R.drawable.publish_progress_24,
		R.drawable.publish_progress_25
	};
	
	private ImageView mProgressImage;
	
	public PublishProgressIndicator(Context context) {
		this(context, null);
	}
	
	public PublishProgressIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}
	
	public PublishProgressIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater inflater = LayoutInflater.from(context);
		View root = inflater.inflate(R.layout.publish_progress_indicator, this);
		mProgressImage = (ImageView)root.findViewById(R.id.progress_progress);
		mProgressImage.setImageBitmap(null);
	}
	
	/**
	 * Each frame covers four progress units through integer division: 50 gives 12, 100 gives 25,
	 * and 103 also gives 25. Values 0 to 3 give slot 0. Results below zero clamp to 0 and results
	 * above 25 clamp to the last frame, so -5 gives 0 and 120 gives 25.
	 */
	public void setProgress(int progress) {
		int progressImageIndex = progress / 4;
		if (progressImageIndex < 0) progressImageIndex = 0;
		if (progressImageIndex >= PROGRESS_DRAWABLE_IDS.length) progressImageIndex = PROGRESS_DRAWABLE_IDS.length - 1;
		mProgressImage.setImageResource(PROGRESS_DRAWABLE_IDS[progressImageIndex]);
	}

}
