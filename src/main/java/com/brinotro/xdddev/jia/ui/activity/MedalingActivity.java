/*
 * Lists medaling records filtered by a student id and a medal id, with pull-to-refresh for newer
 * entries and load-more for older ones. Every load starts in doRefresh, which lets only one run at
 * a time, records the kind of load in mRefreshingType and calls the server protocol.
 * refreshOnCompletion then starts reloadTask, which reads the rows from local storage into
 * tempItems on a task thread. reloadOnCompletion replaces or appends those rows in the adapter and
 * calls finishLoading, which releases the refreshing flag.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.os.Bundle;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.MedalDao;
import com.brinotro.xdddev.jia.dao.MedalingDao;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.Medal;
import com.brinotro.xdddev.jia.entity.Medaling;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.MedalProtocol;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.adapter.MedalingAdapter;
import com.brinotro.xdddev.jia.views.PullToRefreshListView;
import com.brinotro.xdddev.jia.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;

public class MedalingActivity extends BaseActivity {
    
    public static final int TYPE_STUDENTS_MEDALING = 1;
    public static final int TYPE_MEDAL_MEDALING = 2;
    
    /**
     * Kind of the running load, stored in mRefreshingType: none, entries newer than the first row,
     * entries older than the last row, or a full load.
     */
    private static final int TYPE_NOT_REFRESHING = 0;
    private static final int TYPE_FORWARD = 1;
    private static final int TYPE_BACKWARD = 2;
    private static final int TYPE_NORMAL = 3;
    
    /**
     * Guards only the refreshing flag; doRefresh sets it and finishLoading clears it.
     */
    private Object REFRESH_LOCK = new Object();
    private boolean refreshing = false;
    
    private int type;
    private String mUserId;
    private String mMedalId;
    private String mClassUserId;

    private PullToRefreshListView mListView;
    private MedalingAdapter mAdapter;
    private Integer mRefreshingType = TYPE_NOT_REFRESHING;
    private Boolean isHideFooterView = false;
    /**
     * Filled by reloadTask on its thread and consumed by reloadOnCompletion.
     */
    private List<Medaling> tempItems = new ArrayList<Medaling>();
    private TaskUtil.TaskThread mRunnerThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.medaling_activity);
        if (mInitViewFail) return;
        
        Bundle params = getIntent().getExtras();
        if (params == null) {
            throw new XddException(20000, "No extra.");
        }        
        type = params.getInt("com.brinotro.xdddev.jia.Type", -1);
        mUserId = params.getString("com.brinotro.xdd.medal_grid.student_id");
        mMedalId = params.getString("com.brinotro.xdd.medal_grid.medal_id");     
        mClassUserId = params.getString("com.brinotro.xdd.medal_grid.class_user_id");
   
        switch (type) { 
            case TYPE_STUDENTS_MEDALING:
                // The title is the student's full name or the medal's name, depending on type; any
                // other type throws.
                User user = UserDao.getUserByID(mUserId);
                curTitle = user.getFullName();
                break;
            
            case TYPE_MEDAL_MEDALING:
                Medal medal = MedalDao.getMedalById(mMedalId);
                curTitle = medal.name;    
                break;
                
            default:
                throw new XddException(20000, "No such type.");            
        }       
        // init titlebar
        TitleActionBar titlebar = (TitleActionBar) findViewById(R.id.title_bar);
        titlebar.setTitleActionBar(3,
                getString(R.string.common_back), 0, curTitle, null);
        titlebar.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {

            public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
                switch (clicked) {
                    case LEFT:
                        onBackPressed();
                        break;
               }
            }
        });
        
        mListView = (PullToRefreshListView) findViewById(R.id.medaling_list);
        
        mListView.setPullLoadEnable(true);
        mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            public void onRefresh() {
                long afterTime = -1;
                // Asks for entries newer than the first row; with an empty list afterTime stays -1
                // and the call becomes a full load.
                if (mAdapter.getCount() > 0) {
                    afterTime = mAdapter.getItem(0).createAt.getTimeInMillis();
                }
                doRefresh(afterTime, -1, -1);
            }
            public void onLoadMore() {
                loadMore();
            }
        });
        mAdapter = new MedalingAdapter(mUserId, mMedalId);
        mListView.setAdapter(mAdapter);
        // Initial full load; the progress bar is shown only if this call actually started a
        // protocol thread.
        if (doRefresh(-1, -1, -1) && mRunnerThread != null) {
            startProgressBar(R.string.medal_issuing_loading, mRunnerThread);
        }
    }
    
    private boolean doRefresh(long afterTime, long beforeTime, int count) {

        // Only one refresh runs at a time. A second request returns false without starting a
        // protocol or changing the running one's type.
        synchronized (REFRESH_LOCK) {
            if (refreshing) {
                return false;
            }
            refreshing = true;
        }

        // afterTime wins when both bounds are set; with neither, the load counts as TYPE_NORMAL.
        if (afterTime != -1) {
            mRefreshingType = TYPE_FORWARD;
        } else if (beforeTime != -1) {
            mRefreshingType = TYPE_BACKWARD;
        } else {
            mRefreshingType = TYPE_NORMAL;
        }

        MedalProtocol protocol = MedalProtocol.getUserMedalMedaling(mUserId, mMedalId, mClassUserId,
                afterTime, beforeTime, count);
        mRunnerThread = TaskUtil.executeProtocol(protocol, refreshOnCompletion);
        
        registerThread(mRunnerThread);
        
        return true;
    }

    /**
     * Asks for entries older than the last row shown; an empty list gives -1 and so a full load.
     */
    private void loadMore() {
        long beforeTime = -1;
        if (mAdapter.getCount() > 0) {
            beforeTime = mAdapter.getItem(mAdapter.getCount() - 1).createAt.getTimeInMillis();
        }
        doRefresh(-1, beforeTime, -1);
    }

    private AbstractTask reloadTask = new AbstractTask() {
        public void execute() throws Exception {
            switch (mRefreshingType) {
                case TYPE_FORWARD:
                case TYPE_NORMAL:
                    // Forward and full loads both reread the whole filtered list from storage, and
                    // the completion replaces the adapter's items with it.
                    tempItems = MedalingDao.getMedalingsByUserIdAndMedalId(mUserId, mMedalId);
                    int loadSizeForward = tempItems.size();
                    // Only a full load under 49 rows hides the footer, so a 30-row result leaves
                    // nothing older to load; forward loads never change the flag.
                    if (mRefreshingType == TYPE_NORMAL
                            && loadSizeForward < 49) {
                        isHideFooterView = true;
                    }
                    break;
                case TYPE_BACKWARD:
                    // -1 from the adapter means there is no anchor row, so tempItems becomes null
                    // and nothing is read.
                    long until = mAdapter.getLastDisplayedCreateAt();
                    if (until != -1) {
                        tempItems = MedalingDao.getMedalingsByUserIdAndMedalId(mUserId, mMedalId, until);
                        int loadSizeBackward = tempItems.size();
                        // A backward page under 49 rows counts as the end of the list, so the
                        // footer is hidden after appending.
                        if (loadSizeBackward < 49) {
                            isHideFooterView = true;
                        }
                    } else {
                        tempItems = null;
                    }
                    break;

                default:
                    break;
            }
        }
    };

    private TaskUtil.ProtocolCompletion reloadOnCompletion = new TaskUtil.ProtocolCompletion() {

        public void onComplete(int statusCode, XddException exception) {
            switch (mRefreshingType) {
                case TYPE_FORWARD:
                case TYPE_NORMAL:
                    mAdapter.setItems(tempItems);
                    break;
                case TYPE_BACKWARD:
                    mAdapter.appendItems(tempItems);
                    break;
                default:
                    break;
            }
            mAdapter.notifyDataSetChanged();
            if (isHideFooterView) {
                mListView.setPullLoadEnable(false);
            }
            finishLoading();

            // Reset only after the adapter update, because reloadTask and this completion both
            // read the kind.
            mRefreshingType = TYPE_NOT_REFRESHING;
            tempItems.clear();
        }
    };

    private TaskUtil.ProtocolCompletion refreshOnCompletion = new TaskUtil.ProtocolCompletion() {
        public void onComplete(int statusCode, XddException exception) {
            // The server call does not supply the rows shown; they come from the local reload that
            // follows. On failure no reload runs, so the flag is released here instead.
            if (statusCode == 0) {
                TaskUtil.TaskThread thread = TaskUtil.executeProtocol(reloadTask, reloadOnCompletion);
                registerThread(thread);
            } else {
                onException(statusCode, exception, -1);
                finishLoading();
                closeProgressBar();
            }
            mRunnerThread = null;
        }
    };

    /**
     * Stops both list indicators and frees the slot for the next doRefresh.
     */
    private void finishLoading() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        synchronized (REFRESH_LOCK) {
            refreshing = false;
        }
        closeProgressBar();
    }
}
