/*
 * Shows a timeline of notes in one of two modes, chosen by the fragment arguments: with no user id
 * it is the home timeline of the signed-in account, and with one it shows only that user's notes.
 * The overridden hooks supply the list view, adapter, header, note updater and store, and react to
 * refresh, load, update, profile and draft events. Those events drive the progress bar, the empty
 * text, the cover header and the pending meeting and survey counters. Home mode alone adds a
 * publish progress indicator, fed by a broadcast receiver that is registered in onResume and
 * unregistered in onPause. Voice notes play through one player bar that is looked up lazily in the
 * root view.
 */
package com.brinotro.xdddev.jia.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.NoteDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.dao.StoreMgr;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.Note;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.protocol.ImageProtocol;
import com.brinotro.xdddev.jia.services.PublishService;
import com.brinotro.xdddev.jia.system.DownloadedImageManager;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.ui.activity.MeetingPendingActivity;
import com.brinotro.xdddev.jia.ui.activity.NotificationCenterActivity;
import com.brinotro.xdddev.jia.ui.activity.PublishProgressActivity;
import com.brinotro.xdddev.jia.ui.adapter.TimelineAdapter;
import com.brinotro.xdddev.jia.ui.widget.AudioPlayerView;
import com.brinotro.xdddev.jia.ui.widget.PublishProgressIndicator;
import com.brinotro.xdddev.jia.util.MiscUtils;
import com.brinotro.xdddev.jia.util.NotesUpdater;
import com.brinotro.xdddev.jia.views.TitleActionBar;

/**
 * The home timeline: the notes of the home store, newest first. With a user id in its arguments
 * it shows that user's notes instead (the child growth record uses it for the kid).
 */
public class HomeTimelineFragment extends BaseTimelineFragment {

    /**
     * Bundle keys written by newInstance(String, String) and read back in onCreateView.
     */
    private static final String ARG_USER_ID = "com.brinotro.xdddev.jia.String";
    private static final String ARG_TITLE = "com.brinotro.xdddev.jia.title";

    /**
     * Null selects home mode (see isHome); it is set only from the arguments in onCreateView.
     */
    private String mUserId;
    private String mTitle;
    private TitleActionBar mTitleBar;
    private ProgressBar mRefreshProgress;
    private TextView mEmptyText;
    private TimelineAdapter mTimelineAdapter;
    private AudioPlayerView mAudioPlayer;
    private View mRootView;
    private PublishProgressIndicator mPublishIndicator;
    private TextView mMeetingPending;
    private TextView mSurveyPending;
    /**
     * One receiver instance is kept for the fragment's whole life, so the same object can be
     * registered in onResume and unregistered in onPause.
     */
    private final PublishProgressReceiver mPublishReceiver = new PublishProgressReceiver();

    private ImageView mCoverImage;
    private ImageView mCoverIcon;
    private TextView mCoverName;

    public static HomeTimelineFragment newInstance() {
        return new HomeTimelineFragment();
    }

    /**
     * The notes of one user, e.g. the kid's growth record.
     */
    public static HomeTimelineFragment newInstance(String userId, String title) {
        HomeTimelineFragment f = new HomeTimelineFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
        args.putString(ARG_TITLE, title);
        f.setArguments(args);
        return f;
    }

