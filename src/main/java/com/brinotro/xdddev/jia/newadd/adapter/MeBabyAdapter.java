/*
 * Supplies a RecyclerAdapter over kid entries, building each row as a MeBabyHolder bound to the
 * Activity given at construction, which the holder uses to start the edit, delete and
 * school-binding screens.
 */
package com.brinotro.xdddev.jia.newadd.adapter;

import android.app.Activity;
import android.view.ViewGroup;

import com.brinotro.xdddev.jia.newadd.adapter.holder.MeBabyHolder;
import com.brinotro.xdddev.jia.newadd.bean.MeBabybean;
import com.brinotro.xdddev.jia.newadd.view.recycleview.adapter.BaseViewHolder;
import com.brinotro.xdddev.jia.newadd.view.recycleview.adapter.RecyclerAdapter;

public class MeBabyAdapter extends RecyclerAdapter<MeBabybean.Kids> {
    private final Activity mContext;

    public MeBabyAdapter(Activity context) {
        super(context);
        mContext = context;
    }

    /**
     * Every viewType gets the same holder type, and a new holder is built for each call.
     */
    @Override
    public BaseViewHolder<MeBabybean.Kids> onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return (BaseViewHolder<MeBabybean.Kids>) new MeBabyHolder(parent, mContext);
    }
}
