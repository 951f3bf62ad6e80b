/*
 * Builds the settings screen, where each row opens another screen, starts an update check or opens
 * the cache-clearing popup, and a footer shows the installed version name followed by build-time
 * strings. onCreate looks up the views and wires the click handlers once. onResume reloads the
 * current profile and refreshes the security warning icon, so the icon follows the stored profile
 * each time the screen returns to the front. The inner popup class owns the overlay and its four
 * checkboxes; it turns the ticked boxes into a bit mask, hands that to the storage cleaner, and
 * starts a progress bar that the cleaner's callback closes.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.widget.LabelView;
import com.brinotro.xdddev.jia.util.StorageCleanHelper;
import com.brinotro.xdddev.jia.util.UmengUpdateUtil;
import com.brinotro.xdddev.jia.views.AnimatedRelativeLayout;
import com.brinotro.xdddev.jia.views.TitleActionBar;

public class SettingActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {
    private Profile mProfile;
    private TitleActionBar mTitleActionBar;
    /**
     * Created along with the activity, but its views are bound only by initViews in onCreate, so
     * show and hide work only after that has run.
     */
    private CacheClearPopup mCacheClearPopup = new CacheClearPopup();
    /**
     * Assigned in setViews, which runs only when mInitViewFail is not set.
     */
    private ImageView mSecurityWarning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);
        // Everything below needs the inflated layout, so it is skipped when mInitViewFail is set.
        if (!mInitViewFail) {
            mProfile = ProfileDao.getCurrent();
            curTitle = getResources().getString(R.string.settings_manage_title);
            setViews();
            mCacheClearPopup.initViews();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every resume, not only in onCreate, because screens started from here can
        // change the stored profile.
        mProfile = ProfileDao.getCurrent();
        setSecurityItemState();
    }

    /**
     * The warning is hidden only when questionsEnabled is 1 and mobile, qqOpenID and wxOpenID are
     * all non-empty; any single gap shows it. For example, questions on and mobile set but
     * wxOpenID empty gives VISIBLE. With no current profile there is nothing to check, so the icon
     * stays hidden.
     */
    private void setSecurityItemState() {
        if (mProfile != null) {
            if (mProfile.questionsEnabled == 1 && mProfile.mobile != null && mProfile.mobile.length() > 0
                    && mProfile.qqOpenID != null && mProfile.qqOpenID.length() > 0 && mProfile.wxOpenID != null
                    && mProfile.wxOpenID.length() > 0) {
                mSecurityWarning.setVisibility(View.GONE);
            } else {
                mSecurityWarning.setVisibility(View.VISIBLE);
            }
        } else {
            mSecurityWarning.setVisibility(View.GONE);
        }
    }

    private void setViews() {
        mTitleActionBar = (TitleActionBar) findViewById(R.id.settings_manage_qa_bar);
        mTitleActionBar.setTitleActionBarListener(this);
        mTitleActionBar.setTitleActionBar(3, null, R.drawable.ic_homepage, curTitle, null);
        LabelView lv = (LabelView) findViewById(R.id.settings_label_security);
        lv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(SettingActivity.this, SecurityActivity.class);
                it.putExtra("com.brinotro.xdddev.jia.Type", 6);
                startActivityWithTitle(it, curTitle, 0);
            }
        });
        mSecurityWarning = (ImageView) findViewById(R.id.setting_security_warning);
        lv = (LabelView) findViewById(R.id.settings_label_push_setting);
        lv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent it = new Intent(SettingActivity.this, SettingNotifyActivity.class);
                startActivityWithTitle(it, curTitle, 0);
            }
        });
        lv = (LabelView) findViewById(R.id.settings_label_clear_cache);
        lv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mCacheClearPopup.show();
            }
        });
        lv = (LabelView) findViewById(R.id.settings_label_update);
        lv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Hands the update check to the update utility on each tap of the row.
                UmengUpdateUtil.update(SettingActivity.this, false, 0l);
            }
        });
        lv = (LabelView) findViewById(R.id.settings_label_about);
        lv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(SettingActivity.this, WebViewActivity.class);
                intent.putExtra("com.brinotro.xdddev.jia.Type", 0);
                startActivityWithTitle(intent, curTitle);
            }
        });
        String version;
        // If the package manager cannot find this app's own package, the footer shows "1.0"
        // instead of the screen failing.
        try {
            PackageInfo manager = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = manager.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "1.0";
            e.printStackTrace();
        }
        TextView label = (TextView) findViewById(R.id.setting_version_info);
        // The footer is the about label, the version name, a line break, then the release-time
        // label and the build-time string, joined with no extra spaces.
        label.setText(getString(R.string.settings_sector_about_app) + version + "\n" + getString(R.string.string_release_time)
                + getString(R.string.app_build_time));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        // LEFT goes back and RIGHT opens account management; any other button is ignored.
        switch (clicked) {
        case LEFT:
            onBackPressed();
            break;
        case RIGHT:
            Intent it = new Intent(SettingActivity.this, AccountManageActivity.class);
            startActivityWithTitle(it, curTitle, 0);
            break;
        default:
            break;
        }
    }



    /**
     * Holds the cache-clearing overlay. initViews must run once before show or hide, because both
     * use the views it binds.
     */
    private class CacheClearPopup {
        private AnimatedRelativeLayout mClearCacheContainer;
        private CheckBox mClearCheckImage;
        private CheckBox mClearCheckVideo;
        private CheckBox mClearCheckAudio;
        private CheckBox mClearCheckReading;
        private View mContainer;

        private void initViews() {
            mContainer = findViewById(R.id.clean_cache_popup);
            // The empty listener consumes taps on the overlay, so they are not passed on to the
            // settings rows behind it while the popup is open.
            mContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            mClearCacheContainer = (AnimatedRelativeLayout) mContainer.findViewById(R.id.clean_cache_popup_container);
            mClearCheckImage = (CheckBox) mClearCacheContainer.findViewById(R.id.clean_cache_checkbox_image);
            mClearCheckVideo = (CheckBox) mClearCacheContainer.findViewById(R.id.clean_cache_checkbox_video);
            mClearCheckAudio = (CheckBox) mClearCacheContainer.findViewById(R.id.clean_cache_checkbox_audio);
            mClearCheckReading = (CheckBox) mClearCacheContainer.findViewById(R.id.clean_cache_checkbox_reading);
            ImageView btnClose = (ImageView) mClearCacheContainer.findViewById(R.id.btn_close);
            Button btnCancel = (Button) mClearCacheContainer.findViewById(R.id.clean_cache_button_cancel);
            Button btnClean = (Button) mClearCacheContainer.findViewById(R.id.clean_cache_button_clean);
            // The close icon and Cancel share this listener, so both only hide the popup and clean
            // nothing.
            OnClickListener closeOnClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            };
            btnClose.setOnClickListener(closeOnClickListener);
            btnCancel.setOnClickListener(closeOnClickListener);
            btnClean.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // bit flags selecting which kinds of cached files to clean
                    int flag = 0;
                    if (mClearCheckImage.isChecked()) {
                        flag |= 1;
                    }
                    if (mClearCheckVideo.isChecked()) {
                        flag |= 4;
                    }
                    if (mClearCheckAudio.isChecked()) {
                        flag |= 2;
                    }
                    if (mClearCheckReading.isChecked()) {
                        flag |= 8;
                    }
                    // Example: image and reading ticked gives 1 | 8 = 9. The mask is passed on
                    // even when it is 0. A progress bar is started only for a non-null thread, and
                    // the callback closes it when cleaning ends; the popup hides in either case.
                    TaskUtil.TaskThread thread = StorageCleanHelper.cleanAllCachedFiles(flag, new StorageCleanHelper.OnStorageCleanedListener() {
                        @Override
                        public void onStorageCleaned() {
                            closeProgressBar();
                        }
                    });
                    if (thread != null) {
                        startProgressBar(R.string.storage_cleaning_processing, thread);
                    }
                    hide();
                }
            });
            // Starts hidden. The slide-in and fade-out animations are registered on the inner
            // container, whose own show and hide calls are used below.
            mContainer.setVisibility(View.GONE);
            mClearCacheContainer.setVisibility(View.GONE);
            mClearCacheContainer.setInAnimation(R.anim.slide_in_from_bottom);
            mClearCacheContainer.setOutAnimation(R.anim.popup_fade_out);
        }

        /**
         * Makes both the overlay and the inner container visible, then calls the container's show.
         */
        private void show() {
            mContainer.setVisibility(View.VISIBLE);
            mClearCacheContainer.setVisibility(View.VISIBLE);
            mClearCacheContainer.show();
        }

        /**
         * Sets both views to GONE and then calls the container's hide, so the overlay stops
         * catching taps at once.
         */
        private void hide() {
            mContainer.setVisibility(View.GONE);
            mClearCacheContainer.setVisibility(View.GONE);
            mClearCacheContainer.hide();
        }
    }
}
