/*
 * Shows one kindergarten's details for the id passed in the intent extra LOCATION_SCHOOL_ID.
 * onCreate first posts a recent-view record, then fetches the detail JSON. Only once that JSON
 * parses into info does it build the banner pager, the text rows and action button, and the works
 * thumbnails, in that order. The banner pager pages through a practically endless index that is
 * mapped onto the real banners by modulo. Its autoplay is driven by messages posted to vpHandler,
 * and the lifecycle methods stop and restart those messages. Every request is tagged with the
 * activity so that onDestroy can cancel it.
 */
package com.brinotro.xdddev.jia.NearKindergarten.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.brinotro.xdddev.jia.NearKindergarten.bean.schoolDetileBean;
import com.brinotro.xdddev.jia.NearKindergarten.utils.SaveLoginUtils;
import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.newadd.NewUrls;
import com.brinotro.xdddev.jia.newadd.activity.ImageLookActivity;
import com.brinotro.xdddev.jia.newadd.adapter.holder.SchoolLocationHandler;
import com.brinotro.xdddev.jia.newadd.utils.FastBlurUtil;
import com.brinotro.xdddev.jia.newadd.utils.UIUtils;
import com.brinotro.xdddev.jia.newadd.utils.ViewPagerScroller;
import com.brinotro.xdddev.jia.newadd.view.SuperTextView;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.util.DeminUtils;
import com.brinotro.xdddev.jia.util.GsonUtil;
import com.brinotro.xdddev.jia.util.SpUtils;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cache.CacheMode;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.BaseRequest;

import net.lemonsoft.lemonbubble.LemonBubble;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 接收额外参数 id-->幼儿园id
 * activity_school_location_detile布局
 * 名称，地址，电话，轮播图
 * 招生信息
 * 作品展示ll_works
 */
public class SchoolDetileActivity extends BaseActivity {
    @Bind(R.id.school_viewpage)
    public ViewPager mImgVp;
    @Bind(R.id.ll_points)
    public LinearLayout mLlPoint;
    //幼儿园名字，地址，电话
    @Bind(R.id.school_name)
    public SuperTextView schoolName;
    @Bind(R.id.school_location)
    public SuperTextView schoolLocation;
    @Bind(R.id.school_phone)
    public SuperTextView schoolPhone;
    @Bind(R.id.tv_school_desc)
    public TextView schoolDesc;
    // 招生信息
    @Bind(R.id.tv_school_tro)
    public TextView schoolTro;
    @Bind(R.id.ll_works)
    public LinearLayout schoolWorks;
    @Bind(R.id.btn_coll)
    Button btnColl;
    @Bind(R.id.tv_title)
    TextView tvTitle;
    @Bind(R.id.iv_back)
    ImageView tvBack;
    /**
     * Receives the autoplay messages: codes 1 to 4 are sent from the page listener, from setVp and
     * from onResume. onPause and onDestroy clear every pending message.
     */
    public SchoolLocationHandler vpHandler = new SchoolLocationHandler(this);

