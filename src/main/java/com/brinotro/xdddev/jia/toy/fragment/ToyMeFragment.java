/*
 * Shows the current user's avatar above a menu of five rows: four open the same list screen with a
 * different type string, and the last switches account. initView loads the profile icon and sets
 * each row's icon, label and arrow, and setListener wires the back button and row clicks.
 */
package com.brinotro.xdddev.jia.toy.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.newadd.view.SuperTextView;
import com.brinotro.xdddev.jia.recruitment.base.BaseFragment;
import com.brinotro.xdddev.jia.toy.activity.ToyCommentListActivity;
import com.brinotro.xdddev.jia.toy.activity.ToyLoginActivity;
import com.brinotro.xdddev.jia.views.CircularImage;

public class ToyMeFragment extends BaseFragment {

    private CircularImage cir_me_photo;
    private SuperTextView toy_me_fabu;
    private SuperTextView toy_me_xiajia;
    private SuperTextView toy_me_goutong;
    private SuperTextView toy_me_shoucang;
    private SuperTextView toy_me_shezhi;
    /**
     * Set only by the one-argument constructor and not read anywhere in this class.
     */
    private Context context;
    private ImageView iv_back;

    public ToyMeFragment(Context context) {
        this.context = context;
    }

    public ToyMeFragment() {
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_toy_me);
    }

    @Override
    protected void initView() {
        cir_me_photo = (CircularImage) findViewById(R.id.cir_me_photo);
        toy_me_fabu = (SuperTextView) findViewById(R.id.toy_me_fabu);
        toy_me_xiajia = (SuperTextView) findViewById(R.id.toy_me_xiajia);
        toy_me_goutong = (SuperTextView) findViewById(R.id.toy_me_goutong);
        toy_me_shoucang = (SuperTextView) findViewById(R.id.toy_me_shoucang);
        toy_me_shezhi = (SuperTextView) findViewById(R.id.toy_me_shezhi);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        // The current profile's icon is loaded into the round image with Glide, caching the source
        // data on disk.
        Profile profile = ProfileDao.getCurrent();
        Glide.with(XddApp.context).load(profile.icon).diskCacheStrategy(DiskCacheStrategy.SOURCE).centerCrop().fitCenter().into(cir_me_photo);
        // Every row gets its own left icon and label but the same right arrow.
        toy_me_fabu.setLeftIcon(getResources().getDrawable(R.drawable.toy_me_upload)).setLeftString("我发布的").setRightIcon(getResources().getDrawable(R.drawable.kindergarten_detail_arrow));
        toy_me_xiajia.setLeftIcon(getResources().getDrawable(R.drawable.toy_me_off)).setLeftString("我下架的").setRightIcon(getResources().getDrawable(R.drawable.kindergarten_detail_arrow));
        toy_me_goutong.setLeftIcon(getResources().getDrawable(R.drawable.toy_me_communication)).setLeftString("我沟通的").setRightIcon(getResources().getDrawable(R.drawable.kindergarten_detail_arrow));
        toy_me_shoucang.setLeftIcon(getResources().getDrawable(R.drawable.toy_me_collection)).setLeftString("我收藏的").setRightIcon(getResources().getDrawable(R.drawable.kindergarten_detail_arrow));
        toy_me_shezhi.setLeftIcon(getResources().getDrawable(R.drawable.toy_me_set)).setLeftString("切换账号").setRightIcon(getResources().getDrawable(R.drawable.kindergarten_detail_arrow));
    }

    @Override
    protected void otherLogic() {

    }

    @Override
    protected void setListener() {
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        toy_me_fabu.setOnSuperTextViewClickListener(new SuperTextView.OnSuperTextViewClickListener() {
            @Override
            public void onSuperTextViewClick() {
                super.onSuperTextViewClick();
                // The type string travels in the commentType extra, so the four list rows share
                // one screen and differ only in this value.
                startCommentActivity("fabu");
            }
        });
        toy_me_xiajia.setOnSuperTextViewClickListener(new SuperTextView.OnSuperTextViewClickListener() {
            @Override
            public void onSuperTextViewClick() {
                super.onSuperTextViewClick();
                startCommentActivity("xiajia");
            }
        });
        toy_me_goutong.setOnSuperTextViewClickListener(new SuperTextView.OnSuperTextViewClickListener() {
            @Override
            public void onSuperTextViewClick() {
                super.onSuperTextViewClick();
                startCommentActivity("goutong");
            }
        });
        toy_me_shoucang.setOnSuperTextViewClickListener(new SuperTextView.OnSuperTextViewClickListener() {
            @Override
            public void onSuperTextViewClick() {
                super.onSuperTextViewClick();
                startCommentActivity("collect");
            }
        });
        toy_me_shezhi.setOnSuperTextViewClickListener(new SuperTextView.OnSuperTextViewClickListener() {
            @Override
            public void onSuperTextViewClick() {
                super.onSuperTextViewClick();
                // Opens the login screen and finishes the host activity, so Back does not return
                // to this menu.
                Intent intent = new Intent(mInstance, ToyLoginActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        });
    }

    /**
     * Empty because this fragment sends no network requests of its own.
     */
    @Override
    protected void progressResult(Message msg) {

    }

    /**
     * Starts the shared list screen with the given type and leaves the host activity open
     * underneath.
     */
    private void startCommentActivity(String type) {
        Intent intent = new Intent(mInstance, ToyCommentListActivity.class);
        intent.putExtra("commentType", type);
        startActivity(intent);
    }
}
