/*
 * Shows a paged, pull-to-refresh list of toy and book entries, with the saved location title in
 * the header. When the view is built, a fine-location permission check runs, and when it finishes
 * either a one-shot location fix is taken or setRecy builds the list directly. setRecy triggers
 * the first refresh. getData turns refresh and load-more gestures into row offsets for getNetData,
 * and the reply comes back through progressResult to parseJson, which replaces or extends the
 * adapter rows. A floating upload button slides in and out as the list scrolls, and returns from
 * the location picker or the upload screen reload the list from the top.
 */
package com.brinotro.xdddev.jia.toy.fragment;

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

public class ToyFragment extends BaseFragment {
    private RefreshRecyclerView mRecyclerView;
    private ToyAdapter mAdapter;
    /**
     * Counts load-more requests since the last refresh; getData resets it to 0 on refresh.
     */
    private int pagers = 0;
    /**
     * Row offset sent with each list request, stepping by 20 (0, 20, 40, ...); reset to 0 on
     * refresh.
     */
    private int page = 0;
    /**
     * Tells parseJson whether to clear existing rows before adding the reply's rows.
     */
    private boolean isrefresh;
    /**
     * Last parsed reply only; getData reads its row count to decide whether another page may
     * exist.
     */
    private ToyBean toyBean;
    public static final String KEY_LAT = "lat";
    public static final String KEY_LNG = "lng";
    public static final String KEY_DES = "des";
    private TextView mLocationTitle;
    private ImageView ivGetLocation;
    private ImageView ivback;
    private ImageView flab;
    /**
     * Set only by a successful location fix, so both being 0 means no fix has been taken in this
     * fragment instance.
     */
    private double lat = 0;
    private double lng = 0;
    private Animation animation_up;
    private Animation animation_down;
    private AMapLocationClientOption mLocationOption;
    /**
     * Set only by the one-argument constructor; setRecy falls back to mInstance when it is null.
     */
    private Context context;

    public ToyFragment(Context context) {
        this.context = context;
    }

