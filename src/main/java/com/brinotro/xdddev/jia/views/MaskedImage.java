package com.brinotro.xdddev.jia.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose picture is cut by a mask. Subclasses build mMaskPath in generateMaskPath;
 * the path covers the area to erase (for a shape, its inverse), which is cleared to transparent
 * after the image is drawn. The background is not masked.
 */
public abstract class MaskedImage extends ImageView {
	protected Path mMaskPath;
	private Paint mMaskPaint;

	public MaskedImage(Context context) {
		super(context);
		init();
	}

	public MaskedImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MaskedImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mMaskPaint.setStyle(Paint.Style.FILL);
		mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	/**
	 * Called with the new size whenever it changes; must leave the path in mMaskPath.
	 */
	public abstract void generateMaskPath(int w, int h);

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0) {
			generateMaskPath(w, h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mMaskPath == null || getWidth() <= 0 || getHeight() <= 0) {
			super.onDraw(canvas);
			return;
		}
		// The image goes to its own layer, so clearing the mask erases the picture only and not
		// what the parent drew below this view.
		int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
		super.onDraw(canvas);
		canvas.drawPath(mMaskPath, mMaskPaint);
		canvas.restoreToCount(saveCount);
	}
}
