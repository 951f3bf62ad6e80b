/*
 * Binds one comment-list entry (cover image, title, sale and original price, publish time) into
 * the holder_comment_list row, and opens ToyAndBookDetailActivity when the row is tapped.
 * onInitializeView caches the child views that setData later fills, so setData expects those
 * fields to be set first. The comment type given to the constructor hides the edit area in setData
 * and is also passed to the detail screen in onItemViewClick.
 */
package com.brinotro.xdddev.jia.toy.holder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.newadd.view.recycleview.adapter.BaseViewHolder;
import com.brinotro.xdddev.jia.toy.activity.ToyAndBookDetailActivity;
import com.brinotro.xdddev.jia.toy.bean.ToyCommentListBean;

public class ToyCommentListHolder extends BaseViewHolder<ToyCommentListBean.Info> {
    private final Context mContext;
    private int position;
    private String mCommentTypes;
    private TextView tv_toy_name;
    private TextView tv_toy_maijia;
    private TextView tv_toy_yuanjia;
    private ImageView cir_photo;
    private TextView tv_comment_time;
    private RelativeLayout ll_edit_comment;

    /**
     * viewType is kept in position. mCommentType must not be null, because setData calls equals on
     * it.
     */
    public ToyCommentListHolder(ViewGroup parent, int viewType , Context context,String mCommentType) {
        super(parent, R.layout.holder_comment_list);
        mContext = context;
        position=viewType;
        mCommentTypes=mCommentType;
    }

    @Override
    public void setData(ToyCommentListBean.Info object) {
        super.setData(object);
        // Only the exact string "goutong" hides the edit area; any other value leaves its
        // visibility untouched here.
        if(mCommentTypes.equals("goutong")){
            //goutong 类型不显示编辑按钮
           ll_edit_comment.setVisibility(View.GONE);
        }
        Glide.with(mContext).load(object.mainPage).into(cir_photo);
        tv_toy_name.setText(object.twjTitle);
        // Each price is joined to the yuan sign by string concatenation, so a salePrice of 12.5
        // shows as ¥12.5.
        tv_toy_maijia.setText("¥"+object.salePrice);
        tv_toy_yuanjia.setText("¥"+object.origPrice);
        tv_toy_yuanjia.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // 设置删除线
        tv_comment_time.setText(object.publishTime);
    }

    @Override
    public void onInitializeView() {
        super.onInitializeView();
        tv_toy_name= (TextView) findViewById(R.id.tv_comment_title);
        tv_toy_maijia= (TextView) findViewById(R.id.tv_comment_maijia);
        tv_toy_yuanjia= (TextView) findViewById(R.id.tv_comment_yuanjia);
        cir_photo= (ImageView) findViewById(R.id.cir_comment_photo);
        tv_comment_time= (TextView) findViewById(R.id.tv_comment_time);
        ll_edit_comment= (RelativeLayout) findViewById(R.id.ll_edit_comment);
    }
    @Override
    public void onItemViewClick(ToyCommentListBean.Info object) {
        super.onItemViewClick(object);
        Intent intent=new Intent(mContext, ToyAndBookDetailActivity.class);
        // The detail screen receives the entry's ID under "toyID" and this holder's comment type
        // under "toySelectType". ToyHolder sends the same two keys with the fixed type
        // "toyAndbook".
        intent.putExtra("toyID",object.ID);
        intent.putExtra("toySelectType",mCommentTypes);
        mContext.startActivity(intent);
    }

}
