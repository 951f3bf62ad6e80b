package com.brinotro.xdddev.jia.newadd.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A ListView that asks for more rows when the user scrolls to its end ("pull up, load more").
 * While a page loads, a footer shows 正在加载...; the owner ends the load with onFinishLoading,
 * saying whether that was the last page. A new adapter starts over.
 */
public class PulmListView extends ListView {

    private OnPullUpLoadMoreListener mOnPullUpLoadMoreListener;

    private boolean mIsLoading;

    private boolean mNoMoreItems;

    /** Whether the user is scrolling, so a list that merely fits on screen loads nothing. */
    private boolean mUserScrolling;

    private LinearLayout mFooterView;
    private ProgressBar mFooterProgress;
    private TextView mFooterText;

    public PulmListView(Context context) {
        this(context, null);
    }

    public PulmListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public PulmListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFooter(context);
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mUserScrolling = scrollState != SCROLL_STATE_IDLE;
                if (scrollState == SCROLL_STATE_IDLE) {
                    loadMoreIfAtEnd();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mUserScrolling) {
                    loadMoreIfAtEnd();
                }
            }
        });
    }

    private void initFooter(Context context) {
        int padding = dp(12);
        mFooterView = new LinearLayout(context);
        mFooterView.setOrientation(LinearLayout.HORIZONTAL);
        mFooterView.setGravity(Gravity.CENTER);
        mFooterView.setPadding(padding, padding, padding, padding);
        mFooterProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mFooterView.addView(mFooterProgress, new LinearLayout.LayoutParams(dp(18), dp(18)));
        mFooterText = new TextView(context);
        mFooterText.setTextColor(Color.parseColor("#999999"));
        mFooterText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = dp(8);
        mFooterView.addView(mFooterText, textParams);
        mFooterView.setVisibility(View.GONE);
        // Wrapped so that hiding the footer also frees its height.
        LinearLayout holder = new LinearLayout(context);
        holder.addView(mFooterView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Not selectable, so a tap on it never reaches the item click listener with a position
        // past the data.
        addFooterView(holder, null, false);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mIsLoading = false;
        mNoMoreItems = false;
        // ListView's constructor sets an adapter itself for android:entries, before the footer
        // exists.
        if (mFooterView != null) {
            mFooterView.setVisibility(View.GONE);
        }
        super.setAdapter(adapter);
    }

    public void setOnPullUpLoadMoreListener(OnPullUpLoadMoreListener listener) {
        mOnPullUpLoadMoreListener = listener;
    }

    /**
     * Ends the current load. With true the list has all its rows: the footer says so and no more
     * loads are asked for until a new adapter is set.
     */
    public void onFinishLoading(boolean isNoMoreItems) {
        mIsLoading = false;
        mNoMoreItems = isNoMoreItems;
        if (isNoMoreItems) {
            mFooterProgress.setVisibility(View.GONE);
            mFooterText.setText("没有更多了");
            mFooterView.setVisibility(View.VISIBLE);
        } else {
            mFooterView.setVisibility(View.GONE);
        }
    }

    private void loadMoreIfAtEnd() {
        if (mIsLoading || mNoMoreItems || mOnPullUpLoadMoreListener == null) {
            return;
        }
        ListAdapter adapter = getAdapter();
        int total = adapter == null ? 0 : adapter.getCount();
        // The footer is counted in total, so the last data row is at total - 2.
        if (total <= getFooterViewsCount() || getLastVisiblePosition() < total - 1 - getFooterViewsCount()) {
            return;
        }
        mIsLoading = true;
        mFooterProgress.setVisibility(View.VISIBLE);
        mFooterText.setText("正在加载...");
        mFooterView.setVisibility(View.VISIBLE);
        mOnPullUpLoadMoreListener.onPullUpLoadMore();
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    public interface OnPullUpLoadMoreListener {
        void onPullUpLoadMore();
    }
}
