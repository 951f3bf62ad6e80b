/*
 * Shows a refreshable list of children, fetched by a GET that carries the Authorization header
 * from AccountDao. setRecycleView builds a fresh adapter, wires pull-to-refresh, and once the list
 * is attached shows the spinner and loads. getData's callback refills the adapter or reveals the
 * empty layout. It also wires the add button, which opens BabyEditActivity for a result. Any
 * result under that request code rebuilds the list and loads again.
 */
package com.brinotro.xdddev.jia.newadd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.newadd.Exception.ExceptionUtils;
import com.brinotro.xdddev.jia.newadd.NewUrls;
import com.brinotro.xdddev.jia.newadd.adapter.MeBabyAdapter;
import com.brinotro.xdddev.jia.newadd.bean.MeBabybean;
import com.brinotro.xdddev.jia.newadd.view.recycleview.RefreshRecyclerView;
import com.brinotro.xdddev.jia.newadd.view.recycleview.adapter.Action;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.util.GsonUtil;
import com.brinotro.xdddev.jia.views.TitleActionBar;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cache.CacheMode;
import com.lzy.okhttputils.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 孩子列表
 */
public class MeBabylistActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {


    @Bind(R.id.baby_list)
    TitleActionBar babyBar;
    @Bind(R.id.rl_null_baby)
    RelativeLayout babyNull;
    @Bind(R.id.ib_add_baby)
    ImageButton babyAdd;
    @Bind(R.id.rlv_baby_list)
    RefreshRecyclerView mRecyclerView;

    /**
     * Replaced by each setRecycleView call; getAdapter returns whichever instance is current.
     */
    private MeBabyAdapter mAdapter;

    /**
     * Holds the most recently parsed response.
     */
    private MeBabybean meBabybean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_babylist);
        ButterKnife.bind(this);
        babyBar.setTitleActionBarListener(this);
        babyBar.setTitleActionBar(3, "返回", 0, "我的宝贝", null);
        setRecycleView();
    }

    @SuppressWarnings("unchecked")
    public void setRecycleView() {
        mAdapter = new MeBabyAdapter(this);
        mRecyclerView.setSwipeRefreshColors(-8405466, -1814632, -13652959);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setRefreshAction(new Action() {
            @Override
            public void onAction() {
                getData(true);
            }
        });
        // Posted so the spinner and the first load run once the list view is attached, not during
        // onCreate.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                mRecyclerView.showSwipeRefresh();
                getData(true);
            }
        });
    }


    private void getData(final boolean isRefresh) {
        // FIRST_CACHE_THEN_REQUEST can deliver a cached copy before the network result, and both
        // pass through onResponse. The tag ties the request to this activity.
        OkHttpUtils.get(NewUrls.NEW_GET_KIDS)
                .tag(this)
                .headers("Authorization", AccountDao.getAuthHeader())
                .cacheMode(CacheMode.FIRST_CACHE_THEN_REQUEST)
                .execute(new StringCallback() {
                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        // Stops the spinner on every error. When there is a response, its body
                        // text goes to ExceptionUtils along with the list view.
                        mRecyclerView.dismissSwipeRefresh();
                        if (response == null) {
                            return;
                        }
                        try {
                            ResponseBody body = response.body();
                            String string = body.string().toString();
                            ExceptionUtils.fromJsonUtils(mRecyclerView,string);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                        try {
                            // Only an HTTP 200, or a cached result, on a refresh updates the
                            // screen. Every call shown passes isRefresh as true.
                            if ((response == null ? isFromCache : response.code() == 200) && isRefresh) {
                                // Clearing first keeps a cached delivery and the later network
                                // delivery from stacking duplicate rows.
                                mAdapter.clear();
                                babyNull.setGravity(Gravity.NO_GRAVITY);
                                goToAddBaby();
                                // If parsing throws, or yields null so that reading kids throws,
                                // control goes to the catch below, which only stops the spinner.
                                meBabybean = GsonUtil.GsonToBean(s, MeBabybean.class);
                                // A null kids list is shown as an empty list.
                                if (meBabybean.kids != null && !meBabybean.kids.isEmpty()) {
                                    mAdapter.addAll(meBabybean.kids);
                                    babyNull.setVisibility(View.GONE);
                                } else {
                                    babyNull.setVisibility(View.VISIBLE);
                                    goToAddBaby();
                                }
                                mRecyclerView.dismissSwipeRefresh();
                                mRecyclerView.getNoMoreView().setText("");
                                mRecyclerView.showNoMore();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            mRecyclerView.dismissSwipeRefresh();
                        }
                    }

                });
    }

    /**
     * Only sets the click listener; each successful refresh calls this and replaces the listener
     * with an equivalent one. Request code 1 links the result back to onActivityResult.
     */
    private void goToAddBaby() {
        babyAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MeBabylistActivity.this, BabyEditActivity.class);
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        // Only the left button acts, closing the screen; every other button is ignored.
        switch (clicked) {

            case LEFT:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result under request code 1 rebuilds the adapter and reloads, whatever resultCode
        // is.
        if (requestCode == 1) {
            setRecycleView();
        }
    }

    public MeBabyAdapter getAdapter() {
        return mAdapter;
    }
}
