/*
 * Shows a pull-to-refresh, paged list of items under the title 淘绘本. initView binds the views and
 * asks for fine-location permission. When that flow finishes, a one-shot AMap fix is requested if
 * this fragment has no coordinates yet, and either way setRecy builds the list. getData keeps a
 * start offset that getNetData sends through okHttpBussiness, and the reply comes back as message
 * 4 to parseJson. Scrolling hides or shows the flab button, and results from the location picker
 * (request 0) or the upload screen (request 1) reload from offset 0.
 */
package com.brinotro.xdddev.jia.toy.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.brinotro.xdddev.jia.recruitment.api.okHttpBussiness;
import com.brinotro.xdddev.jia.recruitment.base.BaseActivity;
import com.brinotro.xdddev.jia.recruitment.base.BaseFragment;
import com.brinotro.xdddev.jia.recruitment.utils.saveUtils;
import com.brinotro.xdddev.jia.toy.activity.ToyAndBookuploadActivity;
import com.brinotro.xdddev.jia.toy.adapter.ToyAdapter;
import com.brinotro.xdddev.jia.toy.bean.ToyBean;
import com.brinotro.xdddev.jia.util.DeminUtils;
import com.brinotro.xdddev.jia.util.GsonUtil;

import java.util.ArrayList;
import java.util.List;

import me.weyye.hipermission.HiPermission;
import me.weyye.hipermission.PermissionCallback;
import me.weyye.hipermission.PermissionItem;

import net.lemonsoft.lemonbubble.LemonBubble;

public class BookFragment extends BaseFragment {

    private RefreshRecyclerView mRecyclerView;
    private ToyAdapter mAdapter;
    private ImageView ivGetLocation;
    private TextView tv_title;
    private ImageView ivback;
    private ImageView flab;
    private TextView mLocationTitle;
    private Animation animation_up;
    private Animation animation_down;
    public static final String KEY_LAT = "lat";
    public static final String KEY_DES =  "des";
    public static final String KEY_LNG =  "lng";
    /**
     * Used for the adapter and layout manager. Only the constructor taking a Context sets it;
     * otherwise initView takes it from getActivity().
     */
    private Context context;
    /**
     * Latest parsed page. getData(false) reads its info size to decide whether to fetch more, so a
     * page must have been parsed before load-more runs.
     */
    private ToyBean toyBean;

    public BookFragment(Context context){
        this.context=context;
    }

    public BookFragment(){
    }
    @Override
    protected void setLayout() {
        setContentView(R.layout.fragment_toy);
    }

    @Override
    protected void initView() {
        // Fragments recreated by the system go through the no-argument constructor, so context is
        // null there and the host activity is used instead.
        if(context==null){
            context=getActivity();
        }
        mRecyclerView=(RefreshRecyclerView)getViewById(R.id.recycler_view);
        mLocationTitle = (TextView) getViewById(R.id.tv_toy_location);
        ivGetLocation=(ImageView)getViewById(R.id.iv_get_location);
        tv_title=(TextView) getViewById(R.id.tv_title);
        tv_title.setText("淘绘本");
        ivback=(ImageView) getViewById(R.id.iv_back);
        flab=(ImageView) getViewById(R.id.flab);
        initAnimation();
        mLocationTitle.setText(saveUtils.getToyLocationTitle());
        getPermission();
    }
    private void initAnimation() {
        animation_up = AnimationUtils.loadAnimation(mInstance, R.anim.translate_up);
        animation_down = AnimationUtils.loadAnimation(mInstance, R.anim.translate_down);
    }



