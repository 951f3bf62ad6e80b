/*
 * Finger moves resize the two indicators: at the top the header's visible height grows by the
 * travel divided by OFFSET_RADIO, and at the bottom the footer's bottom margin grows the same way.
 * On release, a header pulled past its content height starts onRefresh, and a footer pulled past
 * mPullLoadMoreDelta starts onLoadMore. The shared Scroller then animates the header or the footer
 * back; computeScroll applies each step, and mScrollBack says which of the two it moves.
 * mTotalItemCount comes from this view's own scroll callback, which stays registered on the list
 * and is forwarded to the caller's listener.
 */
package com.brinotro.xdddev.jia.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.ui.widget.ShapeIconDrawable;

/**
 * ListView with pull-down to refresh and pull-up (or a tap on the footer row) to load more.
 * It always has one header row (the refresh indicator) and one footer row (the load-more
 * indicator), so list positions run from 1, and the row after the last item is the footer.
 * The listener's onRefresh/onLoadMore start the work; the caller ends it with stopRefresh and
 * stopLoadMore.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * Which indicator the shared Scroller is animating; computeScroll reads it.
	 */
	private static final int SCROLLBACK_HEADER = 0;
	private static final int SCROLLBACK_FOOTER = 1;
	/**
	 * Length in milliseconds of the spring-back animation.
	 */
	private static final int SCROLL_DURATION = 400;
	// Finger travel is divided by this, so the indicators follow the finger with some resistance.
	private static final float OFFSET_RADIO = 1.8f;
	/**
	 * Header content height; pulling the header past it arms a refresh.
	 */
	private static final int HEADER_HEIGHT_DP = 60;
	/**
	 * Footer bottom margin past which a release starts loading more.
	 */
	private static final int PULL_LOAD_MORE_DELTA_DP = 50;

	/**
	 * Raw y of the previous touch event; -1 means none is tracked, and the next event seeds it.
	 */
	private float mLastY = -1;
	private Scroller mScroller;
	private int mScrollBack;
	/**
	 * The caller's listener; the list itself keeps this view as its scroll listener.
	 */
	private OnScrollListener mScrollListener;
	private OnRefreshListener mListener;

	private RefreshHeader mHeaderView;
	private int mHeaderViewHeight;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	private LoadMoreFooter mFooterView;
	private boolean mEnablePullLoad = true;
	private boolean mPullLoading = false;
	/**
	 * Makes setAdapter add the footer only on its first call.
	 */
	private boolean mIsFooterReady = false;
	private int mPullLoadMoreDelta;

	/**
	 * Counted by the list including the header and footer rows, so position mTotalItemCount - 1 is
	 * the footer.
	 */
	private int mTotalItemCount;

	public PullToRefreshListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		mScroller = new Scroller(context, new android.view.animation.DecelerateInterpolator());
		// Registers with the list directly, since this class's setOnScrollListener only stores the
		// caller's listener.
		super.setOnScrollListener(this);
		float density = getResources().getDisplayMetrics().density;
		// Example: at density 2 the header is 60 × 2 + 0.5, so 120 px, and the load threshold is
		// 100 px.
		mHeaderViewHeight = (int) (HEADER_HEIGHT_DP * density + 0.5f);
		mPullLoadMoreDelta = (int) (PULL_LOAD_MORE_DELTA_DP * density + 0.5f);
		mHeaderView = new RefreshHeader(context, mHeaderViewHeight);
		// Added as not selectable, so the header row takes no clicks.
		addHeaderView(mHeaderView, null, false);
		mFooterView = new LoadMoreFooter(context);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer goes in once, before the first adapter, so that it stays the last row. It is
		// selectable: callers treat a click on it as "load more".
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			addFooterView(mFooterView, null, true);
		}
		super.setAdapter(adapter);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		mHeaderView.setContentVisible(enable);
		// A running refresh keeps its header open; otherwise the header closes at once.
		if (!enable && !mPullRefreshing) {
			mHeaderView.setVisibleHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (!enable) {
			// Both branches clear the loading flag, so a later stopLoadMore does nothing.
			mPullLoading = false;
			mFooterView.hide();
		} else {
			mPullLoading = false;
			mFooterView.show();
			mFooterView.setState(LoadMoreFooter.STATE_NORMAL);
		}
	}

	/**
	 * Texts of the refresh header while loading, while pulling, and once a release would load.
	 */
	public void setHeaderTextString(String loading, String pullDown, String release) {
		mHeaderView.setTexts(loading, pullDown, release);
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			// Marks the finish time; then, with mPullRefreshing now false, the header animates
			// down to 0.
			mHeaderView.setRefreshed(new Date());
			resetHeaderHeight();
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterView.setState(LoadMoreFooter.STATE_NORMAL);
		}
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// Kept only for forwarding from onScroll and onScrollStateChanged.
		mScrollListener = l;
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		if (view == mFooterView) {
			// A footer tap is ignored while loading or when loading is disabled; with no item
			// click listener the tap calls onLoadMore itself.
			if (!mEnablePullLoad || mPullLoading) {
				return false;
			}
			if (getOnItemClickListener() == null) {
				startLoadMore();
				return true;
			}
			// The screen's own item click loads the next page; the footer only shows it.
			mPullLoading = true;
			mFooterView.setState(LoadMoreFooter.STATE_LOADING);
		}
		return super.performItemClick(view, position, id);
	}

	private void updateHeaderHeight(float delta) {
		mHeaderView.setVisibleHeight((int) delta + mHeaderView.getVisibleHeight());
		// While refreshing, the header keeps its refreshing state however far it is pulled.
		if (mEnablePullRefresh && !mPullRefreshing) {
			if (mHeaderView.getVisibleHeight() > mHeaderViewHeight) {
				mHeaderView.setState(RefreshHeader.STATE_READY);
			} else {
				mHeaderView.setState(RefreshHeader.STATE_NORMAL);
			}
		}
		// Keeps the list on its first row so the growing header stays in view.
		setSelection(0);
	}

	private void resetHeaderHeight() {
		int height = mHeaderView.getVisibleHeight();
		// Nothing to animate when the header is closed.
		if (height == 0) {
			return;
		}
		// While refreshing, a header that is not pulled past its size stays as it is.
		if (mPullRefreshing && height <= mHeaderViewHeight) {
			return;
		}
		// Example: while refreshing, a 120 px header pulled to 180 px animates back to 120; when
		// not refreshing, it animates to 0.
		int finalHeight = 0;
		if (mPullRefreshing && height > mHeaderViewHeight) {
			finalHeight = mHeaderViewHeight;
		}
		mScrollBack = SCROLLBACK_HEADER;
		// The Scroller's y carries the height, and computeScroll copies it to the header each
		// frame.
		mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		invalidate();
	}

	private void updateFooterHeight(float delta) {
		// delta is positive when the finger moves up; a result below 0 leaves the margin unchanged
		// in setBottomMargin.
		int height = mFooterView.getBottomMargin() + (int) delta;
		if (mEnablePullLoad && !mPullLoading) {
			if (height > mPullLoadMoreDelta) {
				mFooterView.setState(LoadMoreFooter.STATE_READY);
			} else {
				mFooterView.setState(LoadMoreFooter.STATE_NORMAL);
			}
		}
		mFooterView.setBottomMargin(height);
	}

	/**
	 * The footer always springs back to 0, also while it is loading.
	 */
	private void resetFooterHeight() {
		int bottomMargin = mFooterView.getBottomMargin();
		if (bottomMargin > 0) {
			mScrollBack = SCROLLBACK_FOOTER;
			mScroller.startScroll(0, bottomMargin, 0, -bottomMargin, SCROLL_DURATION);
			invalidate();
		}
	}

	private void startRefresh() {
		mPullRefreshing = true;
		mHeaderView.setState(RefreshHeader.STATE_REFRESHING);
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	private void startLoadMore() {
		mPullLoading = true;
		mFooterView.setState(LoadMoreFooter.STATE_LOADING);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Deltas use screen y; if the first event seen is not a down, it seeds mLastY.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		// Extra fingers going down or up do not reset the tracking.
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header grows or shrinks only while its row is the first visible one and it is
			// already open or the finger moves down; for example, 90 px of travel adds 50 px.
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0
					&& (mHeaderView.getVisibleHeight() > 0 || deltaY > 0)) {
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			} else if (mEnablePullLoad && getLastVisiblePosition() == mTotalItemCount - 1
					&& (mFooterView.getBottomMargin() > 0 || deltaY < 0)) {
				updateFooterHeight(-deltaY / OFFSET_RADIO);
			}
			break;
		// Up, cancel and any other action end the pull; the start checks run before the reset, so
		// a header that starts refreshing settles at its content height instead of closing.
		default:
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				if (mEnablePullRefresh && !mPullRefreshing
						&& mHeaderView.getVisibleHeight() > mHeaderViewHeight) {
					startRefresh();
				}
				resetHeaderHeight();
			}
			if (getLastVisiblePosition() == mTotalItemCount - 1) {
				if (mEnablePullLoad && !mPullLoading && mFooterView.getBottomMargin() > mPullLoadMoreDelta) {
					startLoadMore();
				}
				resetFooterHeight();
			}
			break;
		}
		// The list still handles every event, so normal scrolling goes on alongside the pull.
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		// Runs while drawing; each step applies the Scroller's y to the header or the footer and
		// asks for another frame until the animation ends.
		if (mScroller.computeScrollOffset()) {
			if (mScrollBack == SCROLLBACK_HEADER) {
				mHeaderView.setVisibleHeight(mScroller.getCurrY());
			} else {
				mFooterView.setBottomMargin(mScroller.getCurrY());
			}
			postInvalidate();
		}
		super.computeScroll();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		mTotalItemCount = totalItemCount;
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	/**
	 * Converts dp to whole pixels, rounding to the nearest.
	 */
	private static int dp(Context context, int value) {
		return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * The pull-down indicator. Its visible height follows the pull; the content inside keeps a
	 * fixed height and sits at the bottom.
	 */
	private static class RefreshHeader extends LinearLayout {
		static final int STATE_NORMAL = 0;
		static final int STATE_READY = 1;
		static final int STATE_REFRESHING = 2;

		private LinearLayout mContainer;
		private View mContent;
		private ImageView mArrowView;
		private ArrowDrawable mArrow;
		private ProgressBar mProgressBar;
		private TextView mHintView;
		private TextView mTimeView;
		/**
		 * -1 matches no state, so the first setState always applies.
		 */
		private int mState = -1;
		/**
		 * Default texts from resources; setTexts replaces them.
		 */
		private String mTextLoading = getContext().getString(R.string.processing_refresh);
		private String mTextPull = getContext().getString(R.string.pull_refresh_pull);
		private String mTextRelease = getContext().getString(R.string.pull_refresh_release);

		RefreshHeader(Context context, int contentHeight) {
			super(context);
			setOrientation(VERTICAL);
			setGravity(Gravity.BOTTOM);
			mContainer = new LinearLayout(context);
			mContainer.setGravity(Gravity.BOTTOM);
			// The container starts at height 0, that is closed; its height is the visible height,
			// and the fixed-height content sits at its bottom, so a pull reveals it from the
			// bottom up.
			addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

			LinearLayout content = new LinearLayout(context);
			content.setOrientation(HORIZONTAL);
			content.setGravity(Gravity.CENTER);
			mContent = content;

			int iconSize = dp(context, 24);
			mArrow = new ArrowDrawable(iconSize, iconSize);
			mArrowView = new ImageView(context);
			mArrowView.setImageDrawable(mArrow);
			mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
			mProgressBar.setVisibility(View.GONE);
			content.addView(mArrowView, new LayoutParams(iconSize, iconSize));
			content.addView(mProgressBar, new LayoutParams(iconSize, iconSize));

			LinearLayout texts = new LinearLayout(context);
			texts.setOrientation(VERTICAL);
			texts.setGravity(Gravity.CENTER_HORIZONTAL);
			mHintView = new TextView(context);
			mHintView.setTextColor(Color.GRAY);
			mHintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			mTimeView = new TextView(context);
			mTimeView.setTextColor(Color.GRAY);
			mTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			mTimeView.setVisibility(View.GONE);
			texts.addView(mHintView);
			texts.addView(mTimeView);
			LayoutParams textsLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textsLp.leftMargin = dp(context, 10);
			content.addView(texts, textsLp);

			mContainer.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, contentHeight));
			setState(STATE_NORMAL);
		}

		void setTexts(String loading, String pull, String release) {
			mTextLoading = loading;
			mTextPull = pull;
			mTextRelease = release;
			// Clearing mState forces setState to apply the current state again with the new texts.
			int state = mState;
			mState = -1;
			setState(state);
		}

		void setContentVisible(boolean visible) {
			// INVISIBLE keeps the content's space, so heights and thresholds stay the same.
			mContent.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}

		void setRefreshed(Date time) {
			// Shown as hours and minutes in the default locale.
			mTimeView.setText(getContext().getString(R.string.pull_refresh_time, new SimpleDateFormat("HH:mm", Locale.getDefault()).format(time)));
			mTimeView.setVisibility(View.VISIBLE);
		}

		void setState(int state) {
			if (state == mState) {
				return;
			}
			// Refreshing swaps the arrow for the spinner; the other states show the arrow,
			// pointing up only when ready.
			if (state == STATE_REFRESHING) {
				mArrowView.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.VISIBLE);
				mHintView.setText(mTextLoading);
			} else {
				mArrowView.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
				mArrow.setPointUp(state == STATE_READY);
				mHintView.setText(state == STATE_READY ? mTextRelease : mTextPull);
			}
			mState = state;
		}

		void setVisibleHeight(int height) {
			// A negative height from a pull upward becomes 0.
			if (height < 0) {
				height = 0;
			}
			LayoutParams lp = (LayoutParams) mContainer.getLayoutParams();
			lp.height = height;
			mContainer.setLayoutParams(lp);
		}

		int getVisibleHeight() {
			return mContainer.getLayoutParams().height;
		}
	}

	/**
	 * The load-more row. Its bottom margin grows while the list is pulled up past its end.
	 */
	private static class LoadMoreFooter extends LinearLayout {
		static final int STATE_NORMAL = 0;
		static final int STATE_READY = 1;
		static final int STATE_LOADING = 2;

		private LinearLayout mContent;
		private ProgressBar mProgressBar;
		private TextView mHintView;

		LoadMoreFooter(Context context) {
			super(context);
			setOrientation(VERTICAL);
			mContent = new LinearLayout(context);
			mContent.setOrientation(HORIZONTAL);
			mContent.setGravity(Gravity.CENTER);
			int padding = dp(context, 12);
			mContent.setPadding(padding, padding, padding, padding);
			int iconSize = dp(context, 20);
			mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
			mProgressBar.setVisibility(View.GONE);
			mContent.addView(mProgressBar, new LayoutParams(iconSize, iconSize));
			mHintView = new TextView(context);
			mHintView.setTextColor(Color.GRAY);
			mHintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			LayoutParams hintLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			hintLp.leftMargin = dp(context, 8);
			mContent.addView(mHintView, hintLp);
			addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			setState(STATE_NORMAL);
		}

		void setState(int state) {
			// Unlike the header, the footer applies a repeated state again each time.
			if (state == STATE_LOADING) {
				mProgressBar.setVisibility(View.VISIBLE);
				mHintView.setText(R.string.loading_label);
			} else {
				mProgressBar.setVisibility(View.GONE);
				mHintView.setText(state == STATE_READY ? R.string.release_load_more_label : R.string.pull_refresh_more);
			}
		}

		void setBottomMargin(int height) {
			// Negative values are ignored, and the previous margin stays.
			if (height < 0) {
				return;
			}
			LayoutParams lp = (LayoutParams) mContent.getLayoutParams();
			lp.bottomMargin = height;
			mContent.setLayoutParams(lp);
		}

		int getBottomMargin() {
			return ((LayoutParams) mContent.getLayoutParams()).bottomMargin;
		}

		void hide() {
			// Collapses the row's content; the footer row itself stays in the list.
			LayoutParams lp = (LayoutParams) mContent.getLayoutParams();
			lp.height = 0;
			mContent.setLayoutParams(lp);
			mContent.setVisibility(View.GONE);
		}

		void show() {
			LayoutParams lp = (LayoutParams) mContent.getLayoutParams();
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			mContent.setLayoutParams(lp);
			mContent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Arrow of the refresh header: down while pulling, up once a release would refresh.
	 */
	private static class ArrowDrawable extends ShapeIconDrawable {
		private boolean mPointUp;

		ArrowDrawable(int width, int height) {
			super(width, height);
			mPaint.setColor(Color.GRAY);
			mPaint.setStyle(Paint.Style.STROKE);
			// The stroke is a tenth of the width, but at least 2 px.
			mPaint.setStrokeWidth(Math.max(2, width / 10));
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
		}

		void setPointUp(boolean up) {
			mPointUp = up;
			invalidateSelf();
		}

		@Override
		public void draw(Canvas canvas) {
			Rect b = getBounds();
			float cx = b.exactCenterX();
			// Example with 24 px bounds: the shaft runs from y 4 to y 20, and the wings reach 6 px
			// to each side and 6 px back from the pointed end.
			float inset = b.height() / 6f;
			float top = b.top + inset;
			float bottom = b.bottom - inset;
			float wing = b.width() / 4f;
			mPath.reset();
			mPath.moveTo(cx, top);
			mPath.lineTo(cx, bottom);
			if (mPointUp) {
				mPath.moveTo(cx - wing, top + wing);
				mPath.lineTo(cx, top);
				mPath.lineTo(cx + wing, top + wing);
			} else {
				mPath.moveTo(cx - wing, bottom - wing);
				mPath.lineTo(cx, bottom);
				mPath.lineTo(cx + wing, bottom - wing);
			}
			canvas.drawPath(mPath, mPaint);
		}
	}
}
