/*
 * Splits its height inside the padding into 27 equal cells, one per letter, and draws each letter
 * centred in its cell. The pressed letter is drawn in the theme colour over a rounded translucent
 * background. A touch maps y to a cell, held to the first and last cell, and reports each newly
 * entered cell with its top in parent coordinates. Up or cancel clears the highlight and reports
 * the last letter.
 */
package com.brinotro.xdddev.jia.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brinotro.xdddev.jia.R;

/**
 * Vertical index of the letters a to z and '#' beside a contact list. Touching or sliding over it
 * reports the letter under the finger, and lifting the finger reports the last one.
 */
public class LettersSelectionBar extends View {

	public interface OnLetterSelectedListener {
		/**
		 * y is the top of the letter's cell in the coordinates of this bar's parent.
		 */
		void onLetterSelected(char l, int y);

		/**
		 * Called once when the finger lifts or the gesture is cancelled, with the last letter that
		 * was reported, if there was one.
		 */
		void onLetterUp(char l, int y);
	}

	private static final char[] LETTERS = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm',
			'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '#' };

	private OnLetterSelectedListener mListener;
	private Paint mTextPaint;
	private Paint mBgPaint;
	private int mTextColor = Color.GRAY;
	private int mSelectedColor;
	/**
	 * Index of the pressed letter, or -1; it drives both the background and the highlighted
	 * letter.
	 */
	private int mSelected = -1;
	private RectF mBgRect = new RectF();

	public LettersSelectionBar(Context context) {
		super(context);
		init();
	}

	public LettersSelectionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setFakeBoldText(true);
		mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Translucent black behind the letters, drawn only while one of them is pressed.
		mBgPaint.setColor(0x33000000);
		mSelectedColor = getResources().getColor(R.color.common_theme_color);
	}

	public void setOnLetterSelectedListener(OnLetterSelectedListener listener) {
		mListener = listener;
	}

	public void setBarTextColor(int color) {
		mTextColor = color;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is 24 dp unless set exactly; under AT_MOST it is the smaller of 24 dp and the
		// limit.
		int minWidth = (int) (24 * getResources().getDisplayMetrics().density);
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
				? MeasureSpec.getSize(widthMeasureSpec) : minWidth;
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
			width = Math.min(minWidth, MeasureSpec.getSize(widthMeasureSpec));
		}
		setMeasuredDimension(width, getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	/**
	 * Example: 540 px with no padding gives 20 px per cell; with no room it gives 0, and then
	 * drawing and touch lookup do nothing.
	 */
	private float getCellHeight() {
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		return h <= 0 ? 0 : (float) h / LETTERS.length;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cell = getCellHeight();
		if (cell <= 0) {
			return;
		}
		if (mSelected >= 0) {
			float r = getWidth() / 2f;
			mBgRect.set(0, 0, getWidth(), getHeight());
			canvas.drawRoundRect(mBgRect, r, r, mBgPaint);
		}
		// Text size is the smaller of 80% of a cell and 70% of the width, so the letter fits both
		// ways.
		float textSize = Math.min(cell * 0.8f, getWidth() * 0.7f);
		mTextPaint.setTextSize(textSize);
		float x = getWidth() / 2f;
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		// Baseline that centres the glyphs vertically in their cell.
		float offset = (cell - (fm.descent - fm.ascent)) / 2f - fm.ascent;
		for (int i = 0; i < LETTERS.length; i++) {
			mTextPaint.setColor(i == mSelected ? mSelectedColor : mTextColor);
			float y = getPaddingTop() + cell * i + offset;
			canvas.drawText(String.valueOf(LETTERS[i]), x, y, mTextPaint);
		}
	}

	private int indexAt(float y) {
		float cell = getCellHeight();
		if (cell <= 0) {
			return -1;
		}
		// Example: a 20 px cell, no padding and y 45 give index 2 ('c'); a y above the top or
		// below the bottom is held to 'a' or '#'.
		int index = (int) ((y - getPaddingTop()) / cell);
		if (index < 0) {
			index = 0;
		} else if (index >= LETTERS.length) {
			index = LETTERS.length - 1;
		}
		return index;
	}

	/**
	 * getTop() adds this bar's offset, so the value is in the parent's coordinates.
	 */
	private int cellTopInParent(int index) {
		return getTop() + getPaddingTop() + (int) (getCellHeight() * index);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			int index = indexAt(event.getY());
			// A slide reports a letter only once, when the finger enters its cell.
			if (index >= 0 && index != mSelected) {
				mSelected = index;
				invalidate();
				if (mListener != null) {
					mListener.onLetterSelected(LETTERS[index], cellTopInParent(index));
				}
			}
			// Stops a scrolling parent from taking over the slide.
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The last letter is read before the selection is cleared, so it can still be
			// reported.
			int last = mSelected;
			mSelected = -1;
			invalidate();
			if (last >= 0 && mListener != null) {
				mListener.onLetterUp(LETTERS[last], cellTopInParent(last));
			}
			return true;
		default:
			// Other actions are consumed as well.
			return true;
		}
	}
}
