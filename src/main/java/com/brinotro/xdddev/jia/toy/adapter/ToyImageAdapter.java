package com.brinotro.xdddev.jia.toy.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brinotro.xdddev.jia.NearKindergarten.activity.GridPhonePhotoActivity;
import com.brinotro.xdddev.jia.R;

import java.util.ArrayList;

/**
 * The image grid of the toy and book form: the images of the list, then an add cell while there
 * is room. The add cell opens the photo picker for a result under requestCode, which is also the
 * picker's mode: 1000 picks one image, 2000 and 3000 up to nine. Taps on the images are left to
 * the grid's own item listener.
 */
public class ToyImageAdapter extends BaseAdapter {

    private static final int TYPE_SINGLE = 1000;

    private Activity mActivity;
    private ArrayList<String> mPhotos;
    private int mRequestCode;

    /**
     * photos is the activity's own list; the grid shows whatever it holds at the next redraw.
     */
    public ToyImageAdapter(Activity activity, ArrayList<String> photos, int requestCode) {
        mActivity = activity;
        mPhotos = photos;
        mRequestCode = requestCode;
    }

    private int getMaxCount() {
        return mRequestCode == TYPE_SINGLE ? 1 : 9;
    }

    private boolean hasAddCell() {
        return mPhotos.size() < getMaxCount();
    }

    @Override
    public int getCount() {
        return mPhotos.size() + (hasAddCell() ? 1 : 0);
    }

    /**
     * The image url or path, or null for the add cell.
     */
    @Override
    public Object getItem(int position) {
        return position < mPhotos.size() ? mPhotos.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mActivity.getLayoutInflater().inflate(R.layout.item_toy_image, parent, false);
        }
        ImageView img = (ImageView) convertView.findViewById(R.id.toy_image_item_img);
        if (position < mPhotos.size()) {
            Glide.with(mActivity).load(mPhotos.get(position)).centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE).into(img);
            // A recycled add cell must give taps back to the grid.
            convertView.setOnClickListener(null);
            convertView.setClickable(false);
        } else {
            Glide.clear(img);
            img.setImageResource(R.drawable.add_photo);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, GridPhonePhotoActivity.class);
                    intent.putExtra("numberIdType", mRequestCode);
                    // The picker allows only what is left besides the images already here.
                    intent.putExtra("numberSelect", mPhotos.size());
                    mActivity.startActivityForResult(intent, mRequestCode);
                }
            });
        }
        return convertView;
    }
}
