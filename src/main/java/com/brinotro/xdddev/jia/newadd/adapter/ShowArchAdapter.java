/*
 * Supplies a RecyclerAdapter over article items, rendering each as a ShowArchHolder that loads
 * images and opens the article page on tap, using the Context given at construction.
 */
package com.brinotro.xdddev.jia.newadd.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.brinotro.xdddev.jia.newadd.adapter.holder.ShowArchHolder;
import com.brinotro.xdddev.jia.newadd.bean.ShowArchBean;
import com.brinotro.xdddev.jia.newadd.view.recycleview.adapter.BaseViewHolder;
import com.brinotro.xdddev.jia.newadd.view.recycleview.adapter.RecyclerAdapter;

public class ShowArchAdapter extends RecyclerAdapter<ShowArchBean.Items> {

    private final Context mContext;

    public ShowArchAdapter(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * A plain Context is enough here because the holder only loads images and calls startActivity.
     */
    @Override
    public BaseViewHolder<ShowArchBean.Items> onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return (BaseViewHolder<ShowArchBean.Items>) new ShowArchHolder(parent,mContext);
    }
}