    /**
     * This is valid only after onCreateView has read the arguments; before that every instance
     * reports home mode.
     */
    private boolean isHome() {
        return mUserId == null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must be read before setTitleBar and initTimeline below, because both
        // branch on isHome through the hooks they call.
        Bundle args = getArguments();
        if (args != null) {
            mUserId = args.getString(ARG_USER_ID);
            mTitle = args.getString(ARG_TITLE);
        }
        mRootView = inflater.inflate(R.layout.fragment_home_timeline, container, false);
        mRefreshProgress = (ProgressBar) mRootView.findViewById(R.id.home_timeline_progress);
        mEmptyText = (TextView) mRootView.findViewById(R.id.home_timeline_empty);
        mTitleBar = (TitleActionBar) mRootView.findViewById(R.id.home_timeline_title);
        setTitleBar();
        mPublishIndicator = (PublishProgressIndicator) mRootView.findViewById(R.id.home_timeline_publish_progress);
        mPublishIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 17: the upload queue returns the combinIds of the drafts dropped there.
                startActivityForResultWithTitle(new Intent(getActivity(), PublishProgressActivity.class), 17);
            }
        });
        mMeetingPending = (TextView) mRootView.findViewById(R.id.home_timeline_meeting_pending);
        mMeetingPending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityWithTitle(new Intent(getActivity(), MeetingPendingActivity.class));
            }
        });
        mSurveyPending = (TextView) mRootView.findViewById(R.id.home_timeline_survey_pending);
        mSurveyPending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityWithTitle(new Intent(getActivity(), MeetingPendingActivity.class)
                        .putExtra("com.brinotro.xdddev.jia.flag", true));
            }
        });
        // initTimeline is expected to call back into createListView, createAdapter and
        // onCreateHeaderView, so the views those hooks use must already be found above.
        initTimeline(mRootView, inflater, container, savedInstanceState);
        return mRootView;
    }

    private void setTitleBar() {
        if (isHome()) {
            // In home mode the left button opens the notification center, the middle shows the
            // home title and the right opens the sleep dialog; in user mode only a back button and
            // the given title are set.
            mTitleBar.setTitleActionBar(1, null, R.drawable.ic_notify, getHomeTitle(), getString(R.string.home_sleep));
        } else {
            mTitleBar.setTitleActionBar(3, getString(R.string.common_back), 0, mTitle, null);
        }
        mTitleBar.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {
            @Override
            public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
                // One listener serves both modes, so LEFT checks isHome again: it is the
                // notification bell at home and back otherwise.
                switch (clicked) {
                    case LEFT:
                        if (isHome()) {
                            startActivityWithTitle(new Intent(getActivity(), NotificationCenterActivity.class));
                        } else if (getActivity() != null) {
                            getActivity().onBackPressed();
                        }
                        break;
                    case MIDDLE:
                        // Tapping the title jumps the list back to its newest notes.
                        scrollToTop();
                        break;
                    case RIGHT:
                        getActivity().showDialog(DIALOG_ID_SLEEP_AND_WAKEUP);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * The school's name when the profile asks for it on the title, otherwise the app's name.
     */
    private String getHomeTitle() {
        Profile p = ProfileDao.getCurrent();
        // The school name is used only when the flag is set and the name is non-empty; a missing
        // profile, a false flag or an empty name all fall back to the app name.
        if (p != null && p.isSchoolNameOnTitle && p.schoolName != null && p.schoolName.length() > 0) {
            return p.schoolName;
        }
        return getString(R.string.app_name);
    }

    @Override
    protected NotesUpdater createNoteUpdater() {
        if (isHome()) {
            // Home mode loads the home feed for the signed-in account's id, under the tag "home
            // timeline".
            return new NotesUpdater(XddApp.context, "home timeline", AccountDao.getCurrentUserId(), Note.NotesFromHome);
        }
        // User mode keys both the tag and the query on mUserId; for example, user "42" gives the
        // tag "42 timeline".
        return new NotesUpdater(XddApp.context, mUserId + " timeline", mUserId, Note.NotesFromUser);
    }

    @Override
    protected StoreMgr openStore() {
        // The store must match the updater above; the home store and a per-user store are kept
        // apart.
        return isHome() ? StoreMgr.openHomeStore() : StoreMgr.openUserNotesStore(mUserId);
    }

    @Override
    protected ListView createListView(View v) {
        return (ListView) v.findViewById(R.id.home_timeline_list);
    }

    @Override
    protected TimelineAdapter createAdapter() {
        // The adapter is kept in a field so updateEmptyView can read its item count.
        mTimelineAdapter = new TimelineAdapter(getBaseActivity(), this, 0, false);
        return mTimelineAdapter;
    }

    @Override
    protected View onCreateHeaderView(LayoutInflater customInflater, ListView parent) {
        View header = customInflater.inflate(R.layout.fragment_home_timeline_header, parent, false);
        // The cover container is handed to the base class, and the three views below are kept so
        // updateCover can refill them later.
        setCoverContainer(header.findViewById(R.id.home_cover_container));
        mCoverImage = (ImageView) header.findViewById(R.id.home_cover_image);
        mCoverIcon = (ImageView) header.findViewById(R.id.home_cover_icon);
        mCoverName = (TextView) header.findViewById(R.id.home_cover_name);
        mCoverIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The avatar opens the signed-in user at home and the shown user otherwise; a null
                // or empty id does nothing.
                String userId = isHome() ? AccountDao.getCurrentUserId() : mUserId;
                if (getBaseActivity() != null && userId != null && userId.length() > 0) {
                    getBaseActivity().showUser(userId);
                }
            }
        });
        // The first fill of the cover happens here; onProfileLoaded refreshes it later.
        updateCover();
        return header;
    }

    private void updateCover() {
        // The cover views exist only after the header is inflated, and loading images needs an
        // attached activity, so either missing means nothing to do yet.
        if (mCoverImage == null || getActivity() == null) {
            return;
        }
        // At home the current profile is the user shown; otherwise the user comes from the local
        // store and may not exist yet, in which case the cover is left as it is.
        User user = isHome() ? ProfileDao.getCurrent() : UserDao.getUserByIdIfExist(mUserId);
        if (user == null) {
            return;
        }
        mCoverName.setText(user.getMemoName());
        ImageLoader.loadUserIcon(mCoverIcon, getActivity(), user);
        // A user without a cover URL gets the default background, so a previous user's cover is
        // not left in the image view.
        if (user.cover != null && user.cover.length() > 0) {
            ImageLoader.load(DownloadedImageManager.getInstance(), user.cover, ImageProtocol.Shrink.MEDIUM,
                    mCoverImage, getActivity(), R.drawable.cover_default_bg);
        } else {
            mCoverImage.setImageResource(R.drawable.cover_default_bg);
        }
    }

    private void updateEmptyView() {
        if (mTimelineAdapter != null && mEmptyText != null) {
            // The empty text is shown only when the adapter holds no notes at all.
            if (mTimelineAdapter.getCount() == 0) {
                mEmptyText.setText(R.string.home_timeline_none);
                mEmptyText.setVisibility(View.VISIBLE);
            } else {
                mEmptyText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onRefreshFinished() {
        // The refresh spinner is hidden first, then the empty state is decided from the refreshed
        // adapter.
        mRefreshProgress.setVisibility(View.GONE);
        updateEmptyView();
    }

    @Override
    protected void onForwardRefreshStarted(boolean updating) {
        // A global update already running will report through the same notifications.
        mRefreshProgress.setVisibility(View.VISIBLE);
        // While a refresh runs the empty text is hidden, so "no notes" does not flash before
        // results arrive.
        mEmptyText.setVisibility(View.GONE);
    }

    @Override
    protected void onItemLoaded() {
        // Any loaded item means the list is not empty.
        mEmptyText.setVisibility(View.GONE);
    }

    @Override
    protected void onNotesUpdateHandled() {
        updateEmptyView();
        // Pending meetings and surveys can change with new notes, so their counters are refreshed
        // after each handled update.
        updatePendingMeeting();
    }

    /**
     * On Home, the counts of meetings and of surveys waiting for an answer; tapping one lists them.
     */
    private void updatePendingMeeting() {
        // User mode forces both counts to 0, which hides both counters. At home, for example, 2
        // pending meeting ids show the meeting text with 2, and 0 hides it.
        int count = isHome() ? MiscUtils.getMeetingPendingIds().size() : 0;
        mMeetingPending.setText(getString(R.string.meeting_pending_count, count));
        mMeetingPending.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        // The survey counter works like the meeting counter, using the survey id list and string.
        int surveys = isHome() ? MiscUtils.getSurveyPendingIds().size() : 0;
        mSurveyPending.setText(getString(R.string.survey_pending_count, surveys));
        mSurveyPending.setVisibility(surveys > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onProfileLoaded(boolean fromBack) {
        if (isHome()) {
            mTitleBar.setMiddleText(getHomeTitle());
        }
        // A loaded profile can change the name, avatar or cover, so the header is redrawn in both
        // modes.
        updateCover();
    }

    @Override
    protected void onDraftAdded(boolean newDraft, String draftCombinId) {
        // Inserting the draft into the list is left to the base class.
        insertDraftNote(newDraft, draftCombinId);
    }

    @Override
    public void handleVoice(String url, String id, TextView txtTimer, ImageView control, int timer) {
        // The player is null before onCreateView or if the layout has no player view, and then the
        // tap is ignored.
        AudioPlayerView player = getAudioPlayer();
        if (player != null && getActivity() != null) {
            player.playUrl(getActivity(), url);
            // The listener is set after playUrl; setPlayStateChangeListener reports the current
            // state at once, so the tapped note's icon and timer match. Tapping the same URL again
            // toggles pause instead of restarting.
            player.setPlayStateChangeListener(new AudioPlayerView.OnPlayerStateChangeListener(txtTimer, control,
                    timer, R.drawable.voice_play_bt, R.drawable.voice_pause_bt));
        }
    }

    @Override
    public AudioPlayerView getAudioPlayer() {
        // The lookup runs once and the result is cached; the cached value is used even after the
        // root view is gone.
        if (mAudioPlayer == null && mRootView != null) {
            mAudioPlayer = (AudioPlayerView) mRootView.findViewById(R.id.audio_player);
        }
        return mAudioPlayer;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isHome()) {
            // The publish indicator exists only on home, so the receiver is registered only there.
            getActivity().registerReceiver(mPublishReceiver, new IntentFilter(PublishService.INTENT_ACTION_PUBLISH_MANAGER));
            // Visibility is set from the queue state on each resume, because broadcasts sent while
            // paused are never received.
            mPublishIndicator.setVisibility(hasPublishQueue() ? View.VISIBLE : View.GONE);
        }
        // This runs in both modes, so user mode always hides the two counters.
        updatePendingMeeting();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the fragment stops any clip and hides the player bar.
        if (mAudioPlayer != null) {
            mAudioPlayer.hide();
        }
        if (isHome()) {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; that case is ignored here.
            try {
                getActivity().unregisterReceiver(mPublishReceiver);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    /**
     * A draft is being sent, waits, or failed and waits for a resend in the upload queue.
     */
    private static boolean hasPublishQueue() {
        // The queue counts as non-empty while a note id is being published or any draft is stored.
        return PublishService.getPublishingNoteId() != null || !NoteDao.getDrafts().isEmpty();
    }

    /**
     * Shows the upload of the note being published, and stays while drafts are left in the
     * queue (a failed one waits there for a resend); tapping it opens the upload queue.
     */
    private class PublishProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 stands for a broadcast without a progress extra.
            int progress = intent.getIntExtra(PublishService.EXTRA_PUBLISH_MANAGER_PROGRESS, -1);
            if (hasPublishQueue()) {
                mPublishIndicator.setVisibility(View.VISIBLE);
                // Only 0 to 99 update the bar; -1, 100 or other values leave the last progress in
                // place. For example, progress 100 with drafts still queued keeps the indicator
                // visible with its old value.
                if (progress >= 0 && progress < 100) {
                    mPublishIndicator.setProgress(progress);
                }
            } else {
                mPublishIndicator.setVisibility(View.GONE);
            }
        }
    }
}
