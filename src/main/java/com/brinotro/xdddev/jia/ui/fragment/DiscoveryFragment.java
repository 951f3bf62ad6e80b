/*
 * Builds the Discovery tab: a title bar with a check-in button, an auto-advancing ad carousel
 * loaded from the server, and two icon grids that open feature screens. Check-in state goes from a
 * GET on the check-in endpoint into the "CHECKINSTATES" flag of the "data" SharedPreferences.
 * setTitleBarCheck reads that flag to pick the title icon, and the title button reads it to choose
 * between posting a check-in and showing a toast. onResume assigns sp, so it must run before
 * anything reads the flag, and it reloads the carousel each time. The carousel pager reports an
 * effectively endless page count and maps each page to an ad by modulo, while vpHandler gets timed
 * messages from the page listener; onPause and onDestroy clear those messages, and onDestroy
 * cancels every request tagged with this fragment.
 */
package com.brinotro.xdddev.jia.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.carbs.android.library.MDDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brinotro.xdddev.jia.NearKindergarten.activity.FamilyLocationActivity;
import com.brinotro.xdddev.jia.NearKindergarten.activity.NearKinderLoginActivity;
import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.newadd.Exception.ExceptionUtils;
import com.brinotro.xdddev.jia.newadd.NewUrls;
import com.brinotro.xdddev.jia.newadd.activity.FamilyArchActivity;
import com.brinotro.xdddev.jia.newadd.activity.FamilyReadActivity;
import com.brinotro.xdddev.jia.newadd.adapter.MyGridAdapter;
import com.brinotro.xdddev.jia.newadd.bean.CheckinBean;
import com.brinotro.xdddev.jia.newadd.utils.UIUtils;
import com.brinotro.xdddev.jia.newadd.utils.ViewPagerScroller;
import com.brinotro.xdddev.jia.newadd.view.MyGridView;
import com.brinotro.xdddev.jia.recruitment.activity.FamilyRecruitmentActivity;
import com.brinotro.xdddev.jia.recruitment.activity.RecruitmentLoginActivity;
import com.brinotro.xdddev.jia.recruitment.utils.saveUtils;
import com.brinotro.xdddev.jia.toy.activity.FamilyToyActivity;
import com.brinotro.xdddev.jia.toy.activity.ToyLoginActivity;
import com.brinotro.xdddev.jia.ui.BaseFragment;
import com.brinotro.xdddev.jia.ui.activity.AdXingQingActivity;
import com.brinotro.xdddev.jia.ui.activity.EvaluationActivity;
import com.brinotro.xdddev.jia.ui.activity.FamilyGameActivity;
import com.brinotro.xdddev.jia.ui.activity.FamilyShopActivity;
import com.brinotro.xdddev.jia.ui.activity.PhotoShowActivity;
import com.brinotro.xdddev.jia.ui.activity.WebViewLiuActivity;
import com.brinotro.xdddev.jia.ui.bean.DisLunBean;
import com.brinotro.xdddev.jia.ui.bean.SuccessBean;
import com.brinotro.xdddev.jia.util.DeminUtils;
import com.brinotro.xdddev.jia.util.GsonUtil;
import com.brinotro.xdddev.jia.util.ImageHandler1;
import com.brinotro.xdddev.jia.util.SpUtils;
import com.brinotro.xdddev.jia.views.TitleActionBar;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cache.CacheMode;
import com.lzy.okhttputils.callback.StringCallback;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Feature screens open through BaseFragment's startActivityWithTitle, each followed by that base
 * class's overridePendingTransition with the slide-left pair.
 */
