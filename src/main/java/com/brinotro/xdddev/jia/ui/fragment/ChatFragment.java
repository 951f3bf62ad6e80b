/*
 * Shows the user's chat list, with pull-to-refresh, a search mode and long-press deletion.
 * onResume either fetches the profile from the server first or calls loadLocalChats directly.
 * loadLocalChats runs a LoadDataTask in the background, which builds the full list or filters it
 * by the search text, depending on the shared mStatus. The task's completion updates the adapter
 * and, when asked, chains into refreshChats. refreshChats requests unread counts from the server
 * and then reloads local data without calling the server again. REQUEST_LOCK and isRequest allow
 * only one unread request at a time, and mLoadLocalDataTask holds the latest load so a newer one
 * can interrupt it.
 */
package com.brinotro.xdddev.jia.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.ChatDao;
import com.brinotro.xdddev.jia.dao.ChatEntryDao;
import com.brinotro.xdddev.jia.dao.ChatExtraDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.Chat;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.ChatProtocol;
import com.brinotro.xdddev.jia.protocol.ProfileProtocol;
import com.brinotro.xdddev.jia.protocol.UnreadProtocol;
import com.brinotro.xdddev.jia.protocol.UserProtocol;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseFragment;
import com.brinotro.xdddev.jia.ui.activity.ChatEntryActivity;
import com.brinotro.xdddev.jia.ui.activity.ChatWithActivity;
import com.brinotro.xdddev.jia.ui.adapter.ChatListAdapter;
import com.brinotro.xdddev.jia.ui.widget.LabelView;
import com.brinotro.xdddev.jia.ui.widget.ProgressView;
import com.brinotro.xdddev.jia.views.PullToRefreshListView;
import com.brinotro.xdddev.jia.views.SearchBar;

import java.util.List;

public class ChatFragment extends BaseFragment {

    /**
     * These are the two values of mStatus: search callbacks set it, and LoadDataTask reads it when
     * it runs to choose between building the full list and filtering it.
     */
    private static final int STATUS_SEARCH = 1;
    private static final int STATUS_NORMAL = 2;

    private PullToRefreshListView mChatListView;
    private ChatListAdapter mAdapter;
    /**
     * Holds the most recent load thread, so the next loadLocalChats call can interrupt it before
     * starting another.
     */
    private TaskUtil.TaskThread mLoadLocalDataTask;

    private Profile mProfile;
    private User mClassUser;

    private SearchBar mSearchBar;
    private int mStatus = STATUS_NORMAL; //默认状态是正常状态
    private String mSearchText;//搜索文字

    private TextView mTextListEmpty;

    private ProgressView mProgressBar;
    /**
     * Stays true until the first loadLocalChats call, which shows the progress bar once;
     * finishLoading reads it so the empty-list text is not shown before any load has begun.
     */
    private boolean isFirstFlag = true;

    /**
     * Guards isRequest, which pull-to-refresh, updateUnread and load completions all reach through
     * refreshChats.
     */
    private final Object REQUEST_LOCK = new Object();
    private boolean isRequest = false;

    public static ChatFragment newInstance() {
        return new ChatFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.chat_fragment, container, false);

        mProgressBar = (ProgressView) rootView.findViewById(R.id.progress_bar);

        mProfile = ProfileDao.getCurrent();
        // When there is no current profile, mClassUser stays null and getClassTeachers does
        // nothing.
        mClassUser = mProfile == null ? null : UserDao.getUserByID(mProfile.clsUserId);

        mSearchBar = (SearchBar) rootView.findViewById(R.id.search_bar);
        mSearchBar.setSearchAction(new SearchBar.SearchAction() {
            @Override
            public void doSearch(String text) throws Exception {
                // doSearch only records the mode and text; the list is reloaded later, when
                // onSearchDone reports code 0.
                mStatus = STATUS_SEARCH;
                mSearchText = text;
                // Pull refresh is turned off while search results are shown and turned on again
                // when the search is canceled.
                mChatListView.setPullRefreshEnable(false);
            }

            @Override
            public void onSearchCanceled() {
                mStatus = STATUS_NORMAL;
                //重新获取本地数据，切换到正常状态
                loadLocalChats(false);
                mChatListView.setPullRefreshEnable(true);
            }

            @Override
            public void onSearchDone(int code, XddException exception, String searchText) {
                if (code == 0) {
                    /**
                     * 获取本地聊天列表，但不重新向服务器请求
                     */
                    loadLocalChats(false);
                } else {
                    // In search mode a failed search is reported and the list is left as it was.
                    onException(code, exception, -1);
                }
            }
        });

