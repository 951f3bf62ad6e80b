/*
 * Lets the user turn push notifications on or off for seven kinds of event, plus a
 * notification-sound toggle. Each time the screen resumes it runs the profile fetch protocol,
 * copies the stored profile and ticks the checkboxes from that copy. Leaving by back or by the
 * left title button writes the checkbox states back into the copy. If the copy equals the stored
 * profile the screen simply closes; otherwise a change request is sent and the screen closes when
 * it completes. The sound toggle is written to DictionaryDao as soon as it changes and never goes
 * through the profile.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.DictionaryDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.ProfileProtocol;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.views.TitleActionBar;

public class SettingNotifyActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    /**
     * Positions in the two-element array from getNotificationType: push first, mail second.
     */
    private static final int INDEX_PUSH = 0;
    private static final int INDEX_MAIL = 1;
    private TitleActionBar mTitleActionBar;
    private CheckBox mNotiTune;
    private CheckBox mNotiFriendReqPush;
    private CheckBox mNotiFriendNotePush;
    private CheckBox mNotiNoteWithMePush;
    private CheckBox mNotiCommentPush;
    private CheckBox mNotiEmotionPush;
    private CheckBox mNotiChatPush;
    private CheckBox mNotiYuanPush;
    /**
     * Copy of the stored profile that updateProfile edits and then compares with
     * ProfileDao.getCurrent() to tell whether anything changed; null until a fetch has completed.
     */
    private Profile mProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_notify_activity);
        if (!mInitViewFail) {
            curTitle = getResources().getString(R.string.sys_notice_setting);
            mTitleActionBar = (TitleActionBar) findViewById(R.id.profile_title_bar);
            mTitleActionBar.setTitleActionBarListener(this);
            mTitleActionBar.setTitleActionBar(3, getResources().getString(R.string.common_back), 0, curTitle, null);
            initView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetched again on every resume, so the checkboxes show the latest profile each time the
        // screen returns to the front.
        getProfile();
    }

    private void getProfile() {
        startProgressBar(R.string.processing_setting_info, null);
        ProfileProtocol protocol = ProfileProtocol.getFetchProtocol();
        // The completion runs whether or not the fetch succeeded. It shows whatever profile is
        // stored and only then reports a non-zero code; with no stored profile the screen
        // finishes, since there is nothing to edit.
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, XddException exception) {
                SettingNotifyActivity.this.closeProgressBar();
                Profile profile = ProfileDao.getCurrent();
                if (profile != null) {
                    // Works on copy() of the stored profile so that updateProfile has a separate
                    // object to compare with ProfileDao.getCurrent().
                    mProfile = profile.copy();
                } else {
                    mProfile = null;
                }
                if (mProfile != null) {
                    updateItems();
                    if (code != 0) {
                        onException(code, exception, -1);
                    }
                } else {
                    finish();
                }
            }
        });
        registerThread(thread);
    }

    private void initView() {
        View view = findViewById(R.id.settings_notify_tune);
        ((TextView) view.findViewById(R.id.setting_key)).setText(R.string.notification_tone);
        mNotiTune = (CheckBox) view.findViewById(R.id.setting_chkbox_value_push);
        mNotiTune.setButtonDrawable(R.drawable.settings_checkbox_selector);
        // The listener is attached before setChecked, so restoring a stored true value fires it
        // once and writes that same value back.
        mNotiTune.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DictionaryDao.setNotifySoundEnabled(isChecked);
            }
        });
        mNotiTune.setChecked(DictionaryDao.getNotifySoundEnabled());
        view = findViewById(R.id.settings_notif_friend_request);
        ((TextView) view.findViewById(R.id.setting_key)).setText(R.string.settings_item_notify_friend_req);
        // Every row uses the same child ids, so each lookup is scoped to its row view; only the
        // push checkbox is kept for each row.
        mNotiFriendReqPush = (CheckBox) view.findViewById(R.id.setting_chkbox_value_push);

        view = findViewById(R.id.settings_notif_friend_posts);
        ((TextView) view.findViewById(R.id.setting_key)).setText(R.string.settings_item_notify_friend_post);
        mNotiFriendNotePush = (CheckBox) view.findViewById(R.id.setting_chkbox_value_push);

        view = findViewById(R.id.settings_notif_with_me);
        ((TextView) view.findViewById(R.id.setting_key)).setText(R.string.settings_item_notify_with_me);
        mNotiNoteWithMePush = (CheckBox) view.findViewById(R.id.setting_chkbox_value_push);

        view = findViewById(R.id.settings_notif_comment);
        ((TextView) view.findViewById(R.id.setting_key)).setText(R.string.settings_item_notify_comment);
        mNotiCommentPush = (CheckBox) view.findViewById(R.id.setting_chkbox_value_push);

        view = findViewById(R.id.settings_notif_emotion);
        ((TextView) view.findViewById(R.id.setting_key)).setText(R.string.settings_item_notify_emotion);
        mNotiEmotionPush = (CheckBox) view.findViewById(R.id.setting_chkbox_value_push);
        view = findViewById(R.id.settings_notif_chat);
        ((TextView) view.findViewById(R.id.setting_key)).setText(R.string.settings_item_notify_chat);
        mNotiChatPush = (CheckBox) view.findViewById(R.id.setting_chkbox_value_push);
        view = findViewById(R.id.settings_notif_yuan);
        ((TextView) view.findViewById(R.id.setting_key)).setText(R.string.settings_item_notify_yuan);
        mNotiYuanPush = (CheckBox) view.findViewById(R.id.setting_chkbox_value_push);
    }

    /**
     * Needs a non-null mProfile and the checkboxes bound by initView; it is called only from the
     * fetch completion after the null check.
     */
    private void updateItems() {
        Profile profile = mProfile;
        boolean[] array = getNotificationType(profile.notificationFriendRequest);
        mNotiFriendReqPush.setChecked(array[INDEX_PUSH]);

        array = getNotificationType(profile.notificationNote);
        mNotiFriendNotePush.setChecked(array[INDEX_PUSH]);

        array = getNotificationType(profile.notificationNoteWithMe);
        mNotiNoteWithMePush.setChecked(array[INDEX_PUSH]);

        array = getNotificationType(profile.notificationComment);
        mNotiCommentPush.setChecked(array[INDEX_PUSH]);

        array = getNotificationType(profile.notificationEmotion);
        mNotiEmotionPush.setChecked(array[INDEX_PUSH]);

        array = getNotificationType(profile.notificationChat);
        mNotiChatPush.setChecked(array[INDEX_PUSH]);

        array = getNotificationType(profile.notificationYuan);
        mNotiYuanPush.setChecked(array[INDEX_PUSH]);
    }

    // 3: push and mail, 2: push only; anything else is treated as neither
    private boolean[] getNotificationType(int noti) {
        boolean[] result = new boolean[] { false, false };
        switch (noti) {
        case 3:
            result[INDEX_PUSH] = result[INDEX_MAIL] = true;
            break;
        case 2:
            result[INDEX_PUSH] = true;
            result[INDEX_MAIL] = false;
            break;
        default:
            result[INDEX_PUSH] = result[INDEX_MAIL] = false;
        }
        return result;
    }

    /**
     * Reverse of getNotificationType: push adds 2 and mail adds 1, so push on with mail off gives
     * 2, and neither gives 0.
     */
    private int chkBox2NotificationType(boolean push, boolean mail) {
        return (push && mail) ? 3 : ((push && !mail) ? 2 : ((!push && mail) ? 1 : 0));
    }

    private void updateProfile() {
        // No profile has been loaded, either because no fetch has finished yet or because none is
        // stored, so there is nothing to save.
        if (mProfile == null) {
            finish();
        } else {
            // The mail half is kept from the loaded value, since it is not shown on this screen.
            mProfile.notificationFriendRequest = chkBox2NotificationType(mNotiFriendReqPush.isChecked(), getNotificationType(mProfile.notificationFriendRequest)[INDEX_MAIL]);
            mProfile.notificationNote = chkBox2NotificationType(mNotiFriendNotePush.isChecked(), getNotificationType(mProfile.notificationNote)[INDEX_MAIL]);
            mProfile.notificationNoteWithMe = chkBox2NotificationType(mNotiNoteWithMePush.isChecked(), getNotificationType(mProfile.notificationNoteWithMe)[INDEX_MAIL]);
            mProfile.notificationComment = chkBox2NotificationType(mNotiCommentPush.isChecked(), getNotificationType(mProfile.notificationComment)[INDEX_MAIL]);
            mProfile.notificationEmotion = chkBox2NotificationType(mNotiEmotionPush.isChecked(), getNotificationType(mProfile.notificationEmotion)[INDEX_MAIL]);
            mProfile.notificationChat = chkBox2NotificationType(mNotiChatPush.isChecked(), getNotificationType(mProfile.notificationChat)[INDEX_MAIL]);
            mProfile.notificationYuan = chkBox2NotificationType(mNotiYuanPush.isChecked(), getNotificationType(mProfile.notificationYuan)[INDEX_MAIL]);
            // Example: stored friend-request value 3 with push unticked gives
            // chkBox2NotificationType(false, true) = 1. If every row maps back to its stored
            // value, the copy equals the stored profile and no request is sent.
            if (mProfile.equals(ProfileDao.getCurrent())) {
                finish();
            } else {
                submitChange();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen directly: updateProfile either finishes at once or
        // submits the changes and finishes when that completes.
        updateProfile();
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        switch (clicked) {
        // LEFT acts like back; other buttons do nothing.
        case LEFT:
            updateProfile();
            break;
        default:
            break;
        }
    }

    private void submitChange() {
        startProgressBar(R.string.processing_saving_settings, null, false);
        ProfileProtocol protocol = ProfileProtocol.getChangeNotifyProtocol(mProfile);
        // The screen finishes whether or not the save succeeded; a non-zero code is first reported
        // through onException.
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, XddException exception) {
                closeProgressBar();
                if (code != 0) {
                    onException(code, exception, -1);
                }
                finish();
            }
        });
        registerThread(thread);
    }

}
