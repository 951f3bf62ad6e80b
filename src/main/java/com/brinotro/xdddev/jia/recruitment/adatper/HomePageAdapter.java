/*
 * Supplies a RecyclerAdapter of HomePageBean.Infos.Info items whose rows are built as
 * HomePageHolder views; the context given to the constructor goes both to the base adapter and to
 * every holder it creates.
 */
package com.brinotro.xdddev.jia.recruitment.adatper;

import android.content.Context;
import android.view.ViewGroup;

import com.brinotro.xdddev.jia.newadd.view.recycleview.adapter.BaseViewHolder;
import com.brinotro.xdddev.jia.newadd.view.recycleview.adapter.RecyclerAdapter;
import com.brinotro.xdddev.jia.recruitment.bean.HomePageBean;
import com.brinotro.xdddev.jia.recruitment.holder.HomePageHolder;

public class HomePageAdapter extends RecyclerAdapter<HomePageBean.Infos.Info> {
    private Context mContext;

    public HomePageAdapter(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public BaseViewHolder<HomePageBean.Infos.Info> onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        // viewType is passed through unchanged, so the holder decides any per-type layout itself.
        return new HomePageHolder(parent, viewType, mContext);
    }
}