        LabelView labelCreateChat = (LabelView) rootView.findViewById(R.id.chat_add);
        labelCreateChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createChat();
            }
        });

        mAdapter = new ChatListAdapter(getBaseActivity(), getBaseActivity());
        mChatListView = (PullToRefreshListView) rootView.findViewById(R.id.chat_list_listView);
        mChatListView.setPullRefreshEnable(true);
        // Only pull-to-refresh is used; onLoadMore below is empty.
        mChatListView.setPullLoadEnable(false);
        mChatListView.setAdapter(mAdapter);
        mChatListView.setOnItemClickListener(new ChatListItemClickListener());
        mChatListView.setOnItemLongClickListener(new ChatListItemLongClickListener());
        mChatListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the event unconsumed, so the list still scrolls and
                // handles clicks after the keyboard is hidden.
                hideSoftKeyBar();
                return false;
            }
        });
        mChatListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refreshChats();
            }

            @Override
            public void onLoadMore() {
                //默认不加载更多
            }
        });

        mTextListEmpty = (TextView) rootView.findViewById(R.id.chat_list_empty_desc);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mSearchBar.isSearching()) {
            mSearchBar.stopSearching();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no stored profile it is fetched first; updateProfile then loads chats with a server
        // refresh, the same as the else branch.
        if (ProfileDao.getCurrent() == null) {
            updateProfile();
        } else {
            loadLocalChats(true);
        }
    }

    /**
     * 创建会话
     */
    public void createChat() {
        Intent intent = new Intent(getBaseActivity(), ChatWithActivity.class);
        intent.putExtra("com.brinotro.xdddev.jia.Type", 1);
        startActivity(intent);
    }

    private void finishLoading() {
        mChatListView.stopRefresh();
        mChatListView.stopLoadMore();
        // After a load, an adapter with 0 items swaps the list for the empty text. On the first
        // call (isFirstFlag still true), for example when a profile fetch fails before any load
        // starts, the list stays visible instead.
        if (!isFirstFlag && mAdapter.getCount() == 0) {
            mTextListEmpty.setVisibility(View.VISIBLE);
            mChatListView.setVisibility(View.GONE);
        } else {
            mTextListEmpty.setVisibility(View.GONE);
            mChatListView.setVisibility(View.VISIBLE);
        }
    }

    private void getClassTeachers() {
        if (mClassUser != null) {
            // The thread is registered with the base fragment, like every other tracked request
            // here.
            TaskUtil.TaskThread thread = TaskUtil.executeProtocol(UserProtocol.getOrgTeacherProtocol(mClassUser.id), new TaskUtil.ProtocolCompletion() {
                @Override
                public void onComplete(int errorCode, XddException exception) {
                    if (errorCode == 0) {

                    } else {
                        onException(errorCode, exception, -1);
                    }
                }
            });
            registerThread(thread);
        }

    }

    private void updateProfile() {
        TaskUtil.executeProtocol(ProfileProtocol.getFetchProtocol(), new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int errorCode, XddException exception) {
                if (errorCode == 0) {
                    loadLocalChats(true);
                } else {
                    onException(errorCode, exception, -1);
                    // No load was started on this path, so the progress bar and refresh spinner
                    // are closed here.
                    onLoadFinished();
                }
            }
        });
    }

    private void refreshChats() {

        // Checking and setting isRequest inside one lock stops two callers from both starting a
        // request; the second caller returns, and its refresh is dropped rather than queued.
        synchronized (REQUEST_LOCK) {
            if (isRequest) {
                return;
            }
            isRequest = true;
        }

        TaskUtil.executeProtocol(new UnreadProtocol(), new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int errorCode, XddException exception) {
                if (errorCode == 0) {
                    // Reloads with false so the load's completion does not call refreshChats again
                    // and loop.
                    loadLocalChats(false);
                } else {
                    onLoadFinished();
                }
                // The flag is cleared after either outcome so a later refresh can run.
                synchronized (REQUEST_LOCK) {
                    isRequest = false;
                }
            }
        });
    }

    private class LoadDataTask extends AbstractTask {

        /**
         * When true, a successful local load is followed by refreshChats, which asks the server
         * for unread counts.
         */
        private boolean mIsLoadFromServer;

        public LoadDataTask(boolean isLoadFromServer) {
            mIsLoadFromServer = isLoadFromServer;
        }

        @Override
        public void execute() throws Exception {
            // mStatus is read when the task runs, not when it was created, so a mode change in
            // between decides which list is built.
            if (mStatus == STATUS_NORMAL) {
                List<ChatListAdapter.ChatListItem> chatItems = ChatListAdapter.buildChatItems();
                // Each checkCancel sits between building a list and writing it into the adapter,
                // so the cancel check comes before the adapter's data is replaced.
                checkCancel();
                mAdapter.setChatItems(chatItems);
            } else {
                List<ChatListAdapter.ChatListItem> searchItems = mAdapter.searchItems(mSearchText);
                checkCancel();
                mAdapter.setSearchResult(searchItems);
            }
            checkCancel();
        }

        public TaskUtil.ProtocolCompletion mOnDataLoadDone = new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int errorCode, XddException exception) {
                if (errorCode == 0) {
                    if (mStatus == STATUS_NORMAL) {
                        mAdapter.setStatusNormal();
                    } else {
                        mAdapter.setStatusSearching();
                    }
                    mAdapter.notifyDataSetChanged();
                    // Loading is not finished here, because refreshChats ends it later. Its
                    // success reload reaches onLoadFinished, and its failure calls onLoadFinished
                    // directly. Trace: onResume → loadLocalChats(true) → refreshChats →
                    // loadLocalChats(false) → onLoadFinished.
                    if (mIsLoadFromServer) {
                        refreshChats();
                        return;
                    }
                } else if (errorCode != 50000) {
                    onException(errorCode, exception, -1);
                }
                onLoadFinished();
            }
        };
    }

    private void loadLocalChats(boolean isLoadFromServer) {
        // A newer load replaces an unfinished one; only the latest thread is kept in
        // mLoadLocalDataTask.
        if (mLoadLocalDataTask != null && !mLoadLocalDataTask.isInterrupted()) {
            mLoadLocalDataTask.interrupt();
        }
        LoadDataTask loadDataTask = new LoadDataTask(isLoadFromServer);
        mLoadLocalDataTask = TaskUtil.executeProtocol(loadDataTask, loadDataTask.mOnDataLoadDone);
        registerThread(mLoadLocalDataTask);

        // The progress bar is shown only on the very first load; later loads rely on the
        // pull-to-refresh indicator.
        if (isFirstFlag) {
            mProgressBar.show();
            isFirstFlag = false;
        }
    }

    private void onLoadFinished() {
        mProgressBar.close();
        finishLoading();
    }

    private void hideSoftKeyBar() {
        InputMethodManager imm = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // The keyboard is hidden only when the input method reports it is active.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(mSearchBar.getWindowToken(), 0);
        }
    }

    private class ChatListItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

            ChatListAdapter.ChatListItem item = (ChatListAdapter.ChatListItem) mChatListView.getItemAtPosition(pos);

            if (item != null) {
                Chat chat = ChatDao.getChatByID(item.chatId);
                // A chat of type 0 is opened as a single chat; every other type, and every chat
                // missing from ChatDao, leaves the flag false.
                boolean bSingle = false;
                if (chat != null) {
                    if (chat.type == 0) {
                        bSingle = true;
                    }

                    if (chat.isClassChat()) {
                        String userID = AccountDao.getCurrentUserId();
                        User user = UserDao.getUserByID(userID);
                        if (user.isDoctor()) {
                        }
                        if (user.isTeacher() || user.isFormMaster()) {
                        }
                    }
                    // An item whose chat is not found locally opens nothing.
                    Intent intent = new Intent(getBaseActivity(), ChatEntryActivity.class);
                    intent.putExtra("com.brinotro.xdd.chat_entry_activity.chat_id", item.chatId);
                    intent.putExtra("com.brinotro.xdd.chat_entry_activity.single_flag", bSingle);
                    startActivity(intent);
                }
            }
        }
    }

    private class ChatListItemLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
            ChatListAdapter.ChatListItem item = (ChatListAdapter.ChatListItem) mChatListView.getItemAtPosition(pos);
            if (item != null) {
                // 类型3和4的条目不支持删除
                if (item.type != 3 && item.type != 4) {
                    handleItemLongChick(item);
                }
            }
            // Returning true consumes the long press, so the ordinary item click does not also
            // fire.
            return true;
        }

    }

    /**
     * The server delete comes first. Local rows are removed only after it succeeds, so a failure
     * leaves local data untouched and is only reported.
     */
    private void deleteChat(final String id) {
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(ChatProtocol.deleteChat(id), new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int errorCode, XddException exception) {
                if (errorCode == 0) {
                    ChatDao.deleteChatById(id);
                    // Extra records of kinds 2 and 1 and all entries of the chat are removed
                    // before the list is rebuilt from local data.
                    ChatExtraDao.removeByChatId(id, 2);
                    ChatExtraDao.removeByChatId(id, 1);
                    ChatEntryDao.deleteChatEntryByChatId(id);
                    loadLocalChats(false);
                } else {
                    onException(errorCode, exception, -1);
                }
            }
        });
        registerThread(thread);
    }

    private void handleItemLongChick(ChatListAdapter.ChatListItem item) {

        if (item != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity());
            builder.setTitle(R.string.chat_list_delete_title);
            // The menu entries come from an array resource; ItemLongClickListener keeps the chat
            // id so the chosen entry can act on it.
            builder.setItems(R.array.chat_list_long_click_delete_menu, new ItemLongClickListener(item.chatId));
            builder.show();
        }
    }

    private class ItemLongClickListener implements DialogInterface.OnClickListener {

        private String mChatId;

        public ItemLongClickListener(String chatId) {
            mChatId = chatId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the index of the chosen menu entry; only index 0 deletes, and any other
            // index just closes the dialog.
            switch (which) {
                case 0:
                    deleteChat(mChatId);
                    break;

                default:
                    break;
            }
            dialog.dismiss();
        }
    }

    @Override
    public void updateUnread() {
        // 刷新服务器未读数
        refreshChats();
    }
}
