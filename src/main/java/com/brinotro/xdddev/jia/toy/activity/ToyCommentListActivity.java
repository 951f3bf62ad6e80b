/*
 * Shows one of four personal toy lists, chosen by the "commentType" intent extra, in a
 * pull-to-refresh list that loads 20 rows at a time. setLayout reads the extra and binds the
 * views, and initView sets the title and adapter. The refresh and load-more actions both go
 * through getData, which has getNetData send a request tagged 4. The reply returns through
 * progressResult to parseJson, which decodes it and either replaces or appends adapter rows
 * according to the shared isrefresh flag. The "collect" type uses ToyAdapter and ToyBean; the
 * other types use ToyCommentListAdapter and ToyCommentListBean.
 */
package com.brinotro.xdddev.jia.toy.activity;

import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.newadd.view.recycleview.RefreshRecyclerView;
import com.brinotro.xdddev.jia.newadd.view.recycleview.adapter.Action;
import com.brinotro.xdddev.jia.recruitment.api.okHttpBussiness;
import com.brinotro.xdddev.jia.recruitment.base.BaseActivity;
import com.brinotro.xdddev.jia.recruitment.constants;
import com.brinotro.xdddev.jia.recruitment.utils.saveUtils;
import com.brinotro.xdddev.jia.toy.adapter.ToyAdapter;
import com.brinotro.xdddev.jia.toy.adapter.ToyCommentListAdapter;
import com.brinotro.xdddev.jia.toy.bean.ToyBean;
import com.brinotro.xdddev.jia.toy.bean.ToyCommentListBean;
import com.brinotro.xdddev.jia.util.GsonUtil;

import net.lemonsoft.lemonbubble.LemonBubble;

public class ToyCommentListActivity extends BaseActivity {


    /**
     * Set to this activity in setLayout and cleared in onDestroy.
     */
    public static ToyCommentListActivity instance = null;
    /**
     * Read from the intent in setLayout; initView and later methods call equals on it, so the
     * extra must be present. Only fabu, xiajia, goutong and collect get a title and a request.
     */
    private String commentType;
    @Bind(R.id.comment_recycler_view)
    RefreshRecyclerView mRecyclerView;
    private ToyCommentListBean toyCommentListBean;
    private ToyBean toyBean;
    private ToyCommentListAdapter mAdapter;
    private ToyAdapter mToyAdapter;
    /**
     * Tells parseJson whether the reply replaces the list (true) or is appended (false); it holds
     * the kind of the last getData call that sent a request.
     */
    private boolean isrefresh;
    private int pagers = 0;
    @Bind(R.id.iv_comment_back)
    ImageView iv_comment_back;
    @Bind(R.id.tv_comment_title)
    TextView tv_comment_title;
    @Bind(R.id.tv_comment_location)
    TextView tv_comment_location;

    //初始化控件
    @Override
    protected void setLayout() {
        instance = this;

        setContentView(R.layout.activity_comment_list);
        commentType = getIntent().getStringExtra("commentType");
        ButterKnife.bind(this);
        hideTitleBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The check stops an older instance that is destroyed late from clearing a newer one that
        // has already replaced it.
        if (instance == this) {
            instance = null;
        }
    }

    //初始化试图
    @Override
    protected void initView() {
        tv_comment_location.setText(saveUtils.getToyLocationTitle());
        if (commentType.equals("fabu")) {
            tv_comment_title.setText("我发布的");
        } else if (commentType.equals("xiajia")) {
            tv_comment_title.setText("我下架的");
        } else if (commentType.equals("goutong")) {
            tv_comment_title.setText("我沟通的");
        } else if (commentType.equals("collect")) {
            tv_comment_title.setText("我收藏的");

        }
        setRecy();
    }

