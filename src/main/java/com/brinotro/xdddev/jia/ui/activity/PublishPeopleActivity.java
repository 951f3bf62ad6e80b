/*
 * Shows a multiple-choice list of the kid's user, when it is stored locally, followed by the
 * current user's connected friends. The chosen ids are kept in mSelected, apart from the rows.
 * They start from the "people" extra or the saved state and are checked again on the rows whenever
 * the list is rebuilt. Background protocols refresh the friends and, when it is missing, the kid's
 * user, and each success rebuilds the list. OK returns a copy of the selection.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.ConnectionDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.Connection;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.ConnectionProtocol;
import com.brinotro.xdddev.jia.protocol.ProfileProtocol;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the people a note is "with": the parent's kid, whose growth record then holds the note,
 * and the friends. Takes and returns their ids in "people"; "ENTRY_WITH" goes
 * back as it came.
 */
public class PublishPeopleActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    /**
     * Row i of the adapter is mUsers.get(i); both are refilled together in showFriends.
     */
    private final List<User> mUsers = new ArrayList<User>();
    /**
     * Holds ids rather than positions, so it survives rebuilds that move rows. It may hold ids of
     * people not listed.
     */
    private final ArrayList<String> mSelected = new ArrayList<String>();
    private ArrayAdapter<String> mAdapter;
    private ListView mListView;
    private TextView mEmptyText;
    private TitleActionBar mTitleBar;
    private boolean mEntryWith;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_people);
        if (mInitViewFail) {
            return;
        }
        ArrayList<String> people = getIntent().getStringArrayListExtra("people");
        // Saved state wins over the intent extra, so a recreated screen keeps the changes made so
        // far.
        if (savedInstanceState != null && savedInstanceState.getStringArrayList("people") != null) {
            people = savedInstanceState.getStringArrayList("people");
        }
        if (people != null) {
            mSelected.addAll(people);
        }
        mEntryWith = getIntent().getBooleanExtra("ENTRY_WITH", false);

        curTitle = getString(R.string.publish_set_with);
        mTitleBar = (TitleActionBar) findViewById(R.id.publish_people_title);
        mTitleBar.setTitleActionBarListener(this);
        // Cancel on the left just goes back; OK on the right returns the selection.
        mTitleBar.setTitleActionBar(1, getString(R.string.common_cancel), 0, curTitle, getString(R.string.common_ok));

        mEmptyText = (TextView) findViewById(R.id.publish_people_empty);
        mListView = (ListView) findViewById(R.id.publish_people_list);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, new ArrayList<String>());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Keeps mSelected in step with the row's new check state. The contains test keeps
                // an id from being added twice.
                String userId = mUsers.get(position).id;
                if (mListView.isItemChecked(position)) {
                    if (!mSelected.contains(userId)) {
                        mSelected.add(userId);
                    }
                } else {
                    mSelected.remove(userId);
                }
                updateTitle();
            }
        });

        // Shows the locally stored people at once, before the protocols finish.
        showFriends();
        TaskUtil.ProtocolCompletion completion = new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, XddException e) {
                // On success the list is rebuilt. Errors are reported only while nothing is
                // listed, and never for code 50000.
                if (code == 0) {
                    showFriends();
                } else if (code != 50000 && mUsers.isEmpty()) {
                    onException(code, e, -1);
                }
            }
        };
        registerThread(TaskUtil.executeProtocol(ConnectionProtocol.getMeConnectionProtocol(), completion));
        // The kid's user is stored only once a timeline has fetched it: fetched here when missing.
        Profile profile = ProfileDao.getCurrent();
        if (profile != null && profile.kidUserId != null && profile.kidUserId.length() > 0
                && UserDao.getUserByIdIfExist(profile.kidUserId) == null) {
            // Shares the same completion, so fetching the kid also rebuilds the list.
            registerThread(TaskUtil.executeProtocol(ProfileProtocol.getXrepProtocol(profile.kidUserId), completion));
        }
    }

    private void showFriends() {
        mUsers.clear();
        List<String> names = new ArrayList<String>();
        Profile profile = ProfileDao.getCurrent();
        // The kid, when known, always takes the first row.
        User kid = profile != null && profile.kidUserId != null ? UserDao.getUserByIdIfExist(profile.kidUserId) : null;
        if (kid != null) {
            mUsers.add(kid);
            names.add(kid.getMemoName());
        }
        for (Connection c : ConnectionDao.getConnectedConnections(AccountDao.getCurrentUserId())) {
            User user = UserDao.getUserByIdIfExist(c.friendId);
            // Friends not stored locally are skipped, and so is the secretary account.
            if (user != null && !AccountDao.secretaryId.equals(user.id)) {
                mUsers.add(user);
                names.add(user.getMemoName());
            }
        }
        mAdapter.clear();
        mAdapter.addAll(names);
        mAdapter.notifyDataSetChanged();
        // Restores the check marks from the ids, since positions may have changed in the rebuild.
        for (int i = 0; i < mUsers.size(); i++) {
            mListView.setItemChecked(i, mSelected.contains(mUsers.get(i).id));
        }
        mEmptyText.setText(R.string.connection_no_friends);
        // The empty message shows only when neither the kid nor any friend is listed.
        mEmptyText.setVisibility(mUsers.isEmpty() ? View.VISIBLE : View.GONE);
        updateTitle();
    }

    private void updateTitle() {
        // E.g. two people chosen shows curTitle followed by "(2)"; none shows curTitle alone.
        mTitleBar.setMiddleText(mSelected.isEmpty() ? curTitle : curTitle + "(" + mSelected.size() + ")");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the ids so onCreate can restore them in place of the intent extra.
        outState.putStringArrayList("people", mSelected);
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        switch (clicked) {
            case LEFT:
                onBackPressed();
                break;
            case RIGHT:
                Intent data = new Intent();
                // Sends a copy, so the result does not share the list this activity keeps.
                data.putStringArrayListExtra("people", new ArrayList<String>(mSelected));
                // Returns the ENTRY_WITH flag exactly as it arrived.
                data.putExtra("ENTRY_WITH", mEntryWith);
                setResult(RESULT_OK, data);
                finish();
                break;
            default:
                break;
        }
    }
}
