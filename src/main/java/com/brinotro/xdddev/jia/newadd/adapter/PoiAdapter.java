/*
 * Adapts a list of maps describing points of interest to a BaseListAdapter, with each row built by
 * a PoiHolder; setData swaps the backing list in place.
 */
package com.brinotro.xdddev.jia.newadd.adapter;

import android.content.Context;

import com.brinotro.xdddev.jia.newadd.adapter.holder.BaseListHolder;
import com.brinotro.xdddev.jia.newadd.adapter.holder.PoiHolder;

import java.util.List;
import java.util.Map;

public class PoiAdapter extends BaseListAdapter<Map<String, Object>> {

    private PoiHolder poiHolder;

    public PoiAdapter(List<Map<String, Object>> list, Context context) {
        super(list, context);
    }

    /**
     * Called for each new row view; it builds a new PoiHolder every time and keeps only the most
     * recent one in poiHolder.
     */
    @Override
    protected BaseListHolder<Map<String, Object>> getHolder() {
        poiHolder = new PoiHolder(context);
        return poiHolder;
    }

    /**
     * Replaces the inherited list reference only; no refresh of the attached view is triggered in
     * this method.
     */
    public void setData(List<Map<String, Object>> list){
        this.list = list;
    }
}