    public ToyFragment() {
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.fragment_toy);
    }

    @Override
    protected void initView() {
        mRecyclerView = (RefreshRecyclerView) getViewById(R.id.recycler_view);
        mLocationTitle = (TextView) getViewById(R.id.tv_toy_location);
        ivGetLocation = (ImageView) getViewById(R.id.iv_get_location);
        ivback = (ImageView) getViewById(R.id.iv_back);
        flab = (ImageView) getViewById(R.id.flab);
        initAnimation();
        mLocationTitle.setText(saveUtils.getToyLocationTitle());
        getPermission();

    }

    /**
     * Only onFinish moves on to locating or listing; onClose, onDeny and onGuarantee do nothing
     * here.
     */
    private void getPermission() {
        List<PermissionItem> permissionItems = new ArrayList<PermissionItem>();
        permissionItems.add(new PermissionItem("android.permission.ACCESS_FINE_LOCATION", "Location", R.drawable.permission_ic_location));

        HiPermission.create(mInstance)
                .permissions(permissionItems)
                .checkMutiPermission(new PermissionCallback() {
                    @Override
                    public void onClose() {
                    }

                    @Override
                    public void onFinish() {
                        // Both coordinates start at 0 and only the location listener changes them,
                        // so a first pass takes a fix, while a later pass after a fix goes
                        // straight to building the list.
                        if (lat == 0 && lng == 0) {
                            init();
                        } else {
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

    /**
     * Starts a single high-accuracy fix and shows a progress bubble. The listener hides the bubble
     * and builds the list; on a non-zero error code it also logs the error.
     */
    private void init() {
//初始化定位
        mLocationClient = new AMapLocationClient(XddApp.context);
        //设置定位回调监听
        mLocationClient.setLocationListener(mLocationListener);
//声明定位参数
        mLocationOption = new AMapLocationClientOption();
        // One-shot mode, and the listener also calls stopLocation after a successful fix.
        mLocationOption.setOnceLocation(true);
//设置定位模式为高精度模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
//设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
        mLocationClient.startLocation();
        // The bubble is hidden again by the location listener on either outcome, or by parseJson.
        LemonBubble.showRoundProgress(mInstance, "定位中...");
        mLocationOption.setOnceLocation(true);
    }

    @Override
    protected void otherLogic() {
    }


    @Override
    protected void setListener() {
        ivback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        ivGetLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored coordinates are passed so the picker can start from them; its answer
                // returns with request code 0.
                Intent intent = new Intent(mInstance, GetlocationActivity.class);
                intent.putExtra("lng_lng", saveUtils.getToyLng());
                intent.putExtra("lat_lat", saveUtils.getToyLat());
                startActivityForResult(intent, 0);
            }
        });
        flab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mInstance, ToyAndBookuploadActivity.class);
                // Returns with request code 1, which onActivityResult turns into a full reload.
                startActivityForResult(intent, 1);
            }
        });

    }

    private void setRecy() {
        // Null when the fragment was made with the no-argument constructor.
        if (context == null) {
            context = mInstance;
        }
        // A new adapter on each call, so any rows shown before are dropped.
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

        // The scroll listener goes on the inner RecyclerView, reached through the wrapper's field.
        mRecyclerView.mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Movements whose absolute dy is not above this threshold are ignored, so small
                // jitters do not toggle the button.
                boolean isSignificantDelta = Math.abs(dy) > DeminUtils.dip2px(4);
                if (isSignificantDelta) {
                    // Positive dy, moving toward later rows, hides the button; negative dy shows
                    // it again.
                    if (dy > 0) {
                        onScrollUp();
                    } else {
                        onScrollDown();
                    }
                }
            }
        });
        // Posting defers the first load to a later turn of the main thread after setup, then shows
        // the indicator and requests offset 0.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                mRecyclerView.showSwipeRefresh();
                getData(true);
            }
        });


    }


    /**
     * Refresh resets offset and counter and asks for offset 0; load-more only asks for the next 20
     * rows when the previous reply was full.
     */
    public void getData(boolean isRefresh) {
        if (isRefresh) {
            page = 0;
            pagers = 0;
            isrefresh = isRefresh;
            getNetData(page);
        } else {
            // toyBean holds only the last parsed response. For example, 20 rows gives count 1, so
            // another page is allowed. Fewer than 20 rows gives count 0 and
            // shows "no more".
            int count = toyBean.info.size() / 20;
            Log.e("count", count + "");
            if (count == 0) {
                mRecyclerView.showNoMore();
            } else {
                // Offsets step by 20 rows: after two load-mores page is 40 and pagers is 2.
                page += 20;
                getNetData(page);
                isrefresh = isRefresh;
                pagers++;
            }
        }


    }

    private void getNetData(int page) {
        // Replies go to mUiHandler; progressResult only handles what 4, the same number passed
        // last here.
        okHttpBussiness.getToyAndBookList((BaseActivity) mInstance, mUiHandler, "twj", page, 4);
    }

    @Override
    protected void progressResult(Message msg) {
        switch (msg.what) {

            case 4:
                // The message object is turned into a string and handed to parseJson, which does
                // all of the list updating.
                parseJson(msg.obj.toString());
                break;
            default:
                break;

        }
    }

    /**
     * The reply is parsed before the adapter is cleared. If it fails, the error is logged and the
     * swipe indicator is dismissed.
     */
    private void parseJson(String json) {
        try {
            LemonBubble.hide();
            toyBean = GsonUtil.GsonToBean(json, ToyBean.class);
            // Clearing only on refresh makes a refresh replace the rows while load-more appends to
            // them.
            if (isrefresh) {
                mAdapter.clear();
            }
            // A null or empty info list ends paging and leaves any rows already shown in place.
            if (toyBean.info == null || toyBean.info.isEmpty()) {
                mRecyclerView.showNoMore();
                mRecyclerView.dismissSwipeRefresh();
            } else {
                mAdapter.addAll(toyBean.info);
                mRecyclerView.dismissSwipeRefresh();
            }
        } catch (Exception e) {
            Log.e("ToyFragment", "parseJson failed", e);
            mRecyclerView.dismissSwipeRefresh();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The client is only created in init, which does not run when a fix was already taken, so
        // it may still be null.
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0 comes from the location picker; with no intent nothing is saved or reloaded,
        // and missing coordinate extras default to 1.0.
        if (requestCode == 0 && data != null) {
            saveUtils.saveToyLocation(data.getDoubleExtra("lng", 1.0), data.getDoubleExtra("lat", 1.0), data.getStringExtra("des"));
            mLocationTitle.setText(data.getStringExtra("des"));
            getData(true);
        } else if (requestCode == 1) {
            getData(true);
        }
    }

    //声明AMapLocationClient类对象
    public AMapLocationClient mLocationClient = null;
    //声明定位回调监听器
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            // On success it saves the fix, stops the client, hides the progress bubble and builds
            // the list. On error it hides the bubble and builds the list. A null location is ignored.
            if (amapLocation != null) {
                if (amapLocation.getErrorCode() == 0) {

                    // The saved values are later passed to the location picker, and the fields
                    // make a later onFinish skip the fix.
                    lng = amapLocation.getLongitude();
                    lat = amapLocation.getLatitude();
                    String location = amapLocation.getDescription();
                    saveUtils.saveToyLocation(lng, lat, location);
                    // Stops the client after a single successful fix.
                    mLocationClient.stopLocation();
                    LemonBubble.hide();
                    setRecy();
                    Log.e("Amap==经度：纬度", "locationType:" + lng + "," + "latitude:" + lat);

                } else {
                    Log.e("AmapError", "location Error, ErrCode:" + amapLocation.getErrorCode() + ", errInfo:" + amapLocation.getErrorInfo());
                    LemonBubble.hide();
                    // The list is still built after a failed fix, so the screen does not stay
                    // without rows.
                    setRecy();
                }
            }
        }
    };

    /**
     * Both animations are loaded once here and reused by each show and hide.
     */
    private void initAnimation() {
        animation_up = AnimationUtils.loadAnimation(mInstance, R.anim.translate_up);
        animation_down = AnimationUtils.loadAnimation(mInstance, R.anim.translate_down);
    }

    /**
     * Each flag blocks a repeat of its animation for 500 ms after it starts; flag guards showing,
     * dismissFlag guards hiding.
     */
    private boolean flag = true;
    private boolean dismissFlag = true;

    private void onScrollDown() {
        // Shows only when hidden and no show started in the last 500 ms.
        if (flab.getVisibility() != View.VISIBLE && flag) {
            flag = false;
            if (animation_up != null) {
                animation_up.cancel();
            }
            flab.setVisibility(View.VISIBLE);
            flab.startAnimation(animation_up);
            // Re-arms showing after 500 ms.
            XddApp.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    flag = true;
                }
            }, 500);
        }
    }

    private void onScrollUp() {
        if (flab.getVisibility() == View.VISIBLE && dismissFlag) {
            dismissFlag = false;
            if (animation_down != null) {
                animation_down.cancel();
            }
            // Visibility changes before the animation starts, so the VISIBLE check stops a second
            // hide while it plays.
            flab.setVisibility(View.GONE);
            flab.startAnimation(animation_down);
            // Re-arms hiding after 500 ms through the app's main-thread handler.
            XddApp.getInstance().getMainThreadHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissFlag = true;
                }
            }, 500);
        }
    }
}
