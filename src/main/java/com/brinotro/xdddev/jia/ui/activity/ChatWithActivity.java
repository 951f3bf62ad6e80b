/*
 * Lets the user pick contacts for a chat, either to start one (UI_TYPE_INITIATE) or to add people
 * to an existing group chat or to a one-to-one chat (UI_TYPE_ADD). onCreate reads the mode from
 * the intent extras and wires the views. Focus on the friends or class button acts as a tab switch
 * and triggers a load. Each load rebuilds mUsers on a TaskThread and then calls adapterDataChanged
 * to redraw the list. Tapping rows toggles users in both mSelectedAdapter (the horizontal strip)
 * and mSelectedIds, which must be kept in step. The confirm button then opens a single chat,
 * creates a group through NewChatThread, or adds members through ChatProtocol.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.ChatDao;
import com.brinotro.xdddev.jia.dao.ChatEntryDao;
import com.brinotro.xdddev.jia.dao.ConnectionDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.dao.UserManagerDao;
import com.brinotro.xdddev.jia.entity.Chat;
import com.brinotro.xdddev.jia.entity.Connection;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.entity.UserManager;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.ChatProtocol;
import com.brinotro.xdddev.jia.protocol.ConnectionProtocol;
import com.brinotro.xdddev.jia.protocol.UserProtocol;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.task.util.TaskUtil.ProtocolCompletion;
import com.brinotro.xdddev.jia.task.util.TaskUtil.TaskThread;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.adapter.ChatWithAdapter;
import com.brinotro.xdddev.jia.ui.adapter.ChatWithAdapter.ChatWithData;
import com.brinotro.xdddev.jia.ui.adapter.ChatWithSelectedAdapter;
import com.brinotro.xdddev.jia.ui.adapter.ChatWithSelectedAdapter.SelectedData;
import com.brinotro.xdddev.jia.util.ToastTextUtil;
import com.brinotro.xdddev.jia.util.ViewUtils;
import com.brinotro.xdddev.jia.views.LettersSelectionBar;
import com.brinotro.xdddev.jia.views.LettersSelectionBar.OnLetterSelectedListener;
import com.brinotro.xdddev.jia.views.TitleActionBar;
import com.brinotro.xdddev.jia.views.TitleActionBar.TitleActionBarListener;
import com.brinotro.xdddev.jia.views.TitleActionBar.TitleButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Screen for choosing chat members; it also receives title-bar button clicks and letter-index
 * touches through the two listener interfaces.
 */
public class ChatWithActivity extends BaseActivity implements TitleActionBarListener, OnLetterSelectedListener {

    /**
     * Mode values read from the "Type" extra; the value 2 makes the other extras decide whether
     * the target is a single user or an existing chat.
     */
    public static final int UI_TYPE_INITIATE = 1;
    public static final int UI_TYPE_ADD = 2;
    private int mType = UI_TYPE_INITIATE;

    /**
     * Bundle key under which mSelectedIds is kept across instance-state save and restore.
     */
    private final String KEY_CHAT_WITH_SELECTED_IDS = "ChatWithActivity.Selected_Id";
    /**
     * Users shown in the list for the active tab; every load clears it and refills it, skipping
     * anyone already in the target chat.
     */
    private List<User> mUsers = new ArrayList<User>();
    private ListView mListView;
    private ChatWithAdapter mChatWithAdapter;

    private TextView mTextListEmpty;
    private ChatWithSelectedAdapter mSelectedAdapter;

    private Button btn_friends;
    private Button btn_class;
    private Button btn_sure;
    private LinearLayout mGridContainer;
    private GridView mHorizontalListView;
    private HorizontalScrollView mGridScrollView;

    /**
     * In UI_TYPE_ADD mode, mIsUser picks the target: mUser for a one-to-one chat, or mChat and
     * mChatId for a group chat.
     */
    private User mUser;
    private User mClassUser;
    private boolean mIsUser;
    private Chat mChat;
    /**
     * Written by NewChatThread on the worker thread and read in newChat's completion callback once
     * the protocol has run.
     */
    private String mNewChatId;
    private String mChatId;
    private Profile mProfile;
    private List<ChatWithData> mChatWithDataList = new ArrayList<ChatWithData>();

