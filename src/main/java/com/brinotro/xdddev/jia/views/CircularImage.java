package com.brinotro.xdddev.jia.views;

import android.content.Context;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * A round ImageView, used for user and kid avatars: everything outside the largest circle that
 * fits the view is erased.
 */
public class CircularImage extends MaskedImage {
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	public CircularImage(Context context) {
		super(context);
		setScaleType(ScaleType.CENTER_CROP);
	}

	public CircularImage(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircularImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// An avatar fills the circle unless the layout asks for another scale type.
		if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "scaleType") == null) {
			setScaleType(ScaleType.CENTER_CROP);
		}
	}

	@Override
	public void generateMaskPath(int w, int h) {
		if (mMaskPath == null) {
			mMaskPath = new Path();
		}
		mMaskPath.reset();
		mMaskPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
		// Inverse fill: the mask is the area outside the circle.
		mMaskPath.setFillType(Path.FillType.INVERSE_WINDING);
	}
}
