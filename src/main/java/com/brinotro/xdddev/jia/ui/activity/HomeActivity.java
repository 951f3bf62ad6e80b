/*
 * The main screen. Without a current account that has a token, it goes to sign-in and closes.
 * Otherwise it sets up four tab indicators and the composer button, then shows the saved tab or
 * the timeline. Each tab is a fragment created on first use and found again by its TAB_KEYS tag.
 * Composer entries open the publisher or the picture chooser, and results arriving here are passed
 * to the fragment on screen. Unread markers are refreshed on resume and on every push. A sleep
 * dialog posts the sleep note, and back either closes the composer menu or exits.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.ChatExtraDao;
import com.brinotro.xdddev.jia.dao.ConnectionDao;
import com.brinotro.xdddev.jia.dao.DictionaryDao;
import com.brinotro.xdddev.jia.dao.ForumExtraDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.entity.Account;
import com.brinotro.xdddev.jia.entity.ChatExtra;
import com.brinotro.xdddev.jia.entity.PushNotification;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.newadd.fragment.MePlusFragment;
import com.brinotro.xdddev.jia.protocol.SubmitNoteProtocol;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.composer.ComposerMenu;
import com.brinotro.xdddev.jia.ui.composer.OnComposerMenuItemClickListener;
import com.brinotro.xdddev.jia.ui.composer.TabComposerButton;
import com.brinotro.xdddev.jia.ui.fragment.CommunicateFragment;
import com.brinotro.xdddev.jia.ui.fragment.DiscoveryFragment;
import com.brinotro.xdddev.jia.ui.fragment.HomeTimelineFragment;
import com.brinotro.xdddev.jia.ui.widget.TabIndicator;
import com.brinotro.xdddev.jia.util.NotesUpdater;
import com.brinotro.xdddev.jia.util.UmengUpdateUtil;

/**
 * The main screen after sign-in: the home timeline, communicate, discovery and me tabs, with the
 * composer button in the middle of the tab bar.
 */
public class HomeActivity extends BaseActivity implements TabIndicator.OnTabIndicatorClickListener {

    /**
     * Tab indices. They must match the order of TAB_KEYS and of the id, label and icon arrays in
     * onCreate.
     */
    private static final int TAB_TIMELINE = 0;
    private static final int TAB_COMMUNICATE = 1;
    private static final int TAB_DISCOVERY = 2;
    private static final int TAB_ME = 3;

    /**
     * Fragment tags, indexed by tab.
     */
    private static final String[] TAB_KEYS = { "timeline", "communicate", "discovery", "me" };

    /**
     * The bundle key under which the shown tab is saved; onCreate reads it back.
     */
    private static final String SAVED_CURRENT_TAB = "com.brinotro.xdddev.jia.home.current_tab";

