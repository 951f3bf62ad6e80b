/*
 * Lists articles ten at a time in a pull-to-refresh list that pages on load-more. A refresh resets
 * the offset to 0 and replaces the adapter's contents. Load-more moves the offset forward by 10
 * and appends the results, until the page counter reaches totalCount / 10. Requests use
 * cache-first-then-request mode, so onResponse may run once with cached data and again with the
 * network result. The last parsed ShowArchBean is kept in showArchBeen, and getData reads its
 * totalCount.
 */
package com.brinotro.xdddev.jia.newadd.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.newadd.NewUrls;
import com.brinotro.xdddev.jia.newadd.adapter.ShowArchAdapter;
import com.brinotro.xdddev.jia.newadd.bean.ShowArchBean;
import com.brinotro.xdddev.jia.newadd.view.recycleview.RefreshRecyclerView;
import com.brinotro.xdddev.jia.newadd.view.recycleview.adapter.Action;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.util.GsonUtil;
import com.brinotro.xdddev.jia.views.TitleActionBar;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cache.CacheMode;
import com.lzy.okhttputils.callback.StringCallback;

import okhttp3.Request;
import okhttp3.Response;

public class FamilyArchActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {
    /**
     * page is the offset sent to the server. pagers counts the pages loaded after the first one.
     */
    private int page = 0;
    private int pagers = 0;
    private ShowArchBean showArchBeen;
    private ShowArchAdapter mAdapter;
    private RefreshRecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_arch);
        TitleActionBar mTitleActionBar = (TitleActionBar) findViewById(R.id.family_arch_bar);
        mTitleActionBar.setTitleActionBarListener(this);
        mTitleActionBar.setTitleActionBar(3, "返回", 0, "文章", null);
        mAdapter = new ShowArchAdapter(this);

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


    //    下拉刷新，上拉加载
    public void getData(boolean isRefresh) {
        if (isRefresh) {

            page = 0;
            pagers = 0;
            getNetData(page, isRefresh);
        } else {
            // Integer division sets the page limit. With totalCount 35, count is 3, so offsets 10,
            // 20 and 30 load and then pagers is 3, which shows no more. With totalCount 40, count
            // is 4, so offset 40 is also requested. That reply is empty, which stops loading in
            // onResponse.
            int count = showArchBeen.totalCount / 10;
            Log.e("count", count + "");
            if (pagers >= count) {
                mRecyclerView.showNoMore();
            } else {
                // The offset moves forward before the request is sent, and pagers is counted when
                // the request is issued, not when its reply comes back.
                page += 10;
                getNetData(page, isRefresh);
                pagers++;
            }
        }
    }

    private void getNetData(int offset, final boolean isRefresh) {
        // limit 10 must match the step of 10 used in getData and the division by 10 on totalCount.
        OkHttpUtils.get(NewUrls.NEW_GET_WENZHANGS)
                .headers("Authorization", AccountDao.getAuthHeader())
                .tag(this)
                .params("offset", offset + "")
                .params("limit", "10")
                .cacheMode(CacheMode.FIRST_CACHE_THEN_REQUEST)
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean b, String s, Request request, @Nullable Response response) {
                        try{
                            // A null response is accepted only on a refresh. Otherwise only a 200
                            // status goes on to parse the body.
                            if (response == null ? isRefresh : response.code() == 200) {
                                if (isRefresh) {
                                    // In cache-then-request mode both passes clear on refresh, so
                                    // the network result replaces the cached list instead of being
                                    // added after it.
                                    mAdapter.clear();
                                }
                                showArchBeen = GsonUtil.GsonToBean(s, ShowArchBean.class);
                                // An empty page still replaces showArchBeen, so the next load-more
                                // reads totalCount from this reply.
                                if (showArchBeen.items == null || showArchBeen.items.isEmpty()) {
                                    mRecyclerView.dismissSwipeRefresh();
                                    mRecyclerView.showNoMore();
                                    return;
                                }
                                mAdapter.addAll(showArchBeen.items);
                                mRecyclerView.dismissSwipeRefresh();
                            }
                        }catch (Exception e){
                            // Parse errors are only logged, and the spinner is stopped so it does
                            // not keep running.
                            Log.e("FamilyArchActivity", "failed to handle article response", e);
                            mRecyclerView.dismissSwipeRefresh();
                        }

                    }
                });
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        // The left button closes the list.
        switch (clicked) {
            case LEFT:
                finish();
                break;

            default:
                break;
        }
    }
}
