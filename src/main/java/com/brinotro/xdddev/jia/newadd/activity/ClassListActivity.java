/*
 * Shows the classes under one school in a pull-to-refresh list, fetched in a single authorized GET
 * whose path is built from the school number in the launching intent. onCreate sets up the title
 * bar, adapter and refresh and load-more actions, then posts a first refresh. Both actions go
 * through getData. On a 200 reply getNetData clears the adapter, parses the body into
 * ClassListBean and adds its classes, then marks the list as having no more items, since every
 * class arrives in one reply. A non-200 reply, a parse error or a request error shows a short
 * "加载失败" toast.
 */
package com.brinotro.xdddev.jia.newadd.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.newadd.NewUrls;
import com.brinotro.xdddev.jia.newadd.adapter.ClassListAdapter;
import com.brinotro.xdddev.jia.newadd.bean.ClassListBean;
import com.brinotro.xdddev.jia.newadd.view.recycleview.RefreshRecyclerView;
import com.brinotro.xdddev.jia.newadd.view.recycleview.adapter.Action;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.util.GsonUtil;
import com.brinotro.xdddev.jia.views.TitleActionBar;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class ClassListActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {
    /**
     * Both counters are reset on each refresh, but neither changes anything afterwards: getNetData
     * ignores the offset it receives.
     */
    private int page = 0;
    private int pagers = 0;
    private ClassListBean classListBean;
    private ClassListAdapter mAdapter;
    private RefreshRecyclerView mRecyclerView;
    /**
     * Inserted into the request path between NEW_GET_CLASSLIST and "/chargedclasses".
     */
    private String schoolNum = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_arch);
        TitleActionBar mTitleActionBar = (TitleActionBar) findViewById(R.id.family_arch_bar);
        mTitleActionBar.setTitleActionBarListener(this);
        mTitleActionBar.setTitleActionBar(3, "返回", 0, "班级列表", null);

        // For example, an extra of "S1" makes the request go to NEW_GET_CLASSLIST +
        // "S1/chargedclasses".
        schoolNum = getIntent().getStringExtra("EDIT_SCHOOL_NUM");

        mAdapter = new ClassListAdapter(this);

        mRecyclerView = (RefreshRecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setSwipeRefreshColors(-8405466, -1814632, -13652959);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        mRecyclerView.setAdapter(mAdapter);

        // A pull-down gives getData(true), which refetches the whole list.
        mRecyclerView.setRefreshAction(new Action() {
            @Override
            public void onAction() {
                getData(true);
            }
        });

        // Load-more reaches getData(false), which does nothing here, so every class must come from
        // the refresh request.
        mRecyclerView.setLoadMoreAction(new Action() {
            @Override
            public void onAction() {
                getData(false);
            }
        });

        // Posting delays the first refresh until the view is attached, so the spinner is shown
        // before the request starts.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {

                mRecyclerView.showSwipeRefresh();
                getData(true);
            }
        });
    }

    // The class list is not paged, so only a refresh loads data
    public void getData(boolean isRefresh) {
        if (isRefresh) {

            page = 0;
            pagers = 0;
            getNetData(page, isRefresh);
        }
    }

    /**
     * The URL carries no offset or limit, and tag(this) makes this activity the request's tag.
     */
    private void getNetData(int offset, final boolean isRefresh) {
        OkHttpUtils.get(NewUrls.NEW_GET_CLASSLIST + schoolNum + "/chargedclasses")
                .headers("Authorization", AccountDao.getAuthHeader())
                .tag(this)
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean b, String s, Request request, @Nullable Response response) {
                        // Stopping the spinner before the try block means it stops on every
                        // outcome, including one that throws while parsing.
                        mRecyclerView.dismissSwipeRefresh();
                        try {
                            if (response.code() == 200) {
                                // The adapter is cleared before parsing, so a body that fails to
                                // parse leaves the list empty and shows the toast.
                                if (isRefresh) {
                                    mAdapter.clear();
                                }
                                classListBean = GsonUtil.GsonToBean(s, ClassListBean.class);
                                // A missing or empty classes list ends the load here with the
                                // no-more footer and an empty adapter.
                                if (classListBean.classes == null || classListBean.classes.isEmpty()) {
                                    mRecyclerView.showNoMore();
                                    return;
                                }
                                mAdapter.addAll(classListBean.classes);
                                mRecyclerView.dismissSwipeRefresh();
                                // Because all classes come in one reply, the footer is set right
                                // after adding them.
                                mRecyclerView.showNoMore();
                            } else {
                                Toast.makeText(ClassListActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
                            }
                        }catch (Exception e){
                            // A parse or response-handling exception ends in the same toast as a
                            // non-200 status.
                            Toast.makeText(ClassListActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        // Network failures stop the spinner and show the same failure toast.
                        mRecyclerView.dismissSwipeRefresh();
                        Toast.makeText(ClassListActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        switch (clicked) {
            case LEFT:
                finish();
                break;

            default:
                break;
        }
    }
}
