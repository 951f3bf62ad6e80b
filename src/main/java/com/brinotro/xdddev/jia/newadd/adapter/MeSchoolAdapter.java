/*
 * Supplies a RecyclerAdapter over school join requests, building each row as a MeSchoolHolder that
 * receives the Activity given at construction so row taps can open the binding or reapply screens.
 */
package com.brinotro.xdddev.jia.newadd.adapter;

import android.app.Activity;
import android.view.ViewGroup;

import com.brinotro.xdddev.jia.newadd.adapter.holder.MeSchoolHolder;
import com.brinotro.xdddev.jia.newadd.bean.MeSchoolBean;
import com.brinotro.xdddev.jia.newadd.view.recycleview.adapter.BaseViewHolder;
import com.brinotro.xdddev.jia.newadd.view.recycleview.adapter.RecyclerAdapter;

public class MeSchoolAdapter extends RecyclerAdapter<MeSchoolBean.Requests> {

    private final Activity mContext;

    public MeSchoolAdapter(Activity context) {
        super(context);
        mContext = context;
    }

    /**
     * viewType is ignored, and each call returns a new MeSchoolHolder inflated into parent.
     */
    @Override
    public BaseViewHolder<MeSchoolBean.Requests> onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return (BaseViewHolder<MeSchoolBean.Requests>) new MeSchoolHolder(parent, mContext);
    }
}
