/*
 * Lays adapter items end to end in one row and scrolls them by running layout again. Touch goes
 * through a GestureDetector: drags move mNextX, while flings and setSelection drive a Scroller,
 * and each of them only requests layout. onLayout then clamps mNextX to 0..mMaxX, puts children
 * that left the screen into mRemovedViewQueue, asks the adapter for new items at either edge
 * (passing queued views back as convertView), and shifts every child by the difference from
 * mCurrentX. While the Scroller runs, onLayout posts another layout request, so a fling moves on
 * by one layout pass per frame. Adapter changes set mDataChanged, and the children are rebuilt at
 * the next layout.
 */
package com.brinotro.xdddev.jia.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A list that lays its items out in one row and scrolls sideways, with flinging, item clicks and
 * long clicks. Only the items on screen are attached; the ones scrolled off are recycled.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	// Adapter positions of the items just outside the attached ones.
	private int mLeftViewIndex = -1;
	private int mRightViewIndex = 0;
	/**
	 * Scroll position, in pixels from the start of the row, that the attached children currently
	 * show.
	 */
	private int mCurrentX;
	/**
	 * Scroll position asked for by drags, flings and setSelection; onLayout clamps it and then
	 * moves mCurrentX to it.
	 */
	private int mNextX;
	/**
	 * Furthest scroll position; it stays unknown, and so sets no limit, until the last item has
	 * been attached.
	 */
	private int mMaxX = Integer.MAX_VALUE;
	// Left of the first attached child relative to the view, 0 or negative.
	private int mDisplayOffset = 0;
	private Scroller mScroller;
	private GestureDetector mGesture;
	/**
	 * Views taken off by scrolling, handed back to the adapter as convertView for the next item to
	 * attach.
	 */
	private Queue<View> mRemovedViewQueue = new LinkedList<View>();
	/**
	 * Set by the adapter's observer and read and cleared in onLayout, in both places under the
	 * view's lock.
	 */
	private boolean mDataChanged = false;

	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			synchronized (HorizontalListView.this) {
				mDataChanged = true;
			}
			invalidate();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			// Invalidated data is dropped and the row starts again from the first item at scroll
			// 0.
			reset();
			invalidate();
			requestLayout();
		}
	};

	/**
	 * Posted from onLayout while the Scroller is running, so each frame lays out again and moves
	 * the fling on.
	 */
	private Runnable mRequestLayout = new Runnable() {
		@Override
		public void run() {
			requestLayout();
		}
	};

	public HorizontalListView(Context context) {
		super(context);
		initView();
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private synchronized void initView() {
		mLeftViewIndex = -1;
		mRightViewIndex = 0;
		mDisplayOffset = 0;
		mCurrentX = 0;
		mNextX = 0;
		mMaxX = Integer.MAX_VALUE;
		// The Scroller and the GestureDetector are made once; later resets keep them and clear
		// only the positions.
		if (mScroller == null) {
			mScroller = new Scroller(getContext());
		}
		if (mGesture == null) {
			mGesture = new GestureDetector(getContext(), mOnGesture);
		}
	}

	private synchronized void reset() {
		initView();
		removeAllViewsInLayout();
		requestLayout();
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			// Unregistering the old adapter stops its changes from driving this view's layout.
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		reset();
	}

	@Override
	public View getSelectedView() {
		// Items are not selectable in this list.
		return null;
	}

	/**
	 * Scrolls so that the item starts at the left edge, estimating off-screen items with the width
	 * of the first attached one.
	 */
	@Override
	public void setSelection(int position) {
		if (mAdapter == null || position < 0 || position >= mAdapter.getCount() || getChildCount() == 0) {
			return;
		}
		// Example: a first attached child 100 px wide and position 3 give a scroll target of 300;
		// onLayout clamps it to mMaxX.
		int itemWidth = getChildAt(0).getMeasuredWidth();
		scrollTo(itemWidth * position);
	}

	private synchronized void scrollTo(int x) {
		// Animates from the pending position rather than mCurrentX, so a call during a drag or
		// fling starts from where that left off.
		mScroller.startScroll(mNextX, 0, x - mNextX, 0);
		requestLayout();
	}

	private void addAndMeasureChild(final View child, int viewPos) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}
		// addViewInLayout does not request another layout, which matters because this runs inside
		// onLayout.
		addViewInLayout(child, viewPos, params, true);
		// Before the row has a height, the child measures at its own height.
		int heightSpec = getHeight() > 0
				? MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), heightSpec);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Under wrap_content the row is as tall as its first item.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && mAdapter != null
				&& mAdapter.getCount() > 0) {
			// A view taken from the recycling queue is only borrowed to measure item 0 and goes
			// back into the queue below.
			View child = mAdapter.getView(0, mRemovedViewQueue.poll(), this);
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int height = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			}
			mRemovedViewQueue.offer(child);
			setMeasuredDimension(getMeasuredWidth(), height);
		}
	}

	@Override
	protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) {
			return;
		}
		// Children are rebuilt from item 0 and then shifted by the old scroll position, so the row
		// keeps its place after a data change.
		if (mDataChanged) {
			int oldCurrentX = mCurrentX;
			initView();
			removeAllViewsInLayout();
			mNextX = oldCurrentX;
			mDataChanged = false;
		}
		if (mScroller.computeScrollOffset()) {
			mNextX = mScroller.getCurrX();
		}
		// Reaching either end stops a fling there instead of letting it run on against the edge.
		if (mNextX <= 0) {
			mNextX = 0;
			mScroller.forceFinished(true);
		}
		if (mNextX >= mMaxX) {
			mNextX = mMaxX;
			mScroller.forceFinished(true);
		}
		// Shift for this pass: mCurrentX 100 and mNextX 130 give dx -30, which moves every child
		// 30 px left.
		int dx = mCurrentX - mNextX;
		// The order matters: children the shift takes off screen go first, then gaps are filled,
		// then all are placed from mDisplayOffset.
		removeNonVisibleItems(dx);
		fillList(dx);
		positionItems(dx);
		mCurrentX = mNextX;
		if (!mScroller.isFinished()) {
			post(mRequestLayout);
		}
	}

	private void fillList(final int dx) {
		int edge = 0;
		View child = getChildAt(getChildCount() - 1);
		if (child != null) {
			edge = child.getRight();
		}
		fillListRight(edge, dx);
		edge = 0;
		child = getChildAt(0);
		if (child != null) {
			edge = child.getLeft();
		}
		fillListLeft(edge, dx);
	}

	private void fillListRight(int rightEdge, final int dx) {
		// Keeps attaching while the next item's left edge, after the shift, would still lie inside
		// the view.
		while (rightEdge + dx < getWidth() && mRightViewIndex < mAdapter.getCount()) {
			View child = mAdapter.getView(mRightViewIndex, mRemovedViewQueue.poll(), this);
			addAndMeasureChild(child, -1);
			rightEdge += child.getMeasuredWidth();
			if (mRightViewIndex == mAdapter.getCount() - 1) {
				// The last item is attached, so the furthest scroll position is now known.
				mMaxX = mCurrentX + rightEdge - getWidth();
			}
			// Example for mMaxX: mCurrentX 0, the last item ending at 1500 px and a width of 1080
			// give 420; a row narrower than the view gives a negative value, set to 0 here.
			if (mMaxX < 0) {
				mMaxX = 0;
			}
			mRightViewIndex++;
		}
	}

	private void fillListLeft(int leftEdge, final int dx) {
		// Works like the right side; each item added in front pushes mDisplayOffset left by its
		// width, so the children already attached keep their place.
		while (leftEdge + dx > 0 && mLeftViewIndex >= 0) {
			View child = mAdapter.getView(mLeftViewIndex, mRemovedViewQueue.poll(), this);
			addAndMeasureChild(child, 0);
			leftEdge -= child.getMeasuredWidth();
			mLeftViewIndex--;
			mDisplayOffset -= child.getMeasuredWidth();
		}
	}

	private void removeNonVisibleItems(final int dx) {
		View child = getChildAt(0);
		// A child whose right edge lies at or left of 0 after the shift is off screen; the next
		// child becomes the first, so the offset grows by the removed width.
		while (child != null && child.getRight() + dx <= 0) {
			mDisplayOffset += child.getMeasuredWidth();
			mRemovedViewQueue.offer(child);
			removeViewInLayout(child);
			mLeftViewIndex++;
			child = getChildAt(0);
		}
		child = getChildAt(getChildCount() - 1);
		// A child that starts at or past the view's width after the shift is dropped, and
		// mRightViewIndex moves back to its position.
		while (child != null && child.getLeft() + dx >= getWidth()) {
			mRemovedViewQueue.offer(child);
			removeViewInLayout(child);
			mRightViewIndex--;
			child = getChildAt(getChildCount() - 1);
		}
	}

	private void positionItems(final int dx) {
		if (getChildCount() > 0) {
			// Children sit end to end from the first child's left, at the top padding.
			mDisplayOffset += dx;
			int left = mDisplayOffset;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				int childWidth = child.getMeasuredWidth();
				child.layout(left, getPaddingTop(), left + childWidth, getPaddingTop() + child.getMeasuredHeight());
				left += childWidth;
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children get every event and the gesture detector sees it too, so item views can react
		// while the row still scrolls.
		boolean handled = super.dispatchTouchEvent(ev);
		handled |= mGesture.onTouchEvent(ev);
		return handled;
	}

	private int childIndexAt(MotionEvent e) {
		// Finds the attached child under the point in this view's coordinates, or -1 over a gap or
		// when there are no children.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (e.getX() >= child.getLeft() && e.getX() < child.getRight()
					&& e.getY() >= child.getTop() && e.getY() < child.getBottom()) {
				return i;
			}
		}
		return -1;
	}

	private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			// A touch stops a running fling; returning true lets the detector go on to report
			// scrolls and flings for this gesture.
			mScroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			synchronized (HorizontalListView.this) {
				// Velocity is negated because a finger moving right scrolls toward the start; the
				// fling stays within 0..mMaxX.
				mScroller.fling(mNextX, 0, (int) -velocityX, 0, 0, mMaxX, 0, 0);
			}
			requestLayout();
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			synchronized (HorizontalListView.this) {
				// distanceX is the previous finger position minus the current one, so moving the
				// finger left raises the scroll position.
				mNextX += (int) distanceX;
			}
			requestLayout();
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			int i = childIndexAt(e);
			if (i >= 0) {
				// mLeftViewIndex is the item before the first attached child; for example, 4 with
				// the third child (i = 2) tapped gives position 7.
				int position = mLeftViewIndex + 1 + i;
				performItemClick(getChildAt(i), position, mAdapter.getItemId(position));
				return true;
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			int i = childIndexAt(e);
			OnItemLongClickListener listener = getOnItemLongClickListener();
			if (i >= 0 && listener != null) {
				int position = mLeftViewIndex + 1 + i;
				listener.onItemLongClick(HorizontalListView.this, getChildAt(i), position,
						mAdapter.getItemId(position));
			}
		}
	};
}
