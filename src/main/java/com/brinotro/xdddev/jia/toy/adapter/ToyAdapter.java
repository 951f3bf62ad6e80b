/*
 * Supplies rows of ToyBean.Info to the shared RecyclerAdapter base. Each row's holder is a
 * ToyHolder built with the Context kept from the constructor. Items are added and cleared through
 * the inherited adapter methods.
 */
package com.brinotro.xdddev.jia.toy.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.brinotro.xdddev.jia.newadd.view.recycleview.adapter.BaseViewHolder;
import com.brinotro.xdddev.jia.newadd.view.recycleview.adapter.RecyclerAdapter;
import com.brinotro.xdddev.jia.toy.bean.ToyBean;
import com.brinotro.xdddev.jia.toy.holder.ToyHolder;

public class ToyAdapter extends RecyclerAdapter<ToyBean.Info> {

    private final Context mContext;

    public ToyAdapter(Context context) {
        super(context);
        this.mContext=context;
    }

    @Override
    public BaseViewHolder<ToyBean.Info> onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        // viewType is handed to the holder unchanged; this adapter does not choose layouts itself.
        return new ToyHolder(parent,viewType,mContext);
    }
}
