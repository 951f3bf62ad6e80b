/*
 * Loads a paged job list for the current location into a pull-to-refresh RecyclerView. After the
 * location permission check it either runs a one-shot AMap fix or, if a location is already known,
 * builds the list at once; a place picked in GetlocationActivity also sets the location and
 * reloads. Refresh and load-more call getData, which tracks the start offset in steps of 20 and
 * sends a request whose result returns through mUiHandler as message 3. progressResult then passes
 * it to parseJson, which fills or clears the adapter.
 */
package com.brinotro.xdddev.jia.recruitment.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.newadd.activity.GetlocationActivity;
import com.brinotro.xdddev.jia.newadd.view.recycleview.RefreshRecyclerView;
import com.brinotro.xdddev.jia.newadd.view.recycleview.adapter.Action;
import com.brinotro.xdddev.jia.recruitment.adatper.HomePageAdapter;
import com.brinotro.xdddev.jia.recruitment.api.okHttpBussiness;
import com.brinotro.xdddev.jia.recruitment.base.BaseActivity;
import com.brinotro.xdddev.jia.recruitment.base.BaseFragment;
import com.brinotro.xdddev.jia.recruitment.bean.HomePageBean;
import com.brinotro.xdddev.jia.recruitment.utils.saveUtils;
import com.brinotro.xdddev.jia.util.GsonUtil;

import java.util.ArrayList;
import java.util.List;

import me.weyye.hipermission.HiPermission;
import me.weyye.hipermission.PermissionCallback;
import me.weyye.hipermission.PermissionItem;

import net.lemonsoft.lemonbubble.LemonBubble;

public class HomePageFragment extends BaseFragment {
    private RefreshRecyclerView mRecyclerView;
    private HomePageAdapter mAdapter;
    /**
     * Latest parsed response only; getData reads its item count to decide whether another page
     * exists.
     */
    private HomePageBean homePageBean;
    /**
     * Set by getData and read by parseJson to decide whether to clear the adapter before adding
     * items.
     */
    private boolean isrefresh;
    private TextView mLocationTitle;
    private ImageView btnChangeLocation, mIvBack;
    private Context context;
    private String des;
    private AMapLocationClientOption mLocationOption;
    /**
     * Both zero means no location is known yet; onFinish uses this to choose between locating and
     * loading.
     */
    private double lat = 0, lng = 0;
    /**
     * pagers counts load-more requests since the last refresh; page is the start offset sent to
     * the server, growing by 20.
     */
    private int pagers = 0;
    private int page = 0;

    public static final String KEY_LAT = "lat";
    public static final String KEY_LNG = "lng";
    public static final String KEY_DES = "des";

    @Override
    protected void setLayout() {
        setContentView(R.layout.fragment_recruitment);
    }

    @Override
    protected void onResumeLazy() {
        super.onResumeLazy();
        // Stores "homepage" as the list type each time the lazy resume runs.
        saveUtils.saveListType("homepage");
    }

    public HomePageFragment() {
    }

    /**
     * The context given here is kept; the no-argument constructor leaves it null, and initView
     * then falls back to the host activity.
     */
    public HomePageFragment(Context context) {
        this.context = context;
    }


