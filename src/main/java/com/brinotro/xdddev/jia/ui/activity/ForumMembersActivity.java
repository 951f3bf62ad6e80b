/*
 * Lists a forum's members page by page in a pull-to-load list and opens a member's profile on tap.
 * A user who can manage the forum can also delete members through a long-press context menu.
 * getMembers runs ForumMembersProtocol in a background task and stores the page, the has-more flag
 * and the total in fields; its completion then pushes them into ForumMembersAdapter and the title.
 * Deletion removes the row locally and lowers the stored member count after the server confirms.
 * loadMore derives the next page number from how many rows the adapter already holds.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.ForumDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.ForumMembersProtocol;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.adapter.ForumMembersAdapter;
import com.brinotro.xdddev.jia.views.PullToRefreshListView;
import com.brinotro.xdddev.jia.views.TitleActionBar;

import java.util.List;

public class ForumMembersActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    /**
     * Page size for paged requests; loadMore divides the adapter count by it to pick the next
     * page.
     */
    private static final int DEFAULT_PAGE_SIZE = 25;

    private TitleActionBar mTitleBar;

    private PullToRefreshListView mListView;
    private ForumMembersAdapter mAdapter;
    private TextView mEmptyTextView;

    private String mForumId;
    /**
     * Starts true; each completed request overwrites it with the server's has-more flag, which
     * turns load-more on or off.
     */
    private boolean mHasMore = true;

    private List<User> mMembers;
    /**
     * Total reported by the server, not the number of loaded rows; deletion decrements it, and it
     * fills the second number in the title.
     */
    private int mMemberCount = 0;

    private boolean canEdit;

    /**
     * MAIN replaces the adapter contents and shows a progress bar; BACK appends without one.
     */
    private static enum Loader {
        MAIN, BEFORE, BACK;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_members_activity);

        mForumId = getIntent().getStringExtra("com.brinotro.xdddev.jia.String");
        if (mForumId == null || mForumId.length() <= 0) {
            finish();
        } else {
            Profile p = ProfileDao.getCurrent();
            // Only a current profile that can manage this forum gets the add-button mode and the
            // delete context menu.
            canEdit = (p != null && p.canManageForum(mForumId));

            // Placeholder title showing zero loaded and zero total until the first page arrives
            // and setLabels rewrites it.
            curTitle = getString(R.string.forum_members_title_format, 0, 0);
            mTitleBar = (TitleActionBar) findViewById(R.id.title_bar);
            mTitleBar.setTitleActionBar(canEdit ? 1 : 3,
                    preTitle, -1, curTitle, getString(R.string.forum_members_add));
            mTitleBar.setTitleActionBarListener(this);

            mEmptyTextView = (TextView) findViewById(R.id.forum_member_empty);
            mListView = (PullToRefreshListView) findViewById(R.id.forum_member_list);
            // Pull-down refresh is off and its callback is empty; only the bottom load-more
            // gesture fetches data.
            mListView.setPullRefreshEnable(false);
            mListView.setPullLoadEnable(true);
            mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                }
                @Override
                public void onLoadMore() {
                    loadMore();
                }
            });
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Positions include header rows, so those are subtracted; a position past the
                    // adapter's last row triggers the next page instead of opening a profile.
                    int pos = position - mListView.getHeaderViewsCount();
                    if (pos >= mAdapter.getCount()) {
                        loadMore();
                    } else {
                        ForumMembersAdapter.ForumMemberItem item = mAdapter.getItem(pos);
                        if (item != null) {
                            Intent intent = new Intent(ForumMembersActivity.this, UserProfileActivity.class);
                            intent.putExtra("com.brinotro.xdddev.jia.String", item.user.id);
                            startActivityWithTitle(intent, curTitle);
                        }
                    }
                }
            });
            if (canEdit) {
                // Without this registration a long press shows no menu, so viewers who cannot
                // manage the forum never see delete.
                registerForContextMenu(mListView);
            }

            mAdapter = new ForumMembersAdapter(this);
            mListView.setAdapter(mAdapter);
            // The first load asks for page 0 with 25 members and replaces any rows.
            getMembers(0, DEFAULT_PAGE_SIZE, Loader.MAIN);
        }

    }

    /**
     * Converts the menu's list position to an adapter index clamped to 0..count-1, or returns -1
     * when the menu info is not an AdapterContextMenuInfo. Example: with one header, position 0
     * gives -1, which is clamped to 0; with an empty adapter any position ends as -1, which the
     * caller treats as no row.
     */
    private int getItemPositionFromMenuItem(MenuItem item) {
        int pos = -1;
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            pos = info.position - mListView.getHeaderViewsCount();
            if (pos < 0) {
                pos = 0;
            } else if (pos >= mAdapter.getCount()) {
                pos = mAdapter.getCount() - 1;
            }
        } catch (ClassCastException e) {
            pos = -1;
        }
        return pos;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.forum_member_list && canEdit) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            if (info != null) {
                int pos = info.position - mListView.getHeaderViewsCount();
                if (pos < 0 || pos >= mAdapter.getCount()) {
                    return;
                }
                ForumMembersAdapter.ForumMemberItem item = mAdapter.getItem(pos);
                // Delete is offered only for members who cannot manage the forum themselves, or
                // for rows whose item or user is missing, so managers cannot be removed from here.
                if (item == null || item.user == null || (!item.user.canManageForum(mForumId))) {
                    menu.add(0, R.id.forum_members_menu_delete, 0, R.string.common_delete);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == R.id.forum_members_menu_delete) {
            // The row is looked up again from the menu info; a -1 index or a row without a user
            // leaves the item unhandled and returns false.
            final int pos = getItemPositionFromMenuItem(item);
            if (pos >= 0) {
                final ForumMembersAdapter.ForumMemberItem im = mAdapter.getItem(pos);
                if (im != null && im.user != null) {
                    removeUserFromForum(pos, im.user.id);
                    result = true;
                }
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Runs the delete request without a progress bar; position is the adapter index captured when
     * the menu item was chosen, and that row is removed only after a zero result code.
     */
    private void removeUserFromForum(final int position, String userId) {
        if (userId != null && userId.length() > 0) {
            ForumMembersProtocol p = ForumMembersProtocol.getDeleteMemberProtocol(mForumId, userId);
            TaskUtil.executeProtocol(p, new TaskUtil.ProtocolCompletion() {
                @Override
                public void onComplete(int resultCode, XddException exception) {
                    if (resultCode == 0) {
                        activityToast.show(R.string.forum_members_deleted, Toast.LENGTH_LONG);
                        mAdapter.removeItemAt(position);
                        // The total drops by one and is written back through ForumDao so the
                        // stored forum matches; the empty view and title are then refreshed.
                        mMemberCount--;
                        ForumDao.updateForumMemberCount(mForumId, mMemberCount);
                        setLabels();
                    } else {
                        // processing error code
                        if (resultCode == 404) {
                            // The codes 404, 403 and 400 get their own short toasts; any other
                            // code goes to the base class handler.
                            activityToast.show(R.string.forum_error_not_fount, Toast.LENGTH_SHORT);
                        } else if (resultCode == 403) {
                            activityToast.show(R.string.forum_error_permission_denied, Toast.LENGTH_SHORT);
                        } else if (resultCode == 400) {
                            activityToast.show(R.string.forum_error_parameter_error, Toast.LENGTH_SHORT);
                        } else {
                            onException(resultCode, exception, -1);
                        }
                    }
                }
            });
        }
    }

    private void startAddMemberActivity() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 70) {
            if (resultCode != RESULT_OK || data == null) {
                return;
            }
            // After a successful result for request 70, the list is reloaded as MAIN, which
            // replaces the rows, with page 0 and page size 0.
            getMembers(0, 0, Loader.MAIN);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        switch(clicked) {
        case LEFT:
            onBackPressed();
            break;
        case RIGHT:
            if (canEdit) {
                startAddMemberActivity();
            }
            break;
        default:
            break;
        }
    }

    private void loadMore() {
        // Pages are numbered from 0, as in the first load, and integer division picks the page: 50
        // loaded rows request page 2, and 30 rows request page 1.
        getMembers(mAdapter.getCount() / DEFAULT_PAGE_SIZE, DEFAULT_PAGE_SIZE, Loader.BACK);
    }

    /**
     * Shows the empty text instead of the list when no rows are loaded, and sets the title to
     * loaded rows against the total, e.g. 25 and 40.
     */
    private void setLabels() {
        if (mAdapter.getCount() == 0) {
            mEmptyTextView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        } else {
            mEmptyTextView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }

        curTitle = getString(R.string.forum_members_title_format, mAdapter.getCount(), mMemberCount);
        mTitleBar.setMiddleText(curTitle);
    }

    private void getMembers(final int page, final int pageSize, final Loader type) {
        // execute runs the protocol and copies its results into shared fields, and the completion
        // reads those fields afterwards, so they hold the results of the latest request to finish.
        TaskUtil.TaskThread tst = TaskUtil.executeProtocol(new AbstractTask() {
            @Override
            public void execute() throws Exception {
                ForumMembersProtocol p = ForumMembersProtocol.getMembersProtocol(mForumId, page, pageSize);
                p.execute();

                mMembers = p.getResultMembers();
                mHasMore = p.isResultHasMore();
                mMemberCount = p.getResultCount();
            }
        }, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int resultCode, XddException exception) {
                // closeProgressBar is called even for BACK loads, which started none; load-more is
                // set from mHasMore before the result code is checked, so a failed request keeps
                // the previous flag.
                closeProgressBar();
                mListView.setPullLoadEnable(mHasMore);
                if (resultCode == 0) {
                    mAdapter.addMemberList(mMembers, type == Loader.MAIN);
                    mAdapter.notifyDataSetChanged();
                    setLabels();
                } else {
                    onException(resultCode, exception, -1);
                }
                // Both list loading indicators are reset after either outcome.
                mListView.stopLoadMore();
                mListView.stopRefresh();
            }
        });
        // Only MAIN loads, the first fetch and the reload after an add, show a blocking progress
        // bar.
        if (type == Loader.MAIN) {
            startProgressBar(R.string.common_processing, tst);
        }
    }

}