    private AMapLocationClientOption mLocationOption = null;
    //声明AMapLocationClient类对象
    public AMapLocationClient mLocationClient = null;
    /**
     * Both stay 0.0 until a successful fix in this fragment instance; onFinish treats 0,0 as no
     * fix yet and starts locating.
     */
    private double lat = 0.0;
    private double lng= 0.0;
    //声明定位回调监听器
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            if (amapLocation != null) {
                // Error code 0 is the AMap success case. Any other code is logged, the progress
                // bubble is hidden and the list is built.
                if (amapLocation.getErrorCode() == 0) {
                    //可在其中解析amapLocation获取相应内容。
                    lng = amapLocation.getLongitude();//获取经度
                    lat = amapLocation.getLatitude();//获取纬度
                    String location = amapLocation.getDescription();//地址
                    // The saved fix becomes the coordinates that ivGetLocation later passes to
                    // GetlocationActivity.
                    saveUtils.saveToyLocation(lng,lat,location);
                    mLocationClient.stopLocation();//停止定位后，本地定位服务并不会被销毁
                    LemonBubble.hide();
                    setRecy();
                    Log.e("Amap==经度：纬度","locationType:" + lng + ",latitude:" + lat);
                } else {
                    //显示错误信息ErrCode是错误码，errInfo是错误信息，详见错误码表。
                    Log.e("AmapError","location Error, ErrCode:"
                            + amapLocation.getErrorCode() + ", errInfo:"
                            + amapLocation.getErrorInfo());
                    LemonBubble.hide();
                    setRecy();
                }
            }
        }
    };

    /**
     * Asks only for ACCESS_FINE_LOCATION. onClose, onDeny and onGuarantee are empty, so the list
     * is built only from onFinish.
     */
    private void getPermission() {
        List<PermissionItem> permissionItems = new ArrayList<PermissionItem>();
        permissionItems.add(new PermissionItem(Manifest.permission.ACCESS_FINE_LOCATION, "Location",
                R.drawable.permission_ic_location));

        HiPermission.create(mInstance)
                .permissions(permissionItems)
                .checkMutiPermission(new PermissionCallback() {
                    @Override
                    public void onClose() {

                    }

                    @Override
                    public void onFinish() {
                        // On a first open lat and lng are both 0, so locating starts and the
                        // listener builds the list later. With a fix already held, the list is
                        // built now.
                        if(lat==0&&lng==0){
                            init();
                        }else{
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
     * Creates a one-shot, high-accuracy AMap client on the application context with
     * mLocationListener attached, and starts it. The progress bubble shown here is hidden by that
     * listener on both success and error.
     */
    private void init(){
        mLocationClient = new AMapLocationClient(XddApp.context);
        //设置定位回调监听
        mLocationClient.setLocationListener(mLocationListener);
        //初始化定位参数
        mLocationOption = new AMapLocationClientOption();
        //设置是否只定位一次,默认为false
        mLocationOption.setOnceLocation(true);
        //设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
        //启动定位
        mLocationClient.startLocation();
        LemonBubble.showRoundProgress(mInstance,"定位中...");
        mLocationOption.setOnceLocation(true);
    }

    @Override
    protected void otherLogic() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mLocationClient exists only if init ran, so cleanup is skipped when the list was built
        // without locating.
        if(mLocationClient!=null){
            mLocationClient.onDestroy();
        }
    }

    @Override
    protected void setListener() {
        //返回
        ivback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        //选择位置
        ivGetLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The saved coordinates go out as lng_lng and lat_lat; the chosen place returns to
                // onActivityResult under request code 0.
                Intent intent =new Intent(mInstance,GetlocationActivity.class);
                intent.putExtra("lng_lng", saveUtils.getToyLng());
                intent.putExtra("lat_lat", saveUtils.getToyLat());
                startActivityForResult(intent,0);
            }
        });
        flab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =new Intent(mInstance, ToyAndBookuploadActivity.class);
                // Request 1, as in ToyFragment: a published book reloads the list.
                startActivityForResult(intent,1);
            }
        });
    }

    /**
     * Creates the adapter and wires pull-to-refresh to getData(true) and load-more to
     * getData(false). It also adds the scroll listener that drives the flab button and posts a
     * first refresh.
     */
    private void setRecy() {

            mAdapter = new ToyAdapter(context);
            mRecyclerView.setSwipeRefreshColors(R.color.base_toy);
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
            mRecyclerView.mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Moves of DeminUtils.dip2px(4) pixels or less are ignored, so small jitters
                    // do not toggle the button. A positive dy calls onScrollUp, which hides it; a
                    // negative dy calls onScrollDown, which shows it.
                    boolean isSignificantDelta = Math.abs(dy) > DeminUtils.dip2px(4);
                    if (isSignificantDelta) {
                        if (dy > 0) {
                            onScrollUp();
                        } else {
                            onScrollDown();
                        }
                    }
                }
            });

            // Posting runs the first load after the view is attached, so the swipe-refresh spinner
            // shows before the request goes out.
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    mRecyclerView.showSwipeRefresh();
                    getData(true);
                }
            });


    }

    private boolean isrefresh;
    private int pagers=0;
    /**
     * Start offset sent with each request: 0 on refresh, then 20, 40 and so on as full pages
     * arrive.
     */
    private int page=0;
    /**
     * A refresh resets the offset to 0 and fetches. Load-more fetches only after a full page:
     * after a 20-item page, page goes from 0 to 20 and the next request starts there, while a
     * 13-item page shows the no-more footer.
     */
    public void getData(boolean isRefresh) {
        if(isRefresh){
            page=0;
            pagers=0;
            isrefresh=isRefresh;
            getNetData(page);
        }else{
            // toyBean holds only the latest page. A full page of 20 gives count 1 and a shorter
            // page gives 0. More is fetched only while the latest page was full.
            int count=toyBean.info.size()/20;
            Log.e("count",""+count);
            if(count<1){
                mRecyclerView.showNoMore();
            }else{
                page+=20;
                getNetData(page);
                isrefresh=isRefresh;
                pagers++;
            }
        }
    }
    /**
     * Requests the list of type "thb" from offset start. mInstance is cast to BaseActivity, so the
     * host must be one or a ClassCastException is thrown. The reply arrives in progressResult as
     * message 4.
     */
    private void getNetData(int start){

        okHttpBussiness.getToyAndBookList((BaseActivity)mInstance,mUiHandler,"thb",start,4);
    }

    @Override
    protected void progressResult(Message msg) {
        // Only message 4, the list reply from getNetData, is handled; other codes are ignored.
        switch (msg.what){
            case 4:
                parseJson(msg.obj.toString());
                break;
            default:
                break;
        }
    }

    /**
     * The adapter is cleared before the new page is parsed, so a refresh whose reply fails to
     * parse leaves the list empty with the spinner stopped.
     */
    private void parseJson(String s){
        // Any failure while parsing or updating the list is caught and logged, and the spinner stops.
        try{
            LemonBubble.hide();
            //清数据
        if(isrefresh){
            mAdapter.clear();
        }
        toyBean=GsonUtil.GsonToBean(s, ToyBean.class);
        // A missing or empty info switches the footer to no-more. toyBean still holds that empty
        // page, so a later load-more also stops.
        if(toyBean.info==null||toyBean.info.isEmpty()){
            mRecyclerView.showNoMore();
            mRecyclerView.dismissSwipeRefresh();
        }else{
            mAdapter.addAll(toyBean.info);
            mRecyclerView.dismissSwipeRefresh();
        }
        }catch (Exception e){
            Log.e("BookFragment","parseJson",e);
            mRecyclerView.dismissSwipeRefresh();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0 with data is a picked place: it is saved, shown as the title, and the list
        // reloads. A missing coordinate extra is saved as 1.
        if(requestCode == 0 && null != data){
            //处理拿到的地址信息
            saveUtils.saveToyLocation(data.getDoubleExtra(KEY_LNG, 1), data.getDoubleExtra(KEY_LAT, 1), data.getStringExtra(KEY_DES));
            mLocationTitle.setText(data.getStringExtra(KEY_DES));
            //重新加载网络数据
            getData(true);
        } else if (requestCode == 1) {
            getData(true);
        }
    }







    /**
     * flag and dismissFlag lock showing and hiding for 500 ms after each starts, so a burst of
     * scroll events cannot restart the same animation.
     */
    private boolean flag=true;
    private boolean dismissFlag=true;
    /**
     * 向下滑动动作
     */
    private void onScrollDown() {
        // Shows the button only when it is not visible and not inside the lockout. The flag is
        // cleared again on XddApp.handler after 500 ms.
        if (flab.getVisibility() != View.VISIBLE && flag) {
            flag = false;
            if (null != animation_up) animation_up.cancel();
            flab.setVisibility(View.VISIBLE);
            flab.startAnimation(animation_up);
            XddApp.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    flag = true;
                }
            }, 500);

        }

    }

    /**
     * 向上滑动动作
     */
    private void onScrollUp() {
        // Hides the button only when it is visible and not inside the lockout. Visibility becomes
        // GONE at once while animation_down plays on the view, and dismissFlag is reset after 500
        // ms.
        if (flab.getVisibility() == View.VISIBLE && dismissFlag) {
            dismissFlag=false;
            if (null != animation_down) animation_down.cancel();
            flab.setVisibility(View.GONE);
            flab.startAnimation(animation_down);
            XddApp.getInstance().getMainThreadHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissFlag = true;
                }
            }, 500);
        }
    }
}