public class DiscoveryFragment extends BaseFragment {
    private View rootView;
    private TitleActionBar mTitleActionBar;
    private MyGridView gridview;
    private MyGridView gridview2;
    private View ivRight;
    /**
     * Icon for the title bar's right-hand check-in slot; setTitleBarCheck replaces it, and the
     * check-in GET's error path reuses whatever value it last held.
     */
    private int checkIcon = R.drawable.sign_nor;
    /**
     * Handle to the "data" preferences, holding the CHECKINSTATES flag; it is null until onResume
     * assigns it, and every reader and writer of the flag goes through it.
     */
    private SharedPreferences sp;
    /**
     * Container for the carousel's dot indicator; after setPoint it holds exactly one child per
     * ad, in ad order.
     */
    private LinearLayout mLlPoint;
    /**
     * Labels for the first grid, paired by index with imgs; the order must match the position
     * switch in gridview's click listener, so reordering one without the other opens the wrong
     * screen.
     */
    public String[] img_text = {
            "小雨滴",
            "亲子阅读",
            "亲子游戏",
            "亲子测评",
            "豆豆商城"
    };
    public int[] imgs = {
            R.drawable.discovery_aticle,
            R.drawable.discovery_read,
            R.drawable.discovery_game,
            R.drawable.discovery_test,
            R.drawable.discovery_shop
    };
    /**
     * Labels for the second grid, paired by index with imgs2 and matched by position to the switch
     * in gridview2's click listener.
     */
    public String[] img_text2 = {
            "附近幼儿园",
            "淘玩具",
            "教师招聘宝",
            "照片秀"
    };
    public int[] imgs2 = {
            R.drawable.discovery_location,
            R.drawable.discovery_toy,
            R.drawable.discovery_recruit,
            R.drawable.discovery_photo
    };

    /**
     * Gives no argument bundle; nothing in this class reads arguments.
     */
    public static Bundle buildArguments() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container attaches the returned view
        // itself.
        rootView = inflater.inflate(R.layout.discovery_fragment, container, false);

        mTitleActionBar = (TitleActionBar) rootView.findViewById(R.id.school_manage_title);
        ivRight = rootView.findViewById(R.id.common_title_right_clickable);

        String title = getString(R.string.family_tab_discovery);

        // The check-in request starts while the view is being built, and its success callback
        // writes the flag through sp, which onResume assigns.
        getCheckinData();

