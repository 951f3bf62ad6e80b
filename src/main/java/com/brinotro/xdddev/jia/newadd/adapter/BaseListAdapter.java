package com.brinotro.xdddev.jia.newadd.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brinotro.xdddev.jia.newadd.adapter.holder.BaseListHolder;

import java.util.List;

/**
 * ListView adapter over a list, with the row views made and filled by a BaseListHolder. A
 * subclass only says which holder to make; a recycled row reuses the holder kept in its tag.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected List<T> list;

    protected Context context;

    public BaseListAdapter(List<T> list, Context context) {
        this.list = list;
        this.context = context;
    }

    /** Makes a holder for one new row. */
    protected abstract BaseListHolder<T> getHolder();

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseListHolder<T> holder;
        if (convertView == null || !(convertView.getTag() instanceof BaseListHolder)) {
            holder = getHolder();
        } else {
            holder = (BaseListHolder<T>) convertView.getTag();
        }
        holder.bindData(getItem(position), position);
        return holder.getHolderView();
    }
}
