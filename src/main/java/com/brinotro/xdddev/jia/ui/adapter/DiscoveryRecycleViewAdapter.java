/*
 * Fills a RecyclerView with four fixed entries, pairing each label in mName with the drawable at
 * the same index in mPic. Each row is inflated from one layout and bound by position.
 */
package com.brinotro.xdddev.jia.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;

public class DiscoveryRecycleViewAdapter extends RecyclerView.Adapter {
    
    /**
     * mName and mPic are parallel arrays, and getItemCount uses mName's length, so both arrays
     * must keep the same size.
     */
    private String[] mName = {"签到树", "豆豆公益", "附近幼儿园", "正在装修中"} ;   
    private Integer[] mPic = {R.drawable.ic_family_clothes, R.drawable.ic_family_draw, R.drawable.ic_family_corner, R.drawable.ic_family_food};
    
    private MyHolder vh;    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.discovery_recycleview_item, parent,false);
        vh = new MyHolder(view);
        return vh;        
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only MyHolder instances.
        MyHolder myHolder = (MyHolder) holder;
        myHolder.mImagetview.setImageResource(mPic[position]);
        myHolder.mTextView.setText(mName[position]);
        
    }
    @Override
    public int getItemCount() {
        return mName.length;
    }
    
    /**
     * Looks up the label and image views once for each inflated row.
     */
    private class MyHolder extends RecyclerView.ViewHolder{
        
        public TextView mTextView;
        public ImageView mImagetview;
        public MyHolder(View view){
            super(view);
            mTextView = (TextView) view.findViewById(R.id.tv_dis_name);
            mImagetview = (ImageView)view.findViewById(R.id.iv_dis_photo);            
        }
    }

}
