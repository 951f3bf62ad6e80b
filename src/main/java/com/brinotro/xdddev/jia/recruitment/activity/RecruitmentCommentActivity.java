/*
 * Shows one of five recruitment lists chosen by the "type" extra (collections, sent applications,
 * received resumes or published jobs) in a refreshable, paged list. setLayout maps the type to a
 * title and saves it for later screens, and setListener builds the list and posts the first load.
 * getData chooses between a fresh load and the next page, getNetData maps the type to a URL and
 * requests it under code 19, and progressResult hands replies to parseJson, which fills the
 * adapter.
 */
package com.brinotro.xdddev.jia.recruitment.activity;

import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.newadd.view.recycleview.RefreshRecyclerView;
import com.brinotro.xdddev.jia.newadd.view.recycleview.adapter.Action;
import com.brinotro.xdddev.jia.recruitment.adatper.HomePageAdapter;
import com.brinotro.xdddev.jia.recruitment.api.okHttpBussiness;
import com.brinotro.xdddev.jia.recruitment.base.BaseActivity;
import com.brinotro.xdddev.jia.recruitment.bean.HomePageBean;
import com.brinotro.xdddev.jia.recruitment.constants;
import com.brinotro.xdddev.jia.recruitment.utils.saveUtils;
import com.brinotro.xdddev.jia.util.GsonUtil;

import net.lemonsoft.lemonbubble.LemonBubble;

//投递记录。收藏，收到的简历。已发布的职位
public class RecruitmentCommentActivity extends BaseActivity {
    @Bind(R.id.recycleview)
    RefreshRecyclerView mRecyclerView;
    private String type;
    private HomePageBean homePageBean;
    private boolean isrefresh;
    private int pagers = 0;// 刷新后已加载的更多页数
    /**
     * Item offset sent with each request; it moves in steps of 20.
     */
    private int page = 0;
    private HomePageAdapter mAdapter;
    private String title;

    @Override
    protected void initView() {

    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_recruitment_comment);
        ButterKnife.bind(this);
        type = getIntent().getStringExtra("type");
        // Saved so that PositionDetailActivity can hide its collect button when opened from the
        // published-jobs list.
        saveUtils.saveListType(type);
        if (type.equals("interviewCollect")) {
            title = "我的收藏";
        } else if (type.equals("sendRecord")) {
            title = "投递记录";
        } else if (type.equals("employInterview")) {
            title = "收到的简历";
        } else if (type.equals("employCollect")) {
            title = "我的收藏";
        } else if (type.equals("employPosition")) {
            title = "已发布职位";
        }
        // An unknown type leaves title null, and getNetData then requests an empty URL.
        visibleTitleMidText(title);

    }

    @Override
    protected void setListener() {
        setRecy();
    }


    @Override
    protected void otherLogic() {

    }

    @Override
    protected void progressResult(Message msg) {
        switch (msg.what) {
            case 19:
                parseJson(msg.obj.toString());
                break;

        }
    }

    private void setRecy() {
        mAdapter = new HomePageAdapter(this);

        mRecyclerView.setSwipeRefreshColors(0xff7fbe26, 0xffe44f98, 0xff2fac21);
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
        // Posting defers the first load until the list view has been attached; the progress bubble
        // opened here is hidden in parseJson.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                LemonBubble.showRoundProgress(mInstance, "加载中...");
                getData(true);
            }
        });

    }

    public void getData(boolean bl) {
        if (bl) {
            page = 0;
            pagers = 0;
            isrefresh = bl;
            getNetData(page);
        } else {
            // homePageBean holds only the last response, the one from offset page, so count is the
            // number of full pages loaded: while every page came with 20 items one more loads. A
            // first page of 13 gives count 0, and "no more" is shown.
            int count = (page + homePageBean.info.info.size()) / 20;
            Log.e("count", count + "");
            // Trace: a first page of 20 gives count 1, so page becomes 20 and pagers becomes 1. If
            // that page brings 5 items, count is (20 + 5) / 20 = 1, pagers equals it, and "no
            // more" is shown.
            if (pagers >= count) {
                mRecyclerView.showNoMore();
            } else {
                page = page + 20;
                getNetData(page);
                // isrefresh tells parseJson whether to clear the adapter before adding, so it must
                // be false when loading a next page.
                isrefresh = bl;
                pagers++;
            }
        }
    }


    private void getNetData(int page) {
        String searchUrl = "";
        if (type.equals("interviewCollect")) {
            searchUrl = constants.HttpUrl.getInterviewCollection;
        } else if (type.equals("sendRecord")) {
            searchUrl = constants.HttpUrl.getApplyList;
        } else if (type.equals("employInterview")) {
            searchUrl = constants.HttpUrl.getEmployReceiveResumeList;
        } else if (type.equals("employCollect")) {
            searchUrl = constants.HttpUrl.getEmployCollection;
        } else if (type.equals("employPosition")) {
            searchUrl = constants.HttpUrl.getPublishJobRecord;
        }
        okHttpBussiness.getRecuitmentList(mInstance, mUiHandler, searchUrl, page, 19);
    }

    private void parseJson(String s) {
        try {
            LemonBubble.hide();
            // Clearing happens before parsing, so a refresh whose reply fails to parse leaves the
            // list empty.
            if (isrefresh) {
                mAdapter.clear();
            }
            homePageBean = GsonUtil.GsonToBean(s, HomePageBean.class);

            // An empty page is treated as the end of the list; both branches stop the swipe
            // spinner.
            if (homePageBean.info.info == null || homePageBean.info.info.isEmpty()) {
                mRecyclerView.showNoMore();
                mRecyclerView.dismissSwipeRefresh();
            } else {
                mAdapter.addAll(homePageBean.info.info);
                mRecyclerView.dismissSwipeRefresh();
            }
        } catch (Exception e) {
            // A parse failure logs the exception, stops the spinner and shows a load-failure
            // toast.
            Log.e("parseJson", "list response could not be parsed", e);
            mRecyclerView.dismissSwipeRefresh();
            Toast.makeText(this, "加载失败", Toast.LENGTH_SHORT).show();
        }
        // Hides the bubble even after the catch path, which does not hide it itself.
        LemonBubble.hide();
    }
}