    private void setRecy() {
        // Collect entries decode to ToyBean, so they need ToyAdapter; the other three types share
        // ToyCommentListAdapter, which is given the type.
        if (commentType.equals("collect")) {
            mToyAdapter = new ToyAdapter(this);
            mRecyclerView.setAdapter(mToyAdapter);
        } else {
            mAdapter = new ToyCommentListAdapter(this, commentType);
            mRecyclerView.setAdapter(mAdapter);
        }
        mRecyclerView.setSwipeRefreshColors(R.color.base_toy);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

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
        // Posting defers the first load until the view has been attached, so the spinner can be
        // shown; the first page is then fetched as a refresh.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                mRecyclerView.showSwipeRefresh();
                getData(true);
            }
        });


    }



    //获取数据
    private int page = 0;

    /**
     * "page" is a row offset that grows by 20 per load, and "pagers" counts load-more calls since
     * the last refresh. "count" comes from the most recent response only, because parseJson
     * replaces the bean each time. A full batch of 20 gives count 1, so more loads. A batch under
     * 20 gives count 0 and shows no more.
     */
    public void getData(final boolean isRefresh) {
        if (isRefresh) {
            page = 0;
            pagers = 0;
            isrefresh = isRefresh;
            getNetData(page);
        } else {
            int count;
            if (commentType.equals("collect")) {
                // Example: a reply of 45 rows gives 45 / 20 = 2, yet still triggers only one more
                // request, at the next offset.
                count = toyBean.info.size() / 20;
            } else {
                count = toyCommentListBean.info.size() / 20;
            }
            Log.e("count", "" + count);
            if (count < 1) {
                mRecyclerView.showNoMore();
            } else {
                page += 20;
                getNetData(page);
                // isrefresh changes only when a request is sent; when no more rows exist it keeps
                // its last value.
                isrefresh = isRefresh;
                pagers++;
            }
        }


    }

    private void getNetData(int page) {

        // Each list type maps to its own label and endpoint, with page as the offset. The final 4
        // is the message code that progressResult matches.
        if (commentType.equals("fabu")) {
            okHttpBussiness.getCommentList(mInstance, mUiHandler, "publish", constants.HttpUrl.myPublishList, page, 4);//获取我发布的
        } else if (commentType.equals("xiajia")) {
            okHttpBussiness.getCommentList(mInstance, mUiHandler, "noSale", constants.HttpUrl.myNoSaleList, page, 4);//获取我下架的
        } else if (commentType.equals("goutong")) {
            okHttpBussiness.getCommentList(mInstance, mUiHandler, "call", constants.HttpUrl.myCallList, page, 4);//获取我沟通的
        } else if (commentType.equals("collect")) {
            okHttpBussiness.getCommentList(mInstance, mUiHandler, "collect", constants.HttpUrl.myCollectList, page, 4);//获取我收藏的
        }
    }

    //处理请求结果
    @Override
    protected void progressResult(Message msg) {
        // Only code 4, the list reply, is handled; msg.obj carries the raw JSON text.
        switch (msg.what) {
            case 4:
                String jsonString = msg.obj.toString();
                parseJson(jsonString);
                break;
        }

    }

    private void parseJson(String jsonString) {
        try {
            LemonBubble.hide();
            if (commentType.equals("collect")) {
                // On refresh the old rows are cleared first, so the reply replaces the list; on
                // load-more they stay and the reply is appended.
                if (isrefresh) {
                    mToyAdapter.clear();
                }
                // Each reply replaces the bean, and getData's next count reads it.
                toyBean = GsonUtil.GsonToBean(jsonString, ToyBean.class);
                if (toyBean.info != null && !toyBean.info.isEmpty()) {
                    mToyAdapter.addAll(toyBean.info);
                    mRecyclerView.dismissSwipeRefresh();
                } else {
                    // An empty or missing info list marks the end of the data, so load-more stops.
                    mRecyclerView.showNoMore();
                    mRecyclerView.dismissSwipeRefresh();
                }
            } else {
                if (isrefresh) {
                    mAdapter.clear();
                }
                toyCommentListBean = GsonUtil.GsonToBean(jsonString, ToyCommentListBean.class);
                if (toyCommentListBean.info != null && !toyCommentListBean.info.isEmpty()) {
                    mAdapter.addAll(toyCommentListBean.info);
                    mRecyclerView.dismissSwipeRefresh();
                } else {
                    mRecyclerView.showNoMore();
                    mRecyclerView.dismissSwipeRefresh();
                }
            }

        } catch (Exception e) {
            // A failure while decoding or updating still dismisses the refresh indicator; rows
            // already cleared on refresh stay cleared.
            Log.e("ToyCommentList", "parse failed", e);
            mRecyclerView.dismissSwipeRefresh();
        }

    }


    //逻辑代码
    @Override
    protected void otherLogic() {


    }

    //设置监听
    @Override
    protected void setListener() {
        iv_comment_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the screen leads to onDestroy, which clears instance.
                finish();
            }
        });
    }
}
