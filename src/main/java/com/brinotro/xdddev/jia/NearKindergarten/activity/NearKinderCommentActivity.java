/*
 * Shows a paged list of kindergartens in one of three modes chosen by the "type" extra:
 * favourites, browsing history or uploads, each with its own URL, title and controlType. The
 * device location is fetched once through the AMap client, and its callback stores the coordinates
 * and calls setRecy. setRecy wires refresh and load-more to getData. getData turns each action
 * into a start offset, and getNetData fetches 20 records at that offset into LocationAdapter,
 * keeping the last parsed LocationBean for the paging check.
 */
package com.brinotro.xdddev.jia.NearKindergarten.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.brinotro.xdddev.jia.NearKindergarten.adatper.LocationAdapter;
import com.brinotro.xdddev.jia.NearKindergarten.bean.LocationBean;
import com.brinotro.xdddev.jia.NearKindergarten.utils.SaveLoginUtils;
import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.newadd.NewUrls;
import com.brinotro.xdddev.jia.newadd.utils.UIUtils;
import com.brinotro.xdddev.jia.newadd.view.recycleview.RefreshRecyclerView;
import com.brinotro.xdddev.jia.newadd.view.recycleview.adapter.Action;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.util.GsonUtil;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cache.CacheMode;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.BaseRequest;
import com.lzy.okhttputils.request.GetRequest;

import net.lemonsoft.lemonbubble.LemonBubble;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/*
 * 	收藏、浏览、上传共用
 */
