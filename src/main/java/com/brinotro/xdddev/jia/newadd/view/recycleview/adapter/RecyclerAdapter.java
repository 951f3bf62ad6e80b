package com.brinotro.xdddev.jia.newadd.view.recycleview.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter used with RefreshRecyclerView. Data rows come from onCreateBaseViewHolder. After them
 * there is always one status row, which shows "loading" while more pages may come, "no more" after
 * showNoMore, or nothing at all. Binding the status row (it has come on screen, or the list
 * changed while it was on screen) is what asks for the next page.
 */
public abstract class RecyclerAdapter<T> extends RecyclerView.Adapter<BaseViewHolder<T>> {

    private static final int TYPE_STATUS = Integer.MAX_VALUE;

    private final List<T> mData = new ArrayList<T>();

    private Action mLoadMoreAction;

    /** Set by showNoMore, cleared by clear(): no more pages are asked for in between. */
    private boolean mShowNoMore;

    /** Set when a page has been asked for; the next addAll, clear or showNoMore ends it. */
    private boolean mLoadingMore;

    /** The posted load-more request that has not run yet, if any. */
    private Runnable mPendingLoadMore;

    /**
     * The status row is one view for the adapter's whole life, so its state can be changed
     * without rebinding, and a text set on the no-more view stays.
     */
    private final LinearLayout mStatusView;
    private final LinearLayout mLoadMoreView;
    private final TextView mNoMoreView;

    public RecyclerAdapter(Context context) {
        int padding = dp(context, 12);
        mStatusView = new LinearLayout(context);
        mStatusView.setOrientation(LinearLayout.VERTICAL);
        mStatusView.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mLoadMoreView = new LinearLayout(context);
        mLoadMoreView.setOrientation(LinearLayout.HORIZONTAL);
        mLoadMoreView.setGravity(Gravity.CENTER);
        mLoadMoreView.setPadding(padding, padding, padding, padding);
        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mLoadMoreView.addView(progressBar, new LinearLayout.LayoutParams(dp(context, 18), dp(context, 18)));
        TextView loadingText = new TextView(context);
        loadingText.setText("正在加载...");
        loadingText.setTextColor(Color.parseColor("#999999"));
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = dp(context, 8);
        mLoadMoreView.addView(loadingText, textParams);
        mStatusView.addView(mLoadMoreView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mNoMoreView = new TextView(context);
        mNoMoreView.setText("没有更多了");
        mNoMoreView.setGravity(Gravity.CENTER);
        mNoMoreView.setTextColor(Color.parseColor("#999999"));
        mNoMoreView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mNoMoreView.setPadding(padding, padding, padding, padding);
        mStatusView.addView(mNoMoreView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        updateStatusView();
    }

    public abstract BaseViewHolder<T> onCreateBaseViewHolder(ViewGroup parent, int viewType);

    @Override
    public BaseViewHolder<T> onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_STATUS) {
            BaseViewHolder<T> holder = new BaseViewHolder<T>(mStatusView);
            // There is only one status view. A holder kept in a cache or pool would still point
            // at it while a newer holder shows it, so its holders are dropped instead of kept.
            holder.setIsRecyclable(false);
            return holder;
        }
        return onCreateBaseViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final BaseViewHolder<T> holder, int position) {
        if (getItemViewType(position) == TYPE_STATUS) {
            updateStatusView();
            requestMoreIfNeeded();
            return;
        }
        holder.setData(mData.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, because rows may have been added or removed
                // since this row was bound.
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && pos < mData.size()) {
                    holder.onItemViewClick(mData.get(pos));
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        return position == mData.size() ? TYPE_STATUS : 0;
    }

    @Override
    public int getItemCount() {
        return mData.size() + 1;
    }

    /**
     * Rebinds every row, not just the new ones: if the status row is still on screen after a short
     * page, binding it asks the load-more action again, and that action decides whether to show
     * "no more".
     */
    public void addAll(List<T> data) {
        mLoadingMore = false;
        mPendingLoadMore = null;
        if (data != null && !data.isEmpty()) {
            mData.addAll(data);
        }
        updateStatusView();
        notifyDataSetChanged();
    }

    /**
     * Also ends any "no more" state, so a refreshed list can page again.
     */
    public void clear() {
        mData.clear();
        mShowNoMore = false;
        mLoadingMore = false;
        mPendingLoadMore = null;
        updateStatusView();
        notifyDataSetChanged();
    }

    public void setLoadMoreAction(Action action) {
        mLoadMoreAction = action;
        updateStatusView();
    }

    public void showNoMore() {
        mShowNoMore = true;
        mLoadingMore = false;
        mPendingLoadMore = null;
        updateStatusView();
    }

    public TextView getNoMoreView() {
        return mNoMoreView;
    }

    private void updateStatusView() {
        if (mShowNoMore) {
            mLoadMoreView.setVisibility(View.GONE);
            mNoMoreView.setVisibility(View.VISIBLE);
        } else if (mLoadMoreAction != null && !mData.isEmpty()) {
            mLoadMoreView.setVisibility(View.VISIBLE);
            mNoMoreView.setVisibility(View.GONE);
        } else {
            mLoadMoreView.setVisibility(View.GONE);
            mNoMoreView.setVisibility(View.GONE);
        }
    }

    private void requestMoreIfNeeded() {
        // An empty list is left to the refresh action, which loads the first page.
        if (mLoadMoreAction == null || mShowNoMore || mLoadingMore || mData.isEmpty()) {
            return;
        }
        mLoadingMore = true;
        // Posted because this runs inside a layout pass, and the action may change the adapter
        // (showNoMore, addAll) straight away. A request overtaken by clear, addAll or showNoMore
        // before it runs is dropped.
        mPendingLoadMore = new Runnable() {
            @Override
            public void run() {
                if (mPendingLoadMore == this && mLoadMoreAction != null) {
                    mPendingLoadMore = null;
                    mLoadMoreAction.onAction();
                }
            }
        };
        mStatusView.post(mPendingLoadMore);
    }

    private static int dp(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
