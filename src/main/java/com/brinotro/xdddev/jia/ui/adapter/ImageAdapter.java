/*
 * The picker hands the grid its entries with setImages and the ticked entries with
 * updateSelectedIds, then redraws. getView turns each entry into either the camera tile or a
 * Glide-loaded thumbnail with its tick. Ticks are looked up by id in a set, so an entry counts as
 * ticked when any selected entry shares its id, whatever object it is.
 */
package com.brinotro.xdddev.jia.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.entity.ImageEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The image grid of the image picker. An entry with a negative id is the camera tile; every other
 * cell shows its image with a tick that follows the selected ids.
 */
public class ImageAdapter extends BaseAdapter {

    /**
     * Views of one cell. The picker updates the tick of a tapped cell through it without redrawing
     * the grid.
     */
    public static class Holder {
        /**
         * All three views live in every cell; getView shows the camera view, or the image and the
         * tick, depending on the entry.
         */
        ImageView image;
        ImageView camera;
        ImageView check;

        public void setSelected(boolean selected) {
            check.setImageResource(selected ? R.drawable.check : R.drawable.no_check);
        }
    }

    private Context mContext;
    private List<ImageEntry> mImages = new ArrayList<ImageEntry>();
    /**
     * Ids of the ticked entries; a hash set keeps the lookup made for each drawn cell cheap.
     */
    private Set<Long> mSelectedIds = new HashSet<Long>();

    public ImageAdapter(Context context) {
        mContext = context;
    }

    /**
     * Replaces the images; null empties them. The caller calls notifyDataSetChanged.
     */
    public void setImages(List<ImageEntry> images) {
        mImages.clear();
        if (images != null) {
            mImages.addAll(images);
        }
    }

    /**
     * The images to show ticked, matched by id.
     */
    public void updateSelectedIds(List<ImageEntry> selected) {
        mSelectedIds.clear();
        if (selected != null) {
            for (ImageEntry entry : selected) {
                // Only the ids are kept, so later changes to the caller's list leave the ticks
                // alone until this is called again.
                mSelectedIds.add(entry.id);
            }
        }
    }

    @Override
    public int getCount() {
        return mImages.size();
    }

    @Override
    public ImageEntry getItem(int position) {
        return (position >= 0 && position < mImages.size()) ? mImages.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_choose_multi_img, parent, false);
            holder = new Holder();
            holder.image = (ImageView) convertView.findViewById(R.id.item_img);
            holder.camera = (ImageView) convertView.findViewById(R.id.first_img);
            holder.check = (ImageView) convertView.findViewById(R.id.cb);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        ImageEntry entry = mImages.get(position);
        // Negative ids mark the camera tile, which never shows a tick.
        if (entry.id < 0) {
            holder.camera.setVisibility(View.VISIBLE);
            holder.camera.setImageResource(R.drawable.composer_icon_photo);
            holder.image.setVisibility(View.GONE);
            holder.check.setVisibility(View.GONE);
            // Clearing cancels any load still bound to a recycled image view, so an old photo does
            // not turn up in it later.
            Glide.clear(holder.image);
        } else {
            holder.camera.setVisibility(View.GONE);
            holder.image.setVisibility(View.VISIBLE);
            holder.check.setVisibility(View.VISIBLE);
            // actualPath wins over originalPath when both are set; with neither, the cell shows
            // the default picture.
            String path = entry.actualPath != null ? entry.actualPath : entry.originalPath;
            if (path != null) {
                Glide.with(mContext).load(new File(path)).centerCrop()
                        .placeholder(R.drawable.photo_default).into(holder.image);
            } else {
                // Clearing first stops a pending load from replacing the default picture set next.
                Glide.clear(holder.image);
                holder.image.setImageResource(R.drawable.photo_default);
            }
            holder.setSelected(mSelectedIds.contains(entry.id));
        }
        return convertView;
    }
}
