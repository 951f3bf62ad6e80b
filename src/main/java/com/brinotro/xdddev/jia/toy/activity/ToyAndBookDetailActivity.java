/*
 * Shows one toy or book listing fetched by toyID. Button labels and actions depend on
 * toySelectType from the intent: "toyAndbook", "goutong", "fabu" or "xiajia". Requests go through
 * okHttpBussiness with a request code, and progressResult routes replies by msg.what: 6 fills the
 * page, 7 confirms a removed favourite, and 8 confirms a customer action. controlType must be set
 * before each code-8 request, because parseCustomerJson reads it to decide whether to mark a
 * favourite, dial the seller, or reopen the list. collect mirrors the favourite state that the
 * star toggles.
 */
package com.brinotro.xdddev.jia.toy.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.newadd.utils.FastBlurUtil;
import com.brinotro.xdddev.jia.newadd.utils.UIUtils;
import com.brinotro.xdddev.jia.recruitment.api.okHttpBussiness;
import com.brinotro.xdddev.jia.recruitment.base.BaseActivity;
import com.brinotro.xdddev.jia.recruitment.constants;
import com.brinotro.xdddev.jia.toy.bean.ToyCommentDetailBean;
import com.brinotro.xdddev.jia.toy.bean.commonBean;
import com.brinotro.xdddev.jia.util.GsonUtil;
import com.brinotro.xdddev.jia.views.CircularImage;

import net.lemonsoft.lemonbubble.LemonBubble;

