/*
 * Shows the requests list returned by an authorized GET in a refreshable list. setRecycle looks up
 * the list view, attaches a new adapter, wires pull-to-refresh and starts the first load once the
 * view is attached. getData resets the page counter and calls getNetData, whose callback replaces
 * the adapter contents on a refresh. Returning from request code 1 repeats the whole setup.
 */
package com.brinotro.xdddev.jia.newadd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.newadd.NewUrls;
import com.brinotro.xdddev.jia.newadd.adapter.MeSchoolAdapter;
import com.brinotro.xdddev.jia.newadd.bean.MeSchoolBean;
import com.brinotro.xdddev.jia.newadd.view.recycleview.RefreshRecyclerView;
import com.brinotro.xdddev.jia.newadd.view.recycleview.adapter.Action;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.util.GsonUtil;
import com.brinotro.xdddev.jia.views.TitleActionBar;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;

import okhttp3.Request;
import okhttp3.Response;

public class MeSchoolActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {


    private MeSchoolAdapter mAdapter;
    private RefreshRecyclerView mRecyclerView;

    private MeSchoolBean meSchoolBean;

    /**
     * Reset to 0 before every load; nothing in this class increments it.
     */
    private int page = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_school_activity);
        TitleActionBar mTitleActionBar = (TitleActionBar) findViewById(R.id.me_school_bar);
        mTitleActionBar.setTitleActionBarListener(this);
        mTitleActionBar.setTitleActionBar(3, "返回", 0, "请求列表", null);
        setRecycle();
    }

    private void setRecycle() {
        mAdapter = new MeSchoolAdapter(this);
        mRecyclerView = (RefreshRecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setSwipeRefreshColors(-8405466, -1814632, -13652959);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.setRefreshAction(new Action() {
            @Override
            public void onAction() {
                getData(true);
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

    /**
     * Only a refresh starts a load; passing false does nothing.
     */
    public void getData(boolean isRefresh) {
        if (isRefresh) {
            page = 0;
            getNetData(page, isRefresh);
        }
    }

    @SuppressWarnings("unchecked")
    private void getNetData(int page, final boolean isRefresh) {
        OkHttpUtils.get(NewUrls.NEW_GET_JOINREQUESTS)
                .headers("Authorization", AccountDao.getAuthHeader())
                .tag(this)
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                        try {
                            // On an HTTP 200, a refresh clears the old rows before adding the
                            // parsed requests. A null or empty list only stops the spinner and
                            // shows the end marker.
                            if (response.code() == 200) {
                                if (isRefresh){
                                    mAdapter.clear();
                                }
                                meSchoolBean = GsonUtil.GsonToBean(s, MeSchoolBean.class);
                                if (meSchoolBean.requests != null && !meSchoolBean.requests.isEmpty()) {
                                    mAdapter.addAll(meSchoolBean.requests);
                                    mRecyclerView.dismissSwipeRefresh();
                                    mRecyclerView.showNoMore();
                                } else {
                                    mRecyclerView.dismissSwipeRefresh();
                                    mRecyclerView.showNoMore();
                                }
                            }
                        } catch (Exception e) {
                            // Any exception while handling the response, such as a failed parse,
                            // only stops the spinner and leaves the list as it was.
                            mRecyclerView.dismissSwipeRefresh();
                        }
                    }
                });
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        // Only the left button acts, closing the screen.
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
        // Any result under request code 1 builds a new adapter and reloads from page 0.
        if (requestCode == 1) {
            setRecycle();
        }
    }

}
