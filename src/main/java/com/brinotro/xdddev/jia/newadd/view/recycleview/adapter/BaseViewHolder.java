package com.brinotro.xdddev.jia.newadd.view.recycleview.adapter;

import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Row holder for RecyclerAdapter. A subclass passes its row layout to the (parent, layoutId)
 * constructor, looks up its views in onInitializeView, fills them in setData and reacts to a tap on
 * the whole row in onItemViewClick.
 */
public class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * onInitializeView runs inside this constructor, before the subclass's own fields are
     * assigned, so it may only look up views.
     */
    public BaseViewHolder(ViewGroup parent, @LayoutRes int layoutId) {
        super(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
        onInitializeView();
    }

    public void onInitializeView() {
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }

    /**
     * Called each time the row is bound to an item, so a recycled row must reset everything it
     * shows.
     */
    public void setData(T object) {
    }

    public void onItemViewClick(T object) {
    }
}
