/*
 * Draws a centred row of page dots. Setting the level chooses which dot gets the current colour,
 * and onLevelChange triggers a redraw. The alpha stored by setAlpha is reapplied to each dot after
 * its colour is set.
 */
package com.brinotro.xdddev.jia.ui.widget;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Page dots: one dot per page, the one at the drawable's level highlighted. setLevel(n) marks
 * page n.
 */
public class IndicatorDrawable extends Drawable {

	private static final int COLOR_CURRENT = 0xFFF58A1F;
	private static final int COLOR_OTHER = 0xFFBDBDBD;

	private final int mCount;
	private final float mRadius;
	private final float mSpacing;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mAlpha = 255;

	public IndicatorDrawable(int count) {
		// A negative count becomes zero, and draw then paints nothing.
		mCount = Math.max(0, count);
		// Sizes come from the system display density, so at density 2 the radius is 6 px and dot
		// centres are 20 px apart.
		float density = Resources.getSystem().getDisplayMetrics().density;
		mRadius = 3 * density;
		mSpacing = 10 * density;
		mPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected boolean onLevelChange(int level) {
		invalidateSelf();
		return true;
	}

	@Override
	public void draw(Canvas canvas) {
		if (mCount == 0) {
			return;
		}
		Rect b = getBounds();
		// Dots are centred on the bounds. With 5 dots 10 px apart the span is 40 px, so the first
		// dot sits 20 px left of centre.
		float total = mSpacing * (mCount - 1);
		float x = b.exactCenterX() - total / 2f;
		float y = b.exactCenterY();
		// A level outside 0 to count-1 highlights no dot.
		int current = getLevel();
		for (int i = 0; i < mCount; i++) {
			mPaint.setColor(i == current ? COLOR_CURRENT : COLOR_OTHER);
			// setColor replaces the alpha, so the drawable's own alpha is applied after it.
			mPaint.setAlpha(mAlpha);
			canvas.drawCircle(x + i * mSpacing, y, mRadius, mPaint);
		}
	}

	@Override
	public int getIntrinsicWidth() {
		// Width allows one spacing per dot, at least one, rounded to the nearest pixel. The height
		// is four radii.
		return (int) (mSpacing * Math.max(1, mCount) + 0.5f);
	}

	@Override
	public int getIntrinsicHeight() {
		return (int) (mRadius * 4 + 0.5f);
	}

	@Override
	public void setAlpha(int alpha) {
		mAlpha = alpha;
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
