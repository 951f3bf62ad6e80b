/*
 * Draws progress as a ring in a square view: a grey circle, then an arc swept by progress/max from
 * 12 o'clock, then the whole percentage centred inside. The setters lock on the view, and onDraw
 * copies both values under the same lock, so it draws a consistent pair; postInvalidate lets the
 * setters trigger a redraw from any thread.
 */
package com.brinotro.xdddev.jia.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.brinotro.xdddev.jia.R;

/**
 * Round progress: a grey ring filled clockwise from the top in the theme colour, with the
 * percentage in the middle. setProgress may be called from any thread.
 */
public class RoundProgressBar extends View {

	private int mMax = 100;
	private int mProgress = 0;
	private Paint mRingPaint;
	private Paint mProgressPaint;
	private Paint mTextPaint;
	private RectF mOval = new RectF();

	public RoundProgressBar(Context context) {
		super(context);
		init();
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		float density = getResources().getDisplayMetrics().density;
		mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mRingPaint.setStyle(Paint.Style.STROKE);
		mRingPaint.setStrokeWidth(4 * density);
		mRingPaint.setColor(0xFFE0E0E0);
		mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mProgressPaint.setStyle(Paint.Style.STROKE);
		mProgressPaint.setStrokeWidth(4 * density);
		mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
		mProgressPaint.setColor(getResources().getColor(R.color.common_theme_color));
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(Color.DKGRAY);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setFakeBoldText(true);
	}

	public synchronized int getMax() {
		return mMax;
	}

	public synchronized void setMax(int max) {
		if (max <= 0) {
			throw new IllegalArgumentException("max must be positive");
		}
		mMax = max;
		// Lowering max pulls progress down with it, keeping 0 <= progress <= max for onDraw.
		if (mProgress > max) {
			mProgress = max;
		}
		postInvalidate();
	}

	public synchronized int getProgress() {
		return mProgress;
	}

	public synchronized void setProgress(int progress) {
		if (progress < 0) {
			progress = 0;
		} else if (progress > mMax) {
			progress = mMax;
		}
		mProgress = progress;
		postInvalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Prefers 64 dp, then uses the smaller resolved side for both so the view is square; e.g.
		// 200 x 120 px gives 120 x 120.
		int preferred = (int) (64 * getResources().getDisplayMetrics().density);
		int width = resolveSize(preferred, widthMeasureSpec);
		int height = resolveSize(preferred, heightMeasureSpec);
		int size = Math.min(width, height);
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int progress;
		int max;
		synchronized (this) {
			progress = mProgress;
			max = mMax;
		}
		float stroke = mRingPaint.getStrokeWidth();
		float size = Math.min(getWidth(), getHeight());
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The radius is inset by a whole stroke width, so the stroke, which is centred on the
		// circle line, stays inside the view: size 128 px with an 8 px stroke gives radius 56.
		float radius = size / 2f - stroke;
		canvas.drawCircle(cx, cy, radius, mRingPaint);
		mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		// Start angle -90 is 12 o'clock; progress 25 of 100 sweeps 90 degrees clockwise.
		canvas.drawArc(mOval, -90, 360f * progress / max, false, mProgressPaint);
		mTextPaint.setTextSize(radius * 0.6f);
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		// Ascent is negative, so this shifts the baseline until the middle of the glyphs sits on
		// cy.
		float baseline = cy - (fm.ascent + fm.descent) / 2f;
		// 100L keeps the product in long range for large progress; the division truncates, so 2 of
		// 3 shows 66%.
		canvas.drawText((int) (100L * progress / max) + "%", cx, baseline, mTextPaint);
	}
}
