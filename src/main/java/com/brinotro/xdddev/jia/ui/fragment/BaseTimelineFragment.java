/*
 * Shows a timeline of notes in a ListView, with the data, the update source, the header, and
 * several lifecycle hooks supplied by subclasses. The first page of 25 items is read from a
 * StoreMgr. The NotesUpdater fetches newer or older notes and reports the results as broadcasts.
 * Those broadcasts are queued in notificationList and handled one at a time: a background task
 * sorts the head notification into per-kind id lists, and its completion applies those lists to
 * the adapter's list and then starts parsing the next notification. Dragging the header down
 * stretches a cover image and requests newer notes. Dragging up past the footer loads older notes.
 * The adapter's list object is shared by reference with notesUpdater.noteItems, so both always see
 * the same items.
 */
package com.brinotro.xdddev.jia.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.NoteDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.dao.StoreMgr;
import com.brinotro.xdddev.jia.entity.AbstractStoreItem;
import com.brinotro.xdddev.jia.entity.Note;
import com.brinotro.xdddev.jia.entity.NoteStoreItem;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.entity.cache.ObjectCache;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.ProfileProtocol;
import com.brinotro.xdddev.jia.services.PublishService;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseFragment;
import com.brinotro.xdddev.jia.ui.activity.bases.IAudioPlay;
import com.brinotro.xdddev.jia.ui.activity.bases.IUpdateNotes;
import com.brinotro.xdddev.jia.ui.adapter.TimelineAdapter;
import com.brinotro.xdddev.jia.ui.timeline.TimelineScrollListener;
import com.brinotro.xdddev.jia.util.LogUtils;
import com.brinotro.xdddev.jia.util.MiscUtils;
import com.brinotro.xdddev.jia.util.NotesUpdater;
import com.brinotro.xdddev.jia.util.NotesUpdaterNotification;
import com.brinotro.xdddev.jia.util.NotesUpdaterNotificationItem;
import com.brinotro.xdddev.jia.util.UmengAnalyticsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses must call initTimeline from their view setup before onResume runs, because onResume
 * reads mAdapter, storeMgr and newDraft, which only initTimeline assigns. They must also call
 * setCoverContainer before initTimeline reaches its cover sizing step.
 */
public abstract class BaseTimelineFragment extends BaseFragment implements IAudioPlay, IUpdateNotes {

    /**
     * Its listStoreItems runs from the greatest combinId at index 0 to the smallest at the end.
     * The backward query asks for ids below the last item, and the draft and replace checks
     * compare new ids against that last item, so every insert must keep this order for the binary
     * searches to work.
     */
    private TimelineAdapter mAdapter;
    /**
     * Guards reads and removals on notificationList and some changes to listStoreItems. The
     * per-kind update methods and onActivityResult change the list without holding this lock.
     */
    private final Object mLockAdapter = new Object();
    private final int notePosition = 0;
    private ListView mListView;
    private View mHeaderView;
    private View mFooterContentView;
    private View mHeaderCoverContainer;
    /**
     * True while a downward drag at the top of the list is stretching the cover. While it is true,
     * the touch listener consumes move events so the list does not scroll.
     */
    private boolean isPullHeader = false;
    private int mScreenWidth;
    /**
     * Y of the touch-down that serves as the drag baseline. It is reset to 0 on release, and a
     * move seen while it is 0 takes its own y as the baseline.
     */
    private int mLastMotionY;
    private final Object runnerLock = new Object();
    /**
     * Guarded by runnerLock. It is set when forwardRefresh starts updater work and cleared by
     * refreshFinished, so a second forward refresh in between returns at once.
     */
    private boolean refreshing = false;
    /**
     * Layout params of the cover container, captured by setCoverLayoutHeightAccordingToScreen. The
     * touch code then edits their height in place, so that method must have run before any touch
     * arrives.
     */
    private ViewGroup.LayoutParams lp;
    /**
     * False while a backward page load is in flight, so refreshDown ignores repeated pulls. It
     * goes back to true when the load or the updater's more/fracture notification ends.
     */
    private Boolean canBackLoadFlag = true;
    /**
     * Set by DraftAddedReceiver and consumed by onResume, which inserts the draft and resets the
     * flag. It is null until initTimeline assigns false.
     */
    private Boolean newDraft;
    private String draftCombinId;

    private NotesUpdater notesUpdater;
    /**
     * These four lists and replacedArray are refilled by ParseNotesUpdateNotificationTask from the
     * head notification, then read by handleNotesUpdateNotification for that same notification.
     * The parse must therefore finish before the handling starts.
     */
    private final List<String> sleepArray = new ArrayList<String>();
    private final List<String> addedArray = new ArrayList<String>();
    private final List<String> updatedArray = new ArrayList<String>();
    private final List<String> deletedArray = new ArrayList<String>();
    private final List<NotesUpdaterNotificationItem> replacedArray = new ArrayList<NotesUpdaterNotificationItem>();
    /**
     * FIFO of received updater notifications. The head stays in the list while it is parsed and
     * handled, and is removed only at the end of handleNotesUpdateNotification.
     */
    private final List<NotesUpdaterNotification> notificationList = new ArrayList<NotesUpdaterNotification>();
    /**
     * Sequence value captured at initTimeline. A notification whose token differs is still handled
     * for updates, deletes and replacements, but it cannot clear the list, add notes, or finish a
     * refresh.
     */
    private int notesUpdaterToken;
    /**
     * True when no parse-and-handle chain is running. NotesUpdaterReceiver starts a chain only
     * while this is true, and OnNotesUpdateParseDone sets it back to true when the queue is
     * drained.
     */
    private Boolean notesUpdaterOnIdle;
    private StoreMgr storeMgr;
    private DraftAddedReceiver draftAddedReceiver = new DraftAddedReceiver();
    private NotesUpdaterReceiver notesUpdaterReceiver = new NotesUpdaterReceiver();
    /**
     * When true, the next onResume deletes the adapter's first note from the database and from the
     * list.
     */
    private boolean isNeedRemove = false;

