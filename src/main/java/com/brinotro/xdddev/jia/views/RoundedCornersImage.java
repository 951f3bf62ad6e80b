/*
 * Supplies MaskedImage with a rounded-rectangle mask whose corner radius is read in pixels from
 * the first RoundedCornersImage styleable attribute, defaulting to 0 for square corners.
 */
package com.brinotro.xdddev.jia.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.brinotro.xdddev.jia.R;

public class RoundedCornersImage extends MaskedImage{
	private int mCornerRadius = 0;

	/**
	 * Without attributes the radius stays 0, giving square corners.
	 */
	public RoundedCornersImage(Context context) {
		super(context);
	}

	public RoundedCornersImage(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundedCornersImage(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typeArray = context.obtainStyledAttributes(attrs,
				R.styleable.RoundedCornersImage);
		mCornerRadius = typeArray.getDimensionPixelSize(0, 0);
		typeArray.recycle();
	}

	@Override
	public void generateMaskPath(int w, int h) {
		if (mMaskPath == null) {
			mMaskPath = new Path();
		}
		mMaskPath.reset();
		mMaskPath.addRoundRect(new RectF(0, 0, w, h), (float) mCornerRadius,
				(float) mCornerRadius, Path.Direction.CW);
		// INVERSE_WINDING makes the filled region everything outside the rounded rectangle, that
		// is the four corner areas beyond the arcs of the w by h box.
		mMaskPath.setFillType(Path.FillType.INVERSE_WINDING);
	}

}