public class NearKinderCommentActivity extends BaseActivity {
    /**
     * Both start at 0.0 and are set only by the location callback. getNetData sends them as the
     * longitude and latitude parameters.
     */
    private double lat = 0.0, lng = 0.0;
    public LocationAdapter mAdapter;
    public LocationBean locationBeen;
    private RefreshRecyclerView mRecyclerView;
    private TextView mLocationTitle;
    /**
     * page is the start offset sent to the server and moves in steps of 20. pagers counts the
     * load-more requests made since the last refresh.
     */
    private int pagers = 0, page = 0;
    private TextView tvTitle;
    private String des, type, url, controlType;
    private ImageView iv_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_location);
        type = getIntent().getStringExtra("type");
        initView();
    }

    private void initView() {
        mRecyclerView = (RefreshRecyclerView) findViewById(R.id.recycler_view);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        // Only these three values set url. "upload" leaves controlType null.
        if (type.equals("collection")) {
            url = NewUrls.NEW_POST_OR_GET_SCHOOL_FAVORITE;
            tvTitle.setText("我的收藏");
            controlType = "favouriteSchool";
        } else if (type.equals("browsing")) {
            url = NewUrls.NEW_GET_OR_POST_RECENT;
            tvTitle.setText("我的浏览");
            controlType = "recentSchool";
        } else if (type.equals("upload")) {
            url = NewUrls.NEW_GET_SCHOOL_RECODER;
            tvTitle.setText("上传记录");
        }
        SaveLoginUtils.saveType(type);
        mLocationTitle = (TextView) findViewById(R.id.tv_location_title);
        Button changeButton = (Button) findViewById(R.id.btn_change_location);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        changeButton.setVisibility(View.GONE);
        // initView runs only from onCreate, where both coordinates are still 0.0, so location is
        // requested first and setRecy runs from its callback.
        if (lat == 0.0 && lng == 0) {
            init();
        } else {
            setRecy();
        }
    }

    public AMapLocationClient mLocationClient = null;
    public AMapLocationClientOption mLocationOption = null;

    /**
     * Requests a single high-accuracy fix. The listener is set before startLocation so the result
     * reaches mLocationListener.
     */
    private void init() {
        mLocationClient = new AMapLocationClient(XddApp.context);
        //设置定位监听
        mLocationClient.setLocationListener(mLocationListener);
        //设置定位参数
        mLocationOption = new AMapLocationClientOption();

        //设置是否只定位一次,默认为false
        mLocationOption.setOnceLocation(true);
        //设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationClient.setLocationOption(mLocationOption);
        // 启动定位
        mLocationClient.startLocation();
        mLocationOption.setOnceLocation(true);
    }

    // 声明定位回调监听器
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            if (amapLocation != null) {
                // Error code 0 marks a good fix. On failure only a log line is written, and the
                // list is not set up.
                if (amapLocation.getErrorCode() == 0) {
                    //可在其中解析amapLocation获取相应内容。
                    lng = amapLocation.getLongitude();
                    lat = amapLocation.getLatitude();
                    String loc = amapLocation.getDescription();
                    mLocationTitle.setText(loc);
                    // setRecy runs only after the coordinates are stored, so the first request
                    // carries the real position.
                    setRecy();
                    // Stopped after the first good fix; onDestroy stops the client again and
                    // releases it.
                    mLocationClient.stopLocation();
                    Log.e("Amap==经度：纬度", "locationType:" + lng + ",latitude:" + lat);
                } else {

                    Log.e("AmapError", "location Error, ErrCode:"
                            + amapLocation.getErrorCode() + ", errInfo:" + amapLocation.getErrorInfo());
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mLocationClient is created in init, which initView reaches on every creation, so it is
        // set by the time of destruction.
        mLocationClient.stopLocation();
        mLocationClient.onDestroy();
    }

    public void onResume() {
        super.onResume();

    }

    /**
     * Builds a new adapter on each call. The first refresh is posted to the RecyclerView's queue
     * rather than run inside this call.
     */
    public void setRecy() {
        mAdapter = new LocationAdapter(this);
        mRecyclerView.setSwipeRefreshColors(0xff7fbe26, 0xffe44f98, 0xff2fac21);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(XddApp.context));
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setRefreshAction(new Action() {

            @Override
            public void onAction() {
                getData(true);
            }
        });
        mRecyclerView.setLoadMoreAction(new Action() {

            @Override
            public void onAction() {
                getData(false);
            }
        });
        mRecyclerView.post(new Runnable() {

            @Override
            public void run() {
                mRecyclerView.showSwipeRefresh();
                getData(true);
            }
        });
    }

    public void getData(boolean isRefresh) {

        // A refresh restarts from offset 0 and clears the page counter.
        if (isRefresh) {
            page = 0;
            pagers = 0;
            getNetData(page, isRefresh);
        } else {
            // Uses total from the last response, so locationBeen must have been set by an earlier
            // request. With total 45, count is 2, so load-more requests offsets 20 and 40, and the
            // third call shows no more.
            int count = locationBeen.total / 20;
            Log.e("count", "" + count);
            if (pagers >= count) {
                mRecyclerView.showNoMore();
            } else {
                page = page + 20;
                getNetData(page, isRefresh);
                pagers++;
            }
        }


    }

    // 网络获取数据
    private void getNetData(int page, final boolean isRefresh) {
        try {
            // Sends the token and user id as headers and tags the request with this activity.
            // Results may come from the cache as well as the network, and the callbacks tell them
            // apart with isFromCache.
            OkHttpUtils.get(url)
                    .headers("token", SaveLoginUtils.getToken())
                    .headers("userID", SaveLoginUtils.getUserId())
                    .tag(this)
                    .cacheMode(CacheMode.FIRST_CACHE_THEN_REQUEST)
                    .params("longitude", "" + lng)
                    .params("latitude", "" + lat)
                    .params("start", "" + page)
                    .params("count", 20 + "")
                    .params("controlType", controlType)
                    .execute(new StringCallback() {
                        @Override
                        public void onBefore(BaseRequest request) {

                            super.onBefore(request);
                            LemonBubble.showRoundProgress(NearKinderCommentActivity.this, "加载数据中...");

                        }

                        @Override
                        public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                            try {
                                // A cached response is accepted without a status check; a network
                                // response is accepted only with HTTP 200.
                                if (isFromCache || (response != null && response.code() == 200)) {
                                    LemonBubble.hide();
                                    if (isRefresh) {
                                        // Clearing happens per response on a refresh, so if both a
                                        // cached and a network result arrive they do not stack up.
                                        mAdapter.clear();
                                    }
                                    locationBeen = GsonUtil.GsonToBean(s, LocationBean.class);
                                    // An empty or missing subjects list ends paging by showing no
                                    // more.
                                    if (locationBeen.subjects != null && !locationBeen.subjects.isEmpty()) {
                                        mAdapter.addAll(locationBeen.subjects);
                                        mRecyclerView.dismissSwipeRefresh();
                                    } else {
                                        mRecyclerView.showNoMore();
                                        mRecyclerView.dismissSwipeRefresh();
                                    }
                                } else {
                                    mRecyclerView.showNoMore();
                                    mRecyclerView.dismissSwipeRefresh();
                                    UIUtils.showToastSafe_color("亲,网络请求失败了哦~", R.color.red);
                                }
                            } catch (Exception e) {
                                LemonBubble.hide();
                                mRecyclerView.dismissSwipeRefresh();
                                // A failure on cached data shows nothing; only a failing network
                                // result shows the error toast.
                                if (!isFromCache) {
                                    UIUtils.showToastSafe_color("未知错误,请重试", R.color.red);
                                }
                            }

                        }

                        @Override
                        public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                            // Cache errors return without touching the UI. Only network errors
                            // hide the bubble, end paging and show a toast.
                            if (isFromCache) {
                                return;
                            }
                            LemonBubble.hide();
                            mRecyclerView.showNoMore();
                            mRecyclerView.dismissSwipeRefresh();
                            UIUtils.showToastSafe_color("亲,网络请求失败了哦~", R.color.red);
                        }
                    });
        } catch (Exception e) {
            UIUtils.showToastSafe_color("未知错误,请重试", R.color.red);
        }
    }


}
