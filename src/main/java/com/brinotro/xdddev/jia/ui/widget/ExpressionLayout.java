/*
 * Lays out one page of expression icons as a fixed grid. onMeasure settles the view's own size and
 * gives every visible child the same exact cell size. onLayout puts child i in column i % columns
 * and row i / columns. Both passes recompute the cell size from the measured size minus padding,
 * so onLayout depends on onMeasure having run first.
 */
package com.brinotro.xdddev.jia.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of expression icons: its children are laid out row by row in a grid of equal cells,
 * numColumns wide and numRows high. Without an exact height the cells are square.
 */
public class ExpressionLayout extends ViewGroup {

	private int mNumColumns = 1;
	private int mNumRows = 1;

	public ExpressionLayout(Context context) {
		super(context);
	}

	public ExpressionLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpressionLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Values below 1 are raised to 1, so the cell arithmetic never divides by zero.
	 */
	public void setNumColumns(int numColumns) {
		mNumColumns = Math.max(1, numColumns);
		requestLayout();
	}

	public void setNumRows(int numRows) {
		mNumRows = Math.max(1, numRows);
		requestLayout();
	}

	private int getCellWidth() {
		return (getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) / mNumColumns;
	}

	private int getCellHeight() {
		return (getMeasuredHeight() - getPaddingTop() - getPaddingBottom()) / mNumRows;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// With no width limit the screen width is used instead, since the grid needs a width to
		// divide into columns.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			width = getResources().getDisplayMetrics().widthPixels;
		}
		int cellWidth = (width - getPaddingLeft() - getPaddingRight()) / mNumColumns;
		int height;
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		} else {
			// Without an exact height, rows are as tall as cells are wide. For example, 3 rows of
			// 100 px cells with 10 px padding top and bottom give 320 px. An AT_MOST limit then
			// caps this.
			height = cellWidth * mNumRows + getPaddingTop() + getPaddingBottom();
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			}
		}
		setMeasuredDimension(width, height);
		// Cell height is read back from the measured height just set, so a capped height makes
		// cells shorter than they are wide.
		int cellHeight = getCellHeight();
		// max(0, …) keeps the child specs non-negative when padding is larger than the view.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, cellWidth), MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, cellHeight), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(childWidthSpec, childHeightSpec);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int cellWidth = getCellWidth();
		int cellHeight = getCellHeight();
		int cells = mNumColumns * mNumRows;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Children beyond the grid have no cell and are not shown.
			if (i >= cells) {
				child.layout(0, 0, 0, 0);
				continue;
			}
			// With 4 columns, child 5 lands in column 1, row 1.
			int left = getPaddingLeft() + (i % mNumColumns) * cellWidth;
			int top = getPaddingTop() + (i / mNumColumns) * cellHeight;
			child.layout(left, top, left + cellWidth, top + cellHeight);
		}
	}
}