public class ToyAndBookDetailActivity extends BaseActivity implements View.OnClickListener {
    private CircularImage cir_toy_detail_photo;
    private TextView tv_toy_nameself, tv_toy_location, tv_toy_maijia, tv_toy_yuanjia,
            tv_toy_title, tv_toy_des, tv_title;
    private LinearLayout ll_containers;
    private ImageView iv_back, iv_collection;
    /**
     * controlType names the pending code-8 action ("collect", "call", "On" or "Off") until its
     * reply arrives.
     */
    private String toyID = "", toySelectType = "", controlType = "";
    private TextView tv_button1, tv_button2;
    private ToyCommentDetailBean toyBean;
    /**
     * Favourite state, set from controlFlag in parseJson and from replies 7 and 8. It decides
     * whether the star sends cancelCollect or a "collect" request.
     */
    private boolean collect = false;

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_toy_and_book_detail);
        hideTitleBar();

        // These replace the "" defaults. The intent must carry toySelectType, because initView,
        // parseJson and onClick call equals on it.
        toyID = getIntent().getStringExtra("toyID");
        toySelectType = getIntent().getStringExtra("toySelectType");
    }

    @Override
    protected void initView() {
        cir_toy_detail_photo = (CircularImage) findViewById(R.id.cir_toy_detail_photo);
        tv_toy_nameself = (TextView) findViewById(R.id.tv_toy_nameself);
        tv_toy_location = (TextView) findViewById(R.id.tv_toy_location);
        tv_toy_maijia = (TextView) findViewById(R.id.tv_toy_maijia);
        tv_toy_yuanjia = (TextView) findViewById(R.id.tv_toy_yuanjia);
        tv_toy_title = (TextView) findViewById(R.id.tv_toy_title);
        tv_toy_des = (TextView) findViewById(R.id.tv_toy_des);
        tv_title = (TextView) findViewById(R.id.tv_title);
        ll_containers = (LinearLayout) findViewById(R.id.ll_containers);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_collection = (ImageView) findViewById(R.id.iv_collection);
        tv_button1 = (TextView) findViewById(R.id.tv_button1);
        tv_button2 = (TextView) findViewById(R.id.tv_button2);
        // "toyAndbook" and "goutong" keep the layout's labels and star. "fabu" and "xiajia" are
        // the user's own listings, so the star is hidden and the buttons become take-down or
        // relist plus edit.
        if (toySelectType.equals("toyAndbook")) {

        } else if (toySelectType.equals("fabu")) {
            iv_collection.setVisibility(View.GONE);
            tv_button1.setText("下架");
            tv_button1.setTextColor(getResources().getColor(R.color.base_toy));
            tv_button2.setText("编辑");
        } else if (toySelectType.equals("xiajia")) {
            iv_collection.setVisibility(View.GONE);
            tv_button1.setText("编辑");
            tv_button1.setTextColor(getResources().getColor(R.color.base_toy));
            tv_button2.setText("上架");
        } else if (toySelectType.equals("goutong")) {

        }
        // The star's label takes the star's visibility, so it hides along with it.
        findViewById(R.id.collection_label).setVisibility(iv_collection.getVisibility());
    }

    private void createImage() {
        // Cleared first so a second call does not stack duplicate rows.
        ll_containers.removeAllViews();

        // Each image URL gets a 1000-pixel-high row with two stacked views: a blurred CENTER_CROP
        // copy as backdrop and the FIT_CENTER original on top, sharing one LayoutParams with a
        // 10-pixel top margin.
        for (int i = 0; i < toyBean.info.twjImage.size(); i++) {
            RelativeLayout rel = new RelativeLayout(mInstance);
            RelativeLayout.LayoutParams relativeparams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1000);//宽高
            relativeparams.setMargins(0, 10, 0, 0);
            rel.setLayoutParams(relativeparams);
            final ImageView img1 = new ImageView(mInstance);
            img1.setScaleType(ImageView.ScaleType.CENTER_CROP);
            img1.setLayoutParams(relativeparams);
            rel.addView(img1);
            final ImageView img2 = new ImageView(mInstance);
            img2.setScaleType(ImageView.ScaleType.FIT_CENTER);
            img2.setLayoutParams(relativeparams);
            rel.addView(img2);
            // The same URL is loaded twice; this copy arrives as a Bitmap, goes through
            // FastBlurUtil.toBlur with argument 8, and is set on the backdrop.
            Glide.with(mInstance)
                    .load(toyBean.info.twjImage.get(i))
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            Bitmap bitmap = FastBlurUtil.toBlur(resource, 8);
                            img1.setImageBitmap(bitmap);
                        }
                    });
            Glide.with(mInstance)
                    .load(toyBean.info.twjImage.get(i))
                    .into(img2);
            ll_containers.addView(rel);

        }

    }

    @Override
    protected void otherLogic() {
        // The reply comes back to progressResult as what 6.
        okHttpBussiness.getCommentDetail(mInstance, mUiHandler, toyID, 6);
    }

    @Override
    protected void setListener() {
        iv_back.setOnClickListener(this);
        iv_collection.setOnClickListener(this);
        tv_button1.setOnClickListener(this);
        tv_button2.setOnClickListener(this);
    }

    @Override
    protected void progressResult(Message msg) {
        switch (msg.what) {
            case 6:
                parseJson(msg.obj.toString());
                break;
            case 7:
                parseCanCelJson(msg.obj.toString());
                break;
            case 8:
                parseCustomerJson(msg.obj.toString());
                break;
            default:
                break;
        }

    }

    private void parseCustomerJson(String s) {
        commonBean mCommonBean = GsonUtil.GsonToBean(s, commonBean.class);
        // Only a "success" flag acts; any other reply is ignored without feedback.
        if (mCommonBean.flag.equals("success")) {
            if (controlType.equals("collect")) {
                LemonBubble.showRight(this, "您收藏的样子真美!", 2000);
                iv_collection.setImageResource(R.drawable.toy_detail_collection_pressed1);
                collect = true;
            } else if (controlType.equals("call")) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // The number comes from the loaded detail, e.g. telephone 12345 gives "tel:12345".
                // ACTION_DIAL opens the dialer without placing the call.
                Uri data = Uri.parse("tel:" + toyBean.info.telephone);
                intent.setData(data);
                startActivity(intent);
            } else if (controlType.equals("On")) {
                // After relisting ("On") the list reopens under "fabu"; after taking down ("Off")
                // it reopens under "xiajia".
                goTohandle("fabu");
            } else if (controlType.equals("Off")) {
                goTohandle("xiajia");
            }
        }
    }

    /**
     * The old list, if it is still open, is finished and reopened with the new type, then this
     * screen closes.
     */
    private void goTohandle(String type) {
        if (ToyCommentListActivity.instance != null) {
            ToyCommentListActivity.instance.finish();
        }
        Intent intent = new Intent(mInstance, ToyCommentListActivity.class);
        intent.putExtra("commentType", type);
        startActivity(intent);
        finish();
    }

    private void parseCanCelJson(String s) {
        commonBean mCommonBean = GsonUtil.GsonToBean(s, commonBean.class);
        if (mCommonBean.flag.equals("success")) {
            LemonBubble.showRight(this, "收藏取消了", 2000);
            iv_collection.setImageResource(R.drawable.toy_detail_collection_normal1);
            collect = false;
        }
    }

    private void parseJson(String s) {
        // Everything below reads toyBean.info and its string fields directly, so the reply must
        // contain them.
        toyBean = GsonUtil.GsonToBean(s, ToyCommentDetailBean.class);
        Glide.with(mInstance)
                .load(toyBean.info.photo)
                .into(cir_toy_detail_photo);

        tv_title.setText(toyBean.info.twjTitle);
        tv_toy_nameself.setText(toyBean.info.name);
        tv_toy_location.setText(toyBean.info.address);
        tv_toy_maijia.setText("¥" + toyBean.info.salePrice);
        tv_toy_yuanjia.setText("¥" + toyBean.info.origPrice);
        // setFlags replaces the paint's whole flag set with only strike-through to mark the
        // original price.
        tv_toy_yuanjia.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        tv_toy_title.setText(toyBean.info.twjTitle);
        tv_toy_des.setText(toyBean.info.twjDesc);
        // The string "true" means the listing is already a favourite, and it sets both the star
        // icon and collect below.
        if (toyBean.info.controlFlag.equals("true")) {
            iv_collection.setImageResource(R.drawable.toy_detail_collection_pressed1);
        } else {
            iv_collection.setImageResource(R.drawable.toy_detail_collection_normal1);
        }
        createImage();
        if (toyBean.info.controlFlag.equals("true")) {
            collect = true;
        } else {
            collect = false;
        }

        // For an active own listing (activeFlag "Y") the take-down label stays. Otherwise it reads
        // 已下架, and a click only shows a toast.
        if (toySelectType.equals("fabu")) {

            if (toyBean.info.activeFlag.equals("Y")) {
                tv_button1.setText("下架");
            } else {
                tv_button1.setText("已下架");
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_collection:
                goToCollection();
                break;
            case R.id.tv_button1:
                // Button 1: not open for browsing types, take down for "fabu", edit for "xiajia".
                if (toySelectType.equals("toyAndbook") || toySelectType.equals("goutong")) {
                    UIUtils.showToastSafe_color("该功能暂时未开放", R.color.base_toy);
                } else if (toySelectType.equals("fabu") && toyBean != null) {
                    if (toyBean.info.activeFlag.equals("Y")) {
                        controlType = "Off";
                        // controlType is set before the request so the code-8 reply is handled as
                        // a take-down.
                        okHttpBussiness.customerHandle(mInstance, mUiHandler, constants.HttpUrl.twjUserHandle, toyID, controlType, 8);
                    } else {
                        UIUtils.showToastSafe_color("该宝贝已下架", R.color.base_toy);
                    }
                } else if (toySelectType.equals("xiajia")) {
                    edit();
                }
                break;
            case R.id.tv_button2:
                if (toySelectType.equals("toyAndbook") || toySelectType.equals("goutong")) {
                    controlType = "call";
                    // The "call" request is sent first; the dialer opens only after a success
                    // reply.
                    okHttpBussiness.customerHandle(mInstance, mUiHandler, constants.HttpUrl.customerHandle, toyID, controlType, 8);
                } else if (toySelectType.equals("fabu")) {
                    edit();
                } else if (toySelectType.equals("xiajia")) {
                    controlType = "On";
                    okHttpBussiness.customerHandle(mInstance, mUiHandler, constants.HttpUrl.twjUserHandle, toyID, controlType, 8);
                }
                break;
            default:
                break;

        }

    }

    /**
     * Does nothing before the detail loads. Otherwise it passes info as a Serializable, the edit
     * flag and the current type to the upload screen under request code 1.
     */
    private void edit() {
        if (toyBean == null) {
            return;
        }
        Intent intent = new Intent(this, ToyAndBookuploadActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("toyBean", toyBean.info);
        intent.putExtras(bundle);
        intent.putExtra("ToyUploadFlag", true);
        intent.putExtra("ToyUploadType", toySelectType);
        startActivityForResult(intent, 1);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for request 1, cancel included, closes this screen.
        if (requestCode == 1)
            finish();
    }

    private void goToCollection() {
        // A favourite is removed with code 7. Otherwise a "collect" request goes out with code 8,
        // and collect only changes when its reply succeeds.
        if (collect) {
            okHttpBussiness.cancelCollect(mInstance, mUiHandler, toyID, 7);
        } else {
            controlType = "collect";
            okHttpBussiness.customerHandle(mInstance, mUiHandler, constants.HttpUrl.customerHandle, toyID, controlType, 8);
        }


    }

}