    private ProgressBar mFooterProgressBar;
    private TextView mFooterRefreshTip;
    private ImageView mFooterFlower;
    private TimelineScrollListener scrollListener;
    /**
     * When true, onResume skips all loading, draft insertion and notification processing.
     */
    protected boolean fastResume = false;
    protected boolean fastPause = false;

    /**
     * Click listener subclasses can attach to a view so that a tap starts a forward refresh.
     */
    protected class ForwardRefreshListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            forwardRefresh();
        }
    }

    // Escapes single quotes so a value can be embedded in a quoted SQL literal.
    private static String escapeSqlLiteral(String value) {
        // Null passes through unchanged, and String.format then writes it into the clause as the
        // text null. For example, a'b becomes a''b.
        return value == null ? null : value.replace("'", "''");
    }

    protected void setCoverContainer(View v) {
        this.mHeaderCoverContainer = v;
    }

    /**
     * The cover always spans the screen width at half that height. For example, a screen width of
     * 1080 gives a 1080 by 540 cover. The pull-down code restores exactly this height on release.
     */
    protected void setCoverLayoutHeightAccordingToScreen() {
        lp = mHeaderCoverContainer.getLayoutParams();
        mScreenWidth = this.getResources().getDisplayMetrics().widthPixels;
        lp.width = mScreenWidth;
        lp.height = mScreenWidth / 2;
        mHeaderCoverContainer.setLayoutParams(lp);
    }

    /**
     * Jumps to the first row and reports the new position to the scroll listener directly, with
     * first visible 0, the current child count, and the total count including the header and
     * footer.
     */
    protected void scrollToTop() {
        if (mListView.getVisibility() == View.VISIBLE) {
            mListView.setSelection(0);
            this.scrollListener.onScroll(mListView, 0, mListView.getChildCount(), mListView.getCount());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Deletes the adapter's item at position 0 from the database first, then drops index 0
        // from the list under the adapter lock, so the row and the stored note go away together.
        if (isNeedRemove) {
            isNeedRemove = false;

            Note delNote = mAdapter.getItem(0);
            if (delNote != null) {
                NoteDao.deleteNoteById(delNote.id);
            }

            synchronized (mLockAdapter) {
                mAdapter.listStoreItems.remove(0);
            }

            mAdapter.notifyDataSetChanged();
        }

        // Chooses a single action. If the list is empty but the store has rows, it reads them.
        // Otherwise, a pending draft is inserted. Otherwise, if both the list and the store are
        // empty, it asks the updater for notes. Otherwise it only refreshes the profile.
        if (!fastResume) {
            if (mAdapter.listStoreItems.size() == 0 && storeMgr.getTotal() != 0) {
                mainLoadNotes();
            } else if (newDraft) {
                insertDraftNote(true, draftCombinId);
                newDraft = false;
            } else {
                if (mAdapter.listStoreItems.size() == 0 && storeMgr.getTotal() == 0) {
                    forwardRefresh();
                } else {
                    getProfile(false);
                }
            }

            // Notifications that arrived while the activity was not showing were only queued, so
            // processing starts here.
            if (notificationList.size() > 0) {
                this.parseNotesUpdateNotification();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any updater request in progress while the fragment is paused.
        if (notesUpdater != null) {
            notesUpdater.cancel();
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered from the activity before super.onDestroy, and the shared
        // object cache is cleared.
        finalizeNoteUpdaterReceivers();
        ObjectCache.getInstance().cleanup();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of request code 17 carries a list of combinIds. Each one found in the adapter's
        // list by binary search is removed, and ids not present are ignored. A null intent or a
        // missing extra leaves the list untouched.
        if (requestCode == 17) {
            ArrayList<String> listCombinId = data == null ? null
                    : data.getStringArrayListExtra("com.brinotro.xdddev.jia.String");
            if (listCombinId == null) {
                return;
            }
            // Locks on the list object itself rather than mLockAdapter, and notifies the adapter
            // inside the same block after all removals.
            synchronized (mAdapter.listStoreItems) {
                ArrayList<NoteStoreItem> items = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
                for (String combinId : listCombinId) {
                    int position = MiscUtils.binarySearchIndex(combinId, true, items);
                    if (position != -1) {
                        items.remove(position);
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The order matters here. The header must be added before the cover is sized and before
     * setAdapter. The adapter must exist before the updater is given its list and before the
     * scroll listener is built. The receivers are registered last, once every field they touch is
     * set.
     */
    public void initTimeline(View v, final LayoutInflater customInflater, ViewGroup container,
            Bundle savedInstanceState) {

        mListView = createListView(v);

        mHeaderView = onCreateHeaderView(customInflater, mListView);
        mListView.addHeaderView(mHeaderView);
        // Needs mHeaderCoverContainer, set through setCoverContainer, to be non-null by this line.
        setCoverLayoutHeightAccordingToScreen();

        mListView.addFooterView(onCreateFooterView(customInflater, mListView));

        mListView.setOnTouchListener(new ListViewOnTouchListener());
        mAdapter = createAdapter();
        mListView.setAdapter(mAdapter);
        storeMgr = openStore();

        notesUpdater = this.createNoteUpdater();
        // Records the updater sequence value current at setup, which later decides whether
        // notifications belong to this timeline's own requests.
        notesUpdaterToken = NotesUpdater.notesUpdaterTokenSequence;
        notesUpdaterOnIdle = true;
        newDraft = false;
        // Hands the updater the same list object the adapter shows, so its searches and inserts
        // act on the visible data.
        notesUpdater.noteItems = (ArrayList<NoteStoreItem>) this.mAdapter.listStoreItems;

        this.scrollListener = new TimelineScrollListener(getBaseActivity(), this, this.mAdapter, this.mListView, null,
                true);

        initNoteUpdaterReceivers();
    }

    /**
     * Builds the footer with three mutually exclusive states: tap tip, spinner and end flower.
     * Tapping the tip starts a backward load through refreshDown.
     */
    private View onCreateFooterView(LayoutInflater inflater, ListView parent) {
        View view = inflater.inflate(R.layout.home_timeline_footer, parent, false);
        mFooterContentView = view.findViewById(R.id.footer_content);
        mFooterProgressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        mFooterRefreshTip = (TextView) view.findViewById(R.id.tap_refresh_tip);
        mFooterFlower = (ImageView) view.findViewById(R.id.no_more_notes_flower);
        mFooterRefreshTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshDown();
            }
        });
        ListView listView = parent;
        listView.setFooterDividersEnabled(false);

        return view;
    }

    /**
     * Footer state while a load is running: only the spinner is visible.
     */
    private void startAnimateFooterView() {
        this.mFooterRefreshTip.setVisibility(View.GONE);
        this.mFooterProgressBar.setVisibility(View.VISIBLE);
        this.mFooterFlower.setVisibility(View.GONE);
    }

    /**
     * Footer state after a load ends: only the flower is visible, and the tap tip stays hidden.
     */
    private void stopAnimateFooterView() {
        this.mFooterRefreshTip.setVisibility(View.GONE);
        this.mFooterProgressBar.setVisibility(View.GONE);
        this.mFooterFlower.setVisibility(View.VISIBLE);
    }

    /**
     * Records the draft flag and id on every broadcast, even when the activity is hidden, so
     * onResume can insert the draft later. The hook is called at once only while the activity is
     * showing.
     */
    private class DraftAddedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            newDraft = true;
            draftCombinId = intent.getStringExtra("combinId");

            if (getBaseActivity() != null && getBaseActivity().isShowing()) {
                onDraftAdded(newDraft, draftCombinId);
            }
        }
    }

    /**
     * Queues each notification under the adapter lock. It starts the parse chain only when this
     * notification is the only one queued, no chain is running, and the activity is showing. Any
     * other notification waits for the running chain or the next onResume.
     */
    private class NotesUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotesUpdaterNotification notification = intent.getParcelableExtra("notification");
            synchronized (mLockAdapter) {
                notificationList.add(notification);
            }
            if (getBaseActivity() != null && getBaseActivity().isShowing() && notificationList.size() == 1
                    && notesUpdaterOnIdle) {
                notesUpdaterOnIdle = false;
                parseNotesUpdateNotification();
            }
        }
    }

    /**
     * Runs the profile fetch, then a second request keyed by the current profile's kidUserId when
     * that id is non-empty. On success, the hook receives fetchProfileOnly only if the activity is
     * showing. Any error code goes to onException instead.
     */
    protected void getProfile(final boolean fetchProfileOnly) {
        TaskUtil.executeProtocol(new AbstractTask() {
            @Override
            public void execute() throws Exception {

                ProfileProtocol.getFetchProtocol().execute();

                Profile p = ProfileDao.getCurrent();
                if (p != null && p.kidUserId != null && p.kidUserId.length() > 0) {
                    ProfileProtocol.getXrepProtocol(p.kidUserId).execute();
                }
            }
        }, new TaskUtil.ProtocolCompletion() {

            @Override
            public void onComplete(int errorCode, XddException e) {
                if (errorCode == 0) {
                    if (getBaseActivity() != null && getBaseActivity().isShowing()) {
                        onProfileLoaded(fetchProfileOnly);
                    }
                } else {
                    onException(errorCode, e, -1);
                }
            }
        });
    }

    /**
     * Uses every historical sample of the move event, measured against the touch-down baseline at
     * one third the finger travel. For example, a baseline of 100 and a sample at 400 add 100 to
     * the height, so a 540 cover becomes 640. A sample at or above the baseline ends the pull.
     */
    private void applyHeaderPadding(MotionEvent ev) {
        final int historySize = ev.getHistorySize();
        final int pointerCount = ev.getPointerCount();

        for (int h = 0; h < historySize; h++) {
            for (int i = 0; i < pointerCount; i++) {
                // A pull may begin only when the header row is first and not scrolled above the
                // list padding. Once it has begun, it continues even if the header moves.
                if (mListView.getFirstVisiblePosition() == 0
                        && (mHeaderView.getTop() >= mListView.getPaddingTop() || isPullHeader)) {

                    isPullHeader = true;
                    int historicalY = (int) ev.getHistoricalY(i, h);
                    int topPadding = (historicalY - mLastMotionY) / 3;

                    if (topPadding > 0) {
                        lp.height = mScreenWidth / 2 + topPadding;
                        mHeaderCoverContainer.setLayoutParams(lp);
                        // Pins the list at the top so the growing cover pushes the rows down
                        // instead of scrolling.
                        mListView.setSelectionFromTop(0, 0);
                    } else {
                        isPullHeader = false;
                    }
                }
            }
        }
    }

    /**
     * Handles the header pull first, then passes every event to the pull-up listener for the
     * footer. It returns that listener's result unless a header pull consumed a move.
     */
    private class ListViewOnTouchListener implements View.OnTouchListener {
        private final PullUpRefreshTouchListener pullUpRefreshTouchListener = new PullUpRefreshTouchListener();

        @Override
        public boolean onTouch(View arg0, MotionEvent ev) {
            int y = (int) ev.getY();
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mLastMotionY = y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // If no touch-down reset the baseline after the last release, the first move
                    // becomes the baseline.
                    if (mLastMotionY == 0) {
                        mLastMotionY = y;
                    }
                    applyHeaderPadding(ev);
                    if (isPullHeader) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    break;
                case MotionEvent.ACTION_UP:
                    isPullHeader = false;
                    mLastMotionY = 0;
                    // On release the cover snaps back to its 2:1 size, and the pull asks for the
                    // newest notes.
                    if (lp.height != mScreenWidth / 2) {
                        lp.height = mScreenWidth / 2;
                        mHeaderCoverContainer.setLayoutParams(lp);
                        forwardRefresh();
                    }
                    break;
            }
            return pullUpRefreshTouchListener.onTouch(arg0, ev);
        }
    }

    /**
     * Tracks a drag that starts with the last row visible. It grows the footer's bottom margin by
     * the upward travel and loads older notes if the finger ends more than 100 pixels above its
     * start.
     */
    private class PullUpRefreshTouchListener implements View.OnTouchListener {

        private static final float PullUpRefreshDistance = 100f;
        private float firstY;
        private float lastY;
        private boolean monitoring = false;
        private int footViewBottomMargin = -1;

        @Override
        public boolean onTouch(View arg0, MotionEvent ev) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The ListView's adapter count includes the header and footer rows, so
                    // monitoring starts only when the last row, the footer, is visible at
                    // touch-down.
                    int lastVisibleItem = mListView.getLastVisiblePosition();
                    int childCount = mListView.getAdapter().getCount();
                    if (lastVisibleItem >= childCount - 1) {
                        this.firstY = ev.getY();
                        this.lastY = this.firstY;
                        this.monitoring = true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (this.monitoring) {
                        float thisY = ev.getY();
                        // lastY is never updated after touch-down, so dependY is the total travel
                        // from the start. Any downward offset stops monitoring for the rest of
                        // this gesture.
                        float dependY = thisY - this.lastY;
                        if (dependY > 0f) {
                            LogUtils.d("PullUpRefreshTouchListener ACTION_MOVE cancelled");
                            this.monitoring = false;
                            break;
                        }

                        // use layout params to change view height
                        if (mFooterContentView != null) {
                            LinearLayout.LayoutParams footLp = (LinearLayout.LayoutParams) mFooterContentView
                                    .getLayoutParams();

                            // The original margin is recorded once per listener and reused. For
                            // example, with an original of 0 and a finger 50 pixels above its
                            // start, the margin becomes 50.
                            if (this.footViewBottomMargin < 0) {
                                this.footViewBottomMargin = footLp.bottomMargin;
                            }
                            footLp.bottomMargin = this.footViewBottomMargin + (int)-dependY;
                            mFooterContentView.setLayoutParams(footLp);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (this.monitoring) {
                        this.monitoring = false;
                        final float thisY = ev.getY();
                        // For example, a touch down at 900 and a release at 780 travel 120, which
                        // is more than 100, so refreshDown runs. A release at 850 only restores
                        // the footer.
                        if (this.firstY - thisY > PullUpRefreshDistance) {
                            refreshDown();
                        }

                        // restore footer view
                        onPullUpEnd();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    this.monitoring = false;
                    LogUtils.d("PullUpRefreshTouchListener ACTION_CANCEL");
                    break;
            }

            // Never consumes the event, so the ListView keeps scrolling normally under the pull-up
            // tracking.
            return false;
        }

        private void onPullUpEnd() {
            // restore origin layout param for footer view
            if (mFooterContentView != null) {
                // The margin is restored only when an original has been recorded.
                if (this.footViewBottomMargin >= 0) {
                    LinearLayout.LayoutParams footLp = (LinearLayout.LayoutParams) mFooterContentView
                            .getLayoutParams();
                    footLp.bottomMargin = this.footViewBottomMargin;
                    mFooterContentView.setLayoutParams(footLp);
                }
            }
        }
    }

    @Override
    public void updateNotes(List<String> listCombinId) {
        // The request is dropped, not queued, while any updater is running.
        if (NotesUpdater.gUpdating == false) {
            this.notesUpdater.updateNotes(listCombinId);
        }
    }

    @Override
    public void refreshDown() {
        // Does nothing when the list is empty or a backward load is already running. Otherwise it
        // locks out further pulls and shows the spinner before the task starts.
        if (mAdapter.listStoreItems.size() == 0 || canBackLoadFlag == false) {
        } else {
            canBackLoadFlag = false;

            startAnimateFooterView();

            backLoadNotes();
        }
    }

    /**
     * Reads one page of up to 25 store items on a task. Its completion, onLoadFinished, then
     * merges them into the adapter's list and decides what comes next: a forward refresh, a server
     * page, or a fracture fill.
     */
    private class LoadNotesTask extends AbstractTask {
        private static final int TYPE_MAIN_LOAD = 1;
        private static final int TYPE_BACKWARD_LOAD = 2;
        private static final int TYPE_FILL_FRACTURE = 3;
        public static final int DIRECTION_FORWARD = 1;
        public static final int DIRECTION_BACKWARD = 2;

        private final int direction;
        private List<? extends AbstractStoreItem> loadedItemList;
        private int loadType;
        private final int defaultLoadType;

        public LoadNotesTask(int direction) {
            this.direction = direction;
            this.defaultLoadType = direction == DIRECTION_FORWARD ? TYPE_MAIN_LOAD : TYPE_BACKWARD_LOAD;
        }

        @Override
        public void execute() throws Exception {
            List<? extends AbstractStoreItem> storeItems;
            // A forward load, or a backward load on an empty list, reads the first 25 rows.
            // Otherwise it reads 25 rows whose combin_id sorts below the last shown item, which
            // continues the list's descending order.
            if (direction == DIRECTION_FORWARD || mAdapter.listStoreItems.size() == 0) {
                storeItems = storeMgr.listWithLimit(25);
            } else {
                String combinId;
                synchronized (mLockAdapter) {
                    combinId = mAdapter.listStoreItems.get(mAdapter.listStoreItems.size() - 1).combinId;
                }
                String where = String.format("combin_id<'%s'", escapeSqlLiteral(combinId));
                storeItems = storeMgr.listWithWhereClause(where, false, 25);
            }
            // Both branches use the type set in the constructor. An empty page is stored as null,
            // which tells the completion to fall back to the updater.
            if (storeItems.size() == 0) {
                loadType = defaultLoadType;
                loadedItemList = null;
            } else {
                loadType = defaultLoadType;
                loadedItemList = storeItems;
            }
        }

        public final TaskUtil.ProtocolCompletion onLoadFinished = new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int errorCode, XddException e) {
                if (errorCode == 0) {
                    // Asks the updater to fill the gap starting at the first loaded id when no
                    // updater is busy. Otherwise it re-enables backward loading and stops the
                    // spinner.
                    if (loadType == TYPE_FILL_FRACTURE) {
                        if (NotesUpdater.gUpdating == false) {
                            notesUpdater.refreshFracture(loadedItemList.get(0).combinId);
                        } else {
                            canBackLoadFlag = true;
                            stopAnimateFooterView();
                        }
                    } else {
                        // Null entries are dropped before appending, and the whole page is added
                        // and announced under the adapter lock. Appending keeps the order because
                        // every backward page holds only smaller ids.
                        if (loadedItemList != null) {
                            List<NoteStoreItem> tempList = new ArrayList<NoteStoreItem>();
                            for (AbstractStoreItem i : loadedItemList) {
                                if (i != null) {
                                    tempList.add((NoteStoreItem) i);
                                }
                            }
                            synchronized (mLockAdapter) {
                                mAdapter.listStoreItems.addAll(tempList);
                                mAdapter.notifyDataSetChanged();
                            }
                            notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
                        }

                        // After the first page from the store, the list is shown and scroll
                        // tracking is attached. forwardRefresh then asks the updater for anything
                        // newer.
                        if (loadType == TYPE_MAIN_LOAD) {
                            if (loadedItemList != null) {
                                onItemLoaded();
                                mListView.setVisibility(View.VISIBLE);
                                mListView.setOnScrollListener(scrollListener);
                            }

                            canBackLoadFlag = true;
                            stopAnimateFooterView();

                            forwardRefresh();
                        } else if (loadType == TYPE_BACKWARD_LOAD) {
                            if (loadedItemList != null) {
                                canBackLoadFlag = true;
                                stopAnimateFooterView();

                                scrollListener.onScroll(mListView, mListView.getFirstVisiblePosition(),
                                        mListView.getChildCount(), mListView.getCount());
                            } else {
                                // With no older rows left in the store, the updater is asked for
                                // more. canBackLoadFlag stays false until its more notification
                                // arrives, unless an updater is already busy.
                                if (NotesUpdater.gUpdating == false) {
                                    notesUpdater.refreshMore();
                                } else {
                                    canBackLoadFlag = true;
                                    stopAnimateFooterView();
                                }
                            }
                        }
                    }
                } else {
                    // On failure, backward loading is re-enabled for a backward task only, while
                    // the refresh state and the footer are always reset.
                    onException(errorCode, e, -1);

                    if (loadType == TYPE_BACKWARD_LOAD) {
                        canBackLoadFlag = true;
                    }

                    refreshFinished();
                }
            }
        };
    }

    /**
     * The task thread is registered with the base fragment, as is the backward load's thread
     * below.
     */
    private void mainLoadNotes() {
        LoadNotesTask loadNotesTask = new LoadNotesTask(LoadNotesTask.DIRECTION_FORWARD);

        TaskUtil.TaskThread taskThread = TaskUtil.executeProtocol(loadNotesTask, loadNotesTask.onLoadFinished);
        registerThread(taskThread);
    }

    private void backLoadNotes() {
        LoadNotesTask loadNotesTask = new LoadNotesTask(LoadNotesTask.DIRECTION_BACKWARD);

        TaskUtil.TaskThread taskThread = TaskUtil.executeProtocol(loadNotesTask, loadNotesTask.onLoadFinished);
        registerThread(taskThread);
    }

    /**
     * Handles only the first id. It is inserted at its sorted position only if it is not already
     * shown and the note exists in the database, and the row is read from the store as an exact
     * combin_id match.
     */
    private void noteUpdateSleep(List<String> array) {
        String combinId = array.get(0);
        int position = MiscUtils.binarySearchIndex(combinId, true, (ArrayList<NoteStoreItem>) this.mAdapter.listStoreItems);
        if (position != -1) {

        } else {
            String noteId = MiscUtils.idFromCombinId(combinId);
            Note note = NoteDao.getNoteByID(noteId);
            if (note == null) {

            } else {
                int pos = MiscUtils.binaryInsertIndex(combinId, true,
                        (ArrayList<NoteStoreItem>) this.mAdapter.listStoreItems);
                String where = String.format("combin_id='%s'", escapeSqlLiteral(combinId));
                List<? extends AbstractStoreItem> StoreItems = storeMgr.listWithWhereClause(where, false, 1);
                if (StoreItems != null && StoreItems.size() == 1) {
                    NoteStoreItem item = (NoteStoreItem) StoreItems.get(0);
                    if (item != null) {
                        synchronized (mLockAdapter) {
                            this.mAdapter.listStoreItems.add(pos, item);
                        }
                        notesUpdater.noteItems = (ArrayList<NoteStoreItem>) this.mAdapter.listStoreItems;
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Each missing id is read from the store and inserted at its sorted position. Ids already
     * shown or absent from the store are skipped, and the adapter is notified once at the end if
     * anything was inserted.
     */
    private void noteUpdateAdded(List<String> array) {
        Boolean needReloadData = false;
        for (String combinId : array) {
            int position = MiscUtils.binarySearchIndex(combinId, true,
                    (ArrayList<NoteStoreItem>) this.mAdapter.listStoreItems);
            if (position != -1) {

            } else {
                int pos = MiscUtils.binaryInsertIndex(combinId, true,
                        (ArrayList<NoteStoreItem>) this.mAdapter.listStoreItems);
                String where = String.format("combin_id='%s'", escapeSqlLiteral(combinId));
                List<? extends AbstractStoreItem> StoreItems = storeMgr.listWithWhereClause(where, false, 1);
                if (StoreItems != null && StoreItems.size() == 1) {
                    NoteStoreItem item = (NoteStoreItem) StoreItems.get(0);
                    if (item != null) {

                        this.mAdapter.listStoreItems.add(pos, item);

                        needReloadData = true;
                    }
                }
            }
        }
        if (needReloadData) {
            notesUpdater.noteItems = (ArrayList<NoteStoreItem>) this.mAdapter.listStoreItems;
            this.mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Leaves the list as it is, because the shown items are re-read only through the adapter. A
     * notify is issued only if at least one updated id is currently shown.
     */
    private void noteUpdateUpdated(List<String> array) {
        Boolean needReloadData = false;
        for (String combinId : array) {
            int position = MiscUtils.binarySearchIndex(combinId, true,
                    (ArrayList<NoteStoreItem>) this.mAdapter.listStoreItems);
            if (position != -1) {
                needReloadData = true;
            } else {

            }
        }

        if (needReloadData) {
            notesUpdater.noteItems = (ArrayList<NoteStoreItem>) this.mAdapter.listStoreItems;
            this.mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each id is found by a fresh binary search, so earlier removals do not shift later lookups.
     * Ids not shown are ignored.
     */
    private void noteUpdateDeleted(List<String> array) {
        Boolean needReloadData = false;
        for (String combinId : array) {
            int position = MiscUtils.binarySearchIndex(combinId, true,
                    (ArrayList<NoteStoreItem>) this.mAdapter.listStoreItems);
            if (position != -1) {
                this.mAdapter.listStoreItems.remove(position);
                needReloadData = true;
            } else {

            }
        }

        if (needReloadData) {
            notesUpdater.noteItems = (ArrayList<NoteStoreItem>) this.mAdapter.listStoreItems;
            this.mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing on an empty list. For each item, it removes the old id if shown, then inserts
     * the new id only when it does not sort below the last shown item.
     */
    private void noteUpdateReplaced(List<NotesUpdaterNotificationItem> array) {
        Boolean needReloadData = false;
        if (this.mAdapter.listStoreItems.size() == 0) {

        } else {
            for (NotesUpdaterNotificationItem n : array) {
                if (n == null) {
                    continue;
                }
                String combinId = n.combinId;
                String oldCombinId = n.oldCombinId;
                int oldPosition = MiscUtils.binarySearchIndex(oldCombinId, true,
                        (ArrayList<NoteStoreItem>) this.mAdapter.listStoreItems);
                if (oldPosition != -1) {
                    this.mAdapter.listStoreItems.remove(oldPosition);

                    needReloadData = true;
                } else {

                }

                int size = this.mAdapter.listStoreItems.size();
                if (size > 0) {
                    NoteStoreItem lastItem = this.mAdapter.listStoreItems.get(size - 1);
                    // For example, with ids shown down to 500, a replacement id of 400 is skipped
                    // because it lies beyond the loaded range, while 600 is read from the store
                    // and inserted.
                    if (combinId.compareTo(lastItem.combinId) < 0) {
                        continue;
                    }
                }

                int position = MiscUtils.binarySearchIndex(combinId, true,
                        (ArrayList<NoteStoreItem>) this.mAdapter.listStoreItems);
                if (position != -1) {

                } else {
                    String where = String.format("combin_id='%s'", escapeSqlLiteral(combinId));
                    List<? extends AbstractStoreItem> StoreItems = storeMgr.listWithWhereClause(where, false, 1);
                    if (StoreItems != null && StoreItems.size() == 1) {
                        NoteStoreItem storeItem = (NoteStoreItem) StoreItems.get(0);
                        int pos = MiscUtils.binaryInsertIndex(combinId, true,
                                (ArrayList<NoteStoreItem>) this.mAdapter.listStoreItems);
                        if (storeItem != null) {
                            this.mAdapter.listStoreItems.add(pos, storeItem);

                            needReloadData = true;
                        }
                    }
                }
            }

            if (needReloadData) {
                notesUpdater.noteItems = (ArrayList<NoteStoreItem>) this.mAdapter.listStoreItems;
                this.mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Clears the refreshing flag under the same lock forwardRefresh uses, then runs the subclass
     * hook and shows the footer flower.
     */
    private void refreshFinished() {
        synchronized (this.runnerLock) {
            if (this.refreshing) {
                this.refreshing = false;
            }
        }
        this.onRefreshFinished();

        this.stopAnimateFooterView();
    }

    /**
     * Starts the updater's fetch of newer notes. The refreshing flag it sets is cleared by the
     * latest notification or by a load error.
     */
    protected void forwardRefresh() {
        // If the note being published already has a row in the store, the refresh is skipped.
        if (PublishService.getPublishingNoteId() != null) {
            Note n = NoteDao.getNoteByID(PublishService.getPublishingNoteId());
            if (n != null) {
                String combinId = MiscUtils.getCombinId(n.createAt.getTimeInMillis(), n.id);
                if (storeMgr.containsCombinId(combinId)) {
                    return;
                }
            }
        }

        // Check-and-set under runnerLock, so only one caller proceeds while a refresh is running.
        synchronized (this.runnerLock) {
            if (this.refreshing) {
                LogUtils.d("onTouchEvent", "refreshing");
                return;
            }
            this.refreshing = true;
        }

        onForwardRefreshStarted(NotesUpdater.gUpdating);

        // When an updater is already busy, the hook is told so and the flag is released at once,
        // because no request was started here.
        if (NotesUpdater.gUpdating) {
            synchronized (this.runnerLock) {
                if (this.refreshing) {
                    this.refreshing = false;
                }
            }
        } else {
            // The spinner is shown only when there are no stored notes at all.
            if (storeMgr.getTotal() == 0) {
                startAnimateFooterView();
            }

            notesUpdater.refresh();
        }
    }

    /**
     * Inserts the draft only if it is not already shown, and only when the list is empty (at 0) or
     * the draft's id sorts above the last shown item. For example, with ids down to 500, a draft
     * of 450 is not inserted, while 700 is.
     */
    protected void insertDraftNote(boolean newDraft, String draftCombinId) {
        if (newDraft) {
            int position = MiscUtils.binarySearchIndex(draftCombinId, true,
                    (ArrayList<NoteStoreItem>) this.mAdapter.listStoreItems);
            if (position != -1) // already contains new draft, insert not needed
            {

            } else {
                int insertPos = -1;

                int size = this.mAdapter.listStoreItems.size();
                if (size == 0) {
                    insertPos = 0;
                } else if (size > 0
                        && draftCombinId.compareTo(this.mAdapter.listStoreItems.get(size - 1).combinId) > 0) {
                    insertPos = MiscUtils.binaryInsertIndex(draftCombinId, true,
                            (ArrayList<NoteStoreItem>) this.mAdapter.listStoreItems);
                }
                if (insertPos >= 0) {
                    String where = String.format("combin_id='%s'", escapeSqlLiteral(draftCombinId));
                    List<? extends AbstractStoreItem> StoreItems = storeMgr.listWithWhereClause(where, false, 1);
                    if (StoreItems != null && StoreItems.size() == 1) {
                        final NoteStoreItem item = (NoteStoreItem) StoreItems.get(0);
                        if (item != null) {
                            final int finalInsertPos = insertPos;
                            // The list change, the notify and the jump to the top are posted
                            // through the app handler, and the change is made under the adapter
                            // lock.
                            XddApp.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (mLockAdapter) {
                                        mAdapter.listStoreItems.add(finalInsertPos, item);
                                        notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
                                        mAdapter.notifyDataSetChanged();
                                    }
                                    if (mListView.getVisibility() == View.VISIBLE) {
                                        mListView.setSelection(0);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies what the parse task collected for the head notification, then removes that head. The
     * notification's code and token govern only the clear step and the final refresh state; the
     * collected lists are applied regardless.
     */
    private void handleNotesUpdateNotification() {
        if (notificationList.size() > 0) {
            NotesUpdaterNotification notification;
            synchronized (this.mLockAdapter) {
                notification = notificationList.get(0);
            }
            // A clear empties the list only for a successful notification carrying this timeline's
            // token.
            if (notification.code != 0) {

            } else if (this.notesUpdaterToken != notification.token) {

            } else if (notification.clear) {
                this.mAdapter.listStoreItems.clear();
                notesUpdater.noteItems = (ArrayList<NoteStoreItem>) this.mAdapter.listStoreItems;
                this.mAdapter.notifyDataSetChanged();
            }

            // A sleep-note result is handled alone, so the other lists are not applied in that
            // case.
            if (sleepArray.size() > 0) {
                noteUpdateSleep(new ArrayList<String>(sleepArray));
            } else {
                if (addedArray.size() > 0) {
                    this.noteUpdateAdded(new ArrayList<String>(addedArray));
                }
                if (updatedArray.size() > 0) {
                    this.noteUpdateUpdated(new ArrayList<String>(updatedArray));
                }
                if (deletedArray.size() > 0) {
                    this.noteUpdateDeleted(new ArrayList<String>(deletedArray));
                }

                if (replacedArray.size() > 0) {
                    this.noteUpdateReplaced(new ArrayList<NotesUpdaterNotificationItem>(replacedArray));
                }
            }

            this.onNotesUpdateHandled();

            mListView.setVisibility(View.VISIBLE);
            mListView.setOnScrollListener(scrollListener);

            // Final state is applied only for this timeline's own token. A latest result ends the
            // forward refresh, a deleted result reports any error other than 404, and a more or
            // fracture result re-enables backward loading.
            if (this.notesUpdaterToken == notification.token) {
                if (notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_LATEST) {
                    this.refreshFinished();
                } else if (notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_DELETED) {
                    if (notification.code != 0 && 404 != (notification.code)) {
                        onException(notification.code, new XddException(notification.code), -1);
                    }
                } else if (notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_MORE
                        || (notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_FRACTURE)) {
                    this.canBackLoadFlag = true;
                    this.stopAnimateFooterView();
                }
            }

            // Removes the head only now, so the receiver cannot start a second chain while this
            // one still holds it.
            if (this.notificationList.size() > 0) {
                synchronized (this.mLockAdapter) {
                    this.notificationList.remove(0);
                }
            }
        }
    }

    /**
     * Completion of each parse. It handles the head, then starts the next parse. The chain ends
     * when a parse finds the queue empty, and only then is the updater marked idle.
     */
    private class OnNotesUpdateParseDone implements TaskUtil.ProtocolCompletion {

        @Override
        public void onComplete(int errorCode, XddException e) {
            try {
                if (notificationList.size() > 0) {
                    handleNotesUpdateNotification();

                    // parse another
                    parseNotesUpdateNotification();
                }
            } catch (ArrayIndexOutOfBoundsException aioe) {
                // On this exception the error is reported and the method returns before
                // notesUpdaterOnIdle is set, so it stays false.
                UmengAnalyticsUtil.errorReport(aioe);
                return;
            }

            notesUpdaterOnIdle = true;
        }
    }

    private class ParseNotesUpdateNotificationTask extends AbstractTask {

        @Override
        public void execute() throws Exception {
            if (notificationList.size() == 0) {

            } else {
                // All five lists are emptied each time. A notification with an error code, null
                // items, or an empty sleep list therefore leaves nothing to apply.
                sleepArray.clear();
                addedArray.clear();
                updatedArray.clear();
                deletedArray.clear();
                replacedArray.clear();
                NotesUpdaterNotification notification;
                synchronized (mLockAdapter) {
                    notification = notificationList.get(0);
                }
                if (notification.code != 0) {

                } else if (notification.items == null) {

                } else if (notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_SLEEP_NOTE_ADDED) {
                    if (notification.items.size() > 0) {
                        NotesUpdaterNotificationItem item = notification.items.get(0);
                        sleepArray.add(item.combinId);
                    }
                } else {
                    for (NotesUpdaterNotificationItem item : notification.items) {
                        if (item.type == NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_ADDED) {
                            // Added ids are kept only for this timeline's own token, while
                            // updated, deleted and replaced entries are kept for any token.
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

    /**
     * Starts one parse of the head notification. Its completion continues the chain.
     */
    private void parseNotesUpdateNotification() {
        TaskUtil.executeProtocol(new ParseNotesUpdateNotificationTask(), new OnNotesUpdateParseDone());
    }

    /**
     * Both receivers are registered on the hosting activity, and finalizeNoteUpdaterReceivers
     * unregisters them in onDestroy.
     */
    private void initNoteUpdaterReceivers() {
        IntentFilter draftAddedIntentFilter = new IntentFilter("com.brinotro.zella.draftadded");
        getActivity().registerReceiver(draftAddedReceiver, draftAddedIntentFilter);
        IntentFilter notesUpdaterIntentFilter = new IntentFilter("com.brinotro.xdddev.jia.notesupdater");
        getActivity().registerReceiver(notesUpdaterReceiver, notesUpdaterIntentFilter);
    }

    /**
     * Any exception from unregistering is swallowed, for example the IllegalArgumentException the
     * platform throws for a receiver that is not registered.
     */
    private void finalizeNoteUpdaterReceivers() {
        try {
            if (draftAddedReceiver != null) {
                getActivity().unregisterReceiver(draftAddedReceiver);
            }
            if (notesUpdaterReceiver != null) {
                getActivity().unregisterReceiver(notesUpdaterReceiver);
            }

        } catch (Exception e) {

        }
    }

    /**
     * Called once by initTimeline. The returned updater is given the adapter's list as its
     * noteItems.
     */
    protected abstract NotesUpdater createNoteUpdater();

    protected abstract StoreMgr openStore();

    protected abstract ListView createListView(View v);

    protected abstract TimelineAdapter createAdapter();

    /**
     * Returns the header view that is added to the list. The cover container must be set through
     * setCoverContainer before initTimeline sizes it.
     */
    protected abstract View onCreateHeaderView(LayoutInflater customInflater, ListView parent);

    protected abstract void onRefreshFinished();

    /**
     * Receives whether an updater was already busy, in which case no refresh was started.
     */
    protected abstract void onForwardRefreshStarted(boolean updating);

    protected abstract void onItemLoaded();

    protected abstract void onNotesUpdateHandled();

    /**
     * The argument is the fetchProfileOnly value passed to getProfile.
     */
    protected abstract void onProfileLoaded(boolean fromBack);

    /**
     * Called from the draft receiver only while the activity is showing.
     */
    protected abstract void onDraftAdded(boolean newDraft, String draftCombinId);
}