    private LettersSelectionBar letterIndexBar;
    /**
     * Left margin for the floating letter bubble, read once from ToastTextUtil in initToastLetter.
     */
    private int toastLetterMarginLeft;
    private TextView toastTv;

    private TitleActionBar mTitleActionBar;

    private TaskThread mThread;

    /**
     * While true, the next focus on the class button fetches teachers from the server; after the
     * first completion only local data is reloaded.
     */
    private boolean isFirstLoadClass = true;

    /**
     * 已选择的好友。
     */
    private List<String> mSelectedIds = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_with_activity);

        // Even the default initiate mode needs an extras bundle; without one the screen closes at
        // once.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            finish();
            return;
        }

        mProfile = ProfileDao.getCurrent();
        // May be null, in which case the class tab stays hidden and getClassTeachers returns
        // immediately.
        mClassUser = UserDao.getUserByID(mProfile.clsUserId);

        // Any value other than UI_TYPE_ADD behaves as initiate mode, because only UI_TYPE_ADD is
        // tested below.
        mType = bundle.getInt("com.brinotro.xdddev.jia.Type", UI_TYPE_INITIATE);
        if (mType == UI_TYPE_ADD) {
            // The same String extra holds a user id when the flag is true and a chat id when it is
            // false; an id that is given but not found in the DAO closes the screen.
            mIsUser = bundle.getBoolean("com.brinotro.xdddev.jia.flag");
            if (mIsUser) {
                String userId = bundle.getString("com.brinotro.xdddev.jia.String");
                if (userId != null) {
                    mUser = UserDao.getUserByID(userId);
                    if (mUser == null) {
                        finish();
                        return;
                    }
                }
            } else {
                mChatId = bundle.getString("com.brinotro.xdddev.jia.String");
                if (mChatId != null) {
                    mChat = ChatDao.getChatByID(mChatId);
                    if (mChat == null) {
                        finish();
                        return;
                    }
                }
            }

        }

        curTitle = this.getString(R.string.chat_with_title);
        mTitleActionBar = (TitleActionBar)this.findViewById(R.id.chat_with_title);
        mTitleActionBar.setTitleActionBarListener(this);
        mTitleActionBar.setTitleActionBar(3, this.getResources().getString(R.string.common_back),
            preTitlePicId, curTitle, null);

        btn_friends = (Button)findViewById(R.id.btn_session_friends);
        // The friends tab starts focused, so loadLocalData reads friends rather than class
        // teachers; gaining focus later reloads the friends list.
        btn_friends.requestFocus();
        btn_friends.setOnFocusChangeListener(new AdapterView.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    getConnections();
            }
        });

        btn_class = (Button)findViewById(R.id.btn_session_class);
        // The class tab appears only when either profile flag equals 1 and a class user exists;
        // INVISIBLE rather than GONE keeps its space in the layout.
        if (mProfile.chatT == 1 || mProfile.chatM == 1) { // 老师可与班级下老师聊天；家长可与班级下老师聊天
            if (mClassUser != null) {
                btn_class.setVisibility(View.VISIBLE);
                btn_class.setText(mClassUser.getFullName());
            } else {
                btn_class.setVisibility(View.INVISIBLE);
            }
            btn_class.setOnFocusChangeListener(new AdapterView.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFoucs) {
                    if (hasFoucs)
                        getClassTeachers();
                }

            });
        } else {
            btn_class.setVisibility(View.INVISIBLE);
        }

        mListView = (ListView)findViewById(R.id.lv_contact_list);
        mChatWithAdapter = new ChatWithAdapter(this);
        mListView.setAdapter(mChatWithAdapter);
        // Opens the profile of the pressed row's user unless that user's type is 2; returns true
        // only when the profile screen was started.
        mListView.setOnItemLongClickListener(new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean flag = false;
                ChatWithData data = mChatWithAdapter.getItem(position);
                User user = UserDao.getUserByID(data.userId);
                if (user != null && user.type != 2) {
                    Intent intent = new Intent(ChatWithActivity.this, UserProfileActivity.class);
                    intent.putExtra("com.brinotro.xdddev.jia.String", data.userId);
                    startActivityWithTitle(intent, curTitle, 0);
                    flag = true;
                }
                return flag;
            }
        });
        mListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChatWithData data = mChatWithAdapter.getItem(position);
                // Only rows with dataType 2 can be selected; other rows ignore clicks.
                if (data != null && data.dataType == 2) {
                    // 是否被选中.
                    boolean isChecked = mChatWithAdapter.getItemChecked(data.userId);
                    // selectedSize counts the strip plus current chat members, minus one. Example:
                    // a chat with 5 members and a strip count of 3 gives 7. New picks are refused
                    // once this reaches 100, but removing a pick is always allowed.
                    int count = 0;
                    if (mChat != null) {
                        count = mChat.getMembers().size();
                    }
                    int selectedSize = mSelectedAdapter.getCount() + count - 1;
                    if (isChecked) {
                        mSelectedAdapter.removeDataByUserId(data.userId);
                        if (mSelectedIds != null) {
                            mSelectedIds.remove(data.userId);
                        }
                    } else {
                        if (selectedSize < 100) {
                            mSelectedAdapter.addData(data);
                            if (!mSelectedIds.contains(data.userId)) {
                                mSelectedIds.add(data.userId);
                            }
                        }
                    }
                    // Scrolls the strip to its right end so the newest pick is visible; the
                    // adapter gets selectedSize so it can decide the row's checked state.
                    updateHorizontalGridView(true);
                    mChatWithAdapter.setCheckedStatus(position, selectedSize);
                    updateBtnState();
                }
            }
        });
        mTextListEmpty = (TextView)findViewById(R.id.chat_with_empty_desc);

        btn_sure = (Button)this.findViewById(R.id.btn_sure);
        btn_sure.setClickable(false);
        btn_sure.setEnabled(false);
        btn_sure.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A strip count above one means at least one user is chosen. The ids go into a set
                // so that duplicates collapse before the chat type is decided.
                if (mSelectedAdapter.getCount() > 1) {
                    Set<String> sDataUserIds = new HashSet<String>();
                    List<SelectedData> sDataList = mSelectedAdapter.getAllUserData();
                    for (SelectedData sData : sDataList) {
                        sDataUserIds.add(sData.userId);
                    }
                    // For a new chat or a one-to-one target, the target user is added to the set.
                    // A set of one id (initiate mode with a single pick) opens that user's
                    // existing chat if there is one, or a single chat keyed by the user id.
                    // Example: one-to-one add with one pick gives two ids, so a new group is
                    // created.
                    if (mType == UI_TYPE_INITIATE || mIsUser) {
                        if (mIsUser) {
                            sDataUserIds.add(mUser.id);
                        }
                        if (sDataUserIds.size() == 1) {
                            List<String> numTmp = new ArrayList<String>(sDataUserIds);
                            Chat chat = ChatDao.getChatByUserId(numTmp.get(0));
                            if (chat != null) {
                                startChatActivity(chat.id, false);
                            } else {
                                startChatActivity(numTmp.get(0), true);
                            }
                            finish();
                        } else {
                            newChat(sDataUserIds);
                        }
                    } else {
                        // In group-chat add mode, the chosen ids are sent as new members of
                        // mChatId.
                        List<String> newMembersId = new ArrayList<String>(sDataUserIds);
                        addChatMember(newMembersId);
                    }
                }
            }
        });

        mGridScrollView = (HorizontalScrollView)findViewById(R.id.hsv_account);
        mGridContainer = (LinearLayout)findViewById(R.id.ll_account);
        mHorizontalListView = (GridView)findViewById(R.id.cgv_account);
        mGridScrollView.setVisibility(View.VISIBLE);
        mSelectedAdapter = new ChatWithSelectedAdapter(this);
        // Starts the strip empty. updateBtnState and the click handlers treat a strip count of one
        // or less as nothing chosen.
        mSelectedAdapter.loadData(null);
        mHorizontalListView.setAdapter(mSelectedAdapter);
        mHorizontalListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mSelectedAdapter != null) {
                    if (mSelectedAdapter.getCount() > 1) {
                        SelectedData sData = (SelectedData)mSelectedAdapter.getItem(position);
                        // Entries flagged isTemp and entries without a user id cannot be removed
                        // by tapping.
                        if (sData != null && !sData.isTemp) {
                            if (sData.userId != null) {
                                mSelectedAdapter.removeDataByPosition(position);
                                if (mSelectedIds != null) {
                                    mSelectedIds.remove(sData.userId);
                                }
                                updateHorizontalGridView(false);
                                // Unchecks the user directly in the list adapter's map so the list
                                // row matches the strip. No scroll is done after a removal.
                                mChatWithAdapter.mCheckedMap.remove(sData.userId);
                                mChatWithAdapter.notifyDataSetChanged();
                            }
                        }
                        updateBtnState();
                    }
                }
            }

        });

        letterIndexBar = (LettersSelectionBar)this.findViewById(R.id.letter_select_bar);
        letterIndexBar.setOnLetterSelectedListener(this);
        letterIndexBar.setBarTextColor(Color.BLACK);
        toastTv = (TextView)this.findViewById(R.id.toastLetter);
        initToastLetter();
        setToastLetterParas();
        // The letter bar stays hidden until adapterDataChanged finds a non-empty list.
        setLetterSelectedViewVisibility(true);

        // 第一次加载好友列表
        isFirstLoadClass = true;
        getConnections();
    }

    /**
     * Rebuilds the rows from mUsers and marks the ids in mSelectedIds as checked, so picks survive
     * switching tabs. It shows the empty text when there are no rows and hides the letter bar when
     * the data list is null or empty.
     */
    private void adapterDataChanged() {
        mChatWithDataList = mChatWithAdapter.loadGroupMemberData(mUsers, mSelectedIds);
        mChatWithAdapter.updateWithData(mChatWithDataList);
        mChatWithAdapter.updateSortWithData(new ArrayList<ChatWithData>(mChatWithDataList));
        if (mChatWithAdapter.getCount() == 0) {
            mTextListEmpty.setVisibility(View.VISIBLE);
        } else {
            mTextListEmpty.setVisibility(View.GONE);
        }
        setLetterSelectedViewVisibility(mChatWithDataList == null || mChatWithDataList.size() <= 0 ? true : false);
    }

    /**
     * 获取好友列表
     */
    private void getConnections() {
        // Shows friends from the local database at once, then refreshes the connections from the
        // server. Only a zero result code rebuilds the list; on failure the local data stays and
        // no error is shown.
        loadLocalData();
        ConnectionProtocol protocol = new ConnectionProtocol(null, Boolean.valueOf(true));
        TaskThread thread = TaskUtil.executeProtocol(protocol, new ProtocolCompletion() {
            @Override
            public void onComplete(int code, XddException exception) {
                closeProgressBar();
                if (code == 0) {
                    mUsers.clear();
                    List<String> existMembers = buildExistMemberInChat();
                    List<Connection> connections = ConnectionDao.getConnectedConnections(AccountDao.getCurrentUserId());
                    for (Connection conn : connections) {
                        User user = UserDao.getUserByID(conn.friendId);
                        if (user != null && !existMembers.contains(user.id)) { // 没在群里
                            mUsers.add(user);
                        }
                    }
                    adapterDataChanged();
                }
            }
        });
        registerThread(thread);
        startProgressBar(R.string.processing_load_friend, thread);
    }

    /**
     * The first call fetches the class's teachers from the server. Later calls only reload local
     * data, because the completion callback clears isFirstLoadClass whatever the result.
     */
    private void getClassTeachers() {
        if (mClassUser == null)
            return;
        if (!isFirstLoadClass) {
            loadLocalData();
        } else {
            TaskThread thread = TaskUtil.executeProtocol(UserProtocol.getOrgTeacherProtocol(mClassUser.id),
                new ProtocolCompletion() {

                    @Override
                    public void onComplete(int code, XddException exception) {
                        closeProgressBar();
                        // After an error is reported, the list is still rebuilt from the database.
                        // Users are added only when the class user's orgType is 3, so any other
                        // type leaves the list empty.
                        if (code != 0) {
                            onException(code, exception, -1);
                        }
                        mUsers.clear();
                        List<UserManager> ums = UserManagerDao.getUsersManagerByOrgIdAndType(mClassUser.id, 2);
                        if (mClassUser.orgType == 3) {
                            List<String> existMembers = buildExistMemberInChat();
                            for (UserManager um : ums) {
                                User user = UserDao.getUserByID(um.userId);
                                // Keeps only teachers the profile may message who are not already
                                // in the target chat.
                                if (mProfile.canSendChatTo(user) && !existMembers.contains(um.userId)) {
                                    mUsers.add(user);
                                }
                            }
                        }
                        adapterDataChanged();
                        isFirstLoadClass = false;
                    }
                });
            registerThread(thread);
            startProgressBar(R.string.progress_get_class_list, thread);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState == null) {
            return;
        }
        // Only mSelectedIds is restored; the next adapterDataChanged uses it to mark rows as
        // checked.
        if (savedInstanceState.containsKey(KEY_CHAT_WITH_SELECTED_IDS)) {
            mSelectedIds = savedInstanceState.getStringArrayList(KEY_CHAT_WITH_SELECTED_IDS);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved when the selection is empty. The cast holds because the field is always
        // an ArrayList, whether it was created here or came from getStringArrayList.
        if (mSelectedIds != null && mSelectedIds.size() > 0) {
            outState.putStringArrayList(KEY_CHAT_WITH_SELECTED_IDS, (ArrayList<String>)mSelectedIds);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActionButtonClicked(TitleButton clicked) {
        // Only the left (back) title button has an action; other buttons are ignored.
        switch (clicked) {
            case LEFT:
                onBackPressed();
                break;
        }

    }

    /**
     * 创建一个群聊
     */
    private void newChat(Set<String> userIds) {
        // Creates a group chat on a worker thread. On success, add mode returns the new id as the
        // result (RESULT_OK when an id came back, RESULT_CANCELED when it is null), while initiate
        // mode opens the chat. Both then finish. On failure a toast is shown and the screen stays
        // open.
        if (userIds == null || userIds.size() <= 0) {
            return;
        }
        NewChatThread chatThread = new NewChatThread(new ArrayList<String>(userIds));
        TaskThread thread = TaskUtil.executeProtocol(chatThread, new ProtocolCompletion() {

            @Override
            public void onComplete(int code, XddException exception) {
                closeProgressBar();
                if (code == 0) {
                    if (mType == UI_TYPE_ADD) {
                        Intent intent = new Intent();
                        intent.putExtra("com.brinotro.xdddev.jia.String", mNewChatId);
                        if (mNewChatId != null) {
                            setResult(RESULT_OK, intent);
                        } else {
                            setResult(RESULT_CANCELED, intent);
                        }
                    } else {
                        startChatActivity(mNewChatId, false);
                    }
                    finish();
                } else {
                    activityToast.show(R.string.chat_with_create_failed, Toast.LENGTH_LONG);
                }
            }
        });
        registerThread(thread);
        startProgressBar(R.string.common_processing, thread);
    }

    /**
     * 启动聊天信息页面
     * 
     * @param chatId
     * @param isUser 是否为单聊用户
     */
    private void startChatActivity(String chatId, boolean isUser) {
        Intent intent = new Intent(this, ChatEntryActivity.class);
        // When isUser is true, chatId is really a user id and is passed under the single-user key.
        if (isUser) {
            intent.putExtra("com.brinotro.xdd.chat_entry_activity.single_flag", true);
            intent.putExtra("com.brinotro.xdd.chat_entry_activity.single_user_id", chatId);
        } else {
            intent.putExtra("com.brinotro.xdd.chat_entry_activity.single_flag", false);
            intent.putExtra("com.brinotro.xdd.chat_entry_activity.chat_id", chatId);
        }
        startActivityWithTitle(intent, curTitle, 0);
    }

    /**
     * 添加群成员
     */
    private void addChatMember(List<String> memberNums) {
        // Adds members to mChatId. A 403 code records a kicked entry for the chat owner and
        // returns "forbid" to the caller. Any other non-zero code is reported and the screen stays
        // open.
        if (memberNums == null || memberNums.size() <= 0) {
            return;
        }
        ChatProtocol protocol = ChatProtocol.addChatMember(mChatId, memberNums);
        TaskThread thread = TaskUtil.executeProtocol(protocol, new ProtocolCompletion() {
            @Override
            public void onComplete(int code, XddException exception) {
                closeProgressBar();
                if (code == 403) {
                    ChatEntryDao.insertKickedChatEntry(mChatId, mChat.ownerId);
                    Intent intent = new Intent();
                    intent.putExtra("com.brinotro.xdddev.jia.String", "forbid");
                    setResult(RESULT_OK, intent);
                } else if (code != 0) {
                    onException(code, exception, -1);
                    return;
                }
                // Finishes on success and on 403. Only 403 sets a result here.
                finish();
            }
        });
        registerThread(thread);
        startProgressBar(R.string.chat_with_saving_settings, thread);
    }

    /**
     * A true argument hides the bar with GONE; false shows it.
     */
    private void setLetterSelectedViewVisibility(boolean gone) {
        if (gone) {
            letterIndexBar.setVisibility(View.GONE);
        } else {
            letterIndexBar.setVisibility(View.VISIBLE);
        }
    }

    private void setToastLetterParas() {
        toastTv.setTextSize(30);
        toastTv.setTypeface(Typeface.DEFAULT_BOLD);
        toastTv.setTextColor(Color.BLACK);
    }

    private void initToastLetter() {
        toastLetterMarginLeft = ToastTextUtil.getToastTextLeftMargin();
    }

    @Override
    public void onLetterSelected(char l, int y) {
        // Hides the bubble before moving it, then shows it again at the new spot with the new
        // letter.
        if (toastTv.getVisibility() == View.VISIBLE) {
            toastTv.setVisibility(View.GONE);
        }

        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams)toastTv.getLayoutParams();

        rl.leftMargin = toastLetterMarginLeft;
        // The letters 'z' and '#' place the bubble 35 pixels above the touch y; every other letter
        // uses y as is.
        if (l == 'z' || l == '#') {
            rl.topMargin = y - 35;
        } else {
            rl.topMargin = y;
        }
        toastTv.setLayoutParams(rl);
        toastTv.setText(l + "");
        toastTv.setVisibility(View.VISIBLE);
        // Jumps the list to the first row for the letter; -1 means no row matches, and the list
        // does not move.
        int index = mChatWithAdapter.getSelectedPosition(l);
        if (index != -1) {
            mListView.setSelection(index);
        }
    }

    @Override
    public void onLetterUp(char l, int y) {
        toastTv.setVisibility(View.GONE);
    }

    /**
     * 重新加载选择的好友
     */
    private void loadSelectedData() {
        // Rebuilds mSelectedIds from the strip's user entries, so the strip becomes the source of
        // the ids.
        List<SelectedData> sDatas = mSelectedAdapter.getAllUserData();
        mSelectedIds.clear();
        for (SelectedData sData : sDatas) {
            mSelectedIds.add(sData.userId);
        }
    }

    /**
     * Empties both the strip and mSelectedIds together, keeping them consistent.
     */
    private void clearSelectedData() {
        mSelectedAdapter.loadData(null);
        mSelectedAdapter.notifyDataSetChanged();
        mSelectedIds.clear();
    }

    /**
     * Ids to leave out of the lists: the members of the target chat, or the single target user.
     * Initiate mode returns an empty list.
     */
    private List<String> buildExistMemberInChat() {
        List<String> userString = new ArrayList<String>();
        if (mType == UI_TYPE_ADD) {
            if (!mIsUser) {
                userString.addAll(mChat.members);
            } else {
                userString.add(mUser.id);
            }
        }
        return userString;
    }

    /**
     * 更新水平滚动
     * 
     * @param scroll 是否滚动到最右侧
     */
    private void updateHorizontalGridView(boolean scroll) {
        // Sizes the strip container to 42 dp per entry plus 2 dp, with one column per entry so
        // everything sits in one row. Example: 3 entries give 128 dp, converted to pixels.
        int numColumns = mSelectedAdapter.getCount();
        ViewGroup.LayoutParams lParams = mGridContainer.getLayoutParams();
        int lParamsWidth = numColumns * 42 + 2;
        lParams.width = ViewUtils.dipToPx(this, lParamsWidth);
        mGridContainer.setLayoutParams(lParams);
        mGridContainer.setGravity(Gravity.CENTER_VERTICAL);
        mHorizontalListView.setNumColumns(numColumns);
        mSelectedAdapter.notifyDataSetChanged();
        if (scroll) {
            mGridScrollView.fullScroll(ScrollView.FOCUS_RIGHT);
        }
    }

    private void updateBtnState() {
        // Example: a strip count of 3 enables the button with the label sure(2), the number of
        // users actually chosen.
        if (mSelectedAdapter.getCount() <= 1) {
            btn_sure.setEnabled(false);
            btn_sure.setClickable(false);
            btn_sure.setText(R.string.common_sure);
        } else {
            btn_sure.setEnabled(true);
            btn_sure.setClickable(true);
            String text = this.getResources().getString(R.string.common_sure) + "(" + (mSelectedAdapter.getCount() - 1)
                + ")";
            btn_sure.setText(text);
        }
    }

    /**
     * Worker task that creates a group chat. It stores the returned id in the activity's
     * mNewChatId field so the completion callback can read it.
     */
    private class NewChatThread extends AbstractTask {

        private List<String> userIds;

        public NewChatThread(List<String> memberIds) {
            this.userIds = memberIds;
        }

        @Override
        public void execute() throws Exception {
            // Sends a copy of the id list to the protocol, so the list held by the task is not
            // handed over directly.
            ChatProtocol protocol = ChatProtocol.newChat(new ArrayList<String>(userIds));
            protocol.execute();
            mNewChatId = protocol.getChatId();
        }
    }

    /**
     * 加载本地数据
     */
    private void loadLocalData() {
        // Gathers users on the worker thread into a separate list, checking which tab button has
        // focus to choose friends or class teachers. mUsers is swapped only in the completion
        // callback, which ignores the result code and shows no progress bar.
        final List<User> loadedUsers = new ArrayList<User>();
        TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {

            @Override
            public void execute() throws Exception {
                List<String> existMembers = buildExistMemberInChat();
                if (btn_friends.isFocused()) { // 刷新好友列表
                    List<Connection> connections = ConnectionDao.getConnectedConnections(AccountDao.getCurrentUserId());
                    for (Connection conn : connections) {
                        User user = UserDao.getUserByID(conn.friendId);
                        if (user != null && !existMembers.contains(user.id)) { // 没在群里
                            loadedUsers.add(user);
                        }
                    }
                } else { // 刷新班级老师列表
                    // This branch runs whenever the friends button lacks focus, and it reads
                    // mClassUser.
                    List<UserManager> ums = UserManagerDao.getUsersManagerByOrgIdAndType(mClassUser.id, 2);
                    if (mClassUser.orgType == 3) {
                        for (UserManager um : ums) {
                            User user = UserDao.getUserByID(um.userId);
                            if (mProfile.canSendChatTo(user) && !existMembers.contains(user.id)) {
                                loadedUsers.add(user);
                            }
                        }
                    }
                }

            }
        }, new ProtocolCompletion() {

            @Override
            public void onComplete(int code, XddException exception) {
                mUsers.clear();
                mUsers.addAll(loadedUsers);
                adapterDataChanged();
            }
        });
        registerThread(thread);
    }

}