    @Override
    protected void initView() {
        if (context == null) {
            context = getActivity();
        }
        mRecyclerView = getViewById(R.id.recycler_view);
        btnChangeLocation = getViewById(R.id.iv_get_location);
        mLocationTitle = getViewById(R.id.tv_res_location);
        mIvBack = getViewById(R.id.iv_back);
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        btnChangeLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the current coordinates to the picker; the result returns under request
                // code 0, which onActivityResult checks.
                Intent intent = new Intent(context, GetlocationActivity.class);
                intent.putExtra("lat_lat", lat);
                intent.putExtra("lng_lng", lng);
                startActivityForResult(intent, 0);
            }
        });
        // Loading starts from onFinish or from a picked location. onClose, onDeny and
        // onGuarantee do nothing.
        getPermission();
    }

    private void getPermission() {
        List<PermissionItem> permissionItems = new ArrayList<PermissionItem>();
        // Only fine location is asked for, with a label and icon for the permission dialog.
        permissionItems.add(new PermissionItem("android.permission.ACCESS_FINE_LOCATION", "Location", R.drawable.permission_ic_location));
        HiPermission.create(getActivity()).permissions(permissionItems)

                .checkMutiPermission(new PermissionCallback() {
                    @Override
                    public void onClose() {

                    }

                    @Override
                    public void onFinish() {
                        // With no location known it shows a progress bubble and starts locating;
                        // the listener later builds the list. Otherwise it builds the list
                        // directly.
                        if (lat==0&&lng==0){
                            LemonBubble.showRoundProgress(context, "定位中...");
                            init();
                        }else {
                            LemonBubble.showRoundProgress(context, "加载中...");
                            setRecy();
                        }
                    }

                    @Override
                    public void onDeny(String permission, int position) {

                    }

                    @Override
                    public void onGuarantee(String permission, int position) {

                    }
                });
    }

    private void init() {
        // Uses the application-wide context and keeps the client in a field so onDestroy can
        // release it.
        mLocationClient = new AMapLocationClient(XddApp.context);
        //设置定位回调监听
        mLocationClient.setLocationListener(mLocationListener);
        mLocationOption = new AMapLocationClientOption();
        // 使用单次定位
        mLocationOption.setOnceLocation(true);
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
        mLocationClient.startLocation();
        mLocationOption.setOnceLocation(true);//是否单次定位
    }

    private void setRecy() {
        // Each call makes a new adapter and actions, so calling it again replaces the list
        // contents.
        mAdapter = new HomePageAdapter(context);
        mRecyclerView.setSwipeRefreshColors(
                0xff7fbe26,
                0xffe44f98,
                0xff2fac21);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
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

        // Posted so the first refresh runs after the RecyclerView has taken its adapter and layout
        // manager.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                getData(true);
            }
        });
    }

    /**
     * 下拉加载更多
     */
    public void getData(boolean isRefresh) {
        // A refresh restarts from offset 0 with no pages counted, and sets isrefresh so parseJson
        // clears old items.
        if (isRefresh) {
            page = 0;
            pagers = 0;
            isrefresh = isRefresh;
            getNetData(page);
        } else {
            // homePageBean holds only the latest response, the one from offset page, so count is
            // the number of full pages loaded: another page is asked for while each page so far
            // came with 20 items. With 15 items on the first page it shows "no more" at once.
            if (homePageBean == null || homePageBean.info == null || homePageBean.info.info == null) {
                mRecyclerView.showNoMore();
                return;
            }
            // Example: the first page gives 20 items, so count = (0 + 20) / 20 = 1 and pagers 0 <
            // 1 loads offset 20. If that page has 7, count = (20 + 7) / 20 = 1, and pagers 1 >= 1
            // shows no more.
            int count = (page + homePageBean.info.info.size()) / 20;
            Log.e("count", count + "");
            if (pagers >= count) {
                mRecyclerView.showNoMore();
            } else {
                page += 20;
                getNetData(page);
                isrefresh = isRefresh;
                pagers++;
            }
        }
    }

    private void getNetData(int start) {
        // The "interview" and "employ" user types send the same request with the start offset and
        // message code 3; any other type sends nothing, so parseJson is not reached.
        if (saveUtils.getUserType().equals("interview")) {
            okHttpBussiness.getEmployJobList((BaseActivity) mInstance, mUiHandler, start, 3);
        } else if (saveUtils.getUserType().equals("employ")) {
            okHttpBussiness.getEmployJobList((BaseActivity) mInstance, mUiHandler, start, 3);
        }
    }

    @Override
    protected void otherLogic() {
    }

    @Override
    protected void setListener() {
    }

    @Override
    protected void progressResult(Message msg) {
        // 3 is the code given to getEmployJobList; other message codes are ignored.
        switch (msg.what) {
            case 3:
                parseJson(msg.obj.toString());
                break;
        }
    }

    private void parseJson(String s) {
        try {
            // The bubble is hidden first, so it closes even if parsing throws. Any exception is
            // logged, and the list keeps its current items.
            LemonBubble.hide();
            if (isrefresh)
                mAdapter.clear();
            homePageBean = GsonUtil.GsonToBean(s, HomePageBean.class);
            // A response without the outer info object throws here and goes to the catch; an empty
            // list shows the no-more footer.
            if (homePageBean.info.info != null && !homePageBean.info.info.isEmpty()) {
                mAdapter.addAll(homePageBean.info.info);
                mRecyclerView.dismissSwipeRefresh();
            } else {
                mRecyclerView.showNoMore();
                mRecyclerView.dismissSwipeRefresh();
            }
        } catch (Exception e) {
            Log.e("parseJson", "parse error", e);
            mRecyclerView.dismissSwipeRefresh();
        }
    }


    //定位客户端
    public AMapLocationClient mLocationClient = null;

    //定位监听
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            if (null != amapLocation) {
                // Error code 0 means success. On failure the error is logged, the bubble is
                // hidden and the list is set up with the saved location.
                if (amapLocation.getErrorCode() == 0) {
                    // Values are saved so the list requests use the new position, and the title
                    // shows the location description.
                    lng = amapLocation.getLongitude();//高德坐标系
                    lat = amapLocation.getLatitude();//高德坐标系
                    saveUtils.saveLongAndLat(lng, lat);
                    String location = amapLocation.getDescription();
                    mLocationTitle.setText(location);

                    LemonBubble.hide();
                    setRecy();
                    mLocationClient.stopLocation();
                    Log.e("Amap==经度：纬度", "locationType:" + lng + ",latitude:" + lat);
                } else {
                    //定位失败
                    Log.e("AmapError", "location Error, ErrCode:"
                            + amapLocation.getErrorCode() + ", errInfo:"
                            + amapLocation.getErrorInfo());
                    mLocationClient.stopLocation();
                    LemonBubble.hide();
                    setRecy();
                }
            }
        }
    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 0 is the request sent to GetlocationActivity; a null intent, such as a cancelled
        // pick, leaves everything unchanged.
        if (requestCode == 0 && data != null) {
            // A missing extra reads as 1.0, not 0, so a returned result never counts as "no
            // location".
            lat = data.getDoubleExtra(KEY_LAT, 1.0);
            lng = data.getDoubleExtra(KEY_LNG, 1.0);
            // The list requests read the place from saveUtils.
            saveUtils.saveLongAndLat(lng, lat);
            des = data.getStringExtra(KEY_DES);
            mLocationTitle.setText(des);
            // If the list was never built, for example because locating had not finished, it is
            // built now; otherwise it refreshes from offset 0.
            if (mAdapter == null) {
                setRecy();
            } else {
                getData(true);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the listener and destroys the client before the fragment goes, and clears
        // the field so this runs only once.
        if (mLocationClient != null) {
            mLocationClient.unRegisterLocationListener(mLocationListener);
            mLocationClient.onDestroy();
            mLocationClient = null;
        }
        super.onDestroy();
    }

}
