/*
 * Supplies a RecyclerAdapter over class entries whose rows are ClassListHolder instances; the
 * Activity passed in is kept so each holder can return a tapped class to it and close it.
 */
package com.brinotro.xdddev.jia.newadd.adapter;

import android.app.Activity;
import android.view.ViewGroup;

import com.brinotro.xdddev.jia.newadd.adapter.holder.ClassListHolder;
import com.brinotro.xdddev.jia.newadd.bean.ClassListBean;
import com.brinotro.xdddev.jia.newadd.view.recycleview.adapter.BaseViewHolder;
import com.brinotro.xdddev.jia.newadd.view.recycleview.adapter.RecyclerAdapter;

public class ClassListAdapter extends RecyclerAdapter<ClassListBean.Classes> {

    /**
     * Held as an Activity rather than a plain Context because the holder calls setResult and
     * finish on it.
     */
    private final Activity mContext;

    public ClassListAdapter(Activity context) {
        super(context);
        mContext = context;
    }

    /**
     * Builds a fresh holder on every call and ignores viewType, so all rows share one layout.
     */
    @Override
    public BaseViewHolder<ClassListBean.Classes> onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return (BaseViewHolder<ClassListBean.Classes>) new ClassListHolder(parent, mContext);
    }
}
