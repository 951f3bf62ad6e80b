/*
 * Shows a child's credit detail records in a pull-to-load list, with the child's father and mother
 * above it and a total-points figure fetched separately. onCreate resolves the child, mother and
 * father from the user id in the intent, sets up the title-bar type menu and the list, and starts
 * the first load. getPoint fetches the total over HTTP into tvPoints. getDailyPoints starts a
 * LoadDataTask, whose execute queries CreditsProtocol for the current type and page and whose
 * completion callback feeds the adapter. These paths share mType, mCurPage, mCleanData and
 * mIsLoadMore, so each caller sets them in a set order around getDailyPoints.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.CreditsDetailsData;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.newadd.NewUrls;
import com.brinotro.xdddev.jia.newadd.bean.PointsBean;
import com.brinotro.xdddev.jia.protocol.CreditsProtocol;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.activity.bases.MagicMenuBaseActivity;
import com.brinotro.xdddev.jia.ui.adapter.CreditsDetailsAdapter;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;
import com.brinotro.xdddev.jia.ui.widget.MagicMenu;
import com.brinotro.xdddev.jia.ui.widget.TitleBarPopupWindow;
import com.brinotro.xdddev.jia.util.GsonUtil;
import com.brinotro.xdddev.jia.views.PullToRefreshListView;
import com.brinotro.xdddev.jia.views.TitleActionBar;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

/**
 * 奖点明细
 */
public class CreditsDetailsActivity extends MagicMenuBaseActivity{
    //ui
    private TextView mTv_dadName;
    private ImageView mIv_dadIcn;
    private TextView mTv_momName;
    private ImageView mIv_momIcn;
    private RelativeLayout dadDesc;
    private RelativeLayout momDesc;
    private PullToRefreshListView mListView;
    private TextView mTv_none;
    private ImageView imageTrack;
    private CreditsDetailsAdapter mAdapter;
    private TaskUtil.TaskThread mLoadLocalDataTask;
    private TextView tvPoints;