        mTitleActionBar.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {
            @Override
            public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
                switch (clicked) {
                    case LEFT:
                        break;
                    case RIGHT:
                        // The stored flag is the server's canCheckIn value: true means a check-in
                        // is still allowed, so the POST runs; false means today's check-in is
                        // done, so only a toast appears.
                        boolean checkinstates = sp.getBoolean("CHECKINSTATES", false);
                        if (checkinstates) {
                            showCheckSuccessDialog();
                        } else {
                            UIUtils.showToastSafe("亲,已经签过到了哦~");
                        }
                        break;
                }
            }
        });

        mImgVp = (ViewPager) rootView.findViewById(R.id.single_viewpage);
        // The scroller is built with the application context, given a duration of 1000 and
        // attached to the carousel pager found just above.
        ViewPagerScroller scroller = new ViewPagerScroller(XddApp.context);
        scroller.setScrollDuration(1000);
        scroller.initViewPagerScroll(mImgVp);
        mLlPoint = (LinearLayout) rootView.findViewById(R.id.ll_points);


        gridview = (MyGridView) rootView.findViewById(R.id.gridview);
        gridview2 = (MyGridView) rootView.findViewById(R.id.gridview2);
        // Each adapter gets a label array and an icon array of equal length (five for the first
        // grid, four for the second).
        gridview.setAdapter(new MyGridAdapter(XddApp.context, img_text, imgs));
        gridview2.setAdapter(new MyGridAdapter(XddApp.context, img_text2, imgs2));

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 to 4 follow img_text order: articles, reading, games, evaluation,
                // shop; any other position does nothing.
                switch (position) {
                    case 0:
                        startFamilyArchActivity();
                        break;

                    case 1:
                        startFamilyReadActivity();
                        break;

                    case 2:
                        startFamilyGameActivity();
                        break;

                    case 3:
                        // Evaluation also requires the current profile to have a bound school;
                        // otherwise a toast explains it can't be used yet.
                        if (ProfileDao.getCurrent().hasBindedSchool) {
                            startFamilyEvaluationActivity();
                        } else {
                            UIUtils.showToastSafe("未绑定暂时用不了哦~");
                        }
                        break;
                    case 4:
                        startFamilyShopActivity();
                        break;
                    default:
                        break;
                }
            }
        });
        gridview2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Entries 0 to 2 each keep their own login flag. When that flag is not set, the
                // matching login screen opens instead of the feature; the photo show needs none.
                switch (position) {
                    case 0:
                        startLocationActivity();
                        break;
                    case 1:
                        startToyActivity();
                        break;
                    case 2:
                        startRecruimentActivity();
                        break;
                    case 3:
                        // The photo show opens directly, with no login check and no transition
                        // override, unlike the other entries.
                        startActivityWithTitle(new Intent(getActivity(), PhotoShowActivity.class));
                        break;
                }
            }
        });
        return rootView;
    }


    /**
     * Posts the check-in and, on an HTTP 200, shows a confirmation dialog and then reloads the
     * check-in state; other status codes show nothing.
     */
    private void showCheckSuccessDialog() {

        // POST on the same URL the state GET uses; only this request carries the X-Kmx-Appname
        // header along with the authorization header.
        OkHttpUtils.post(NewUrls.NEW_GET_CHECKIN)
                .headers("X-Kmx-Appname", "jia")
                .headers("Authorization", AccountDao.getAuthHeader())
                .tag(this)
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                        try {
                            if (response.code() == 200) {
                                // The builder is final so the button listener built inside the
                                // content operator can reach builder.getDialog() to dismiss the
                                // dialog it created.
                                final MDDialog.Builder builder = new MDDialog.Builder(getContext(), 0, R.style.dialogWindowAnim);
                                MDDialog mDialog = builder.setContentView(R.layout.content_qiandao_dialog)
                                        .setContentViewOperator(new MDDialog.ContentViewOperator() {
                                            @Override
                                            public void operate(View contentView) {
                                                ImageView btnIknow = (ImageView) contentView.findViewById(R.id.btn_i_know);
                                                btnIknow.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        builder.getDialog().dismiss();
                                                    }
                                                });
                                            }
                                        })
                                        .setShowTitle(false)
                                        .setShowButtons(false)
                                        .setBackgroundCornerRadius(5)
                                        .setWidthMaxDp(400)
                                        .create();
                                mDialog.show();

                                // Reloading from the server, instead of clearing the flag locally,
                                // makes the stored flag and title icon follow whatever the server
                                // now reports.
                                getCheckinData();
                            }
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);

                        // With no response there is no body to parse, so the error is left to the
                        // base callback.
                        if (response == null) {
                            return;
                        }
                        ResponseBody body = response.body();
                        try {
                            // The raw error body is given to ExceptionUtils.fromJsonUtils together
                            // with gridview as the view argument.
                            String string = body.string().toString();
                            ExceptionUtils.fromJsonUtils(gridview, string);
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                });

    }



    @Override
    public void onResume() {
        super.onResume();

        sp = getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
        getVpData();
        setTitleBarCheck();

    }

    /**
     * Fetches whether the user may still check in, stores that flag and redraws the title icon; on
     * failure it redraws the title with the current icon instead.
     */
    private void getCheckinData() {

        OkHttpUtils.get(NewUrls.NEW_GET_CHECKIN)
                .headers("Authorization", AccountDao.getAuthHeader())
                .tag(this)
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                        try {
                            if (response.code() == 200) {
                                // Any exception here, including a null response or unparsable
                                // JSON, ends handling silently, leaving the old flag and icon in
                                // place.
                                checkBean = GsonUtil.GsonToBean(s, CheckinBean.class);
                                SharedPreferences.Editor edit = sp.edit();
                                // The flag is written before setTitleBarCheck runs because that
                                // method reads it back from sp, not from checkBean.
                                edit.putBoolean("CHECKINSTATES", checkBean.canCheckIn).commit();

                                setTitleBarCheck();
                            }
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);

                        // The title is redrawn even on failure so the bar still shows its menu,
                        // label and last chosen check-in icon (sign_nor before any success).
                        mTitleActionBar.setTitleActionBar(4,
                                null, R.drawable.ic_menu, getString(R.string.tab_label_discovery), 0, null, checkIcon);

                        ResponseBody body = null;
                        try {
                            // The body is read only when a response exists, so a failure with no
                            // response skips ExceptionUtils.
                            body = response != null ? response.body() : null;
                            if (body != null) {
                                String string = body.string().toString();
                                ExceptionUtils.fromJsonUtils(gridview, string);
                            }
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Chooses the check-in icon from the stored flag and redraws the whole title bar; it needs sp
     * to be assigned, so it runs from onResume and after a successful state fetch.
     */
    private void setTitleBarCheck() {
        // A missing flag reads as false, so before any successful fetch the icon is sign_pre; a
        // stored true gives sign_nor.
        boolean checkinstates = sp.getBoolean("CHECKINSTATES", false);
        if (checkinstates) {
            checkIcon = R.drawable.sign_nor;
        } else {
            checkIcon = R.drawable.sign_pre;
        }
        // Same call as in getCheckinData's error path, so both render an identical bar that
        // differs only in checkIcon.
        mTitleActionBar.setTitleActionBar(4,
                null, R.drawable.ic_menu, getString(R.string.tab_label_discovery), 0, null, checkIcon);
    }

    // 轮播图数据
    private DisLunBean info;
    /**
     * The listener last registered on mImgVp, kept so the next successful load can unregister it
     * before adding a new one.
     */
    private ViewPager.OnPageChangeListener mPageListener;

    /**
     * Loads the ad list; on success with at least one ad it stores the list, installs a fresh
     * adapter, rebuilds the dots, swaps the page listener and schedules the first autoplay
     * message.
     */
    private void getVpData() {

        // The request URL also serves as the cache key, so with REQUEST_FAILED_READ_CACHE a failed
        // request can fall back to the stored copy of this same endpoint.
        OkHttpUtils.get(XddApp.SYSTEM_HOST + "ads/slidescreenads")
                .tag(this)
                .cacheKey(XddApp.SYSTEM_HOST + "ads/slidescreenads")
                .cacheMode(CacheMode.REQUEST_FAILED_READ_CACHE)
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                        try {
                            // Success is judged by the code field inside the JSON body, not by the
                            // HTTP status.
                            DisLunBean bean = GsonUtil.GsonToBean(s, DisLunBean.class);
                            if (bean.code == 200) {
                                // An empty or missing list leaves info and the current adapter
                                // unchanged; because info only ever holds a non-empty list, the
                                // modulo by info.ads.size() never divides by zero.
                                if (bean.ads != null && bean.ads.size() > 0) {
                                    info = bean;
                                    // info is assigned before the adapter is set, so pages built
                                    // by instantiateItem read the new list.
                                    MyImgViewPagerAdapetr adapetr = new MyImgViewPagerAdapetr();
                                    mImgVp.setAdapter(adapetr);

                                    //添加点(一次性的)
                                    setPoint(info.ads.size());

                                    //监听滑动状态
                                    if (mPageListener != null) {
                                        // Each resume calls getVpData again; without this removal,
                                        // listeners would pile up and each page change would send
                                        // duplicate messages.
                                        mImgVp.removeOnPageChangeListener(mPageListener);
                                    }
                                    mImgVp.addOnPageChangeListener(mPageListener = new ViewPager.OnPageChangeListener() {
                                        //滑动过程
                                        @Override
                                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                                        }

                                        //选中状态
                                        @Override
                                        public void onPageSelected(int position) {
                                            //滑动的某一张图
                                            vpHandler.sendMessage(Message.obtain(vpHandler, 4, position, 0));
                                            //切换状态
                                            for (int i = 0; i < mLlPoint.getChildCount(); i++) {
                                                // Maps the endless page index to a dot: with 3 ads,
                                                // position 1000 gives 1000 % 3 = 1, so the second
                                                // dot turns white and the others turn translucent.
                                                if (i == position % info.ads.size()) {
                                                    mLlPoint.getChildAt(i).setBackgroundResource(R.drawable.point_white);//切换成白
                                                } else {
                                                    mLlPoint.getChildAt(i).setBackgroundResource(R.drawable.point_white_transparent);//切换成白透明
                                                }
                                            }
                                        }

                                        //滑动状态改变
                                        @Override
                                        public void onPageScrollStateChanged(int state) {
                                            switch (state) {
                                                case ViewPager.SCROLL_STATE_IDLE: //空闲
                                                    //如果空闲，延时发消息，发送的图片就是当前的图片
                                                    vpHandler.sendEmptyMessageDelayed(1, 4000);
                                                    break;
                                                case ViewPager.SCROLL_STATE_DRAGGING: //拖拽
                                                    //拖拽时停止触发消息
                                                    vpHandler.sendEmptyMessage(2);
                                                    break;
                                                case ViewPager.SCROLL_STATE_SETTLING: //过程
                                                    break;
                                            }
                                        }
                                    });
                                    // Every successful load posts what=3 after 4000 ms; what each
                                    // what value does is decided by ImageHandler1.
                                    vpHandler.sendEmptyMessageDelayed(3, 4000);
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                });
    }


    /**
     * Rebuilds the dot row for count ads, highlighting the first one.
     */
    private void setPoint(int count) {
        // Clearing first keeps repeated loads from stacking extra dots; with count 0 the row
        // simply stays empty.
        mLlPoint.removeAllViews();
        for (int i = 0; i < count; i++) {
            View point = new View(getActivity());
            //LinearLayout.LayoutParams：父类指定
            //参数一：view的宽度
            //参数二：view的高度
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DeminUtils.dip2px(6), DeminUtils.dip2px(6));
            //设置左边距
            params.setMargins(DeminUtils.dip2px(6), 0, 0, 0);
            point.setLayoutParams(params);

            //如果是第一个
            if (i == 0) {
                point.setBackgroundResource(R.drawable.point_white);
            } else {
                //其他的
                point.setBackgroundResource(R.drawable.point_white_transparent);
            }
            //把这个view加入到线性布局中
            mLlPoint.addView(point);
        }
    }


    //接收消息
    public ImageHandler1 vpHandler = new ImageHandler1(new WeakReference<DiscoveryFragment>(this));
    /**
     * Carousel pager: assigned in onCreateView and given a new adapter on each successful ad load.
     */
    public ViewPager mImgVp;

    /**
     * Pages for the ad carousel; every method reads the shared info list, so it is only installed
     * after info holds at least one ad.
     */
    class MyImgViewPagerAdapetr extends PagerAdapter {
        @Override
        public int getCount() {
            // Integer.MAX_VALUE pages let the user keep swiping in one direction, with the modulo
            // in instantiateItem cycling through the ads.
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so an identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view = View.inflate(XddApp.context, R.layout.list_item_collect_article1, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.article_img);
            // Ad index for this page, captured as final so the click handler opens the ad that was
            // drawn: with 4 ads, page 9 shows 9 % 4 = 1, the second ad.
            final int mPosition = position % info.ads.size();

            // The image is loaded through Glide with the application context, fitted inside the
            // view, and the source data is kept in Glide's disk cache.
            Glide.with(XddApp.context).load(info.ads.get(mPosition).imageUrl).fitCenter().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imageView);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The click first reports a visit to ads/{id}/visit; the request is tagged
                    // with the fragment so onDestroy can cancel it.
                    OkHttpUtils.post(XddApp.SYSTEM_HOST + "ads/" + info.ads.get(mPosition).id + "/visit")
                            .tag(DiscoveryFragment.this)
                            .execute(new StringCallback() {
                                @Override
                                public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                                    SuccessBean successBean = GsonUtil.GsonToBean(s, SuccessBean.class);
                                    // Navigation happens only when the visit post returns body
                                    // code 200; any other code leaves the user on the carousel.
                                    if (successBean.code == 200) {
                                        if (info.ads.get(mPosition).targetType.equals("url")) {
                                            // A "url" ad opens the web view with the target as its
                                            // address; an empty target opens nothing.
                                            if (!info.ads.get(mPosition).target.isEmpty() && !info.ads.get(mPosition).target.equals("")) {
                                                Intent intent = new Intent(XddApp.context, WebViewLiuActivity.class);
                                                intent.putExtra("com.brinotro.xdddev.jia.webviews", info.ads.get(mPosition).target);
                                                startActivity(intent);
                                                overridePendingTransition(R.anim.anim_splash_fade_in, R.anim.anim_splash_fade_out);

                                            }
                                        } else if (info.ads.get(mPosition).targetType.equals("text")) {
                                            if (!info.ads.get(mPosition).target.isEmpty() && !info.ads.get(mPosition).target.equals("")) {
                                                Intent intent = new Intent(XddApp.context, AdXingQingActivity.class);
                                                intent.putExtra("com.brinotro.xdddev.jia.text", info.ads.get(mPosition).target);
                                                intent.putExtra("com.brinotro.xdddev.jia.picture", info.ads.get(mPosition).imageUrl);
                                                startActivity(intent);
                                                overridePendingTransition(R.anim.anim_splash_fade_in, R.anim.anim_splash_fade_out);
                                            }
                                        }


                                    }

                                }
                            });


                }
            });
            // The view added here is the same object returned as the key, which isViewFromObject
            // and destroyItem depend on.
            container.addView(view);
            return view;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added for this object.
            container.removeView((View) object);
        }
    }

    //发现页
    public static DiscoveryFragment newInstance() {
        // Plain construction; no argument bundle is attached.
        DiscoveryFragment fragment = new DiscoveryFragment();
        return fragment;
    }


    /**
     * The five first-grid launchers are identical apart from the target class: open through
     * startActivityWithTitle, then set the slide-left animation pair.
     */
    private void startFamilyArchActivity() {
        Intent intent = new Intent(getActivity(), FamilyArchActivity.class);
        startActivityWithTitle(intent);
        overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
    }

    private void startFamilyReadActivity() {
        Intent intent = new Intent(getActivity(), FamilyReadActivity.class);
        startActivityWithTitle(intent);
        overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
    }

    private void startFamilyEvaluationActivity() {
        Intent intent = new Intent(getActivity(), EvaluationActivity.class);
        startActivityWithTitle(intent);
        overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
    }

    private void startFamilyGameActivity() {
        Intent intent = new Intent(getActivity(), FamilyGameActivity.class);
        startActivityWithTitle(intent);
        overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
    }

    private void startFamilyShopActivity() {
        Intent intent = new Intent(getActivity(), FamilyShopActivity.class);
        startActivityWithTitle(intent);
        overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
    }


    private void startLocationActivity() {
        // The nearby-kindergarten login flag is read through SpUtils, not through the "data"
        // preferences held in sp.
        if (SpUtils.getBoolean("nearKinderIsLogin")) {
            Intent intent = new Intent(getActivity(), FamilyLocationActivity.class);
            startActivityWithTitle(intent);
            overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
        } else {
            Intent intent = new Intent(getActivity(), NearKinderLoginActivity.class);
            startActivityWithTitle(intent);
            overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
        }


    }

    private void startRecruimentActivity() {
        // The recruitment login flag comes from saveUtils; both branches use the same slide-left
        // transition.
        if (saveUtils.getRecruitmentIsLogin()) {
            Intent intent = new Intent(getActivity(), FamilyRecruitmentActivity.class);
            startActivityWithTitle(intent);
            overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
        } else {
            Intent intent = new Intent(getActivity(), RecruitmentLoginActivity.class);
            startActivityWithTitle(intent);
            overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
        }

    }


    private void startToyActivity() {
        // The toy login flag also comes from saveUtils; only the target class differs between the
        // two branches.
        if (saveUtils.getToyIsLogin()) {
            Intent intent = new Intent(getActivity(), FamilyToyActivity.class);
            startActivityWithTitle(intent);
            overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
        } else {
            Intent intent = new Intent(getActivity(), ToyLoginActivity.class);
            startActivityWithTitle(intent);
            overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
        }
    }

    /**
     * Last parsed check-in response; only its canCheckIn value is used, copied into the stored
     * flag.
     */
    private CheckinBean checkBean;


    @Override
    public void onPause() {
        // Clearing with a null token drops every pending carousel message; autoplay restarts on
        // the next successful getVpData after onResume, or when the user finishes a swipe.
        super.onPause();
        //停止轮播
        vpHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        // Clears any carousel messages posted after onPause and cancels every request tagged with
        // this fragment: the check-in GET and POST, the ad list load and the ad visit posts.
        super.onDestroy();
        vpHandler.removeCallbacksAndMessages(null);//停止轮播图
        OkHttpUtils.getInstance().cancelTag(this);
    }


}
