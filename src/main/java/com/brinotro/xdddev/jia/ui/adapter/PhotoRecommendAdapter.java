/*
 * Reads up to MAX_PHOTOS photos once, in the constructor, newest first by create_at. Nothing in
 * the class reloads that list afterwards, so getCount, getView and the click handler all work on
 * the same fixed snapshot. getView reuses rows through a Holder kept in the view's tag, then loads
 * the image and fills in the owner and time. Its click listener turns the whole list into URLs and
 * starts the large view at the tapped index.
 */
package com.brinotro.xdddev.jia.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.AbstractDao;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.Photo;
import com.brinotro.xdddev.jia.newadd.activity.ImageLookActivity;
import com.brinotro.xdddev.jia.protocol.ImageProtocol;
import com.brinotro.xdddev.jia.system.DownloadedImageManager;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;
import com.brinotro.xdddev.jia.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Recommended photos: the newest album photos stored on this device, each with its owner and
 * time. A tap on a photo opens the large view of all of them at that photo.
 */
public class PhotoRecommendAdapter extends BaseAdapter {

    /**
     * Passed to the query as its limit string, "60", so at most sixty rows are read.
     */
    private static final int MAX_PHOTOS = 60;

    private List<Photo> mPhotos;

    public PhotoRecommendAdapter() {
        // "create_at desc" puts the newest photo at position 0. With the limit, this gives the
        // sixty most recent stored photos.
        mPhotos = AbstractDao.getAll(Photo.class, false, null, null, null, null, "create_at desc",
                String.valueOf(MAX_PHOTOS));
        // When the query returns null, an empty list is used, so getCount reports 0 instead of
        // throwing.
        if (mPhotos == null) {
            mPhotos = new ArrayList<Photo>();
        }
    }

    @Override
    public int getCount() {
        return mPhotos.size();
    }

    @Override
    public Photo getItem(int position) {
        return (position >= 0 && position < mPhotos.size()) ? mPhotos.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Taken from the parent because the adapter holds no context. It is used to inflate rows,
        // to hand an Activity to the image loader and to start the viewer.
        final Context context = parent.getContext();
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_photo_recommend, parent, false);
            holder = new Holder();
            holder.image = (ImageView) convertView.findViewById(R.id.photo_recommend_item_image);
            holder.owner = (TextView) convertView.findViewById(R.id.photo_recommend_item_owner);
            holder.time = (TextView) convertView.findViewById(R.id.photo_recommend_item_time);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        Photo photo = mPhotos.get(position);
        // The loader is given an Activity only when the parent's context is one, and null
        // otherwise.
        ImageLoader.load(DownloadedImageManager.getInstance(), photo.url, ImageProtocol.Shrink.MEDIUM, holder.image,
                context instanceof Activity ? (Activity) context : null, R.drawable.photo_default);
        EmotionManager.dealContent(holder.owner, UserDao.getUserNameById(photo.owner));
        holder.time.setText(photo.createAt != null ? DateUtil.timeString(photo.createAt) : "");
        // Set again on every bind because rows are recycled; otherwise a reused row would open the
        // position it was first bound to.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URLs are built at click time from the whole list in list order, so index
                // position in urls is the tapped photo.
                ArrayList<String> urls = new ArrayList<String>();
                for (Photo p : mPhotos) {
                    urls.add(p.url);
                }
                Intent intent = new Intent(context, ImageLookActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("photos", urls);
                intent.putExtras(bundle);
                intent.putExtra("position", position);
                // Starting an activity from a context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK.
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
        });
        return convertView;
    }

    private static class Holder {
        ImageView image;
        TextView owner;
        TextView time;
    }
}
