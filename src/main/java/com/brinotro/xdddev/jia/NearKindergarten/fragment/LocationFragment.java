/*
 * Shows a paged, pull-to-refresh list of schools near a coordinate. After a location-permission
 * check, it either runs one high-accuracy AMap fix or, if a coordinate is already set, builds the
 * list at once. A location picked in GetlocationActivity replaces the coordinate and reloads the
 * list. The fields lat, lng, page, pagers and locationBeen are shared by the location callback,
 * the list actions and the network callback. Each request sends the coordinate, a start offset and
 * a count of 20; a usable reply is parsed into LocationBean and added to the adapter.
 */
package com.brinotro.xdddev.jia.NearKindergarten.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.newadd.NewUrls;
import com.brinotro.xdddev.jia.newadd.activity.GetlocationActivity;
import com.brinotro.xdddev.jia.newadd.view.recycleview.RefreshRecyclerView;
import com.brinotro.xdddev.jia.newadd.view.recycleview.adapter.Action;
import com.brinotro.xdddev.jia.util.GsonUtil;
import com.brinotro.xdddev.jia.views.TitleActionBar;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cache.CacheMode;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.BaseRequest;

import java.util.ArrayList;
import java.util.List;

import me.weyye.hipermission.HiPermission;
import me.weyye.hipermission.PermissionCallback;
import me.weyye.hipermission.PermissionItem;

import net.lemonsoft.lemonbubble.LemonBubble;

import okhttp3.Request;
import okhttp3.Response;

public class LocationFragment extends Fragment {

    /**
     * These match the extra names that onActivityResult reads back ("lng", "lat", "des").
     */
    public static final String KEY_LNG = "lng";
    public static final String KEY_LAT = "lat";
    public static final String KEY_DES = "des";


    private RefreshRecyclerView mRecyclerView;
    private String agrs1;
    private Button btnChangeLocation;
    private TextView mLocationTitle;

    /**
     * Page index of the latest response, derived from its offset (offset 40 gives 2);
     * getData(false) compares it with total / 20 to decide whether another page may be requested.
     */
    private int pagers = 0;
    /**
     * Start offset of the latest page that produced a usable response; the next load-more asks for
     * page + 20.
     */
    private int page = 0;
    private String url = "";
    private Context context;
    /**
     * Together with lng, the pair 0,0 means no coordinate has been set yet, which makes the
     * permission callback run a location fix instead of loading directly.
     */
    private double lat = 0;
    private double lng = 0;
    private LocationAdapter mAdapter;
    /**
     * Last parsed response; its total limits paging, so a load-more needs at least one earlier
     * response.
     */
    private LocationBean locationBeen;
    private TitleActionBar mTitleActionBar;
    private ImageView iv_back;


    /**
     * The given context is used for the adapter, layout manager, bubbles and intents; with the
     * no-argument constructor it stays null until onCreate falls back to the host activity.
     */
    public LocationFragment(Context context) {
        this.context = context;
    }

    public LocationFragment() {
    }


