/*
 * Binds one toy or book listing into the holder_toy_and_book card. The first image appears sharp
 * in toy_image and also, through a separate bitmap load, blurred as the iv_bag background; the
 * card also shows the title, prices, collect count, and the owner's photo, name and address.
 * onInitializeView caches the child views that setData fills, and onItemViewClick opens
 * ToyAndBookDetailActivity for the listing. mBagTarget carries state between binds of the same
 * holder so that a superseded blur load can be cancelled.
 */
package com.brinotro.xdddev.jia.toy.holder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.newadd.utils.FastBlurUtil;
import com.brinotro.xdddev.jia.newadd.view.recycleview.adapter.BaseViewHolder;
import com.brinotro.xdddev.jia.toy.activity.ToyAndBookDetailActivity;
import com.brinotro.xdddev.jia.toy.bean.ToyBean;
import com.brinotro.xdddev.jia.views.CircularImage;

public class ToyHolder extends BaseViewHolder<ToyBean.Info> {
    private final Context mContext;
    private ImageView iv_bag;
    private TextView tv_toy_name;
    private TextView tv_toy_maijia;
    private TextView tv_toy_yuanjia;
    private TextView tv_toy_coll;
    private ImageView toy_image;
    private CircularImage cir_photo;
    private TextView tv_toy_nameself;
    private TextView tv_toy_location;
    private TextView btn_buy;
    /**
     * Target of the pending blurred-background load, kept so that the next setData can clear it.
     */
    private SimpleTarget<Bitmap> mBagTarget;

    public ToyHolder(ViewGroup parent, int viewType,Context context) {
        super(parent, R.layout.holder_toy_and_book);
        mContext=context;
    }

    @Override
    public void setData(ToyBean.Info object) {
        super.setData(object);
        // Clearing the previous target cancels a load started for an earlier item, so its blurred
        // bitmap cannot arrive late and overwrite the background of the item now bound.
        if (mBagTarget != null) {
            Glide.clear(mBagTarget);
        }
        // twjImage must hold at least one entry, because get(0) throws IndexOutOfBoundsException
        // on an empty list. The same URL is loaded twice: here as a raw Bitmap so it can be
        // blurred, and again below straight into toy_image.
        mBagTarget = Glide.with(mContext).load(object.twjImage.get(0)).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                // The blur is applied in the callback to the decoded bitmap, and the result is set
                // on iv_bag directly instead of letting Glide display the original.
                Bitmap apply = FastBlurUtil.toBlur(resource, 8);
                iv_bag.setImageBitmap(apply);
            }
        });
        Glide.with(mContext).load(object.twjImage.get(0)).into(toy_image);
        tv_toy_name.setText(object.twjTitle);
        tv_toy_maijia.setText("¥"+object.salePrice);
        tv_toy_yuanjia.setText("¥"+object.origPrice);
        tv_toy_yuanjia.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // 设置删除线
        // The label is followed by the count, so a collectCount of 3 reads 收藏:3.
        tv_toy_coll.setText("收藏:"+object.collectCount);
        Glide.with(mContext).load(object.photo).into(cir_photo);
        tv_toy_location.setText(object.address);
        tv_toy_nameself.setText(object.name);
    }

    @Override
    public void onInitializeView() {
        super.onInitializeView();
        iv_bag= (ImageView) findViewById(R.id.iv_bag);
        toy_image= (ImageView) findViewById(R.id.toy_image);
        tv_toy_nameself= (TextView) findViewById(R.id.tv_toy_nameself);
        tv_toy_name= (TextView) findViewById(R.id.tv_toy_name);
        tv_toy_maijia= (TextView) findViewById(R.id.tv_toy_maijia);
        tv_toy_yuanjia= (TextView) findViewById(R.id.tv_toy_yuanjia);
        tv_toy_coll= (TextView) findViewById(R.id.tv_toy_coll);
        cir_photo= (CircularImage) findViewById(R.id.cir_photo);
        tv_toy_location= (TextView) findViewById(R.id.tv_toy_location);
        btn_buy= (TextView) findViewById(R.id.btn_buy);
    }

    @Override
    public void onItemViewClick(ToyBean.Info object) {
        super.onItemViewClick(object);
        Intent intent=new Intent(mContext, ToyAndBookDetailActivity.class);
        intent.putExtra("toyID",object._id);
        intent.putExtra("toySelectType","toyAndbook");
        mContext.startActivity(intent);
    }
}
