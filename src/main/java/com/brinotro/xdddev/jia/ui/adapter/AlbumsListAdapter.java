/*
 * Feeds album rows to a list view. loadData refills one internal list that getCount, getItem and
 * getView all read. Because loadData does not notify, the caller must call notifyDataSetChanged
 * before rows change. getView inflates a row or reuses a recycled one through the Holder kept in
 * the view's tag, then binds the cover through Glide, the name and the count.
 */
package com.brinotro.xdddev.jia.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.entity.LocalAlbum;
import com.brinotro.xdddev.jia.ui.activity.AlbumsListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The local image albums: each row shows the album's newest image, its name and how many images
 * it holds.
 */
public class AlbumsListAdapter extends BaseAdapter {

    /**
     * Serves as the inflater's context and as what Glide.with ties cover loads to.
     */
    private AlbumsListActivity mActivity;
    /**
     * Never reassigned, only cleared and refilled, so every method reads the same list.
     */
    private List<LocalAlbum> mAlbums = new ArrayList<LocalAlbum>();

    public AlbumsListAdapter(AlbumsListActivity activity) {
        mActivity = activity;
    }

    /**
     * Copies the albums, so the activity may reuse its own list afterwards. Null empties the list.
     */
    public void loadData(List<LocalAlbum> albums) {
        mAlbums.clear();
        if (albums != null) {
            mAlbums.addAll(albums);
        }
    }

    @Override
    public int getCount() {
        return mAlbums.size();
    }

    @Override
    public LocalAlbum getItem(int position) {
        // Out of range gives null rather than throwing; with 3 albums, position 3 returns null.
        return (position >= 0 && position < mAlbums.size()) ? mAlbums.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_albums_list, parent, false);
            holder = new Holder();
            holder.cover = (ImageView) convertView.findViewById(R.id.albums_item_cover);
            holder.name = (TextView) convertView.findViewById(R.id.albums_item_name);
            holder.count = (TextView) convertView.findViewById(R.id.albums_item_count);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // Relies on the list view asking only for positions below getCount.
        LocalAlbum album = mAlbums.get(position);
        // The cover is the album's newest image.
        if (album.data != null) {
            Glide.with(mActivity).load(new File(album.data)).centerCrop()
                    .placeholder(R.drawable.photo_default).into(holder.cover);
        } else {
            // A recycled row may still have a load pending for an earlier album; clearing it stops
            // that image landing over the placeholder later.
            Glide.clear(holder.cover);
            holder.cover.setImageResource(R.drawable.photo_default);
        }
        holder.name.setText(album.name);
        // A count of 12 shows as "(12)".
        holder.count.setText("(" + album.count + ")");
        return convertView;
    }

    private static class Holder {
        ImageView cover;
        TextView name;
        TextView count;
    }
}
