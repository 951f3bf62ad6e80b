package com.brinotro.xdddev.jia.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.ConnectionDao;
import com.brinotro.xdddev.jia.dao.DictionaryDao;
import com.brinotro.xdddev.jia.dao.NoteDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.dao.StoreMgr;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.AbstractStoreItem;
import com.brinotro.xdddev.jia.entity.Connection;
import com.brinotro.xdddev.jia.entity.Note;
import com.brinotro.xdddev.jia.entity.NoteStoreItem;
import com.brinotro.xdddev.jia.entity.PointsOfInterest;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.entity.PushNotification;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.ConnectionAddOrRemoveProtocol;
import com.brinotro.xdddev.jia.protocol.ConnectionProtocol;
import com.brinotro.xdddev.jia.protocol.CoverIconProtocol;
import com.brinotro.xdddev.jia.protocol.ImageProtocol;
import com.brinotro.xdddev.jia.protocol.ProfileProtocol;
import com.brinotro.xdddev.jia.protocol.UserProtocol;
import com.brinotro.xdddev.jia.system.DownloadedImageManager;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.activity.bases.TimelineBaseActivity;
import com.brinotro.xdddev.jia.ui.adapter.TimelineAdapter;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;
import com.brinotro.xdddev.jia.ui.timeline.TimelineScrollListener;
import com.brinotro.xdddev.jia.ui.widget.AudioPlayerView;
import com.brinotro.xdddev.jia.ui.widget.NoteItemView;
import com.brinotro.xdddev.jia.util.DateUtil;
import com.brinotro.xdddev.jia.util.LogUtils;
import com.brinotro.xdddev.jia.util.MiscUtils;
import com.brinotro.xdddev.jia.util.NotesUpdater;
import com.brinotro.xdddev.jia.util.NotesUpdaterNotification;
import com.brinotro.xdddev.jia.util.NotesUpdaterNotificationItem;
import com.brinotro.xdddev.jia.util.UmengAnalyticsUtil;
import com.brinotro.xdddev.jia.util.UserTimelineCoverUtil;
import com.brinotro.xdddev.jia.util.ViewUtils;
import com.brinotro.xdddev.jia.views.CircularImage;
import com.brinotro.xdddev.jia.views.IconLongClickListener;
import com.brinotro.xdddev.jia.views.TitleActionBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 用户主页，个人主页、教务小秘主页
 */
public class UserTimelineActivity extends TimelineBaseActivity implements View.OnClickListener {
    /**
     * Extra key read from the result of request 14 in the favorites view; it carries the id of a
     * note whose favorite mark was removed elsewhere, so its row is dropped from the store and
     * from the adapter here.
     */
    public static final String EXTRA_UNFAV_NOTEID = "com.brinotro.xdddev.jia.unfav.noteid";
    /**
     * Request code used by chooseCover; the result either uploads a new cover or icon, or reloads
     * the profile when the returned type is 10.
     */
    public static final int IMAGE_PUBLISH = 20;

    /**
     * Not-found index used when looking up a combined id in the adapter list; it equals the -1
     * that MiscUtils.binarySearchIndex results are compared against elsewhere, so both checks
     * agree.
     */
    private static final int NONE_FRACTURE_ITEM = -1;
    /**
     * Values of userTimelineType; the code also tests the literal 12, which selects the favorites
     * store, the favorites adapter flag and the shifted favorites layout.
     */
    public static final int USERTIMELINE_NORMAL = 0;//用户主页
    public static final int USERTIMELINE_CHILD_NEWS_RELATED = 1;//儿童推送消息主页

    private static final String TAG = UserTimelineActivity.class.getSimpleName();

    /**
     * Static monitor shared by every instance of this activity; the receiver, task completions and
     * UI handlers synchronize on it when they read or change mAdapter.listStoreItems and
     * notificationList.
     */
    private static final Object mLockAdapter = new Object();

    /**
     * Image kinds passed to chooseImage and uploadImage; the value also goes to CoverIconProtocol
     * and decides whether the cover or the icon is reloaded after a successful upload.
     */
    public static final int IMAGE_SET_COVER = 0;
    public static final int IMAGE_SET_ICON = 1;// 头像

    private TitleActionBar mTitleBar;
    private TextView commonCountView;
    private ProgressBar progressbar;
    private TextView waitingTextView;
    private TextView addFriendButton;
    private TextView acceptButton;
    private TextView rejectButton;
    private View acceptOrRejectView;
    private ProgressBar refreshBarHeader;
    private ProgressBar refreshBarFooter;
    private ImageView flowerFooter;
    private ImageView timelineTrack;
    private ListView lv;//主页的listview
    /**
     * Set by getCommonFriends from the size of the locally stored connection list for this user
     * after the connection request returns.
     */
    public int commonCount = 0;

    private ImageView userCover;
    private TextView userCoverName;
    private TextView userStatus;
    private TextView masterName;
    private RelativeLayout coverHeader;
    private CircularImage userIcon;
    private ImageView userIconTwo;

    private TimelineScrollListener scrollListener;
    private TextView tapRefreshFooter;
    private TextView tapRefreshHeader;
    private TextView mUnRead;

    private View headerView;
    private View footerView;
    private View footerContentView;
    /**
     * Bottom padding of the footer before any enlargement; captured once, the first time a touch
     * needs extra room, so later enlargements are added to the original value instead of piling
     * up.
     */
    private int footViewBottomPadding = 0;
    /**
     * Stays -1 until the pull-up listener first records the footer content's bottom margin;
     * resetFooterContentView restores that value only when it is positive.
     */
    private int footViewBottomMargin = -1;
    /**
     * Natural cover height in pixels: screen width (square) at first, then recomputed in loadCover
     * from the cover bitmap's aspect ratio; the touch listener compares the header's bottom
     * against it to see how far the cover is over-pulled.
     */
    private int headerHeight;
    /**
     * Written by LoadCoverTask in its execute step and read by loadCover's completion to size the
     * header and fill the cover view.
     */
    private Bitmap coverBitmap;

    private String userId;
    /**
     * Both stay -1 until onCreate reads the extras, where a missing value becomes 0.
     */
    private int userTimelineType = -1;
    private int childNewsType = -1;
    private boolean self;//是否是自己home timeline
    private boolean isSecretary;//是否是秘书的
    private boolean isMeTimeline;
    private boolean isFromUserProfile;
    private TimelineAdapter mAdapter;
    private StoreMgr storeMgr;
    private NotesUpdater notesUpdater;
    /**
     * Snapshot of NotesUpdater.notesUpdaterTokenSequence taken in updateUI. Notifications whose
     * token differs cannot clear the list, add notes or end a refresh; only their updated, deleted
     * and replaced items are applied.
     */
    private int notesUpdaterToken;
    /**
     * True while no notification parse is running. The receiver starts parsing only when this is
     * true and the new notification is the only one queued; OnNotesUpdateParseDone sets it back to
     * true.
     */
    private Boolean notesUpdaterOnIdle;
    private NotesUpdaterReceiver notesUpdaterReceiver = new NotesUpdaterReceiver();
    /**
     * First-in first-out queue of NotesUpdater broadcasts; the head is parsed, applied and then
     * removed, and the parse-done callback starts on the next head until the queue is empty.
     */
    private List<NotesUpdaterNotification> notificationList;

    /**
     * Set when a header snap-back has been scheduled; ResetHeader only sends its synthetic
     * ACTION_UP while it is true, and an ACTION_UP that finds the header settled while it is true
     * starts forwardRefresh.
     */
    private boolean isRestHeader = false;
    /**
     * Set when the profile or count request fails; combineUserStatus then shows the adapter's item
     * count instead and clears the flag again.
     */
    private boolean getUserNoteCountFail = false;
    /**
     * Gate for refreshDown so only one backward load runs at a time; cleared when a load starts
     * and set again when it finishes, finds nothing new or fails.
     */
    private Boolean canBackLoadFlag = true;
    /**
     * Guard against overlapping forwardRefresh calls; refreshFinished clears it after the matching
     * latest-notes notification or a failed load.
     */
    private boolean refreshing = false;
    private Handler handler = new Handler();
    private boolean isFromMainMenu;//是否从主页的menu跳过来的
    /**
     * Stays -1 until GetChildNewsCountTask stores the count returned by its protocol;
     * combineUserStatus prefers it over the user's notesCount once set.
     */
    private int attachCount = -1;

    /**
     * Results of ParseNotesUpdateNotificationTask for the head notification: reset to null at the
     * start of every parse and read by handleNotesUpdateNotification in the completion that
     * follows.
     */
    private List<String> sleepArray;
    private List<String> addedArray;
    private List<String> updatedArray;
    private List<String> deletedArray;
    private List<NotesUpdaterNotificationItem> replacedArray;
    /**
     * Combined ids in the order they were appended to the adapter when the store is not sorted; an
     * id's position here is used as its adapter index, so both lists must be changed together.
     */
    private List<String> unSortedNoteIds;

