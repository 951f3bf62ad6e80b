package com.brinotro.xdddev.jia.ui.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A list of rows that is replaced whole or grows by pages; rows are told apart by their id.
 */
public abstract class ItemsAdapter<T> extends BaseAdapter {

    protected final List<T> mItems = new ArrayList<T>();

    /** The id that tells this row from the others. */
    protected abstract String idOf(T item);

    /**
     * Replaces the list; null empties it. The caller calls notifyDataSetChanged.
     */
    public void setItems(List<? extends T> items) {
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
    }

    /**
     * Appends a page. Rows already shown (same id) are skipped, so a page that overlaps the list
     * does not show rows twice.
     */
    public void appendItems(List<? extends T> items) {
        if (items == null) {
            return;
        }
        Set<String> ids = new HashSet<String>();
        for (T item : mItems) {
            ids.add(idOf(item));
        }
        for (T item : items) {
            if (ids.add(idOf(item))) {
                mItems.add(item);
            }
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return (position >= 0 && position < mItems.size()) ? mItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
