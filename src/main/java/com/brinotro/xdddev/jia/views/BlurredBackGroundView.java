/*
 * Image view that rebuilds its image matrix after every measure. The matrix scales the drawable to
 * fill the measured width at its own aspect ratio, then shifts it vertically.
 */
package com.brinotro.xdddev.jia.views;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BlurredBackGroundView extends ImageView {

	public BlurredBackGroundView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Called after super.onMeasure so that getMeasuredWidth is already valid.
		soup();
	}

	public void soup() {
		if( getDrawable() != null ) {
			Matrix localMatrix = getImageMatrix();
			localMatrix.reset();
			// The same factor is used on both axes: a 200-wide drawable in a 600-wide view is
			// scaled by 3 in x and in y.
			float widthRatio = ((float) getMeasuredWidth())  / getDrawable().getIntrinsicWidth();
			localMatrix.setScale(widthRatio, widthRatio);
			localMatrix.postTranslate(0,  -getMeasuredWidth() * 0.5f * 0.5f + getDrawable().getIntrinsicHeight() / getDrawable().getIntrinsicWidth()*16/2.0f);
			setImageMatrix(localMatrix);
			invalidate();
		}
	}
}
