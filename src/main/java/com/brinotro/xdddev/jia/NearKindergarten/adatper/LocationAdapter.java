/*
 * Feeds LocationBean.Subjects items to a RecyclerView by creating one LocationHolder per row. It
 * hands each holder the Context given here and forwards the view type unchanged.
 */
package com.brinotro.xdddev.jia.NearKindergarten.adatper;

import android.content.Context;
import android.view.ViewGroup;

import com.brinotro.xdddev.jia.NearKindergarten.adatper.holder.LocationHolder;
import com.brinotro.xdddev.jia.NearKindergarten.bean.LocationBean;
import com.brinotro.xdddev.jia.newadd.view.recycleview.adapter.BaseViewHolder;
import com.brinotro.xdddev.jia.newadd.view.recycleview.adapter.RecyclerAdapter;

public class LocationAdapter extends RecyclerAdapter<LocationBean.Subjects> {
    /**
     * Passed to every holder, which uses it to load images, show dialogs and start activities.
     */
    private final Context mContext;

    public LocationAdapter(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public BaseViewHolder<LocationBean.Subjects> onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        // The viewType argument lands in the holder's position field.
        return new LocationHolder(parent, viewType, mContext);
    }
}
