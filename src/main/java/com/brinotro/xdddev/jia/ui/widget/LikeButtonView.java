/*
 * Draws a heart path sized to the view. When not liked it is a stroked outline in the normal
 * colour, and when liked a fill in the liked colour. setImage only sets the state and redraws.
 * setCheck does the same, and on a change from not liked to liked also scales the view from 60% up
 * to full size with an overshoot. The heart is rebuilt in onSizeChanged, so onDraw always uses a
 * path fitted to the current size.
 */
package com.brinotro.xdddev.jia.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.OvershootInterpolator;

/**
 * The heart of a note's like button: an outline when not liked, filled red when liked.
 * setImage shows a state as it is; setCheck is the user's tap and animates a newly liked heart.
 */
public class LikeButtonView extends View {

	private static final int COLOR_LIKED = 0xFFE53935;
	private static final int COLOR_NORMAL = 0xFF9E9E9E;
	private static final int DEFAULT_SIZE_DP = 20;

	private boolean mLiked;
	private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mHeart = new Path();

	public LikeButtonView(Context context) {
		super(context);
		init();
	}

	public LikeButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mFillPaint.setStyle(Paint.Style.FILL);
		mFillPaint.setColor(COLOR_LIKED);
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setStrokeJoin(Paint.Join.ROUND);
		mStrokePaint.setColor(COLOR_NORMAL);
		mStrokePaint.setStrokeWidth(1.5f * getResources().getDisplayMetrics().density);
	}

	public void setImage(boolean liked) {
		mLiked = liked;
		invalidate();
	}

	public void setCheck(boolean checked) {
		// Only a change to liked animates. Unliking, or setting liked again, just redraws.
		boolean becameLiked = checked && !mLiked;
		mLiked = checked;
		invalidate();
		if (becameLiked) {
			setScaleX(0.6f);
			setScaleY(0.6f);
			// An overshoot tension of 3 makes the heart grow past full size before it settles at
			// scale 1 after 300 ms.
			animate().scaleX(1f).scaleY(1f).setDuration(300).setInterpolator(new OvershootInterpolator(3f)).start();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The preferred size is 20 dp plus padding, for example 40 px of content at density 2.
		// resolveSize then respects the parent's limits.
		int preferred = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(preferred + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(preferred + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		buildHeart(w, h);
	}

	private void buildHeart(int w, int h) {
		float stroke = mStrokePaint.getStrokeWidth();
		// One stroke width is taken off each side, so the outline drawn over the path's edge stays
		// inside the view.
		float availW = w - getPaddingLeft() - getPaddingRight() - 2 * stroke;
		float availH = h - getPaddingTop() - getPaddingBottom() - 2 * stroke;
		// The heart fits a square on the smaller side, centred along the other. With 60 × 40
		// available, size is 40 and left moves in by 10. max(0, …) covers views smaller than
		// padding plus stroke.
		float size = Math.max(0, Math.min(availW, availH));
		float left = getPaddingLeft() + stroke + (availW - size) / 2f;
		float top = getPaddingTop() + stroke + (availH - size) / 2f;
		float cx = left + size / 2f;
		mHeart.reset();
		// Two cubic lobes meeting in a dip at the top and a point at the bottom.
		mHeart.moveTo(cx, top + size * 0.28f);
		mHeart.cubicTo(cx - size * 0.05f, top, left, top, left, top + size * 0.32f);
		mHeart.cubicTo(left, top + size * 0.6f, cx - size * 0.2f, top + size * 0.75f, cx, top + size);
		mHeart.cubicTo(cx + size * 0.2f, top + size * 0.75f, left + size, top + size * 0.6f, left + size,
				top + size * 0.32f);
		mHeart.cubicTo(left + size, top, cx + size * 0.05f, top, cx, top + size * 0.28f);
		mHeart.close();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Liked and not liked use different paints, so the outline is not drawn over the fill.
		if (mLiked) {
			canvas.drawPath(mHeart, mFillPaint);
		} else {
			canvas.drawPath(mHeart, mStrokePaint);
		}
	}
}
