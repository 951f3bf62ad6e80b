package com.brinotro.xdddev.jia.newadd.view.recycleview;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brinotro.xdddev.jia.newadd.view.recycleview.adapter.Action;
import com.brinotro.xdddev.jia.newadd.view.recycleview.adapter.RecyclerAdapter;

/**
 * A RecyclerView inside a SwipeRefreshLayout. Pulling down runs the refresh action; reaching the
 * adapter's status row at the end of the list runs the load-more action, until showNoMore.
 * Pull-to-refresh stays off until a refresh action is set.
 */
public class RefreshRecyclerView extends FrameLayout implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /** Public so callers can add scroll listeners to the list itself. */
    public RecyclerView mRecyclerView;

    private RecyclerAdapter<?> mAdapter;

    private Action mRefreshAction;

    private Action mLoadMoreAction;

    public RefreshRecyclerView(Context context) {
        this(context, null);
    }

    public RefreshRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RefreshRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mSwipeRefreshLayout = new SwipeRefreshLayout(context);
        mSwipeRefreshLayout.setEnabled(false);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mRecyclerView = new RecyclerView(context);
        mSwipeRefreshLayout.addView(mRecyclerView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mSwipeRefreshLayout, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(RecyclerAdapter<?> adapter) {
        mAdapter = adapter;
        if (adapter != null && mLoadMoreAction != null) {
            adapter.setLoadMoreAction(mLoadMoreAction);
        }
        mRecyclerView.setAdapter(adapter);
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        mRecyclerView.setLayoutManager(layoutManager);
    }

    public void setRefreshAction(Action action) {
        mRefreshAction = action;
        mSwipeRefreshLayout.setEnabled(action != null);
    }

    /**
     * Kept here as well as on the adapter, so it also reaches an adapter set later.
     */
    public void setLoadMoreAction(Action action) {
        mLoadMoreAction = action;
        if (mAdapter != null) {
            mAdapter.setLoadMoreAction(action);
        }
    }

    public void showSwipeRefresh() {
        mSwipeRefreshLayout.setRefreshing(true);
    }

    public void dismissSwipeRefresh() {
        mSwipeRefreshLayout.setRefreshing(false);
    }

    public void showNoMore() {
        if (mAdapter != null) {
            mAdapter.showNoMore();
        }
    }

    public TextView getNoMoreView() {
        return mAdapter == null ? null : mAdapter.getNoMoreView();
    }

    /**
     * Takes colour values, or colour resource ids: callers pass both (0xff7fbe26 as well as
     * R.color.base_toy), so an id of a colour resource is resolved first.
     */
    public void setSwipeRefreshColors(int... colors) {
        int[] resolved = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
            resolved[i] = resolveColor(colors[i]);
        }
        mSwipeRefreshLayout.setColorSchemeColors(resolved);
    }

    @Override
    public void onRefresh() {
        if (mRefreshAction != null) {
            mRefreshAction.onAction();
        } else {
            dismissSwipeRefresh();
        }
    }

    @SuppressWarnings("deprecation")
    private int resolveColor(int value) {
        // App resource ids all have the package byte 0x7f.
        if ((value >>> 24) == 0x7f) {
            try {
                Resources res = getResources();
                if ("color".equals(res.getResourceTypeName(value))) {
                    return res.getColor(value);
                }
            } catch (Resources.NotFoundException e) {
                // Not an id: a half-transparent colour value.
            }
        }
        return value;
    }
}
