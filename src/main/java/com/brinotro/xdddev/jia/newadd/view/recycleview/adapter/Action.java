package com.brinotro.xdddev.jia.newadd.view.recycleview.adapter;

/**
 * A callback with no arguments, used for the pull-to-refresh and load-more hooks of
 * RefreshRecyclerView.
 */
public interface Action {

    void onAction();
}