    /**
     * param1 is stored under "agrs1" and read back in onCreateView, which needs these arguments to
     * be present.
     */
    public static LocationFragment newInstance(String param1, Context context) {
        LocationFragment fragment = new LocationFragment(context);
        Bundle args = new Bundle();
        args.putString("agrs1", param1);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (context == null) {
            context = getActivity();
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_location, container, false);
        mRecyclerView = (RefreshRecyclerView) view.findViewById(R.id.recycler_view);
        btnChangeLocation = (Button) view.findViewById(R.id.btn_change_location);
        mLocationTitle = (TextView) view.findViewById(R.id.tv_location_title);
        iv_back = (ImageView) view.findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        btnChangeLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current coordinate goes to the picker under lat_lat and lng_lng; request
                // code 0 is the one onActivityResult checks.
                Intent intent = new Intent(context, GetlocationActivity.class);
                intent.putExtra("lat_lat", lat);
                intent.putExtra("lng_lng", lng);
                startActivityForResult(intent, 0);

            }
        });
        agrs1 = getArguments().getString("agrs1");
        // Loading starts after the permission flow finishes, or once a location is picked, so
        // the list stays empty until then.
        getPermission();
        return view;
    }

    /**
     * Requests fine location through HiPermission; only onFinish acts, and the close, deny and
     * per-item grant callbacks do nothing.
     */
    private void getPermission() {
        List<PermissionItem> permissionItems = new ArrayList<>();
        permissionItems.add(new PermissionItem("android.permission.ACCESS_FINE_LOCATION", "Location", R.drawable.permission_ic_location));
        HiPermission.create(getActivity())
                .permissions(permissionItems)
                .checkMutiPermission(new PermissionCallback() {
                    @Override
                    public void onClose() {

                    }

                    @Override
                    public void onFinish() {
                        // Both still 0 means neither a successful fix nor a picked location has
                        // set a coordinate, so a fix is started; otherwise the list loads straight
                        // away.
                        if (lat == 0 && lng == 0) {
                            init();
                        } else {
                            setRecy();
                        }

                    }

                    @Override
                    public void onDeny(String permisson, int position) {

                    }

                    @Override
                    public void onGuarantee(String permisson, int position) {

                    }
                });
    }

    /**
     * 高德定位
     */
    private void init() {
        //初始化client
        mLocationClient = new AMapLocationClient(XddApp.context);
        //设置定位回调监听
        mLocationClient.setLocationListener(mLocationListener);
        //初始化定位参数
        mLocationOption = new AMapLocationClientOption();
        //设置只定位一次
        mLocationOption.setOnceLocation(true);
        //设置定位模式为高精度模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //给定位客户端对象设置定位参数

        mLocationClient.setLocationOption(mLocationOption);
        //启动定位
        mLocationClient.startLocation();

        // This bubble is hidden only when a school response arrives.
        LemonBubble.showRoundProgress(context, "定位中...");

        mLocationOption.setOnceLocation(true);
    }

    //声明定位回调监听器
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // A null result is ignored and a non-zero error code is only logged, so the list is
            // built only after a successful fix.
            if (aMapLocation != null) {
                if (aMapLocation.getErrorCode() == 0) {
                    //定位成功回调信息，设置相关消息
                    lng = aMapLocation.getLongitude();//  获取经度
                    lat = aMapLocation.getLatitude();//  获取纬度
                    // Persists the fix as strings under the near-kindergarten keys.
                    SaveLoginUtils.saveLongAndLat(lng, lat);
                    String location = aMapLocation.getDescription();
                    mLocationTitle.setText(location);
                    // setRecy's first request sends lat and lng, so both are assigned before it
                    // runs.
                    setRecy();
                    // Stops the client after the first good fix; the client is released in
                    // onDestroy.
                    mLocationClient.stopLocation();

                    Log.e("Amap==经度：纬度", "locationType:" + lng + ",latitude:" + lat);
                } else {
                    //显示错误信息ErrCode是错误码，errInfo是错误信息
                    Log.e("AmapError", "location Error, ErrCode:"
                            + aMapLocation.getErrorCode() + ", errInfo:"
                            + aMapLocation.getErrorInfo());
                }
            }
        }
    };
    //声明AMapLocationClientOption对象
    public AMapLocationClientOption mLocationOption = null;
    //声明AMapLocationClient类对象
    public AMapLocationClient mLocationClient = null;


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The client exists only if init ran, so it is null when the list was built from a picked
        // location without a fix.
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds a new adapter, wires pull-down to a reload from offset 0 and pull-up to the next
     * page, then starts the first load; a second call would replace the adapter, so
     * onActivityResult calls it only while none exists.
     */
    private void setRecy() {
        SaveLoginUtils.saveType("locationFragment");
        mAdapter = new LocationAdapter(context);
        mRecyclerView.setSwipeRefreshColors(0xff7FBE26, 0xffE44F98, 0xff2FAC21);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mRecyclerView.setAdapter(mAdapter);
        //设置下拉加载数据回调
        mRecyclerView.setRefreshAction(new Action() {
            @Override
            public void onAction() {
                getData(true);
            }
        });
        //设置上拉加载数据回调
        mRecyclerView.setLoadMoreAction(new Action() {
            @Override
            public void onAction() {
                getData(false);
            }
        });
        // Posted to the view's queue so the spinner and the first request run on a later UI pass.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                mRecyclerView.showSwipeRefresh();
                getData(true);
            }
        });
    }

    /**
     * 加载数据
     *
     * @param isRefresh
     */
    public void getData(boolean isRefresh) {
        // A refresh resets both counters and always requests offset 0.
        if (isRefresh) {
            page = 0;
            pagers = 0;
            getNetData(page, isRefresh);
        } else {
            // Integer division: with total 45 the count is 2; responses at offsets 0 and 20 set
            // pagers to 0 and 1, the request at 40 sets it to 2, and the next pull-up shows
            // no-more.
            int count = this.locationBeen.total / 20;
            Log.e("count", "" + count);
            if (pagers >= count) {
                mRecyclerView.showNoMore();
            } else {
                getNetData(page + 20, isRefresh);
                // Counted when a response for that offset arrives, not when the request is sent.
            }

        }

    }

    /**
     * The parameter page shadows the field; it is the start offset sent to the server and reaches
     * the field only when a usable response is parsed.
     */
    private void getNetData(int page, boolean isRefresh) {
        try {
            // With FIRST_CACHE_THEN_REQUEST, onResponse may be called with cached data
            // (isFromCache true) and again from the network, so a refresh clears the adapter on
            // each delivery.
            OkHttpUtils.get(NewUrls.NEW_GET_LOCATION_SCHOOL).headers("Authorization", AccountDao.getAuthHeader())
                    .tag(this)
                    .cacheMode(CacheMode.FIRST_CACHE_THEN_REQUEST)
                    .params("longitude", lng + "")
                    .params("latitude", lat + "")
                    .params("start", page + "")
                    .params("count", "20")
                    .execute(new StringCallback() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                            LemonBubble.showRoundProgress(context, "数据加载中...");

                        }

                        @Override
                        public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                            try {
                                // Only cached data or HTTP 200 updates the list. Other codes are
                                // silently ignored.
                                if (isFromCache || (response != null && response.code() == 200)) {
                                    LemonBubble.hide();
                                    if (isRefresh) {
                                        mAdapter.clear();
                                    }

                                    locationBeen = GsonUtil.GsonToBean(s, LocationBean.class);
                                    // Offset 20 stored here gives pagers 1, so a load-more
                                    // continues after the last page actually received.
                                    LocationFragment.this.page = page;
                                    pagers = page / 20;
                                    // A missing or empty subjects list is treated as the end of
                                    // the data.
                                    if (locationBeen.subjects != null && !(locationBeen.subjects.isEmpty())) {
                                        mAdapter.addAll(locationBeen.subjects);
                                        mRecyclerView.dismissSwipeRefresh();
                                    } else {
                                        mRecyclerView.showNoMore();
                                        mRecyclerView.dismissSwipeRefresh();
                                    }


                                }
                            } catch (Exception ex) {
                                // Any exception from parsing or updating the list lands here, and
                                // only the progress indicators are reset.
                                LemonBubble.hide();
                                mRecyclerView.dismissSwipeRefresh();
                            }
                        }


                    });
        } catch (Exception e) {

        }

    }

    /**
     * Description of the picked location, shown as the title.
     */
    private String des;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 from the change-location button is handled; a null intent leaves the
        // coordinate and list unchanged.
        if (requestCode == 0) {
            if (data == null) {
                return;
            }
            // 1 is the fallback when an extra is missing.
            lat = data.getDoubleExtra("lat", 1);
            lng = data.getDoubleExtra("lng", 1);
            des = data.getStringExtra("des");
            mLocationTitle.setText(des);
            // A null adapter means the list was never built, so it is built now; otherwise a
            // refresh reloads from offset 0 with the new coordinate.
            if (mAdapter == null) {
                setRecy();
            } else {
                getData(true);
            }
        }
    }
}
