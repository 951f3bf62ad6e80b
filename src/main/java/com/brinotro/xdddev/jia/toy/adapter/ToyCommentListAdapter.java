/*
 * Supplies rows of ToyCommentListBean.Info to the shared RecyclerAdapter base. Every
 * ToyCommentListHolder it creates receives the same Context and comment-type string, both fixed
 * when the adapter is built, so one adapter instance serves a single comment type.
 */
package com.brinotro.xdddev.jia.toy.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.brinotro.xdddev.jia.newadd.view.recycleview.adapter.BaseViewHolder;
import com.brinotro.xdddev.jia.newadd.view.recycleview.adapter.RecyclerAdapter;
import com.brinotro.xdddev.jia.toy.bean.ToyCommentListBean;
import com.brinotro.xdddev.jia.toy.holder.ToyCommentListHolder;

public class ToyCommentListAdapter extends RecyclerAdapter<ToyCommentListBean.Info>{

    private final Context mContext;
    /**
     * Set once in the constructor and passed unchanged to each holder; a null given here reaches
     * every holder as null.
     */
    private final String mCommentType;

    public ToyCommentListAdapter(Context context,String commentType) {
        super(context);
        this.mContext=context;
        this.mCommentType=commentType;

    }

    @Override
    public BaseViewHolder<ToyCommentListBean.Info> onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ToyCommentListHolder(parent,viewType,mContext,mCommentType);
    }
}