    /**
     * One indicator per tab. They stay null until onCreate fills them, which updateTabUnread
     * checks.
     */
    private final TabIndicator[] mTabs = new TabIndicator[TAB_KEYS.length];
    private ComposerMenu mComposerMenu;
    private TabComposerButton mComposerButton;
    /**
     * -1 means no tab is shown yet. switchTab ignores a request for the current tab, so the start
     * value must lie outside 0..3 for the first switch to run.
     */
    private int mCurrentTab = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account account = AccountDao.getCurrent();
        // Every tab works on the signed-in account, so without one there is only sign-in.
        if (account == null || account.token == null || account.token.length() == 0) {
            startActivity(new Intent(this, SignInActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_home);
        if (mInitViewFail) {
            return;
        }
        curTitle = getString(R.string.app_name);
        XddApp.setForeground();

        int[] tabIds = { R.id.home_tab_timeline, R.id.home_tab_communicate, R.id.home_tab_discovery, R.id.home_tab_me };
        String[] labels = { getString(R.string.tab_label_home), getString(R.string.tab_label_communicate), getString(R.string.tab_label_discovery), getString(R.string.tab_label_me) };
        int[] icons = { R.drawable.ic_homepage, R.drawable.ic_chat_discuss, R.drawable.discovery_aticle,
                R.drawable.ic_me_profile };
        // i is both the array index and the position given to setup, and that position comes back
        // as tabPosition in onTabIndicatorClicked.
        for (int i = 0; i < mTabs.length; i++) {
            mTabs[i] = (TabIndicator) findViewById(tabIds[i]);
            mTabs[i].setup(i, TAB_KEYS[i], labels[i], icons[i]);
            mTabs[i].setOnTabIndicatorClickListener(this);
        }

        initComposer();

        int tab = TAB_TIMELINE;
        // After recreation the fragment manager has already restored the tab fragments, and
        // switchTab finds them by tag instead of adding them again.
        if (savedInstanceState != null) {
            tab = savedInstanceState.getInt(SAVED_CURRENT_TAB, TAB_TIMELINE);
        }
        switchTab(tab);

        checkStorageSpace();
        // Drafts left from an earlier run are sent on.
        XddApp.startPublishService();
        UmengUpdateUtil.update(this, true);
    }

    private void initComposer() {
        mComposerMenu = (ComposerMenu) findViewById(R.id.home_composer_menu);
        ImageView composerIcon = new ImageView(this);
        composerIcon.setImageResource(R.drawable.btn_add_selector);
        composerIcon.setScaleType(ImageView.ScaleType.CENTER);
        mComposerButton = new TabComposerButton(this, composerIcon, mComposerMenu);
        // The button's own layout (composer_button) fills it, so the icon goes inside that.
        View inner = mComposerButton.getChildCount() > 0 ? mComposerButton.getChildAt(0) : null;
        ViewGroup holder = inner instanceof ViewGroup ? (ViewGroup) inner : mComposerButton;
        // The icon fills the holder so the whole button area shows it.
        holder.addView(composerIcon, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout container = (FrameLayout) findViewById(R.id.home_composer_container);
        container.addView(mComposerButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        mComposerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button reads the profile to know whether a school is bound.
                if (ProfileDao.getCurrent() != null) {
                    mComposerButton.toggleMenu();
                } else {
                    // Until the profile is available the menu stays closed and a loading toast is
                    // shown.
                    activityToast.show(R.string.main_menu_processing_loading, Toast.LENGTH_SHORT);
                }
            }
        });
        mComposerButton.setOnComposerMenuItemClickListener(new OnComposerMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int menuItemId) {
                // The menu is closed before the next screen opens so it is not still open on
                // return.
                if (mComposerMenu.isShowing()) {
                    mComposerButton.toggleMenu();
                }
                startComposer(menuItemId);
            }
        });
    }

    /**
     * Opens the publisher for the tapped composer entry; -1 (an empty area) only closes the menu.
     */
    private void startComposer(int menuItemId) {
        // Any id that is not listed, such as -1, falls through and does nothing.
        if (menuItemId == R.id.composer_entry_text) {
            Intent it = new Intent(this, PublishActivity.class);
            it.putExtra("com.brinotro.xdddev.jia.Type", 4);
            startActivityWithTitle(it);
        } else if (menuItemId == R.id.composer_entry_voice) {
            // 200 opens the publisher in record mode.
            Intent it = new Intent(this, PublishActivity.class);
            it.putExtra("com.brinotro.xdddev.jia.Type", 200);
            startActivityWithTitle(it);
        } else if (menuItemId == R.id.composer_entry_photo) {
            Intent it = new Intent(this, ImageChooseActivity.class);
            it.putExtra("com.brinotro.xdddev.jia.Type", ImageChooseActivity.IMAGE_DEST_PUBLISH);
            it.putExtra("com.brinotro.xdddev.jia.flag", true);
            // Photos only (2), with the album offered next to the camera (8).
            it.putExtra(ImageChooseActivity.IMAGE_CHOOSE_EXTRA_CAMERA_FLAGS, 2 | 8);
            it.putExtra("com.brinotro.xdddev.camera_activity.length_limitation", 1);
            // Request code 20 is not handled here. onActivityResult passes its result to the tab
            // on screen.
            startActivityForResultWithTitle(it, 20);
        } else if (menuItemId == R.id.composer_entry_video) {
            Intent it = new Intent(this, ImageChooseActivity.class);
            it.putExtra("com.brinotro.xdddev.jia.Type", ImageChooseActivity.IMAGE_DEST_PUBLISH);
            it.putExtra("com.brinotro.xdddev.jia.flag", true);
            it.putExtra(ImageChooseActivity.IMAGE_CHOOSE_EXTRA_CAMERA_FLAGS, 8);
            it.putExtra("com.brinotro.xdddev.camera_activity.length_limitation", 1);
            startActivityForResultWithTitle(it, 20);
        }
    }

    @Override
    public void onTabIndicatorClicked(View view, int tabPosition, String tabKey) {
        // Tapping a tab first closes an open composer menu.
        if (mComposerMenu.isShowing()) {
            mComposerButton.toggleMenu();
        }
        switchTab(tabPosition);
    }

    /**
     * Tabs are created on first use and then only shown and hidden, so each keeps its state.
     */
    private void switchTab(int tab) {
        // Out-of-range indices and the current tab are ignored, so tapping the current tab again
        // neither rebuilds nor re-shows it.
        if (tab < 0 || tab >= TAB_KEYS.length || tab == mCurrentTab) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < TAB_KEYS.length; i++) {
            Fragment f = fm.findFragmentByTag(TAB_KEYS[i]);
            if (i == tab) {
                if (f == null) {
                    // A tab shown for the first time is added under its key, and later switches
                    // find it by that tag.
                    ft.add(R.id.home_content, createTab(i), TAB_KEYS[i]);
                } else {
                    ft.show(f);
                }
            } else if (f != null) {
                // Other tabs are hidden, not removed, so their views and state remain.
                ft.hide(f);
            }
            mTabs[i].setSelected(i == tab);
        }
        // Allows the switch to commit even after state has been saved; a change made then may be
        // lost if the activity is recreated.
        ft.commitAllowingStateLoss();
        mCurrentTab = tab;
    }

    /**
     * Maps a tab index to a new fragment; any index other than 1 to 3 gives the timeline.
     */
    private Fragment createTab(int tab) {
        switch (tab) {
            case TAB_COMMUNICATE:
                return new CommunicateFragment();
            case TAB_DISCOVERY:
                return DiscoveryFragment.newInstance();
            case TAB_ME:
                return MePlusFragment.newInstance();
            default:
                return HomeTimelineFragment.newInstance();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped when the layout failed, since updateTabUnread reads the tab views.
        if (!mInitViewFail) {
            updateTabUnread();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back to reopen the same tab.
        outState.putInt(SAVED_CURRENT_TAB, mCurrentTab);
    }

    /**
     * Results of screens the tabs start through this activity go to the tab showing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests started by a fragment itself carry its index in the upper bits and were
        // delivered by super.
        if ((requestCode & 0xffff0000) != 0 || resultCode != RESULT_OK || data == null || mCurrentTab < 0) {
            return;
        }
        // Only the tab on screen receives the result, found by its tag.
        Fragment f = getSupportFragmentManager().findFragmentByTag(TAB_KEYS[mCurrentTab]);
        if (f != null) {
            f.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected boolean onNotificationReceived(PushNotification notification) {
        updateTabUnread();
        // Not consumed: the push is still stored and shown by the lower-priority receivers.
        return false;
    }

    private void updateTabUnread() {
        // Guards against a call before onCreate has filled mTabs.
        if (mTabs[TAB_TIMELINE] == null) {
            return;
        }
        // The communicate tab gets a flag, not a count. It is set by any unread chat message,
        // unread forum item or pending connection request. For example, two chats with 3 and 0
        // unread give 3, so the tab is marked.
        int chatUnread = 0;
        for (ChatExtra extra : ChatExtraDao.getAllChatExtra(ChatExtra.TYPE_UNREAD)) {
            chatUnread += extra.unread;
        }
        boolean communicate = chatUnread > 0 || ForumExtraDao.getUnread() > 0
                || ConnectionDao.getInactivePendingRequests(AccountDao.getCurrentUserId()).size() > 0;
        mTabs[TAB_COMMUNICATE].setUnread(communicate);
        // The me tab sums the service note and service chat counts. For example, 1 + 2 = 3 marks
        // the tab and passes 3 to the me fragment.
        int meUnread = DictionaryDao.getServiceNoteUnreadCount() + DictionaryDao.getServiceChatUnreadCount();
        mTabs[TAB_ME].setUnread(meUnread > 0);
        Fragment me = getSupportFragmentManager().findFragmentByTag(TAB_KEYS[TAB_ME]);
        // The fragment gets the count only while it has a view; before its first display there is
        // nothing to update.
        if (me instanceof MePlusFragment && me.getView() != null) {
            ((MePlusFragment) me).updateUnread(meUnread);
        }
    }

    /**
     * Asked from the home timeline's title: going to sleep posts the sleep note, which every
     * timeline inserts, and the sleep screen wakes up to Home.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Other dialog ids go to the base class.
        if (id != DIALOG_ID_SLEEP_AND_WAKEUP) {
            return super.onCreateDialog(id);
        }
        return new AlertDialog.Builder(this).setMessage(R.string.home_sleep_confirm)
                .setPositiveButton(R.string.sleep_tip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Final so the completion callback can read the posted note's info.
                        final SubmitNoteProtocol protocol = SubmitNoteProtocol.sleep();
                        TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
                            @Override
                            public void onComplete(int code, XddException e) {
                                // On failure the code goes to onException and the sleep screen is
                                // not opened.
                                if (code != 0) {
                                    onException(code, e, -1);
                                    return;
                                }
                                // The timelines are told about the new sleep note before the sleep
                                // screen opens, and this class is passed as the screen to return
                                // to.
                                NotesUpdater.notifySleepNoteAdded(protocol.getNoteInfo().get("combinId"), HomeActivity.this);
                                startActivity(new Intent(HomeActivity.this, SleepActivity.class)
                                        .putExtra("com.brinotro.xdddev.jia.activity", HomeActivity.class));
                            }
                        });
                    }
                }).setNegativeButton(R.string.common_cancel, null).create();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open composer menu; only a later back exits. The null check covers
        // the case where onCreate returned before initComposer ran.
        if (mComposerMenu != null && mComposerMenu.isShowing()) {
            mComposerButton.toggleMenu();
        } else {
            ExitApp();
        }
    }
}