    private Connection connection;
    private User user;
    /**
     * Shown on the cover only for users of type 2 with orgType 1, and only when non-null.
     */
    private User master;//负责人

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_timeline_activity);
        // mInitViewFail comes from the base class; when it is set the activity stops here and
        // nothing else is initialised.
        if (mInitViewFail) { // cannot find some views
            return;
        }

        // Without extras there is no user id to show, so the activity closes instead of building
        // an empty page.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }

        // 初始化一些变量
        userId = extras.getString("com.brinotro.xdddev.jia.String");
        userTimelineType = extras.getInt("com.brinotro.xdddev.jia.Int", 0);
        childNewsType = extras.getInt("com.brinotro.xdddev.jia.identity", 0);
        // self and isSecretary drive most later branches: titles, which cover layout appears,
        // whether notes may be loaded, and what onResume fetches.
        self = userId.equals(AccountDao.getCurrentUserId());
        isSecretary = userId.equals(AccountDao.secretaryId);
        isMeTimeline = extras.getBoolean("com.brinotro.xdddev.jia.Type");
        isFromUserProfile = extras.getBoolean("userprofile_timeline", false);
        unSortedNoteIds = new ArrayList<String>();
        notesUpdaterReceiver = new NotesUpdaterReceiver();
        notificationList = new ArrayList<NotesUpdaterNotification>();

        mTitleBar = (TitleActionBar) findViewById(R.id.title_bar);
        // The left button shows the previous screen's title and icon from the base class; the
        // right button gets the friends icon, which checkFriendUnReadCount later hides or
        // replaces.
        mTitleBar.setTitleActionBar(1, preTitle, preTitlePicId, curTitle, 0, null, R.drawable.ic_friends);
        mTitleBar.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {
            @Override
            public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
                switch(clicked) {
                    case LEFT:
                        onBackPressed();
                    break;
                    case MIDDLE:
                        // Tapping the title scrolls to the first row offset by 120 dp, which keeps
                        // part of the cover above the top edge, tells the scroll listener about
                        // that offset, and calls onScroll by hand so it updates as if the user had
                        // scrolled.
                        if (lv.getVisibility() == View.VISIBLE) {
                            int top = ViewUtils.dipToPx(UserTimelineActivity.this, 120);
                            lv.setSelectionFromTop(0, -top);
                            scrollListener.setPaddingHeader(top);
                            scrollListener.onScroll(lv, 0, lv.getChildCount(), lv.getCount());
                        }
                    break;
                    case RIGHT:
                        // Clicks are ignored on pages where checkIsFriends is true, which are also
                        // the pages that hide this button. For the secretary the stored unread
                        // count is cleared and a single chat is opened; for anyone else the
                        // connection list is shown.
                        if (!checkIsFriends()) {
                            if (isSecretary) {
                                DictionaryDao.setServiceChatCount(0);
                                mUnRead.setVisibility(View.GONE);

                                // 打开与秘书的聊天
                                Intent it = new Intent(UserTimelineActivity.this, ChatEntryActivity.class);
                                it.putExtra("com.brinotro.xdd.chat_entry_activity.single_flag", true);
                                it.putExtra("com.brinotro.xdd.chat_entry_activity.single_user_id", userId);
                                startActivityWithTitle(it, curTitle, curTitlePicId);
                            } else {
                                showConnections();
                            }
                        }
                    break;
                    default:
                    break;
                }
            }
        });

        // True when the previous screen's title icon is the menu icon.
        isFromMainMenu = (preTitlePicId == R.drawable.ic_menu);

        refreshBarHeader = (ProgressBar)findViewById(R.id.progressbar);
        tapRefreshHeader = (TextView)findViewById(R.id.tap_refresh_tip);
        refreshBarHeader = (ProgressBar)findViewById(R.id.progressbar);
        timelineTrack = (ImageView)findViewById(R.id.timeline_track);
        lv = (ListView)findViewById(R.id.timeline_list_view);
        mUnRead = (TextView)findViewById(R.id.tv_menu_unread);
        tapRefreshHeader.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                refreshBarHeader.setVisibility(View.VISIBLE);
                tapRefreshHeader.setVisibility(View.GONE);
            }
        });
        // Order matters: the adapter must exist before updateUI, which shares its list with
        // NotesUpdater and passes it to the scroll listener, and the header must be inflated first
        // because updateHeadView and initFavoriteParams look up views inside it. The header is
        // also added before setAdapter, as ListView on older platform versions only accepts header
        // views before an adapter is set.
        initTimelineAdapter();
        addHeadView();
        updateUI();
        lv.setAdapter(mAdapter);
        // Registered last so a broadcast cannot arrive before the adapter and updater exist;
        // onDestroy unregisters it.
        initNoteUpdaterReceivers();
    }

    /**
     * Opens the photo grid for this user's id with the requested image kind; the cover kind adds
     * an extra flag. The result returns as request 26, which re-reads the user and reloads icon
     * and cover.
     */
    public void chooseImage(int mRequestID) {
        Intent intent = new Intent(UserTimelineActivity.this, PhotoGridActivity.class);
        intent.putExtra("com.brinotro.xdddev.jia.Type", mRequestID);
        intent.putExtra("com.brinotro.xdd.medal_grid.student_id", userId);
        if (mRequestID == IMAGE_SET_COVER) {
            intent.putExtra("com.brinotro.xdd.imagechoose.camera.device.flag", 1);
        }
        startActivityForResultWithTitle(intent, 26, curTitle);
    }

    /**
     * Starts the image chooser under request IMAGE_PUBLISH; onActivityResult then uploads the
     * chosen cover or icon, or reloads the profile.
     */
    public void chooseCover() {
        Intent intent = new Intent(UserTimelineActivity.this, ImageChooseActivity.class);
        intent.putExtra("com.brinotro.xdddev.jia.Type", 0);
        intent.putExtra("com.brinotro.xdddev.jia.flag", true);
        startActivityForResultWithTitle(intent, IMAGE_PUBLISH, curTitle, curTitlePicId);
    }

    /**
     * Does nothing when the user is not yet in the local database; getUserInfo calls it again
     * after fetching. Each call that finds the user rebuilds the NotesUpdater and the scroll
     * listener, so other code must not hold on to older instances.
     */
    private void updateUI() {
        user = UserDao.getUserByID(userId);
        if (user != null) {
            // 三种timline初始化的不同点：title，timeline
            setTitleValueByUser();
            checkFriendUnReadCount();
            updateHeadView();
            initNoteUpdater();
            // Notifications are later matched against this token to tell which ones answer this
            // page's own load requests.
            notesUpdaterToken = NotesUpdater.notesUpdaterTokenSequence; // 请求加载note的时候的notesUpdaterToken用于主页初始化各种view数据
            notesUpdaterOnIdle = true; // 初始化值
            // The updater and the adapter share one list object; every code path that changes the
            // list assigns it here again before notifying the adapter.
            notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
            scrollListener = new TimelineScrollListener(this, this, mAdapter, lv, this.user,
                    this.self);
            // The favorites page also shifts the track and icon and hides the status text.
            if (userTimelineType == 12) {
                initFavoriteParams();
            }
        }
    }

    /**
     * Moves the timeline track line, the cover track and the round user photo 31 dp to the right
     * and hides the status text. The margins are increased, not set, so each call shifts the views
     * by another 31 dp.
     */
    private void initFavoriteParams() {
        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams)timelineTrack.getLayoutParams();
        lParams.leftMargin += ViewUtils.dipToPx(this, 31);
        timelineTrack.setLayoutParams(lParams);

        ImageView coverTrack = (ImageView)headerView.findViewById(R.id.cover_track);
        RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams)coverTrack.getLayoutParams();
        rParams.leftMargin += ViewUtils.dipToPx(this, 31);
        coverTrack.setLayoutParams(rParams);

        CircularImage userIcon = (CircularImage)headerView.findViewById(R.id.usr_cover_user_photo);
        RelativeLayout.LayoutParams rParams1 = (RelativeLayout.LayoutParams)userIcon.getLayoutParams();
        rParams1.leftMargin += ViewUtils.dipToPx(this, 31);
        userIcon.setLayoutParams(rParams1);

        TextView userState = (TextView)headerView.findViewById(R.id.user_cover_user_stats);
        userState.setVisibility(View.INVISIBLE);
    }

    /**
     * 初始化Timeline的adapter
     */
    private void initTimelineAdapter() {
        // Adapter mode flag: 1 for the favorites page, 0 for any other page.
        int f = 0;
        if (userTimelineType == 12) {
            f = 1; // 判断来自收藏
        }
        mAdapter = new TimelineAdapter(this, this, f, isSecretary);
        if (userTimelineType == 12) {
            // On the favorites page, un-favoriting a note in a row removes that row at once. The
            // combined id is built from the note's real creation time in milliseconds and its id,
            // located by binary search, and removed; when it is not found the list is left as it
            // is.
            mAdapter.setOnNoteFavoriteSetListener(new NoteItemView.OnNoteFavoriteSetListener() {
                @Override
                public void onNoteFavoriteSet(Note note, boolean isFavorite) {
                    if (!isFavorite) {
                        String combineId = MiscUtils.getCombinId(note.getRealCreateAtTime().getTimeInMillis(), note.id);
                        ArrayList<NoteStoreItem> list = (ArrayList<NoteStoreItem>)mAdapter.listStoreItems;
                        int index = MiscUtils.binarySearchIndex(combineId, false, list);
                        if (index != -1) {
                            list.remove(index);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    }

    /**
     * 根据主页三种::我的主页,个人主页和教务小秘主页,初始化note数据
     */
    private void initNoteUpdater() {
        // Picks the note store, the numeric source code and a name for the NotesUpdater: the
        // signed-in user's own notes (1), this user's notes (3), favorites (12), or for child-news
        // pages a per-category store with a source code equal to childNewsType. For example a user
        // with memo name "A" on category 6 gets "A_homework_ timeline", and a null user gives "
        // timeline". An unknown category leaves storeMgr unchanged and the source code at -1.
        int from = -1;
        String name = null;
        if (isMeTimeline) {
            storeMgr = StoreMgr.openMyNotesStore();
            from = 1;
            name = "my timeline";
        } else if (userTimelineType == USERTIMELINE_NORMAL) {
            storeMgr = StoreMgr.openUserNotesStore(userId);
            from = 3;
            name = (user != null ? user.getMemoName() : "") + " timeline";
        } else if (userTimelineType == 12) {
            storeMgr = StoreMgr.openFavoriteStore();
            // The favorites store is emptied on every open, so this page starts with no stored
            // rows and gets its content from favoriteRefresh.
            storeMgr.cleanAll();
            from = 12;
            name = "favorite";
        } else {
            switch(childNewsType) {
                case 5:
                    storeMgr = StoreMgr.openUserPostStore(userId);
                    from = 5;
                    name = (user != null ? user.getMemoName() + "_post_" : "") + " timeline";
                break;
                case 6:
                    storeMgr = StoreMgr.openUserHomeworkStore(userId);
                    from = 6;
                    name = (user != null ? user.getMemoName() + "_homework_" : "") + " timeline";
                break;
                case 7:
                    storeMgr = StoreMgr.openUserFoodStore(userId);
                    from = 7;
                    name = (user != null ? user.getMemoName() + "_food_" : "") + " timeline";
                break;
                case 8:
                    storeMgr = StoreMgr.openUserCourseStore(userId);
                    from = 8;
                    name = (user != null ? user.getMemoName() + "_course_" : "") + " timeline";
                break;
                case 9:
                    storeMgr = StoreMgr.openUserTrendsStore(userId);
                    from = 9;
                    name = (user != null ? user.getMemoName() + "_trends_" : "") + " timeline";
                break;
                case 13:
                    storeMgr = StoreMgr.openUserChildRearingStore(userId);
                    from = 13;
                    name = (user != null ? user.getMemoName() + "_child_rearing_" : "") + " timeline";
                break;
                default:
                    break;
            }
        }
        notesUpdater = new NotesUpdater(XddApp.context, name, userId, from);
    }

    /**
     * The header is inflated only once. Its height starts as the screen width (a square cover),
     * and the list stays invisible until the first load, the connection result or a notification
     * shows it.
     */
    private void addHeadView() {
        if (headerView == null) {
            headerView = LayoutInflater.from(XddApp.context).inflate(
                    R.layout.friend_cover_row, null);

            headerHeight = getResources().getDisplayMetrics().widthPixels; // 默认获得的高度（方形封面）
            setCoverLayoutHeightAccordingToScreen(headerView, -1);
            userCover = (ImageView) headerView.findViewById(R.id.user_cover_image);
            coverHeader = (RelativeLayout) headerView.findViewById(R.id.cover_header);
            lv.addHeaderView(headerView);
            lv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Title precedence: favorites string, or the profile's full name on one's own page (left
     * unchanged when there is no profile); for others a category or full name on child-news pages
     * and for type 2 users, the secretary string for the secretary, otherwise the memo name.
     */
    private void setTitleValueByUser() {
        if (self) {
            if(userTimelineType == 12) {
                curTitle = getString(R.string.note_favorite_timeline);
                mTitleBar.setMiddleText(curTitle);
            } else {
                if (null != ProfileDao.getCurrent()) {
                    curTitle = ProfileDao.getCurrent().getFullName();
                } else {
                    curTitle = null;
                }
            }
        } else {
            if (user != null) {
                if (userTimelineType == USERTIMELINE_CHILD_NEWS_RELATED || user.type == 2) {
                    curTitle = combineChildNewsName(user);
                } else {
                    if (isSecretary) {
                        curTitle = getString(R.string.settings_item_xdd_secretary);
                    } else {
                        curTitle = combineUserName(user);
                    }
                }
            }
        }
        if (curTitle != null) {
            mTitleBar.setMiddleText(curTitle);
        }
    }

    /**
     * 找出对应主页类型的未读数目
     */
    private void checkFriendUnReadCount() {
        // On pages where checkIsFriends is true the right button is hidden. For the secretary it
        // turns into a chat button with a badge: 150 unread chats show "99+", 42 show "42", and 0
        // hides the badge. Other pages keep the friends button.
        boolean areWeFriends = checkIsFriends();

        if (areWeFriends) {
            mTitleBar.setRightVisible(View.GONE);
        } else if (isSecretary) {
            mTitleBar.setRightImage(R.drawable.ic_doodle_text);
            String countString = "";
            int count = DictionaryDao.getServiceChatUnreadCount(); // 跟秘书聊天未读条数
            if (count > 0) {
                mUnRead.setVisibility(View.VISIBLE);
                if (count > 99) {
                    count = 99;
                    countString = String.valueOf(count) + "+";
                } else {
                    countString = String.valueOf(count);
                }
                mUnRead.setText(countString);
            } else {
                mUnRead.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 判断好友状态
     */
    private boolean checkIsFriends() {
        // True for child-news pages, users of type 2 and the favorites page; connection state is
        // not consulted. user must be non-null unless the first test already succeeds, because of
        // short-circuit evaluation.
        return userTimelineType == USERTIMELINE_CHILD_NEWS_RELATED
                || user.type == 2 || userTimelineType == 12;
    }

    /**
     * 主页刷新的条件
     */
    private Boolean refreshTimelineAvailable() {
        // Decides whether notes may be loaded and whether the load-more footer is used. Example: a
        // pending and active connection, the state shown with the waiting text, gives false unless
        // the user has type 2, while an accepted connection or a pending inactive one gives true.
        Boolean availabe = false;
        if (self || isSecretary) { // 自己和秘书可以刷新主页
            availabe = true;
        } else if (connection != null && (!connection.pending || !connection.active)) {
            availabe = true;
        } else {
            availabe = user.type == 2;
        }
        return availabe;
    }

    /**
     * Only opens for users of type 1. The Type extra is false on one's own page or with an
     * accepted (non-pending) connection and true otherwise; && binds tighter than ||, so self
     * alone is enough.
     */
    protected void showConnections() {
         if (user.type == 1) {
             Intent it = new Intent(UserTimelineActivity.this, ConnectionActivity.class);
             it.putExtra("userid", userId);
             if (self || connection != null && !connection.pending) {
                 it.putExtra("com.brinotro.xdddev.jia.Type", false);
             } else {
                 it.putExtra("com.brinotro.xdddev.jia.Type", true);
             }
             startActivityWithTitle(it, curTitle, curTitlePicId);
             overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
         }
     }

     @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         // Request codes: 12 returns a picked map point, 14 an un-favorited note id, IMAGE_PUBLISH
         // a chosen image and 26 the photo grid result.
         switch (requestCode) {
         case 12: { // 地图选点后发布
             if (data != null && data.getExtras() != null) {
                 // Forwards the picked point of interest to the publish screen with type 3.
                 Intent it = new Intent(UserTimelineActivity.this, PublishActivity.class);
                 it.putExtra("com.brinotro.xdddev.jia.Type", 3);
                 PointsOfInterest pointsOfInterest = (PointsOfInterest)data.getExtras().get("com.brinotro.xdddev.jia.Object");
                 it.putExtra("com.brinotro.xdddev.jia.Object", pointsOfInterest);
                 startActivityWithTitle(it, this.curTitle, this.curTitlePicId);
             }
         }
         break;
         // Only acts on the favorites page. The un-favorited note is removed from the store, then
         // from the adapter: a binary search when the store is sorted, otherwise its position in
         // unSortedNoteIds.
         case 14: {
             if (userTimelineType == 12) {
                 if (data != null && data.getExtras() != null) {
                     String unFavNoteId = data.getExtras().getString(
                             EXTRA_UNFAV_NOTEID);
                     Note note = NoteDao.getNoteByID(unFavNoteId);
                     String combinId = MiscUtils
                             .getCombinId(note.createAt.getTimeInMillis(), note.id);
                     storeMgr.removeByCombinId(combinId);
                     List<String> deleteIds = new ArrayList<String>();
                     boolean needReloadData = false;
                     boolean isSorted = storeMgr.isSorted();
                     int index = NONE_FRACTURE_ITEM;

                     if (isSorted) {
                         synchronized (mLockAdapter) {
                             index = MiscUtils.binarySearchIndex(combinId, true,
                                 (ArrayList<NoteStoreItem>) mAdapter.listStoreItems);
                         }

                     } else {
                         if (unSortedNoteIds.contains(combinId)) {
                             index = unSortedNoteIds.indexOf(combinId);
                         }
                     }

                     if (index != NONE_FRACTURE_ITEM) {
                         deleteIds.add(combinId);
                         synchronized (mLockAdapter) {
                             mAdapter.listStoreItems.remove(index);
                             needReloadData = true;
                         }
                     }
                     // 刷新headerView
                     if (coverHeader != null && mAdapter.getCount() == 0) {
                         coverHeader.setVisibility(View.GONE);
                     }

                     if (needReloadData) {
                         if (deleteIds.size() > 0) {
                             unSortedNoteIds.removeAll(deleteIds);
                         }
                         notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
                         mAdapter.notifyDataSetChanged();
                     }

                 }
             }
         }
         break;
         case IMAGE_PUBLISH: { // 摄影和相册选择
             // Returned type 10 reloads the profile with isOriginal set, which skips the note
             // count request; cover and icon types upload the returned path only when it is
             // non-empty.
             if (resultCode == RESULT_OK && data != null) {
                 String photo = data.getStringExtra("com.brinotro.xdddev.jia.String");
                 int type = data.getIntExtra("com.brinotro.xdddev.jia.Type", -1);
                 if (type == 10) {
                     getProfile(true);
                 } else {
                     if (photo != null && photo.length() > 0 && (type == IMAGE_SET_COVER || type == IMAGE_SET_ICON)) {
                         uploadImage(type, photo);
                     }
                 }
             }
         }
         break;
         case 26: {
             // The grid may have changed the user's images, so the user is read again before the
             // header images are reloaded.
             if (resultCode == RESULT_OK) {
                 user = UserDao.getUserByID(userId);
                 updateIconAndCover();
             }
         }
         break;
         default:
         break;
         }
    }

    /**
     * On one's own page the current profile's cover, icon and gender are used (null and 0 when
     * there is no profile); otherwise the user's. The icon goes to the second cover layout's icon
     * for a non-self, non-secretary user without an accepted connection who is not type 2, the
     * same cases in which setHeaderView shows that layout, and to the round photo otherwise.
     */
    private void updateIconAndCover() {
        if (user != null) {
            Profile profile = ProfileDao.getCurrent();
            String myCover = null;
            String myIcon = null;
            int myGender = 0;
            if (profile != null) {
                myCover = profile.cover;
                myIcon = profile.icon;
                myGender = profile.gender;
            }
            String cover = (self ? myCover : user.cover);
            String icon = (self ? myIcon : user.icon);
            loadCover(cover);
            int gender = (self ? myGender : user.gender);
            if (!self && !isSecretary && (connection == null || connection != null && connection.pending) && user.type != 2) {
                ImageLoader.loadUserIcon(userIconTwo, this, icon, gender);
            } else {
                ImageLoader.loadUserIcon(userIcon, this, icon, gender);
            }
        }
    }

    /**
     * Loads the bitmap through LoadCoverTask, then sizes the header from its height/width ratio r
     * against screen width W: r ≥ 1 gives a square, 0.5 ≤ r < 1 gives W·r, and r < 0.5 gives W/2.
     * Example: W = 1080 and a 800×600 bitmap give r = 0.75 and a height of 810; a 1000×300 bitmap
     * gives r = 0.3 and a height of 540.
     */
    private void loadCover(String cover) {
        TaskUtil.executeProtocol(new LoadCoverTask(cover), new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int ret, XddException e) {
                if (ret == 0 && coverBitmap != null) {
                    int screenWid = getResources().getDisplayMetrics().widthPixels;
                    float coverBitmapValue = 0.0f;
                    try {
                        coverBitmapValue = coverBitmap.getHeight() * 1.0f / coverBitmap.getWidth();
                    } catch (NullPointerException e2) {
                        UmengAnalyticsUtil.eventReport("coverBitmapValue",coverBitmap.toString());
                    }
                    if (coverBitmapValue >= 1.0f) {
                        headerHeight = screenWid;
                        setCoverLayoutHeightAccordingToScreen(headerView, -1);
                    } else if (coverBitmapValue >= 0.5f && coverBitmapValue <= 1.0f) {
                        headerHeight = (int) (screenWid * coverBitmapValue);
                        setCoverLayoutHeightAccordingToScreen(headerView, headerHeight);
                    } else {
                        headerHeight = screenWid / 2;
                        setCoverLayoutHeightAccordingToScreen(headerView, headerHeight);
                    }
                    // When the user is not known yet the bitmap is not shown; the user is fetched
                    // and getUserInfo's completion reloads the cover.
                    if (user == null) {
                        user = UserDao.getUserByIdIfExist(userId);
                        if (user == null) {
                            getUserInfo();
                            return;
                        }
                    }
                    // A type 1 secretary page viewed by someone else with no connection, or a
                    // pending and active one, always gets a square cover regardless of the ratio.
                    if (user.type == 1 && isSecretary && !user.id.equals(AccountDao.getCurrentUserId())) {
                        if (connection == null || (connection != null && connection.pending && connection.active)) {
                            headerHeight = screenWid;
                            setCoverLayoutHeightAccordingToScreen(headerView, -1);
                        }
                    }
                    userCover.setImageBitmap(coverBitmap);
                }
            }
        });
    }

    /**
     * 初始化封面，写信，联系人，动态
     */
    private void updateHeadView() {
        // Binds both cover layouts' view fields; anything that touches userIcon, the friend
        // buttons or the status text relies on this having run.
        UserTimelineCoverUtil.setProperCoverEntrys(this, this.user, this.headerView, this.curTitle, this.curTitlePicId);
        initCoverOne(headerView);
        initCoverTwo(headerView);
    }

    /**
     * 设置封面上的用户名、状态和负责人
     */
    private void setUserState() {
        // The name goes through EmotionManager.dealContent before being shown.
        EmotionManager.dealContent(userCoverName, combineUserName(user));
        userStatus.setText(combineUserStatus(user));
        if (user.type != 2) {
            masterName.setVisibility(View.GONE);
        } else if (user.orgType == 1) {
            if (master != null) {
                String format = getResources().getString(R.string.user_status_master_name);
                masterName.setText(String.format(format, master.getMemoName()));
            } else {
                masterName.setVisibility(View.GONE);
            }
        } else {
            masterName.setVisibility(View.GONE);
        }
    }

    /**
     * Count shown on the cover: attachCount once known, otherwise 0 on child-news pages and
     * user.notesCount elsewhere; a failed count request replaces it with the adapter's item count.
     * Example: attachCount -1, a normal page and notesCount 7 give the creation-time text, ", 7"
     * and the plural suffix. The plural suffix is used only for counts above 1.
     */
    private String combineUserStatus(User user) {
        int noteCount;
        if (userTimelineType == USERTIMELINE_CHILD_NEWS_RELATED) {
            if (attachCount != -1) {
                noteCount = attachCount;
            } else {
                noteCount = 0;
            }
        } else {
            if (attachCount != -1) {
                noteCount = attachCount;
            } else {
                noteCount = user.notesCount;
            }
        }
        if (getUserNoteCountFail) {
            getUserNoteCountFail = false;
            noteCount = mAdapter.getCount();
        }
        String noteCountString = noteCount > 1 ? getResources().getString(R.string.notes_count_suffix)
                : getResources().getString(R.string.note_count_suffix);
        return DateUtil.accountCreateTimeString(user.createdAt) + ", "
                + (attachCount != -1 && userTimelineType == USERTIMELINE_CHILD_NEWS_RELATED ? String.valueOf(attachCount) : String.valueOf(noteCount))
                + noteCountString;
    }

    private String combineUserName(User user) {
        return user.getMemoName();
    }

    /**
     * Known categories give their menu label; any other value falls back to the user's full name.
     */
    private String combineChildNewsName(User user) {
        String curTitle = "";
        switch(childNewsType) {
            case 5:
                curTitle += getString(R.string.menu_notify);
            break;
            case 6:
                curTitle += getString(R.string.menu_homework);
            break;
            case 7:
                curTitle += getString(R.string.menu_catering);
            break;
            case 8:
                curTitle += getString(R.string.menu_schedule);
            break;
            case 9:
                curTitle += getString(R.string.menu_news);
            break;
            case 13:
                curTitle += getString(R.string.menu_child_rearing);
            break;
            default:
            curTitle = user.getFullName();
            break;
        }
        return curTitle;
    }

    /**
     * 设置封面区域高度
     */
    private void setCoverLayoutHeightAccordingToScreen(View coverEntryView, int height) {
        // Width is always the screen width; height -1 means a square cover, any other value is
        // used as pixels.
        View coverLay = coverEntryView.findViewById(R.id.user_cover);
        ViewGroup.LayoutParams para = coverLay.getLayoutParams();
        int screenWid = getResources().getDisplayMetrics().widthPixels;  // 屏幕宽度
        para.width = screenWid;
        if (height == -1) {
            para.height = screenWid;
        } else {
            para.height = height;
        }
        coverLay.setLayoutParams(para);
    }

    /**
     * First asks the image manager for a cached copy sized to the cover view; when there is none
     * the image is downloaded into the manager and read again. XddException is rethrown so the
     * completion receives a failure code and leaves the cover unchanged.
     */
    private class LoadCoverTask extends AbstractTask {
        String url;

        public LoadCoverTask(String url) {
            this.url = url;
        }

        @Override
        public void execute() throws Exception {
            coverBitmap = DownloadedImageManager.getInstance().getImage(url, ImageProtocol.Shrink.MEDIUM, userCover.getWidth(), userCover.getHeight());
            if (coverBitmap == null) {
                try {
                    new ImageProtocol(DownloadedImageManager.getInstance(), url, ImageProtocol.Shrink.MEDIUM).execute();
                } catch (XddException e) {
                    throw e;
                }
                coverBitmap = DownloadedImageManager.getInstance().getImage(url,
                        ImageProtocol.Shrink.MEDIUM, userCover.getWidth(), userCover.getHeight());
            }
        }
    }

    /**
     * The three friend buttons all route through this activity's onClick. The long-click listener
     * reads user.icon, so user must be non-null here.
     */
    private void initCoverTwo(View coverEntryView) {
        userIconTwo = (ImageView) coverEntryView.findViewById(R.id.user_icon);
        userIconTwo.setOnLongClickListener(new IconLongClickListener(user.icon, this));
        waitingTextView = (TextView) coverEntryView.findViewById(R.id.waiting_text);
        commonCountView = (TextView) coverEntryView.findViewById(R.id.common_count);
        progressbar = (ProgressBar) coverEntryView.findViewById(R.id.progressbar);
        addFriendButton = (TextView) coverEntryView.findViewById(R.id.cover_add_friend); // 加好友
        addFriendButton.setOnClickListener(UserTimelineActivity.this);
        acceptOrRejectView = (LinearLayout) coverEntryView.findViewById(R.id.cover_accept_reject);
        acceptButton = (TextView) coverEntryView.findViewById(R.id.cover_accept_friend); // 确认好友
        acceptButton.setOnClickListener(UserTimelineActivity.this);
        rejectButton = (TextView) coverEntryView.findViewById(R.id.cover_reject_friend); // 拒绝好友
        rejectButton.setOnClickListener(UserTimelineActivity.this);

    }

    /**
     * On one's own page a tap on the header starts chooseImage with IMAGE_SET_ICON and a tap on
     * the photo starts it with IMAGE_SET_COVER; on other pages a tap on the photo opens the photo
     * viewer.
     */
    private void initCoverOne(View coverEntryView) {
        coverEntryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (self) {
                        chooseImage(IMAGE_SET_ICON);
                    }
                }
            });
        userIcon = (CircularImage) coverEntryView.findViewById(R.id.usr_cover_user_photo);
        userCoverName = (TextView) coverEntryView.findViewById(R.id.user_cover_user_name);
        userStatus = (TextView) coverEntryView.findViewById(R.id.user_cover_user_stats);
        masterName = (TextView) coverEntryView.findViewById(R.id.master_name);
        userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (self) {
                    chooseImage(IMAGE_SET_COVER);
                } else if (user != null){
                    Intent it = new Intent(UserTimelineActivity.this, PhotoViewActivity.class);
                    it.putExtra("com.brinotro.xdddev.jia.String", user.icon);
                    // Without an icon URL the viewer gets type 4 plus the user's gender instead of
                    // type 1.
                    if (user.icon == null || user.icon.length() == 0) {
                        it.putExtra("com.brinotro.xdddev.jia.Type", 4);
                        it.putExtra("com.brinotro.xdddev.jia.flag", user.gender);
                    } else {
                        it.putExtra("com.brinotro.xdddev.jia.Type", 1);
                    }
                    startActivity(it);
                    overridePendingTransition(R.anim.anim_photoview_zoom_enter, R.anim.anim_splash_fade_out);
                }
            }
        });
        if (self) {
            userIcon.setOnLongClickListener(new IconLongClickListener(user.icon, this));
        }
    }

    /**
     * On success both header images are reloaded; when isOriginal is false (the onResume path)
     * note counts follow, which ends in mainLoadNotes. On failure notes are loaded anyway, with
     * the count-fail flag set so the status shows the adapter count.
     */
    private void getProfile(final boolean isOriginal) {
        TaskUtil.executeProtocol(
            ProfileProtocol.getFetchProtocol(), new TaskUtil.ProtocolCompletion() {
                @Override
                public void onComplete(int ret, XddException e) {
                    if (ret == 0) {
                        updateHeaderCover();
                        updateHeaderIcon();
                        if (!isOriginal) {
                            getUserNotesCounts(false);
                        }
                    } else {
                        getUserNoteCountFail = true;
                        mainLoadNotes();
                        onException(ret, e, -1);
                    }
                }
            });
    }

    /**
     * Requests all four statistics for this user. On success the user is re-read to pick up the
     * new counts, and after an accepted friendship the images and status are refreshed too. Any
     * result other than 50000, success or not, continues to mainLoadNotes.
     */
    private void getUserNotesCounts(final boolean afterAccepted) {
        Boolean rNote = true;
        Boolean rFriend = true;
        Boolean rTeacher = true;
        Boolean rStudent = true;
        TaskUtil.TaskThread t = TaskUtil.executeProtocol(new GetCountTask(
                this.userId, rNote, rFriend, rTeacher, rStudent),
                new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int ret, XddException e) {
                        if (ret == 0) {
                            user = UserDao.getUserByID(UserTimelineActivity.this.userId);
                            if (afterAccepted) {
                                updateIconAndCover();
                                setUserState();
                            }
                        } else {
                            getUserNoteCountFail = true;
                            onException(ret, e, -1);
                        }
                        if (ret != 50000) {
                            mainLoadNotes();
                        }
                    }
                });
        registerThread(t);
    }

    /**
     * 更新个人主页数据
     */
    private void getUserInfo() {
        Set<String> userIds = new HashSet<String>();
        userIds.add(this.userId);
        TaskUtil.TaskThread t = TaskUtil.executeProtocol(new FetchUserTask(
                userIds), new TaskUtil.ProtocolCompletion() {

                @Override
                public void onComplete(int ret, XddException e) {
                    if (ret == 0) {
                        updateUI();
                        updateIconAndCover();
                        if (user.type == 2) {
                            getUserNotesCounts(true);
                        } else if (isSecretary) {
                            getUserNotesCounts(true);
                        } else {
                            getUserConnection();
                        }
                    } else {
                        onException(ret, e, -1);
                        if (user == null) {
                            finish();
                        }
                    }
                }
            });
        registerThread(t);
    }

    /**
     * Exceptions from fetchUsers are caught and printed here instead of propagating out of
     * execute.
     */
    class FetchUserTask extends AbstractTask {
        final Set<String> userId;

        private FetchUserTask(Set<String> userId) {
            this.userId = userId;
        }

        @Override
        public void execute() throws Exception {
            try {
                UserProtocol.fetchUsers(userId, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the statistic protocol with the given flags; the completion reads the results back
     * through UserDao.
     */
    private class GetCountTask extends AbstractTask {
        String userId;
        Boolean rNote;
        Boolean rFriend;
        Boolean rTeacher;
        Boolean rStudent;

        public GetCountTask(String userId, Boolean rNote, Boolean rFriend, Boolean rTeacher,
                Boolean rStudent) {
            this.userId = userId;
            this.rNote = rNote;
            this.rFriend = rFriend;
            this.rTeacher = rTeacher;
            this.rStudent = rStudent;
        }

        @Override
        public void execute() throws Exception {
            UserProtocol.getUserStatistic(userId, rNote, rFriend, rTeacher, rStudent).execute();
        }

    }

    /**
     * 更新好友信息
     */
    private void getCommonFriends() {
        // On success the count of stored connections picks the text: 3 gives the plural format
        // with 3, 1 the singular format, 0 the no-common-friends string. For a pending inactive
        // connection, the state with accept and reject buttons, notes are loaded afterwards
        // whatever the result.
        TaskUtil.TaskThread t = TaskUtil.executeProtocol(new ConnectionProtocol(this.userId, false), new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int ret, XddException e) {
                if (ret == 0) {
                    List<Connection> commonFriends = ConnectionDao.getUserConnections(userId);
                    commonCount = commonFriends.size();
                    String friendCountText = "";
                    if (commonCount > 1) {
                        friendCountText = String.format(getString(R.string.common_friends), commonCount);
                    } else if (commonCount == 1) {
                        friendCountText = String.format(getString(R.string.common_friend), commonCount);
                    } else {
                        friendCountText = getString(R.string.no_common_friends);
                    }
                    commonCountView.setText(friendCountText);
                } else {
                    onException(ret, e, -1);
                    commonCountView.setText(R.string.no_common_friends);
                }

                if (connection != null && connection.pending && !connection.active) {
                    mainLoadNotes();
                }
            }
        });
        registerThread(t);
    }

    /**
     * A 50000 result is ignored entirely. Otherwise the local connection is re-read, and a 404
     * removes it, so this user counts as having no connection.
     */
    private void getUserConnection() {
        TaskUtil.TaskThread t = TaskUtil.executeProtocol(new ConnectionProtocol(this.userId,
                ConnectionProtocol.ConnectionType.GET_USER_CONNECTION),
                new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int ret, XddException e) {
                        if (ret != 50000) {
                            connection = ConnectionDao.getConnection(AccountDao.getCurrentUserId(),
                                    userId);
                            if (ret == 404 && connection != null) {
                                ConnectionDao.delete(connection);
                                connection = null;
                            }

                            // Accepted connection: note counts, or a direct note load with the
                            // count-fail flag if the request failed.
                            if (connection != null && !connection.pending) {
                                if (ret == 0) {
                                    getUserNotesCounts(true);
                                } else {
                                    getUserNoteCountFail = true;
                                    mainLoadNotes();
                                }
                            } else if (connection != null && connection.pending && !connection.active) {
                                if (ret == 0) {
                                    getCommonFriends();
                                } else {
                                    getUserNoteCountFail = true;
                                    mainLoadNotes();
                                }
                            } else {
                                setHeaderView();
                                setFooterView();
                                refreshBarHeader.setVisibility(View.GONE);
                                lv.setVisibility(View.VISIBLE);
                                updateIconAndCover();
                                if (ret == 0 || ret == 404) {
                                    getCommonFriends();
                                }
                            }
                        }
                    }
                });
        registerThread(t);
    }

    /**
     * Only one's own page uses the profile icon; other users' icons come from updateIconAndCover.
     */
    private void updateHeaderIcon() {
        if (self) {
            Profile profile = ProfileDao.getCurrent();
            if (null != profile) {
                String icon = profile.icon;
                ImageLoader.loadUserIcon(userIcon, this, icon, profile.gender);
            }
        }
    }

    private void updateHeaderCover() {
        if (self && null != ProfileDao.getCurrent()) {
            String cover = ProfileDao.getCurrent().cover;
            loadCover(cover);
        }
    }

    @Override
    protected void onResume() {
        // Decides what to fetch each time the page shows. Others: type 2 users, and type 1 users
        // not opened from a profile, get a full user fetch; type 1 users opened from a profile
        // skip it and go to counts (secretary) or the connection; users of other types trigger
        // nothing; an unknown user is fetched. One's own page fetches the user if missing and
        // always reloads the profile.
        super.onResume();
        if (!self) {
            if (user != null) {
                if (user.type == 2 || (user.type == 1 && !isFromUserProfile)) {
                    getUserInfo();
                } else if (user.type == 1 && isFromUserProfile) {
                    if (isSecretary) {
                        getUserNotesCounts(true);
                    } else {
                        getUserConnection();
                    }
                }
            } else {
                getUserInfo();
            }
        } else {
            if (user == null) {
                getUserInfo();
            }
            getProfile(false);
        }
        // The receiver only starts parsing while the page is showing, so broadcasts queued in the
        // background are processed here.
        if (notificationList.size() > 0) {
            parseNotesUpdateNotification();
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the updater's pending work while the page is not visible.
        notesUpdater.cancel();
    }

    /**
     * 处理Note更新广播的通知（一旦有追加的notes，刷新主页数据）
     */
    private class OnNotesUpdateParseDone implements TaskUtil.ProtocolCompletion {
        /**
         * Runs after each parse: the head notification is applied (which removes it from the
         * queue) and the next one is parsed, so the chain continues until the queue is empty and
         * the final parse returns at once.
         */
        @Override
        public void onComplete(int code, XddException exception) {
            if (notificationList != null && notificationList.size() > 0) {
                handleNotesUpdateNotification();
                parseNotesUpdateNotification();
            }
            notesUpdaterOnIdle = true;
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered before the base class tears down.
        finalizeNoteUpdaterReceivers();
        super.onDestroy();
    }

    private class NotesUpdaterReceiver extends BroadcastReceiver {

        /**
         * The notification is queued under the lock. A parse is started only when the page is
         * showing, no parse is running and this is the only queued entry; otherwise the running
         * chain or onResume picks it up.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            NotesUpdaterNotification notification = intent
                .getParcelableExtra("notification");
            synchronized (mLockAdapter) {
                notificationList.add(notification);
            }
            if (isShowing() && notificationList.size() == 1 && notesUpdaterOnIdle) {
                notesUpdaterOnIdle = false;
                parseNotesUpdateNotification();
            }
        }
    }

    private void initNoteUpdaterReceivers() {
        IntentFilter filter = new IntentFilter(
            "com.brinotro.xdddev.jia.notesupdater");
        registerReceiver(notesUpdaterReceiver, filter);
    }

    /**
     * An exception from unregisterReceiver, such as when the receiver was never registered, is
     * ignored.
     */
    private void finalizeNoteUpdaterReceivers() {
        try {
            if (notesUpdaterReceiver != null) {
                unregisterReceiver(notesUpdaterReceiver);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onException(int errCode, XddException e, int msg) {
        super.onException(errCode, e, msg);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The spinner is shown before any request starts; each request's completion hides it
        // again.
        progressbar.setVisibility(View.VISIBLE);
        switch (id) {
            case R.id.cover_add_friend:
                addFriend();
            break;
            case R.id.cover_accept_friend:
                acceptFriend();
            break;

            case R.id.cover_reject_friend:
                rejectFriend();
            break;
            default:
            break;
        }
    }

    /**
     * Accept uses request type 103. On success the connection is re-read, the header switches to
     * the friend layout and the counts are fetched with afterAccepted, which also loads notes; 403
     * shows the friend-limit toast.
     */
    private void acceptFriend() {
        int type = 103;
        TaskUtil.executeProtocol(new ConnectionAddOrRemoveProtocol(userId, type),
            new TaskUtil.ProtocolCompletion() {

            @Override
            public void onComplete(int ret, XddException e) {
                progressbar.setVisibility(View.GONE);
                if (ret == 0) {
                    connection = ConnectionDao.getConnection(AccountDao.getCurrentUserId(), userId);
                    setHeaderView();
                    getUserNotesCounts(true);
                } else if (ret == 403) {
                    Toast.makeText(UserTimelineActivity.this,
                        R.string.add_friend_limit, Toast.LENGTH_SHORT).show();
                } else {
                    onException(ret, e, -1);
                }
            }
        });
    }

    /**
     * Reject uses request type 104 and closes the page on success.
     */
    private void rejectFriend() {
        int type = 104;
        TaskUtil.executeProtocol(new ConnectionAddOrRemoveProtocol(userId, type),
            new TaskUtil.ProtocolCompletion() {

            @Override
            public void onComplete(int ret, XddException e) {
                progressbar.setVisibility(View.GONE);
                if (ret == 0) {
                    progressbar.setVisibility(View.GONE);
                    finish();
                } else {
                    onException(ret, e, -1);
                }
            }
        });
    }

    /**
     * Add uses request type 101; on success the add button is replaced by the waiting text without
     * re-reading the connection, and 403 shows the friend-limit toast.
     */
    private void addFriend() {
        int type = 101;
        TaskUtil.executeProtocol(
            new ConnectionAddOrRemoveProtocol(userId, type),
            new TaskUtil.ProtocolCompletion() {
                @Override
                public void onComplete(int ret, XddException e) {
                    progressbar.setVisibility(View.GONE);
                    if (ret == 0) {
                        progressbar.setVisibility(View.GONE);
                        waitingTextView.setVisibility(View.VISIBLE);
                        addFriendButton.setVisibility(View.GONE);
                    } else if (ret == 403) { // 限制好友
                        Toast.makeText(UserTimelineActivity.this,
                                R.string.add_friend_limit, Toast.LENGTH_SHORT).show();
                    } else {
                        onException(ret, e, -1);
                    }
                }
            });
    }

    /**
     * 更新主页headerView组件的可见性
     */
    private void setHeaderView() {
        // Four cases: one's own page; no relation (not secretary, no connection, not type 2),
        // which also empties the adapter; a pending connection, with the waiting text when it is
        // active or accept/reject buttons when it is not; and any other page, which gets the
        // friend layout. The cover header is visible only when the list has rows, and never in the
        // no-relation or pending active cases.
        RelativeLayout userCoverOne = (RelativeLayout) headerView.findViewById(R.id.icon_button_1);
        RelativeLayout userCoverTwo = (RelativeLayout) headerView.findViewById(R.id.icon_button_2);
        if (self) {
            if (mAdapter.listStoreItems.size() > 0) {
                coverHeader.setVisibility(View.VISIBLE);
            } else {
                coverHeader.setVisibility(View.GONE);
            }
            userCoverOne.setVisibility(View.VISIBLE);
            userCoverTwo.setVisibility(View.GONE);
        } else if (!isSecretary && connection == null && user.type != 2) { // 不是好友
            coverHeader.setVisibility(View.GONE);
            userCoverOne.setVisibility(View.GONE);
            UserTimelineCoverUtil.setProperCoverCheckRelation(this, user, headerView, curTitle, curTitlePicId);
            userCoverTwo.setVisibility(View.VISIBLE);
            addFriendButton.setVisibility(View.VISIBLE);
            acceptOrRejectView.setVisibility(View.GONE);
            waitingTextView.setVisibility(View.GONE);
            synchronized (mLockAdapter) {
                mAdapter.listStoreItems.clear();
            }
            mAdapter.notifyDataSetChanged();
        } else if (connection != null && connection.pending) {
            userCoverOne.setVisibility(View.GONE);
            UserTimelineCoverUtil.setProperCoverCheckRelation(this, user, headerView, curTitle, curTitlePicId); // 写信、联系人、动态
            userCoverTwo.setVisibility(View.VISIBLE);
            addFriendButton.setVisibility(View.GONE);
            if (connection.pending) {
                ImageLoader.loadUserIcon(userIcon, this, user);
                if (connection.active) {
                    coverHeader.setVisibility(View.GONE);
                    waitingTextView.setVisibility(View.VISIBLE);
                    acceptOrRejectView.setVisibility(View.GONE);
                } else {
                    if (mAdapter.listStoreItems.size() > 0) {
                        coverHeader.setVisibility(View.VISIBLE);
                    } else {
                        coverHeader.setVisibility(View.GONE);
                    }
                    waitingTextView.setVisibility(View.GONE);
                    acceptOrRejectView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            userCoverOne.setVisibility(View.VISIBLE);
            userCoverTwo.setVisibility(View.GONE);
            if (mAdapter.listStoreItems.size() > 0) {
                coverHeader.setVisibility(View.VISIBLE);
            } else {
                coverHeader.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 添加footerView
     */
    private void setFooterView() {
        // Any earlier footer is removed first, so repeated calls keep a single footer. The
        // load-more footer is used under the same conditions as refreshTimelineAvailable;
        // otherwise an information footer built from the memo name. LoadNotesTask treats a
        // non-null footer as a sign that the page has been set up.
        if (footerView != null) {
            lv.removeFooterView(footerView);
        }
        if (self || isSecretary || (connection != null && (!connection.pending || !connection.active)) || user.type == 2) {
            footerView = LayoutInflater.from(XddApp.context).inflate(
                R.layout.home_timeline_footer, null);
            footerContentView = footerView.findViewById(R.id.footer_content);

            refreshBarFooter = (ProgressBar)footerView.findViewById(R.id.progressbar);
            tapRefreshFooter = (TextView)footerView.findViewById(R.id.tap_refresh_tip);
            flowerFooter = (ImageView)footerView.findViewById(R.id.no_more_notes_flower);

            tapRefreshFooter.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    UserTimelineActivity.this.refreshDown();
                }
            });
            tapRefreshFooter.setVisibility(View.GONE);
            refreshBarFooter.setVisibility(View.GONE);
            flowerFooter.setVisibility(View.VISIBLE);
        } else {
            footerView = LayoutInflater.from(XddApp.context).inflate(
                R.layout.user_info_footer, null);
            TextView addInfo = (TextView) footerView.findViewById(R.id.cover_adding_info);
            String add_user_info = String.format(getString(R.string.add_user_info),
                    user.getMemoName());
            addInfo.setText(add_user_info);
        }
        lv.addFooterView(footerView);
        // Turns off the divider line drawn above the footer.
        lv.setFooterDividersEnabled(false); // 去掉footerview细白缝
    }

    /**
     * 重置footerview的底部边距
     */
    private void resetFooterContentView() {
        // Restores the footer content's bottom margin that the pull-up listener recorded, only
        // when a positive base margin was stored.
        if (footerContentView != null && footViewBottomMargin > 0) {
            LinearLayout.LayoutParams footLp = (LinearLayout.LayoutParams) footerContentView.getLayoutParams();
            footLp.bottomMargin = footViewBottomMargin;
            footerContentView.setLayoutParams(footLp);
        }
    }

    /**
     * Returns the index of the first item marked as a fracture item, or NONE_FRACTURE_ITEM for an
     * empty list or when no item is marked.
     */
    private int fractureItemIndex(List<? extends AbstractStoreItem> storeItems) {
        if (storeItems.size() != 0) {
            for (int i = 0; i < storeItems.size(); i++) {
                AbstractStoreItem item = storeItems.get(i);
                if (item.isFractureItem) {
                    return i;
                }
            }
            return NONE_FRACTURE_ITEM;
        }
        return NONE_FRACTURE_ITEM;
    }

    /**
     * Starts a forward load only when notes may be shown and the adapter is still empty, so later
     * calls from other completion paths do not append the first page a second time.
     */
    private void mainLoadNotes() {
        if (refreshTimelineAvailable() && mAdapter.listStoreItems.size() <= 0) {
            LoadNotesTask t = new LoadNotesTask(LoadNotesTask.DIRECTION_FORWARD);
            TaskUtil.TaskThread taskThread = TaskUtil.executeProtocol(t, t.onLoadFinished);
            registerThread(taskThread);
        }
    }

    /**
     * Loads the next older page; onLoadFinished asks the server for more when the store has none.
     */
    private void backLoadNotes() {
        if (refreshTimelineAvailable()) {
            LoadNotesTask t = new LoadNotesTask(LoadNotesTask.DIRECTION_BACKWARD);
            TaskUtil.TaskThread taskThread = TaskUtil.executeProtocol(t, t.onLoadFinished);
            registerThread(taskThread);
        }
    }

    /**
     * When a global update is in progress the call is retried every second through the handler;
     * refreshing is cleared first so the retry gets past the guard. The footer spinner runs while
     * the store is empty. Otherwise it stays true until refreshFinished.
     */
    private void forwardRefresh() {
        if (!refreshing) {
            refreshing = true;
            if (NotesUpdater.gUpdating) {
                if (storeMgr.getTotal() == 0) {
                    animateFooterView();
                }
                refreshing = false;
                // 延迟处理,直接递归判断gUpdating
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        forwardRefresh();
                    }
                }, 1000);
            } else {
                if (storeMgr.getTotal() == 0) {
                    animateFooterView();
                }
                if (userTimelineType == 12) {
                    notesUpdater.favoriteRefresh();
                } else {
                    notesUpdater.refresh();
                }
            }
        }
    }

    @Override
    public void updateNotes(List<String> noteIds) {
        notesUpdater.updateNotes(noteIds);
    }

    /**
     * Guarded by canBackLoadFlag, so pull-ups and footer taps during a running backward load are
     * ignored.
     */
    @Override
    public void refreshDown() {
        LogUtils.d(TAG, "GetMore - refreshDown");
        if(canBackLoadFlag) {
            canBackLoadFlag = false;
            refreshBarFooter.setVisibility(View.VISIBLE);
            tapRefreshFooter.setVisibility(View.GONE);
            flowerFooter.setVisibility(View.GONE);
            backLoadNotes();
        }
    }

    /**
     * Adds notes reported as new. For a sorted store, ids already present are skipped and new ones
     * are inserted at their binary insert position after reading the single matching row from the
     * store. For an unsorted store rows are appended in arrival order and tracked in
     * unSortedNoteIds. The list is handed to the updater and redrawn once, at the end.
     */
    private void noteUpdateAdded(List<String> array) {
        boolean needReloadData = false;
        boolean isSorted = storeMgr.isSorted();
        for (String combinId : array) {
            if (isSorted) {
                int index;
                synchronized (mLockAdapter) {
                    index = MiscUtils.binarySearchIndex(combinId, true,
                            (ArrayList<NoteStoreItem>) mAdapter.listStoreItems);
                }
                if (index == -1) {
                    synchronized (mLockAdapter) {
                        index = MiscUtils.binaryInsertIndex(combinId, true,
                                (ArrayList<NoteStoreItem>) mAdapter.listStoreItems);
                    }
                    String whereClause = String.format("combin_id='%s'", combinId);
                    List<? extends AbstractStoreItem> items = storeMgr.listWithWhereClause(
                            whereClause, false, 1);

                    if (items != null && items.size() == 1) {
                        NoteStoreItem item = (NoteStoreItem) items.get(0);
                        if (item != null) {
                            synchronized (mLockAdapter) {
                                mAdapter.listStoreItems.add(index, item);
                                needReloadData = true;
                            }
                        }
                    }
                }
            } else {
                String whereClause = String.format("combin_id='%s'", combinId);
                List<? extends AbstractStoreItem> items = storeMgr.listWithWhereClause(whereClause,
                        false, 1);
                if (items != null && items.size() == 1) {
                    NoteStoreItem item = (NoteStoreItem) items.get(0);
                    if (item != null && !unSortedNoteIds.contains(combinId)) {
                        synchronized (mLockAdapter) {
                            mAdapter.listStoreItems.add(item);
                        }
                        needReloadData = true;
                        unSortedNoteIds.add(combinId);
                    }
                }
            }
        }
        if (needReloadData) {
            notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Updated notes keep their place; the adapter is only redrawn when at least one reported id is
     * present.
     */
    private void noteUpdateUpdated(List<String> array) {
        boolean needReloadData = false;
        boolean isSorted = storeMgr.isSorted();
        for (String combinId : array) {
            int index = NONE_FRACTURE_ITEM;
            if (isSorted) {
                synchronized (mLockAdapter) {
                    index = MiscUtils.binarySearchIndex(combinId, true,
                            (ArrayList<NoteStoreItem>) mAdapter.listStoreItems);
                }
            } else {
                if (unSortedNoteIds.contains(combinId)) {
                    index = unSortedNoteIds.indexOf(combinId);
                }
            }
            if (index != NONE_FRACTURE_ITEM) {
                needReloadData = true;
            }
        }
        if (needReloadData) {
            notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes each reported id that is found, then drops the removed ids from unSortedNoteIds so
     * later indexes stay aligned, and hides the cover header when no rows remain.
     */
    private void noteUpdateDeleted(List<String> array) {
        boolean needReloadData = false;
        boolean isSorted = storeMgr.isSorted();
        List<String> deleteIds = new ArrayList<String>();
        for (String combinId : array) {
            int index = NONE_FRACTURE_ITEM;
            if (isSorted) {
                synchronized (mLockAdapter) {
                    index = MiscUtils.binarySearchIndex(combinId, true,
                            (ArrayList<NoteStoreItem>) mAdapter.listStoreItems);
                }
            } else {
                if (unSortedNoteIds.contains(combinId)) {
                    index = unSortedNoteIds.indexOf(combinId);
                }
            }
            if (index != NONE_FRACTURE_ITEM) {
                deleteIds.add(combinId);
                synchronized (mLockAdapter) {
                    mAdapter.listStoreItems.remove(index);
                    needReloadData = true;
                }
            }
        }

        // 刷新headerView
        if (coverHeader != null && mAdapter.getCount() == 0) {
            coverHeader.setVisibility(View.GONE);
        }

        if (needReloadData) {
            if (deleteIds.size() > 0) {
                unSortedNoteIds.removeAll(deleteIds);
            }
            notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies replacements for sorted stores only. The list runs from larger to smaller combined
     * ids (backward loads fetch ids below the last row), so a new id below the last row's id lies
     * outside the loaded range and is left for a later backward load. Example: last row "B", new
     * id "A" → not inserted. An empty list stops the method immediately.
     */
    private void noteUpdateReplaced(List<NotesUpdaterNotificationItem> array) {
        if (storeMgr.isSorted()) {
            Boolean needReloadData = false;
            for (NotesUpdaterNotificationItem item : array) {
                String newCombinId = item.combinId; //in
                String oldCombinId = item.oldCombinId; //out
                // remove item oldCombinId
                int oldIndex = MiscUtils.binarySearchIndex(oldCombinId, true,
                        (ArrayList<NoteStoreItem>) mAdapter.listStoreItems);
                if (oldIndex != -1) { // 移除更改的消息
                    synchronized (mLockAdapter) {
                        mAdapter.listStoreItems.remove(oldIndex);
                    }
                    needReloadData = true;
                }
                // add newIndex
                if (mAdapter.listStoreItems != null && mAdapter.listStoreItems.size() > 0) {
                    NoteStoreItem lastItem;
                    synchronized (mLockAdapter) {
                        lastItem = mAdapter.listStoreItems
                                .get(mAdapter.listStoreItems.size() - 1);
                    }
                    // condition 0, not older than last item
                    if (newCombinId.compareTo(lastItem.combinId) >= 0) {
                        // condition 1, not already exist
                        int newIndex = MiscUtils.binarySearchIndex(newCombinId, true,
                                (ArrayList<NoteStoreItem>) mAdapter.listStoreItems);
                        if (newIndex == -1) {
                            String whereClause = String.format("combin_id='%s'", newCombinId);
                            List<? extends AbstractStoreItem> items = storeMgr.listWithWhereClause(
                                    whereClause, false, 1);
                            if (items != null && items.size() == 1) {
                                NoteStoreItem storeItem = (NoteStoreItem) items.get(0);
                                int index = MiscUtils.binaryInsertIndex(newCombinId, true,
                                        (ArrayList<NoteStoreItem>) mAdapter.listStoreItems);
                                if (storeItem != null) {
                                    synchronized (mLockAdapter) {
                                        mAdapter.listStoreItems.add(index, storeItem);
                                    }
                                    needReloadData = true;
                                }
                            }
                        }
                    }
                } else {
                    return;
                }
            }
            if (needReloadData) {
                notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies the head notification using the arrays the parse task prepared. A clear request is
     * honoured only for code 0 and a matching token. The list, track and scroll listener are then
     * shown in every case, because a notification can be the first thing that makes content
     * visible.
     */
    private void handleNotesUpdateNotification() {
        if (notificationList == null || notificationList.size() == 0) {
            return;
        }
        NotesUpdaterNotification notification;
        synchronized (mLockAdapter) {
            notification = notificationList.get(0);
        }
        if (notification.code == 0) {
            if (notesUpdaterToken == notification.token) {
                if (notification.clear) {
                    mAdapter.listStoreItems.clear();
                    notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
                    mAdapter.notifyDataSetChanged();
                }
            }
        }

        if (addedArray != null && addedArray.size() > 0) {
            noteUpdateAdded(addedArray);
        }
        if (updatedArray != null && updatedArray.size() > 0) {
            noteUpdateUpdated(updatedArray);
        }
        if (deletedArray != null && deletedArray.size() > 0) {
            noteUpdateDeleted(deletedArray);
        }
        if (replacedArray != null && replacedArray.size() > 0) {
            noteUpdateReplaced(replacedArray);
        }
        tapRefreshHeader.setVisibility(View.GONE);
        refreshBarHeader.setVisibility(View.GONE);
        lv.setVisibility(View.VISIBLE);
        timelineTrack.setVisibility(View.VISIBLE);
        lv.setOnScrollListener(scrollListener);
        if (notesUpdaterToken == notification.token) {
            // Latest notes with additions and a hidden cover header: the header is rebuilt and,
            // when the list is at the top, scrolled to the usual 120 dp cover offset; the forward
            // refresh then counts as finished.
            if (notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_LATEST) {
                if (mAdapter.listStoreItems != null && mAdapter.listStoreItems.size() > 0 && addedArray != null && addedArray.size() > 0) {
                    if (coverHeader == null || coverHeader.getVisibility() != View.VISIBLE) {
                        setHeaderView();
                        if (lv.getFirstVisiblePosition() == 0) {
                            int top = ViewUtils.dipToPx(this, 120);
                            lv.setSelectionFromTop(0, -top);
                            scrollListener.setPaddingHeader(top);
                        }
                    }
                }
                refreshFinished();
            } else if (notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_DELETED) {
                // Errors on deletion notifications are reported unless the code is 0 or 404.
                if (notification.code != 0 && 404 != notification.code) {
                    onException(notification.code, new XddException(notification.code), -1);
                }
            } else if (notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_MORE ||
                    notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_FRACTURE) {
                // A finished load of more or fractured notes ends the backward load and stops the
                // footer spinner.
                canBackLoadFlag = true;
                stopAnimateFooterView();
            }
        }
        // Removing the head last lets the parse-done callback move on to the next notification.
        if (notificationList.size() > 0) {
            synchronized (mLockAdapter) {
                notificationList.remove(0);
            }
        }
    }

    /**
     * Classifies the head notification's items without removing it. Sleep-note notifications only
     * record their first item's id; for other types, added ids are kept only for this page's
     * token, while updated, deleted and replaced items are kept for any token. A non-zero code
     * leaves every array null, so nothing is applied.
     */
    private class ParseNotesUpdateNotificationTask extends AbstractTask {
        @Override
        public void execute() throws Exception {
            if (notificationList.size() == 0) {
                return;
            }
            sleepArray = null;
            addedArray = null;
            updatedArray = null;
            deletedArray = null;

            replacedArray = null;
            NotesUpdaterNotification notification;
            synchronized (mLockAdapter) {
                notification = notificationList.get(0);
            }
            if (notification.code == 0) {
                List<NotesUpdaterNotificationItem> items = notification.items;
                if (items != null) {
                    if (notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_SLEEP_NOTE_ADDED) {
                        sleepArray = new ArrayList<String>();
                        if (items.size() > 0) {
                            NotesUpdaterNotificationItem item = items.get(0);
                            sleepArray.add(item.combinId);
                        }
                    } else {
                        addedArray = new ArrayList<String>();
                        updatedArray = new ArrayList<String>();
                        deletedArray = new ArrayList<String>();
                        replacedArray = new ArrayList<NotesUpdaterNotificationItem>();
                        for (NotesUpdaterNotificationItem item : items) {
                            if (item.type == NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_ADDED) {
                                if (notesUpdaterToken == notification.token) {
                                    addedArray.add(item.combinId);
                                }
                            } else if (item.type == NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_UPDATED) {
                                updatedArray.add(item.combinId);
                            } else if (item.type == NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_DELETED) {
                                deletedArray.add(item.combinId);
                            } else if (item.type == NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_REPLACED) {
                                replacedArray.add(item);
                            }
                        }
                    }
                }
            }
        }
    }

    private void parseNotesUpdateNotification() {
        TaskUtil.executeProtocol(
                new ParseNotesUpdateNotificationTask(), new OnNotesUpdateParseDone());
    }

    /**
     * Ends a forward refresh and puts the footer back to its idle state.
     */
    private void refreshFinished() {
        if (refreshing) {
            refreshing = false;
        }
        stopAnimateFooterView();
    }

    /**
     * The footer views exist only after the load-more footer has been inflated; with the
     * information footer these calls do nothing.
     */
    private void animateFooterView() {
        if (tapRefreshFooter == null || refreshBarFooter == null || flowerFooter == null) {
            return;
        }
        tapRefreshFooter.setVisibility(View.GONE);
        refreshBarFooter.setVisibility(View.VISIBLE);
        flowerFooter.setVisibility(View.GONE);
    }

    private void stopAnimateFooterView() {
        if (tapRefreshFooter == null || refreshBarFooter == null || flowerFooter == null) {
            return;
        }
        tapRefreshFooter.setVisibility(View.GONE);
        refreshBarFooter.setVisibility(View.GONE);
        flowerFooter.setVisibility(View.VISIBLE);
    }

    /**
     * Reads a page of notes from the local store in execute and then decides in onLoadFinished
     * what the UI and the NotesUpdater do next, based on loadType.
     */
    private class LoadNotesTask extends AbstractTask {
        public static final int DIRECTION_FORWARD = 1;
        public static final int DIRECTION_BACKWARD = 2;

        private static final int TYPE_MAIN_LOAD = 1;
        private static final int TYPE_BACKWARD_LOAD = 2;
        private static final int TYPE_FILL_FRACTURE = 3;
        private static final int TYPE_FORWARD_LOAD = 4;

        private int direction;
        private int defaultLoadType;

        private int loadType;
        private List<? extends AbstractStoreItem> loadedItemList;

        public LoadNotesTask(int direction) {
            this.direction = direction;
            defaultLoadType = direction == DIRECTION_FORWARD ? TYPE_MAIN_LOAD : TYPE_BACKWARD_LOAD;
        }

        @Override
        public void execute() throws Exception {
            List<? extends AbstractStoreItem> list;

            // A forward load with rows already shown, or with an empty store, reads nothing: it
            // becomes a forward refresh once the footer exists and a main load otherwise. An empty
            // store on first open therefore still sets up the page and then asks the server.
            if (direction == DIRECTION_FORWARD && (mAdapter.listStoreItems.size() != 0 || storeMgr.getTotal() == 0)) {
                if (footerView != null) {
                    loadType = LoadNotesTask.TYPE_FORWARD_LOAD;
                    loadedItemList = null;
                } else {
                    loadType = defaultLoadType;
                    loadedItemList = null;
                }
            } else {
                // First page: the 25 newest rows. Older page: up to 25 rows whose combined id is
                // below the last shown row's, e.g. combin_id<'X' when the last row is X; the
                // favorites page never reads older pages from the store.
                if (direction == DIRECTION_FORWARD || mAdapter.listStoreItems.size() == 0) { // 生成initial数据
                    list = storeMgr.listWithLimit(25);
                } else {
                    if (userTimelineType == 12) {
                        list = new ArrayList<NoteStoreItem>();
                    } else {
                        String combinId;
                        synchronized (mLockAdapter) { // 处理list最后一个元素
                            combinId = mAdapter.listStoreItems.get(
                                mAdapter.listStoreItems.size() - 1).combinId;
                        }
                        String whereClause = String.format("combin_id<'%s'", combinId);
                        list = storeMgr.listWithWhereClause(whereClause, false, 25);
                    }
                }
                if (list.size() == 0) {
                    loadType = defaultLoadType;
                    loadedItemList = null;
                } else {
                    loadType = defaultLoadType;
                    loadedItemList = list;
                }
            }
        }

        /**
         * Appends the loaded rows, skipping null entries, and shares the list with the updater
         * before acting on loadType.
         */
        public TaskUtil.ProtocolCompletion onLoadFinished = new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int ret, XddException e) {
                if (ret == 0) {
                    if (loadType == TYPE_FILL_FRACTURE) {
                        if (!NotesUpdater.gUpdating) {
                            notesUpdater.refreshFracture(loadedItemList.get(0).combinId);
                        } else {
                            canBackLoadFlag = true;
                            tapRefreshFooter.setVisibility(View.GONE);
                            refreshBarFooter.setVisibility(View.GONE);
                            flowerFooter.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (loadedItemList != null) {
                            List<NoteStoreItem> tempList = new ArrayList<NoteStoreItem>();
                            for (int i = 0; i < loadedItemList.size(); i++) {
                                AbstractStoreItem asi = loadedItemList.get(i);
                                if (asi != null) {
                                    NoteStoreItem nsi = (NoteStoreItem) asi;
                                    tempList.add(nsi);
                                }
                            }
                            synchronized (mLockAdapter) {
                                mAdapter.listStoreItems.addAll(tempList);
                                mAdapter.notifyDataSetChanged();
                            }

                            notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
                        }
                        // Main load: builds header and footer, shows the list, attaches the scroll
                        // and touch listeners, scrolls to the 120 dp cover offset, loads images
                        // and status (child-news pages and type 2 users fetch their count first),
                        // then runs forwardRefresh to get newer notes from the server.
                        if (loadType == TYPE_MAIN_LOAD) {
                            setHeaderView();
                            setFooterView();
                            canBackLoadFlag = true;
                            refreshBarHeader.setVisibility(View.GONE);
                            lv.setVisibility(View.VISIBLE);
                            timelineTrack.setVisibility(View.VISIBLE);

                            lv.setOnScrollListener(scrollListener);
                            lv.setOnTouchListener(new TimelineTouchListener());
                            int top = ViewUtils.dipToPx(UserTimelineActivity.this, 120);
                            lv.setSelectionFromTop(0, -top);
                            scrollListener.setPaddingHeader(top);
                            updateIconAndCover();

                            if (userTimelineType == USERTIMELINE_CHILD_NEWS_RELATED || user.type == 2) {
                                getChildNewsCount();
                            } else {
                                setUserState();
                            }
                            forwardRefresh();
                        } else if (loadType == TYPE_BACKWARD_LOAD) {
                            if (loadedItemList != null) {
                                tapRefreshFooter.setVisibility(View.GONE);
                                refreshBarFooter.setVisibility(View.GONE);
                                flowerFooter.setVisibility(View.VISIBLE);
                                canBackLoadFlag = true;
                                scrollListener.onScroll(lv, lv.getFirstVisiblePosition(), lv.getChildCount(), lv.getCount());
                                TimelineBaseActivity.refreshState = 0;
                            } else if (!NotesUpdater.gUpdating){
                                if (userTimelineType == 12) {
                                    notesUpdater.favoriteRefresh();
                                } else {
                                    notesUpdater.refreshMore();
                                }
                            } else {
                                canBackLoadFlag = true;
                                refreshBarFooter.setVisibility(View.GONE);
                                tapRefreshFooter.setVisibility(View.GONE);
                                flowerFooter.setVisibility(View.VISIBLE);
                            }
                        } else if (loadType == TYPE_FORWARD_LOAD) {
                            forwardRefresh();
                        }
                    }
                } else {
                    onException(ret, e, -1);
                    if (loadType == TYPE_BACKWARD_LOAD) {
                        canBackLoadFlag = true;
                    }
                    refreshFinished();
                }
            }
        };
    }

    /**
     * 列表触摸处理：松手时回弹封面并触发刷新
     */
    class TimelineTouchListener implements View.OnTouchListener {

        private PullUpRefreshTouchListener pullUpRefreshTouchListener;

        public TimelineTouchListener() {
            pullUpRefreshTouchListener = new PullUpRefreshTouchListener();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isRestHeader = false;
                break;
            case MotionEvent.ACTION_MOVE:
                isRestHeader = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                isRestHeader = true;
                lv.post(new ResetHeader());
                break;
            case MotionEvent.ACTION_UP:
                if (lv.getFirstVisiblePosition() == 0) {
                    int distance = headerView.getBottom() - lv.getPaddingTop() - headerHeight;
                    if (distance > 1) {
                        int availableHeight = 0;
                        // When every row already fits on screen the list cannot scroll the extra
                        // distance, so the footer's bottom padding grows. Example: distance 120,
                        // footer bottom 1800, screen height 1920 → alreadyLoaded -120 and
                        // availableHeight 240 added to the original padding.
                        if (mAdapter.getCount() > 0 && lv.getCount()-lv.getChildCount() == 0) {
                            int alreadyLoaded = footerView.getBottom() - getResources().getDisplayMetrics().heightPixels;
                            availableHeight = distance - alreadyLoaded;
                            if (availableHeight > 0) {
                                if (footViewBottomPadding == 0) {
                                    footViewBottomPadding = footerView.getPaddingBottom();
                                }
                                footerView.setPadding(footerView.getPaddingLeft(), footerView.getPaddingTop(), footerView.getPaddingRight(), footViewBottomPadding+availableHeight);
                            }
                        }
                        lv.smoothScrollBy(distance, distance * 2);
                        isRestHeader = true;
                        lv.postDelayed(new ResetHeader(), distance * 2);
                    } else if (isRestHeader) {
                        isRestHeader = false;
                        forwardRefresh();
                    }
                }
                break;
            default:
                break;
            }
            return pullUpRefreshTouchListener.onTouch(v, event);
        }
    }

    /**
     * Detects an upward drag that starts with the last item visible. Upward moves stretch the
     * footer content's bottom margin; a downward move cancels. On release the margin is restored,
     * and a rise of more than 100 px triggers refreshDown (down at y 900, up at y 750 → 150 →
     * load). It always returns false, so the list still handles the scroll.
     */
    private class PullUpRefreshTouchListener implements View.OnTouchListener {
        private static final float PullUpRefreshDistance = 100.0f;
        private float firstY;
        private float lastY;
        private boolean monitoring = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int lastVisibleItem = lv.getLastVisiblePosition();
                // The count comes from the list's own adapter, which includes the header and
                // footer rows.
                int childCount = lv.getAdapter().getCount();
                LogUtils.d(TAG, String.format("PullUpRefreshTouchListener ACTION_DOWN lastVisibleItem: %d childCount: %d", lastVisibleItem, childCount));
                if ( lastVisibleItem >= childCount - 1) {
                    firstY = event.getY();
                    lastY = firstY;
                    monitoring = true;
                    LogUtils.d(TAG, "PullUpRefreshTouchListener ACTION_DOWN monitoring");
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                monitoring = false;
                LogUtils.d(TAG, "PullUpRefreshTouchListener ACTION_CANCEL");
                break;
            case MotionEvent.ACTION_UP:
                if (monitoring) {
                    monitoring = false;
                    // trigger data pull from server
                    float y = event.getY();
                    if (firstY - y > PullUpRefreshDistance) {
                          refreshDown();
                    }
                    resetFooterContentView();
                    LogUtils.d(TAG, "PullUpRefreshTouchListener ACTION_UP in monitoring");
                } else {
                    LogUtils.d(TAG, "PullUpRefreshTouchListener ACTION_UP not monitoring");
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (monitoring) {
                    float currentY = event.getY();
                    float distance = currentY - lastY;
                    if (distance > 0) {
                        LogUtils.d(TAG, "PullUpRefreshTouchListener ACTION_MOVE cancelled");
                        monitoring = false;
                    } else {
                        if (footerContentView != null) {
                            LinearLayout.LayoutParams footLp = (LinearLayout.LayoutParams) footerContentView.getLayoutParams();
                            if (footViewBottomMargin < 0) {
                                footViewBottomMargin = footLp.bottomMargin;
                            }
                            footLp.bottomMargin += (int) -distance;
                            footerContentView.setLayoutParams(footLp);
                        }
                    }
                }
                break;
            default:
                break;
            }
            return false;
        }
    }

    /**
     * Sends a synthetic ACTION_UP to the list only if the snap-back is still wanted; any exception
     * from dispatching is ignored.
     */
    private class ResetHeader implements Runnable {
        @Override
        public void run() {
            if (isRestHeader) {
                try {
                    lv.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The status line is set after the request whether it succeeds or not; on success pages other
     * than child-news re-read the user to pick up the new note count.
     */
    private void getChildNewsCount() {
        TaskUtil.executeProtocol(
                new GetChildNewsCountTask(), new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int ret, XddException e) {
                        if (ret == 0) {
                            if (userTimelineType != USERTIMELINE_CHILD_NEWS_RELATED) {
                                user = UserDao.getUserByID(userId);
                            }
                        }
                        setUserState();
                    }
                });
    }

    /**
     * Child-news pages ask for the count of their category's entry from getMapEntry; other pages
     * ask for the user's note count. The count returned is kept in attachCount.
     */
    private class GetChildNewsCountTask extends AbstractTask {
        @Override
        public void execute() throws Exception {
            try {
                UserProtocol up = null;
                if (userTimelineType == USERTIMELINE_CHILD_NEWS_RELATED) {
                    up = UserProtocol.getChildNewsNotesCount(userId, getMapEntry());
                } else {
                    up = UserProtocol.getUserNoteCountProtocol(userId, false);
                }
                up.execute();
                attachCount = up.getAttachCount();
            } catch (XddException e) {
                throw e;
            }
        }
    }

    /**
     * 子新闻类型对应的统计入口
     */
    private int getMapEntry() {
        int entry = -1;
        switch (childNewsType) {
            case 5:
                entry = 6;
            break;
            case 6:
                entry = 7;
            break;
            case 7:
                entry = 10;
            break;
            case 8:
                entry = 11;
            break;
            case 9:
                entry = 12;
            break;
            case 13:
                entry = 15;
            break;
            default:
                entry = -1;
            break;
        }
        return entry;
    }

    /**
     * Uploads the chosen image with a progress dialog tied to the task thread. On success the
     * cover is reloaded, or the icon is reloaded and the list rows redrawn; on failure the
     * upload-failure string is passed to onException.
     */
    private void uploadImage(final int type, final String photo) {
        CoverIconProtocol protocol = new CoverIconProtocol(type, photo);
        TaskUtil.TaskThread t = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int ret, XddException exception) {
                closeProgressBar();
                if (ret == 0) {
                    if (type == IMAGE_SET_COVER) {
                        updateHeaderCover();
                    } else {
                        updateHeaderIcon();
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    onException(ret, exception, R.string.upload_cover_icon_fail_tip);
                }
            }
        });
        if (type == IMAGE_SET_COVER) {
            startProgressBar(R.string.photo_uploading_cover, t);
        } else {
            startProgressBar(R.string.photo_uploading_icon, t);
        }
        registerThread(t);
    }

    @Override
    public AudioPlayerView getAudioPlayer() {
        // The view is looked up again on every call.
        return (AudioPlayerView) findViewById(R.id.audio_player);
    }

    @Override
    protected boolean onNotificationReceived(PushNotification push) {
        // Pushes naming a stored survey or meeting note are handled here through
        // updateEventCancelledByPush and reported as handled by returning true; any other push
        // returns false.
        if (push.noteId != null && push.noteId.length() > 0) {
            Note note = NoteDao.getNoteByID(push.noteId);
            if (note != null && (note.isSurveyNote() || note.isMeetingNote())) {
                updateEventCancelledByPush(push.noteId);
                return true;
            }
        }
        return false;
    }
}
