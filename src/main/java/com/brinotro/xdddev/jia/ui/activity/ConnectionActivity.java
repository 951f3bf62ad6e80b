/*
 * Lists the friends of the user named by the "userid" extra, or of the current account when the
 * extra is absent, in a ConnectionAdapter with a letter bar for jumping between initials. onCreate
 * shows the stored list at once through showLocal. fetch then asks the server and calls showLocal
 * again when the protocol completes, whatever the result. On the current user's own list, the
 * adapter's row buttons call listItemButtonOnClickHandle. A removal is confirmed in a dialog
 * first, then sendConnection posts a ConnectionAddOrRemoveProtocol, and a successful change starts
 * another fetch. Every background task is passed to registerThread.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.ConnectionAddOrRemoveProtocol;
import com.brinotro.xdddev.jia.protocol.ConnectionProtocol;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.adapter.ConnectionAdapter;
import com.brinotro.xdddev.jia.views.LettersSelectionBar;
import com.brinotro.xdddev.jia.views.TitleActionBar;

/**
 * A user's friends ("userid"), grouped by initial. On your own list, requests can be accepted or
 * rejected and friends removed; of another user only the friends in common with you are shown.
 */
public class ConnectionActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    /**
     * Request types given to ConnectionAddOrRemoveProtocol. sendConnection also uses them to pick
     * the progress text and the toast for the friend limit.
     */
    private static final int TYPE_REMOVE = 102;
    private static final int TYPE_ACCEPT = 103;
    private static final int TYPE_REJECT = 104;

    /**
     * The user whose friends are shown; it falls back to the current account id.
     */
    private String mUserId;
    /**
     * True for the current user's own list. It picks the title, the protocol, the empty text and
     * whether rows get buttons.
     */
    private boolean mSelf;
    private ConnectionAdapter mAdapter;
    private ListView mListView;
    private TextView mEmptyText;
    private View mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection);
        if (mInitViewFail) {
            return;
        }
        mUserId = getIntent().getStringExtra("userid");
        if (mUserId == null) {
            mUserId = AccountDao.getCurrentUserId();
        }
        mSelf = mUserId.equals(AccountDao.getCurrentUserId());

        curTitle = mSelf ? getString(R.string.contact_label_friends) : getString(R.string.connection_title_common_friends);
        TitleActionBar titleBar = (TitleActionBar) findViewById(R.id.connection_title);
        titleBar.setTitleActionBarListener(this);
        titleBar.setTitleActionBar(3, preTitle != null ? preTitle : getString(R.string.common_back), preTitlePicId,
                curTitle, null);

        mEmptyText = (TextView) findViewById(R.id.connection_empty);
        mProgress = findViewById(R.id.connection_progress);
        mListView = (ListView) findViewById(R.id.connection_list);
        mAdapter = new ConnectionAdapter(mUserId, this);
        // Buttons appear only on the own list, because only there can requests be answered or
        // friends removed.
        mAdapter.isDisplayBtn = mSelf;
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position for which the adapter returns no user is ignored instead of opening a
                // profile.
                User user = mAdapter.getUser(position);
                if (user != null) {
                    showUser(user.id);
                }
            }
        });

        LettersSelectionBar letters = (LettersSelectionBar) findViewById(R.id.connection_letters);
        letters.setOnLetterSelectedListener(new LettersSelectionBar.OnLetterSelectedListener() {
            @Override
            public void onLetterSelected(char l, int y) {
                // charIndexMap gives the list position for a letter. A letter with no entry leaves
                // the scroll position unchanged.
                Integer index = mAdapter.charIndexMap.get(l);
                if (index != null) {
                    mListView.setSelection(index);
                }
            }

            @Override
            public void onLetterUp(char l, int y) {
            }
        });

        // The stored data shows first, so the list is filled while the network request is still
        // running.
        showLocal();
        fetch();
    }

    /**
     * Reloads the adapter from local storage, then decides whether the empty text shows.
     */
    private void showLocal() {
        mAdapter.loadConnection();
        mAdapter.notifyDataSetChanged();
        if (mAdapter.getConnectionCount() == 0) {
            mEmptyText.setText(mSelf ? getString(R.string.connection_no_friends) : getString(R.string.no_common_friends));
            // The empty text stays hidden while the progress view is visible. The completion
            // handler hides progress before calling here, so an empty server result does show the
            // text.
            mEmptyText.setVisibility(mProgress.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        } else {
            mEmptyText.setVisibility(View.GONE);
        }
    }

    private void fetch() {
        ConnectionProtocol protocol;
        if (mSelf) {
            protocol = ConnectionProtocol.getMeConnectionProtocol();
        } else {
            // Of another user's friends only those shared with the current user can be listed.
            protocol = new ConnectionProtocol(mUserId, Boolean.FALSE);
        }
        // The completion handler sets this back to gone before redisplaying.
        mProgress.setVisibility(View.VISIBLE);
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, XddException e) {
                mProgress.setVisibility(View.GONE);
                // Codes other than 0 and 50000 are reported. showLocal runs in every case, so a
                // failed request still leaves the stored list on screen.
                if (code != 0 && code != 50000) {
                    onException(code, e, -1);
                }
                showLocal();
            }
        });
        registerThread(thread);
    }

    /**
     * The adapter's row buttons: type is 102 (remove), 103 (accept) or 104 (reject).
     */
    public void listItemButtonOnClickHandle(final String userid, final int type) {
        // Removal waits for the dialog's OK, while accept and reject are sent at once. Any other
        // type does nothing.
        if (type == TYPE_REMOVE) {
            new AlertDialog.Builder(this).setTitle(R.string.emotion_delete_title)
                    .setMessage(R.string.emotion_delete_message)
                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            sendConnection(userid, type);
                        }
                    }).setNegativeButton(R.string.common_cancel, null).show();
        } else if (type == TYPE_ACCEPT || type == TYPE_REJECT) {
            sendConnection(userid, type);
        }
    }

    /**
     * Posts one request for the given type. A blocking progress bar tied to the thread is closed
     * first thing in the completion handler.
     */
    private void sendConnection(String userid, final int type) {
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new ConnectionAddOrRemoveProtocol(userid, type),
                new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int code, XddException e) {
                        closeProgressBar();
                        if (code == 0) {
                            // Read again: a list fetched before the change may have stored the
                            // old state over it.
                            fetch();
                        } else if (code == 403 && type == TYPE_ACCEPT) {
                            Toast.makeText(ConnectionActivity.this, R.string.add_friend_limit, Toast.LENGTH_SHORT).show();
                        } else if (code != 50000) {
                            onException(code, e, -1);
                        }
                    }
                });
        registerThread(thread);
        // The thread is registered before the progress bar starts. The text reads "deleting" for a
        // removal and "processing" for accept or reject.
        startProgressBar(type == TYPE_REMOVE ? R.string.common_net_delete : R.string.common_processing, thread);
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        if (clicked == TitleActionBar.TitleButton.LEFT) {
            onBackPressed();
        }
    }
}