    //data
    private String[] mCreditsType;
    private String kidUserId;
    private int DAD_FLAG = 1;
    private int MOM_FLAG = 2;
    private int KID_FLAG = 3;
    /**
     * Label-to-type lookup used when a menu item is picked; mMenuMap below is the reverse, used to
     * choose the first title from the type given in the intent.
     */
    private Map<String, Integer> mMenuDatasMap = new HashMap<String, Integer>();
    private Map<Integer, String> mMenuMap = new HashMap<Integer, String>();
    private ArrayList<CreditsDetailsData> mKidPointDatas = new ArrayList<CreditsDetailsData>();
    private String mUserID;
    private String momUserID;
    private String dadUserID;
    /**
     * Credit type sent to the query; initStringRes maps the values 1 to 5, and the intent extra
     * defaults it to 1.
     */
    private int mType;
    /**
     * Zero-based page number for the query: set to 0 on a type change, raised by onLoadMore, and
     * stepped back by one when a load-more fails or is interrupted.
     */
    private int mCurPage = 0;
    /**
     * Passed to setAdapterData with the fetched rows; when true, the completed load also scrolls
     * the list to the top and then resets the flag.
     */
    private boolean mCleanData = false;
    /**
     * True while a load-more request is in flight, so further pull events don't advance the page
     * again.
     */
    private boolean mIsLoadMore = false;
    private boolean mIsFromMyCredits = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.credits_details_activity);

        tvPoints = (TextView) findViewById(R.id.tv_points);
        getPoint();
        Bundle bundle = getIntent().getExtras();
        User kidUser = null;
        User momUser = null;
        User dadUser = null;
        if (bundle != null) {
            // A missing flag extra means type 1.
            mType = bundle.getInt("com.brinotro.xdddev.jia.flag", 1);
            mUserID = bundle.getString("com.brinotro.xdddev.jia.String");
            if(mUserID != null) {
                // The given user leads to the child through kidUserId, and the child record
                // supplies the mother and father ids.
                kidUserId = UserDao.getUserByID(mUserID).kidUserId;
                kidUser = UserDao.getUserByID(kidUserId);
                momUserID = kidUser.momUserId;
                dadUserID = kidUser.dadUserId;
                momUser = UserDao.getUserByID(momUserID);
                dadUser = UserDao.getUserByID(dadUserID);
            }
        }

        // All three stay null when the intent has no user id, and then the screen closes without
        // setting up any views.
        if (kidUser == null && momUser == null && dadUser == null) {
            this.finish();
        } else {
            initStringRes();
            mTitleActionBar = getTitleActionBar(R.id.point_details_title);
            // Title comes from the reverse map, e.g. type 5 gives the label at index 1; a type
            // outside 1 to 5 finds no label.
            if (mType > 0) {
                curTitle = mMenuMap.get(mType);
            }

            if (mTitleActionBar == null) {
                mTitleActionBar = (TitleActionBar)findViewById(R.id.point_details_title);
            }
            mTitleActionBar.setTitleActionBar(1, getString(R.string.common_back), preTitlePicId, curTitle, getString(R.string.menu_kid_scoreboard));
            initTitleMenu(R.id.point_details_title, mCreditsType,  new TitleBarPopupWindow.MenuItemOnClickListener(){

                @Override
                public void onClick(MagicMenu parent, String item, int position) {
                    String titleName = mCreditsType[position];
                    if( !TextUtils.isEmpty(titleName)) {
                        curTitle = titleName;
                        mType = mMenuDatasMap.get(curTitle);
                        mTitleActionBar.setMiddleText(titleName);
                        mCurPage = 0;
                        // Type 1 shows a single page, so pull-to-load is turned off for it.
                        if (mType == 1) {
                            mListView.setPullLoadEnable(false);
                        } else {
                            mListView.setPullLoadEnable(true);
                        }
                        getDailyPoints();
                        // Set after getDailyPoints because that call clears the flag when it
                        // interrupts a running load; setting it afterwards makes the new load
                        // replace the rows.
                        mCleanData = true;
                    }
                }
            }, 0);
            mTitleActionBar.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {

                @Override
                public void onActionButtonClicked(TitleActionBar.TitleButton button) {
                    if (button == TitleActionBar.TitleButton.LEFT) {
                        onBackPressed();
                    } else if (button == TitleActionBar.TitleButton.MIDDLE) {
                        mTitleActionBar.showMenu();
                    } else if (button == TitleActionBar.TitleButton.RIGHT) {
                        Intent intent = new Intent(CreditsDetailsActivity.this, CreditsActivity.class);
                        // Opens the credits list for the current profile's clsUserId.
                        intent.putExtra("com.brinotro.xdddev.jia.String", ProfileDao.getCurrent().clsUserId);
                        startActivityWithTitle(intent, curTitle, curTitlePicId);
                        mTitleActionBar.hideMenu();
                    }
                }
            });

            imageTrack = (ImageView) findViewById(R.id.credits_details_track);
            dadDesc = (RelativeLayout) findViewById(R.id.point_detail_desc_dad);
            momDesc = (RelativeLayout) findViewById(R.id.point_detail_desc_mom);
            mTv_dadName = (TextView) findViewById(R.id.point_detail_user_name_dad);
            mIv_dadIcn = (ImageView) findViewById(R.id.point_detail_user_icn_dad);
            mTv_momName = (TextView) findViewById(R.id.point_detail_user_name_mom);
            mIv_momIcn = (ImageView) findViewById(R.id.point_detail_user_icn_mom);
            if (mIsFromMyCredits) {
                dadDesc.setVisibility(View.GONE);
                momDesc.setVisibility(View.GONE);
            } else {
                if (dadUser != null) {
                    ImageLoader.loadUserIcon(mIv_dadIcn, this, dadUser);
                    EmotionManager.dealContent(mTv_dadName, dadUser.getFullName());
                }
                if (momUser != null) {
                    ImageLoader.loadUserIcon(mIv_momIcn, this, momUser);
                    EmotionManager.dealContent(mTv_momName, momUser.getFullName());
                }
                dadDesc.setVisibility(View.VISIBLE);
                momDesc.setVisibility(View.VISIBLE);

            }

            mTv_none = (TextView) findViewById(R.id.point_detail_none_record);
            mListView = (PullToRefreshListView) findViewById(R.id.point_details_list);
            mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener(){

                @Override
                public void onRefresh() {
                }

                @Override
                public void onLoadMore() {
                    //获取更多数据
                    if (!mIsLoadMore) {
                        // Requests the next page; mIsLoadMore blocks repeat requests until the
                        // completion callback or an interruption clears it.
                        mCurPage ++;
                        getDailyPoints();
                        mIsLoadMore = true;
                    }
                }
            });
            mAdapter = new CreditsDetailsAdapter();

            mListView.setAdapter(mAdapter);
            mListView.setPullRefreshEnable(false);

            if (mType == 1) {
                mListView.setPullLoadEnable(false);
            } else {
                mListView.setPullLoadEnable(true);
            }
            // The first load replaces the adapter's contents and scrolls to the top.
            mCleanData = true;
            getDailyPoints();
        }
    }

    private void getPoint() {
        // Sends the account's Authorization header; the request is tagged with this activity.
        OkHttpUtils.get(NewUrls.NEW_GET_POINTS).headers("Authorization", AccountDao.getAuthHeader()).tag(this).execute(new StringCallback() {
            @Override
            public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                // The total is shown only for an HTTP 200 reply, and a reply that fails to parse
                // leaves the text unchanged.
                if(response != null && response.code() == 200){
                    try{
                        PointsBean pointsBean = GsonUtil.GsonToBean(s, PointsBean.class);
                        tvPoints.setText(pointsBean.totalPoints+"");
                    }catch (Exception e){

                    }
                }
            }
        });
    }

    private void getDailyPoints() {
        // Before starting a new load, a still-running one is interrupted and its effects are
        // undone: a pending load-more takes mCurPage back one (never below 0) and mCleanData is
        // cleared.
        if (mLoadLocalDataTask != null && mLoadLocalDataTask.isAlive() && !mLoadLocalDataTask.isCancelled()) {
            mLoadLocalDataTask.interrupt();
            if (mIsLoadMore) {
                mIsLoadMore = false;
                mCurPage = mCurPage > 0 ? mCurPage - 1 : 0;
            }
            if (mCleanData) {
                mCleanData = false;
            }
        }
        LoadDataTask loadTask = new LoadDataTask();
        mLoadLocalDataTask = TaskUtil.executeProtocol(loadTask, loadTask.mOnDataLoadDone);
        registerThread(mLoadLocalDataTask);

        startProgressBar(R.string.main_menu_processing_loading, mLoadLocalDataTask);

    }

    private class LoadDataTask extends AbstractTask {

        @Override
        public void execute() throws Exception {
            // Queries by child id, current type and page; the last argument is -1.
            CreditsProtocol kidProtocol = CreditsProtocol.getParentCreditsDetails(kidUserId, mType, mCurPage, -1);
            kidProtocol.execute();
            // The result goes into a field that the completion callback reads on completion.
            mKidPointDatas = kidProtocol.getkidCreditsData();

        }

        public TaskUtil.ProtocolCompletion mOnDataLoadDone = new TaskUtil.ProtocolCompletion() {

            @Override
            public void onComplete(int taskId, XddException e) {
                // A load interrupted by getDailyPoints for a newer one shows nothing and leaves
                // the flags to the newer load.
                if (taskId == 50000 && !mLoadLocalDataTask.isCancelled()) {
                    return;
                }
                if (e != null) {
                    // A failed load-more returns the page counter to the last page that loaded,
                    // e.g. a failed request for page 2 leaves mCurPage at 1, so the next pull asks
                    // for page 2 again.
                    if (mIsLoadMore) {
                        mIsLoadMore = false;
                        mCurPage = mCurPage > 0 ? mCurPage - 1 : 0;
                    }
                    closeProgressBar();
                    onException(taskId, e, -1);
                    return;
                }
                mAdapter.setAdapterData(mKidPointDatas, mCleanData);
                // With rows, the list, parent headers and track image show; with none, only the
                // empty-record text shows.
                if (mAdapter.getCount() > 0) {
                    mTv_none.setVisibility(View.GONE);
                    dadDesc.setVisibility(View.VISIBLE);
                    momDesc.setVisibility(View.VISIBLE);
                    imageTrack.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.VISIBLE);
                } else {
                    mTv_none.setVisibility(View.VISIBLE);
                    dadDesc.setVisibility(View.GONE);
                    momDesc.setVisibility(View.GONE);
                    imageTrack.setVisibility(View.GONE);
                    mListView.setVisibility(View.GONE);
                }
                // Fewer than 10 rows is taken as the last page, e.g. 7 rows turns pull-to-load
                // off, while 10 or more turns it on again for every type except 1.
                if (mKidPointDatas.size() < 10) {
                    mListView.setPullLoadEnable(false);
                } else {
                    //类型1只显示一页
                    if (mType != 1) {
                        mListView.setPullLoadEnable(true);
                    }
                }
                mAdapter.notifyDataSetChanged();
                if (mCleanData) {
                    mCleanData = false;
                    mListView.setSelection(0);
                }
                if (mIsLoadMore) {
                    mIsLoadMore = false;
                }
                closeProgressBar();
                // Empties the fetched list after the adapter has been updated; execute assigns the
                // field again on the next load.
                mKidPointDatas.clear();

            }

        };
    }

    /**
     * Builds both maps from credits_detail_array: index 0 with type 1, 1 with 5, 2 with 4, 3 with
     * 3, 4 with 2; the array needs at least five entries.
     */
    private void initStringRes() {
        mCreditsType = XddApp.context.getResources().getStringArray(R.array.credits_detail_array);
        mMenuDatasMap.put(mCreditsType[0], 1);
        mMenuMap.put(1, mCreditsType[0]);
        mMenuDatasMap.put(mCreditsType[1], 5);
        mMenuMap.put(5, mCreditsType[1]);
        mMenuDatasMap.put(mCreditsType[2], 4);
        mMenuMap.put(4, mCreditsType[2]);
        mMenuDatasMap.put(mCreditsType[3], 3);
        mMenuMap.put(3, mCreditsType[3]);
        mMenuDatasMap.put(mCreditsType[4], 2);
        mMenuMap.put(2, mCreditsType[4]);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void startWebViewActivity() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("com.brinotro.xdddev.jia.flag", 2);
        startActivityWithTitle(intent, curTitle, curTitlePicId);
    }
}