    /**
     * Stays null until the first successful detail response arrives, and onResume checks for that.
     * setVp, setInitView, setWorks and the pager adapter all read it without a null check, so they
     * must only run after it is set.
     */
    private schoolDetileBean info;
    /**
     * Sent as schoolID by every request, appended to the detail cache key, and handed to the
     * upload screen.
     */
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_location_detile);
        ButterKnife.bind(this);
        // The id has to be read before addRecent and getData, because both of them send it.
        id = getIntent().getStringExtra("LOCATION_SCHOOL_ID");
        addRecent();

        mImgVp = (ViewPager) findViewById(R.id.school_viewpage);
        // Gives the pager's scroller a 1000 ms scroll duration before any adapter is set.
        ViewPagerScroller scroller = new ViewPagerScroller(this);
        scroller.setScrollDuration(1000);
        scroller.initViewPagerScroll(mImgVp);
        getData();

    }

    /**
     * GET for the school detail, carrying the login headers. With REQUEST_FAILED_READ_CACHE, a
     * failed network request falls back to the response last cached under the URL plus id. Any
     * exception thrown while building the request is swallowed, which leaves the screen empty.
     */
    private void getData() {
        try {
            OkHttpUtils
                    .get(NewUrls.NEW_GET_LOCATION_SCHOOL_DETILE)
                    .headers("userID", SaveLoginUtils.getUserId())
                    .headers("token", SaveLoginUtils.getToken())
                    .tag(this)
                    .params("schoolID", id)
                    .params("controlType", "favouriteSchool")
                    .cacheKey(NewUrls.NEW_GET_LOCATION_SCHOOL_DETILE + id)
                    .cacheMode(CacheMode.REQUEST_FAILED_READ_CACHE)
                    .execute(new StringCallback() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                            // The progress bubble shown here is hidden again in both onResponse
                            // and onError.
                            LemonBubble.showRoundProgress(SchoolDetileActivity.this, "数据加载中..");
                        }

                        @Override
                        public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                            LemonBubble.hide();
                            // A null response counts as success alongside HTTP 200, as does a body
                            // served from the cache. Any other status code leaves the views
                            // unfilled.
                            if (response == null || response.code() == 200) {
                                info = GsonUtil.GsonToBean(s, schoolDetileBean.class);
                                setVp();
                                setInitView();
                                setWorks();
                            }
                        }

                        @Override
                        public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                            super.onError(isFromCache, call, response, e);
                            LemonBubble.hide();
                        }

                    });
        } catch (Exception e) {

        }

    }

    /**
     * Wires the banner pager, its dots and autoplay. With null or empty banners it returns early,
     * which also keeps the adapter from taking position % 0.
     */
    private void setVp() {
        if (info.banners == null || info.banners.size() <= 0) {
            return;
        }
        MyImgViewPagerAdapetr adapetr = new MyImgViewPagerAdapetr();
        mImgVp.setAdapter(adapetr);

        setPoint(info.banners.size());

        mImgVp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Passes the selected position to the handler as arg1 of message 4.
                vpHandler.sendMessage(Message.obtain(vpHandler, 4, position, 0));
                for (int i = 0; i < mLlPoint.getChildCount(); i++) {
                    // Folds the endless page index onto a dot index. For example, with 3 banners,
                    // position 7 lights dot 7 % 3 = 1.
                    if (i == position % info.banners.size()) {
                        mLlPoint.getChildAt(i).setBackgroundResource(R.drawable.point_white);
                    } else {
                        mLlPoint.getChildAt(i).setBackgroundResource(R.drawable.point_white_transparent);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Idle schedules message 1 after 3000 ms, and dragging sends message 2 at once.
                // Settling sends nothing.
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        vpHandler.sendEmptyMessageDelayed(1, 3000);
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        vpHandler.sendEmptyMessage(2);
                        break;
                }
            }
        });
        //初始化欲加载Msg，开始轮播
        vpHandler.sendEmptyMessageDelayed(3, 3000);


    }


    /**
     * Fills the title and rows from info and picks the action button's role from the stored user
     * type.
     */
    private void setInitView() {
        //加载标题信息等等
        tvTitle.setText(info.name);
        // Each SuperTextView row is set up by chaining its setters: a left icon, the center text
        // and a right arrow.
        schoolName.setLeftIcon(getResources().getDrawable(R.drawable.kindergarten_detail_kindergarten))
                .setCenterString(info.name)
                .setRightIcon(getResources().getDrawable(R.drawable.kindergarten_detail_arrow));
        schoolLocation.setLeftIcon(getResources().getDrawable(R.drawable.kindergarten_detail_location))
                .setCenterString(info.address)
                .setRightIcon(getResources().getDrawable(R.drawable.kindergarten_detail_arrow));
        schoolPhone.setLeftIcon(getResources().getDrawable(R.drawable.kindergarten_detail_phone))
                .setCenterString(info.telephone)
                .setRightIcon(getResources().getDrawable(R.drawable.kindergarten_detail_arrow));

        // The description and the enrollment text are only replaced when they are non-empty.
        // Otherwise the layout's own text stays.
        if (info.des != null && !info.des.equals("")) {
            schoolDesc.setText(info.des);
        }

        if (info.enrollmentInfo != null && !info.enrollmentInfo.equals("")) {
            schoolTro.setText(info.enrollmentInfo);
        }

        // Users of type "mom" get a favourite button. If the school is already a favourite, the
        // button shows the favourited style and gets no click listener.
        if (SpUtils.getString("userType").equals("mom")) {
            btnColl.setVisibility(View.VISIBLE);
            if (info.isFavourite) {
                btnColl.setText("已收藏");
                btnColl.setBackgroundResource(R.drawable.login_bg);
                btnColl.setTextColor(Color.GRAY);
            } else {
                btnColl.setText("收藏");
                btnColl.setTextColor(Color.WHITE);
                btnColl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setCollection();
                    }
                });
            }
        } else if (SpUtils.getString("userType").equals("master") && SaveLoginUtils.getType().equals("upload")) {
            btnColl.setText("修改");
            btnColl.setTextColor(Color.WHITE);
            btnColl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setUpload();
                }
            });
        } else {
            btnColl.setVisibility(View.GONE);
        }
        // The back icon simply closes this screen.
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    /**
     * Opens UploadKindergartenActivity in edit mode with the id and the serialized info. It then
     * finishes this screen, so going back from the upload screen does not return here.
     */
    private void setUpload() {
        Intent intent = new Intent(this, UploadKindergartenActivity.class);
        intent.putExtra("nearKinderUploadFlag", true);
        intent.putExtra("nearKinderUploadID", id);
        Bundle bundle = new Bundle();
        bundle.putSerializable("nearKinderUploadInfo", info);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    /**
     * 收藏
     */
    private void setCollection() {
        try {
            // POST that marks this school as a favourite. Only a 200 response switches the button
            // to the same favourited look that setInitView uses.
            OkHttpUtils
                    .post(NewUrls.NEW_POST_OR_GET_SCHOOL_FAVORITE)
                    .headers("userID", SaveLoginUtils.getUserId())
                    .headers("token", SaveLoginUtils.getToken())
                    .tag(this)
                    .params("schoolID", id)
                    .params("controlType", "favouriteSchool")
                    .execute(new StringCallback() {
                        @Override
                        public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                            if (response.code() == 200) {
                                UIUtils.showToastSafe_color("您收藏的样子真美~", R.color.location_school);
                                btnColl.setText("已收藏");
                                btnColl.setBackgroundResource(R.drawable.login_bg);
                                btnColl.setTextColor(Color.GRAY);
                            }
                        }
                    });
        } catch (Exception e) {
            // Only exceptions thrown while building the request reach this toast. Network failures
            // never do.
            UIUtils.showToastSafe_color("发生未知错误,请重试~", R.color.red);
        }
    }

    /**
     * 增加最近查看列表
     */
    private void addRecent() {

        try {
            // Records the visit under controlType "recentSchool". The response is ignored, and
            // this runs before the detail fetch starts.
            OkHttpUtils
                    .post(NewUrls.NEW_GET_OR_POST_RECENT)
                    .headers("userID", SaveLoginUtils.getUserId())
                    .headers("token", SaveLoginUtils.getToken())
                    .tag(this)
                    .params("schoolID", id)
                    .params("controlType", "recentSchool")
                    .execute(new StringCallback() {
                        @Override
                        public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {

                        }
                    });
        } catch (Exception e) {
            UIUtils.showToastSafe_color("发生未知错误,请重试~", R.color.red);

        }
    }

    /**
     * 此处显示幼儿园的作品展示
     */
    private void setWorks() {
        // Nothing is drawn when there are no works. Otherwise the container is cleared first, so a
        // repeated call does not add duplicate thumbnails.
        if (info.works == null || info.works.size() <= 0) {
            return;
        }
        schoolWorks.removeAllViews();
        for (int i = 0; i < info.works.size(); i++) {
            // The inflating and the Glide load use the application context, so this load is tied
            // to the application's lifecycle rather than to this activity's.
            View inflate = View.inflate(XddApp.context, R.layout.item_works_img, null);
            ImageView img = (ImageView) inflate.findViewById(R.id.img);
            Glide.with(XddApp.context)
                    .load(info.works.get(i))
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(img);
            // The loop index is copied into a final local so each click listener keeps its own
            // image's index.
            final int position = i;
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the viewer with the full list of works and the tapped index, so it can
                    // start on that image.
                    Intent intent = new Intent(SchoolDetileActivity.this, ImageLookActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("photos", info.works);
                    intent.putExtras(bundle);
                    intent.putExtra("position", position);
                    startActivityWithTitle(intent);
                    overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
                }
            });

            schoolWorks.addView(inflate);
        }
    }

    /**
     * Banner pager adapter. It reports Integer.MAX_VALUE pages and maps each page onto a real
     * banner by modulo.
     */
    class MyImgViewPagerAdapetr extends PagerAdapter {

        private ImageView imageView;
        private ImageView ivBag;

        @Override
        public int getCount() {
            // The very large count lets the pager keep advancing without wrapping back. Each page
            // index is reduced modulo the banner count.
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The key returned by instantiateItem is the page view itself, so the identity check
            // is all that is needed.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page loads the same banner twice. One copy is blurred with radius 8 for the
            // background view, and the other is shown sharp in the foreground image.
            View view = View.inflate(SchoolDetileActivity.this, R.layout.list_item_collect_article, null);
            imageView = (ImageView) view.findViewById(R.id.article_img);
            ivBag = (ImageView) view.findViewById(R.id.iv_bag);
            // 异步回调时须写入本页的背景，而非最后创建的页面
            final ImageView pageBag = ivBag;
            //glide实现图片背景模糊化
            int mPosition = position % info.banners.size();
            Glide.with(SchoolDetileActivity.this)
                    .load(info.banners.get(mPosition))
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            Bitmap bitmap = FastBlurUtil.toBlur(resource, 8);
                            pageBag.setImageBitmap(bitmap);
                        }
                    });
            Glide.with(SchoolDetileActivity.this)
                    .load(info.banners.get(mPosition))
                    .into(imageView);
            container.addView(view);
            return view;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page's own view, which is the object returned by instantiateItem.
            container.removeView((View) object);

        }
    }

    /**
     * 设置轮播图的小圆点
     *
     * @param size 轮播图的张数
     */
    private void setPoint(int size) {
        // Builds one dot per banner: a 6 dp square with a 6 dp left margin. Only dot 0 starts
        // filled, matching the pager's initial page 0.
        mLlPoint.removeAllViews();
        for (int i = 0; i < size; i++) {
            View point = new View(this);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    DeminUtils.dip2px(6), DeminUtils.dip2px(6));
            params.setMargins(DeminUtils.dip2px(6), 0, 0, 0);
            point.setLayoutParams(params);

            if (i == 0) {
                point.setBackgroundResource(R.drawable.point_white);
            } else {
                point.setBackgroundResource(R.drawable.point_white_transparent);
            }
            mLlPoint.addView(point);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A null token clears every pending message on the handler, which stops autoplay while the
        // screen is hidden.
        vpHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Autoplay only restarts once banners have loaded. On the first resume info is still null,
        // so autoplay starts from message 3 in setVp instead.
        if (info != null && info.banners != null && info.banners.size() > 0) {
            vpHandler.sendEmptyMessageDelayed(1, 3000);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        vpHandler.removeCallbacksAndMessages(null);
        // Cancels all requests tagged with this activity, so their callbacks do not touch views
        // after destruction.
        OkHttpUtils.getInstance().cancelTag(this);
        View view = new View(XddApp.context);
        setContentView(view);
    }
}
