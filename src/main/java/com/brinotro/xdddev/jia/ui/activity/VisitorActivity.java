/*
 * Lists the users who visited or liked one note, loaded page by page from the server. onCreate
 * finds the note in NoteDao by its id and closes if it is absent. It then titles the screen with
 * the count from the extras and calls getVisitor. The list's load-more callback, and taps past the
 * last item, call getVisitor again. getVisitor runs a VisitorProtocol on a task thread and appends
 * the results to mGetVisitors, and its completion callback copies that list into the adapter. A
 * LOCK-guarded isLoading flag ensures only one request is in flight at a time.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.NoteDao;
import com.brinotro.xdddev.jia.entity.Note;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.VisitorProtocol;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.adapter.VisitorAdapter;
import com.brinotro.xdddev.jia.views.PullToRefreshListView;
import com.brinotro.xdddev.jia.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示 Visitor 列表的 Activity.
 * 
 */
public class VisitorActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    /**
     * Divisor that turns the number of loaded users into the page requested next; for example, 250
     * loaded gives page 2.
     */
    private static final int DEFAULT_PAGE_SIZE = 100;

    /**
     * Static, so one lock is shared by every instance. It guards only isLoading.
     */
    private static final Object LOCK = new Object();

    /**
     * All results so far. The task thread writes them, and the completion callback copies them
     * into the adapter.
     */
    private final List<VisitorProtocol.Visitor> mGetVisitors = new ArrayList<VisitorProtocol.Visitor>();

    private VisitorAdapter mAdapter;

    private PullToRefreshListView mListView;

    private String mNoteId;

    private Note mNote;

    private int mType;

    /**
     * Taken from protocol.hasNextPage after each successful load, and used to enable or disable
     * load-more.
     */
    private boolean mHasMore;

    private boolean isLoading = false;

    private TitleActionBar mTitleActionBar;

    /**
     * Only the count matching mType is filled from the extras. It is used only in the title.
     */
    private int visitsCount = 0;

    private int likersCount = 0;

    public static final int TYPE_VISITORS = 1;

    public static final int TYPE_LIKERS = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visitor_activity);
        if (mInitViewFail) {
            return;
        }
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mNoteId = bundle.getString("com.brinotro.xdddev.jia.String");
            mNote = NoteDao.getNoteByID(mNoteId);
            // Defaults to TYPE_VISITORS. Any other value is treated as likers for the count and
            // title.
            mType = bundle.getInt("com.brinotro.xdddev.jia.Type", TYPE_VISITORS);
            if (mType == TYPE_VISITORS) {
                visitsCount = bundle.getInt("com.brinotro.xdddev.jia.Int", 0);
            } else {
                likersCount = bundle.getInt("com.brinotro.xdddev.jia.Int", 0);
            }
        }
        if (mNote == null) {
            finish();
            return;
        }
        if (mType == TYPE_VISITORS) {
            String visitedCounts = getString(R.string.visitor_title_visitors);
            curTitle = String.format(visitedCounts, visitsCount);
        }else {
            String visitedCounts = getString(R.string.visitor_title_likers);
            curTitle = String.format(visitedCounts, likersCount);
        }
        mTitleActionBar = (TitleActionBar) findViewById(R.id.visitor_list_title);
        mTitleActionBar.setTitleActionBarListener(this);
        mTitleActionBar.setTitleActionBar(3, getResources().getString(
                R.string.common_back), 0, curTitle, null);
        mListView = (PullToRefreshListView) findViewById(R.id.visitor_list);
        // Pull-to-refresh is off and its callback is empty; only load-more fetches data.
        mListView.setPullRefreshEnable(false);
        mListView.setPullLoadEnable(true);
        mHasMore = true;
        mAdapter = new VisitorAdapter(this);
        mListView.setAdapter(mAdapter);
        setListeners();
        getVisitor();
    }

    private void setListeners() {
        mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // 下拉刷新 //
            }

            @Override
            public void onLoadMore() {
                VisitorActivity.this.getVisitor();
            }

        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions include header rows, so these are subtracted. A position at or
                // past the adapter's count, such as a footer, starts another load instead.
                position -= mListView.getHeaderViewsCount();
                if (position >= mAdapter.getCount()) {
                    VisitorActivity.this.getVisitor();
                    return;
                }
                VisitorProtocol.Visitor visitor = mAdapter.getItem(position);
                Intent intent = new Intent(VisitorActivity.this, UserProfileActivity.class);
                // A null item still opens the profile screen, just without a user id.
                if (visitor != null) {
                    intent.putExtra("com.brinotro.xdddev.jia.String", visitor.userId);
                }
                startActivityWithTitle(intent, curTitle, curTitlePicId);
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        switch (clicked) {
            case LEFT:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    private void getVisitor() {
        // Check-and-set under the lock stops two calls from both starting a request. Every
        // completion callback clears the flag at its end.
        synchronized (LOCK) {
            if (isLoading) {
                return;
            }
            isLoading = true;
        }
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {
            @Override
            public void execute() throws Exception {
                VisitorProtocol protocol;
                // The page is the loaded count divided by 100: 0 loaded asks for page 0, and 100
                // loaded asks for page 1. For any other type, no request is made.
                if (mType == TYPE_VISITORS) {
                    protocol = VisitorProtocol.getVisitorProtocol(mNoteId, mGetVisitors.size()
                            / DEFAULT_PAGE_SIZE);
                } else if (mType == TYPE_LIKERS) {
                    protocol = VisitorProtocol.getLikedProtocol(mNoteId, mGetVisitors.size()
                            / DEFAULT_PAGE_SIZE);
                } else {
                    return;
                }
                protocol.execute();
                // While fewer than 100 users are loaded, page 0 is requested again and the list is
                // cleared first. For example, with 37 loaded, the result replaces those 37 instead
                // of duplicating them.
                if (mGetVisitors.size() / DEFAULT_PAGE_SIZE == 0) {
                    mGetVisitors.clear();
                }
                mGetVisitors.addAll(protocol.getVisitors());
                mHasMore = protocol.hasNextPage();
            }

        }, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, XddException exception) {
                closeProgressBar();
                switch (code) {
                    case 0:
                        mListView.setPullLoadEnable(mHasMore);
                        // The adapter receives a copy, so later appends on the task thread do not
                        // change its data.
                        mAdapter.loadVisitors(new ArrayList<VisitorProtocol.Visitor>(mGetVisitors));
                        mAdapter.notifyDataSetChanged();
                        mListView.stopLoadMore();
                        break;
                    case 404:
                        // Code 404 removes the note from local storage and closes the screen.
                        NoteDao.deleteNoteById(mNoteId);
                        finish();
                        break;
                    case 50000:
                        mListView.stopLoadMore();
                        break;
                    default:
                        // For other failures, when nothing is shown yet, the list falls back to
                        // the user ids stored on the local Note. The second Visitor argument is 4
                        // for likers and -1 for visitors.
                        if (mAdapter.getCount() <=0) {
                            List<VisitorProtocol.Visitor> visitors = new ArrayList<VisitorProtocol.Visitor>();
                            if (mType == TYPE_LIKERS) {
                                List<String> likedUsers = mNote.likedUsers;
                                for ( String u : likedUsers ) {
                                    visitors.add(new VisitorProtocol.Visitor(u, 4));
                                }
                            }else if (mType == TYPE_VISITORS) {
                                List<String> noteVisitors = mNote.visits;
                                for ( String u : noteVisitors ) {
                                    visitors.add(new VisitorProtocol.Visitor(u, -1));
                                }
                            }
                            mAdapter.loadVisitors(visitors);
                            mAdapter.notifyDataSetChanged();
                        }
                        mListView.stopLoadMore();

                        break;
                }
                // Cleared in every branch, including 404, so the next load-more can run.
                synchronized (LOCK) {
                    isLoading = false;
                }
            }
        });
        registerThread(thread);
    }

}
