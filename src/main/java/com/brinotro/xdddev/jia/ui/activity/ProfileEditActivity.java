/*
 * Lets the user edit a profile, either their own or, when the launching intent carries a string
 * extra (kept in xrep), the profile for that id, and uploads the changes. onCreate binds the
 * setting rows, then onResume either fetches the profile on a task thread through GetProfileTask
 * and loadProfile or redraws an in-memory copy with updateItems. Dialogs, the photo picker and the
 * description editor all write into the shared working copy mProfile, which is also serialized
 * across activity recreation. Done runs updateProfile(true), which validates the URL and then
 * uploads through submitChange or just finishes when nothing changed. Back syncs the text fields,
 * compares the copy with the stored profile and asks before discarding changes.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.AreaDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.Area;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.ImageProtocol;
import com.brinotro.xdddev.jia.protocol.ProfileProtocol;
import com.brinotro.xdddev.jia.system.DownloadedImageManager;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.adapter.AreaAdapter;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;
import com.brinotro.xdddev.jia.ui.widget.KAlertDialog;
import com.brinotro.xdddev.jia.util.ChineseCalendarAdvanced;
import com.brinotro.xdddev.jia.util.DateUtil;
import com.brinotro.xdddev.jia.util.ViewUtils;
import com.brinotro.xdddev.jia.views.CircularImage;
import com.brinotro.xdddev.jia.views.DatePicker;
import com.brinotro.xdddev.jia.views.DatePickerDialog;
import com.brinotro.xdddev.jia.views.TitleActionBar;

import java.util.Calendar;

/**
 * Acts as its own title bar listener, so the Cancel and Done buttons set up in onCreate arrive in
 * onActionButtonClicked.
 */
public class ProfileEditActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    /**
     * Bundle key for the working profile copy, so edits that are not yet uploaded survive
     * recreation of the activity.
     */
    private static final String SAVED_BUNDLE_PROFILE_EDIT_PROFILE = "com.brinotro.xdddev.profile_edit.profile";
    /**
     * Length limit handed to MultilineEditorActivity for the description text.
     */
    private static final int USER_DESC_TEXT_LENGTH_MAX = 500;
    /**
     * These values pick which Type extra chooseImage sends. SET_PHOTO sends 0 and SET_COVER sends
     * 1, so the constants are not forwarded unchanged.
     */
    private static final int SET_COVER = 0;
    private static final int SET_PHOTO = 1;

    private CircularImage mIconPreview;
    private ImageView mCoverPreview;

    /**
     * Working copy that every handler edits in place. It is null until a load completes or a saved
     * state restores it.
     */
    private Profile mProfile;
    private TextView mEditFirstName;
    private TextView mTextDoudouNumber;
    private TextView mEditGender;
    private TextView mEditBirthday;
    private TextView mDecs;
    private EditText mPersonUrl;
    private TextView mLocation;
    private ImageView lunarCheckBox;
    /**
     * Description shown in mDecs. It comes from the profile, or from the editor result once
     * mIsFromDesc is set.
     */
    private String mUserDesc;
    /**
     * Mirrors mProfile.lunar (true when lunar is 1) so the birthday stub can toggle between the
     * two modes.
     */
    private boolean isLunarChecked;
    /**
     * Only ever assigned false in this class, so each loadProfile(!isResuming) call shows the
     * progress bar.
     */
    private boolean isResuming;
    /**
     * When non-null, selects the xrep-specific fetch and update protocols, hides the number and
     * location rows, and compares against ProfileDao.getKidProfile() instead of the current
     * profile.
     */
    private String xrep;
    private String userId;
    /**
     * Set once the description editor returns text, so a later load does not replace mUserDesc
     * with the fetched desc.
     */
    private boolean mIsFromDesc;

    /**
     * Filled by the province dialog. showSetAreaDialog(1) reads its code to list that province's
     * cities.
     */
    private Area province;
    /**
     * Either the city picked in the area dialog or the city found from the profile's stored area
     * code. updateProfile writes its code into mProfile.area.
     */
    private Area city;
    /**
     * One adapter serves both area dialogs. It is reloaded with provinces or with one province's
     * cities before each dialog is shown.
     */
    private AreaAdapter areaAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.profile_edit_activity);
        // Views and fields are bound only when mInitViewFail is false; otherwise every field stays
        // unset.
        if (!mInitViewFail) {
            xrep = getIntent().getStringExtra("com.brinotro.xdddev.jia.String");
            curTitle = getResources().getString(R.string.profile_edit);
            TitleActionBar mTitleActionBar = (TitleActionBar) findViewById(R.id.profile_edit_title);
            mTitleActionBar.setTitleActionBarListener(this);
            // When xrep is present, the kid-profile title replaces the default one, and
            // chooseImage reuses it as the title for the next screen.
            curTitle = xrep != null ? getResources().getString(R.string.kid_profile_edit) : curTitle;
            mTitleActionBar.setTitleActionBar(1, getResources().getString(R.string.common_cancel), preTitlePicId,
                    curTitle, getResources().getString(R.string.common_done));
            isResuming = false;
            userId = AccountDao.getCurrentUserId();
            setViews();
            // Restoring here lets onResume see a profile and redraw it, instead of fetching again
            // and losing the unsaved edits.
            if (savedInstanceState != null) {
                mProfile = (Profile) savedInstanceState.getSerializable(SAVED_BUNDLE_PROFILE_EDIT_PROFILE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume with nothing restored starts a fetch. Later resumes, such as returning
        // from the photo picker or the description editor, only redraw the existing copy, so edits
        // made so far are kept.
        if (mProfile == null) {
            loadProfile(!isResuming);
        } else {
            updateItems();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs before onResume, so a restored copy takes priority over a fresh load.
        if (savedInstanceState != null) {
            mProfile = (Profile) savedInstanceState.getSerializable(SAVED_BUNDLE_PROFILE_EDIT_PROFILE);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Pulls the current description and URL text into mProfile without validating or
        // uploading, so the saved copy includes text still sitting in the views.
        updateProfile(false);
        outState.putSerializable(SAVED_BUNDLE_PROFILE_EDIT_PROFILE, mProfile);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Syncs the text fields first, so typed but unsaved changes count in the comparison. Then
        // it leaves directly when nothing was loaded or the copy equals the stored profile, and
        // otherwise asks for confirmation.
        updateProfile(false);
        if (mProfile == null
                || (xrep == null && mProfile.equals(ProfileDao.getCurrent()))
                || (xrep != null && mProfile.equals(ProfileDao.getKidProfile()))) {
            finish();
            overridePendingTransition(R.anim.pull_slide_right_in, R.anim.pull_slide_right_out);
        } else {
            showConfirmDialog();
        }
    }

    /**
     * OK finishes without uploading and drops the edits. Cancel only closes the dialog and stays
     * on this screen.
     */
    private void showConfirmDialog() {
        new KAlertDialog.Builder(this)
                .setTitle(R.string.profile_confirm_message)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        overridePendingTransition(R.anim.pull_slide_right_in, R.anim.pull_slide_right_out);
                        dialog.dismiss();

                    }
                }).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Builds the managed dialogs opened by showDialogEx. Id 4 is the birthday date picker and id 7
     * is the gender list; any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (id == 4) {
            final Calendar birthDay;
            // A missing birthday, or one at time zero, opens the picker on today's date.
            if (mProfile.birthDay == null || mProfile.birthDay.getTimeInMillis() == 0) {
                birthDay = Calendar.getInstance();
            } else {
                birthDay = mProfile.birthDay;
            }
            dialog = new DatePickerDialog(ProfileEditActivity.this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, boolean inputtext) {
                    // In solar mode the picked values are stored directly. Calendar months are
                    // zero-based, so picking year 2010, monthOfYear 4, day 3 stores 3 May 2010.
                    if (mProfile.lunar == 0) {
                        Calendar birthDay = Calendar.getInstance();
                        birthDay.set(year, monthOfYear, dayOfMonth);
                        mProfile.birthDay = birthDay;
                        mEditBirthday.setText(DateUtil.getShortDateFormat().format(birthDay.getTime()));
                    } else {
                        ChineseCalendarAdvanced.MyCal lunarBirthDay = new ChineseCalendarAdvanced.MyCal();
                        lunarBirthDay.year = year;
                        lunarBirthDay.day = dayOfMonth;
                        lunarBirthDay.month = monthOfYear;
                        lunarBirthDay.isLeap = inputtext;
                        ChineseCalendarAdvanced.MyCal solarBirth = ChineseCalendarAdvanced
                                .Lunar2Solar(lunarBirthDay);
                        Calendar birthDay = Calendar.getInstance();
                        birthDay.set(solarBirth.year, solarBirth.month, (int) solarBirth.day);
                        mProfile.birthDay = birthDay;
                        mEditBirthday.setText(DateUtil.formatChineseCalControlTitle(lunarBirthDay));
                    }
                    // Dialog 4 is removed 500 ms later through RemoveDialog, so the next open
                    // rebuilds it with the current birthday and mode instead of reusing the cached
                    // managed dialog.
                    XddApp.handler.postDelayed(new RemoveDialog(), 500);
                }

            }, new DatePickerDialog.OnCancel() {
                @Override
                public void OnCancelAction() {
                    XddApp.handler.postDelayed(new RemoveDialog(), 500);
                }
            }, birthDay.get(Calendar.YEAR), birthDay.get(Calendar.MONTH), birthDay.get(Calendar.DAY_OF_MONTH),
                    mProfile.lunar == 1 ? true : false);
        } else if (id == 7) {
            dialog = new AlertDialog.Builder(this).setTitle(R.string.settings_alert_title_gender)
                    .setItems(R.array.setting_gender_items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // With no profile yet, this starts a load and returns without changing
                            // anything if mProfile is still null right after the call.
                            if (mProfile == null) {
                                loadProfile(!isResuming);
                                if (mProfile == null) {
                                    return;
                                }
                            }
                            // List position maps to the stored gender code: item 0 stores 2
                            // (male), item 1 stores 1 (female) and item 2 stores 0 with a blank
                            // label. updateItems reads the same codes back.
                            switch (which) {
                                case 0:
                                    mEditGender.setText(R.string.str_gender_male);
                                    mProfile.gender = 2;
                                    break;
                                case 1:
                                    mEditGender.setText(R.string.str_gender_female);
                                    mProfile.gender = 1;
                                    break;
                                case 2:
                                    mEditGender.setText("");
                                    mProfile.gender = 0;
                                    break;
                                default:
                                    break;
                            }
                            dialog.dismiss();
                        }
                    }).create();
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 26 comes from the photo picker started in chooseImage, and request 50 from the
        // description editor started in editDesc.
        switch (requestCode) {
            case 26:
                // On success, only icon and cover are copied from the stored records into the
                // working copy: the UserDao user for xrep, otherwise ProfileDao's current profile.
                // Every other unsaved edit in mProfile stays as it is.
                if (resultCode == RESULT_OK) {
                    Profile current = null;
                    if (xrep != null) {
                        User user = UserDao.getUserByID(xrep);
                        if (user != null && mProfile != null) {
                            mProfile.icon = user.icon;
                            mProfile.cover = user.cover;
                        }
                    } else if (mProfile != null) {
                        current = ProfileDao.getCurrent();
                        if (current != null) {
                            mProfile.icon = current.icon;
                            mProfile.cover = current.cover;
                        } else {
                            // With no stored current profile, the switch is left without
                            // refreshing the previews.
                            break;
                        }
                    }
                    if (mProfile != null) {
                        updateIconAndCover();
                    }

                }
                break;
            case 50:
                if (resultCode == RESULT_OK && data != null) {
                    // Keeps the edited text from being overwritten when loadProfile later
                    // completes.
                    mIsFromDesc = true;
                    mUserDesc = data.getStringExtra("com.brinotro.xdddev.jia.String");
                    // Shows the returned text in mDecs through EmotionManager. updateProfile later
                    // reads mDecs back into mProfile.desc.
                    EmotionManager.dealContent(mDecs, mUserDesc);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens PhotoGridActivity for the profile owner, which is xrep when set and the current user
     * id otherwise. The Type extra is 0 for the icon and 1 for the cover, and the result arrives
     * under request code 26.
     */
    private void chooseImage(int toSet) {
        Intent intent = new Intent(this, PhotoGridActivity.class);
        intent.putExtra("com.brinotro.xdd.medal_grid.student_id", xrep != null ? xrep : userId);
        if (toSet == SET_PHOTO) {
            intent.putExtra("com.brinotro.xdddev.jia.Type", 0);
        } else {
            intent.putExtra("com.brinotro.xdddev.jia.Type", 1);
        }
        startActivityForResultWithTitle(intent, 26, curTitle);
    }

    /**
     * Runs on the task thread. For xrep, it assigns the fetched profile to mProfile directly. On
     * failure it falls back to a copy of the cached kid profile when nothing was loaded, then
     * rethrows so the completion receives the error. For the current user, the fetch result is not
     * read here; the completion copies ProfileDao.getCurrent() instead.
     */
    private class GetProfileTask extends AbstractTask {

        @Override
        public void execute() throws Exception {
            if (xrep != null) {
                ProfileProtocol protocol = ProfileProtocol.getXrepProtocol(xrep);
                try {
                    protocol.execute();
                    mProfile = protocol.getXrepProfile();
                } catch (Exception e) {
                    Profile kidProfile = ProfileDao.getKidProfile();
                    if (mProfile == null && kidProfile != null) {
                        mProfile = kidProfile.copy();
                    }
                    throw e;
                }
            } else {
                ProfileProtocol protocol = ProfileProtocol.getFetchProtocol();
                protocol.execute();
            }
        }

    }

    /**
     * Starts GetProfileTask and handles its result on completion. The task thread is handed to
     * registerThread.
     */
    private void loadProfile(boolean isShowProgressBar) {
        if (isShowProgressBar) {
            startProgressBar(R.string.processing_setting_info, null);
        }
        final TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new GetProfileTask(), new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int errno, XddException error) {
                closeProgressBar();
                // For the current user (xrep null or empty), the working copy is replaced by
                // copy() of the stored profile even when the fetch failed. A cached profile is
                // therefore still shown after an error.
                if (xrep == null || xrep.length() <= 0) {
                    Profile current = ProfileDao.getCurrent();
                    if (current != null) {
                        mProfile = current.copy();
                    }
                }
                // The fetched desc becomes mUserDesc only while no editor result exists, and then
                // every view is refreshed.
                if (mProfile != null) {
                    if(!mIsFromDesc){
                        mUserDesc=mProfile.desc;
                    }
                    updateItems();
                } else {
                    Toast.makeText(ProfileEditActivity.this, R.string.str_fetch_kidprofile_fail,
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
                // The error is reported after the views are updated, so cached data and the error
                // handling both appear.
                if (errno != 0) {
                    onException(errno, error, -1);
                }
            }
        });
        registerThread(thread);
    }

    /**
     * Called only from updateProfile(true) once the working copy differs from the stored profile.
     */
    private void submitChange() {
        startProgressBar(R.string.processing_saving_settings, null, false);
        // The mobile and email fields are set to null on the copy before it is passed to the
        // update protocol.
        mProfile.mobile = null;
        mProfile.email = null;
        // Picks the xrep update protocol when editing another profile, and the plain update
        // protocol otherwise.
        final TaskUtil.TaskThread thread = TaskUtil.executeProtocol(xrep != null
                ? ProfileProtocol.getXrepUpdateProtocol(mProfile, xrep) : ProfileProtocol.getUpdateProtocol(mProfile),
                new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int errno, XddException error) {
                        closeProgressBar();
                        // The activity finishes whether or not the upload failed; a failure is
                        // passed to onException first.
                        if (errno != 0) {
                            onException(errno, error, -1);
                        }
                        finish();
                        overridePendingTransition(R.anim.pull_slide_right_in, R.anim.pull_slide_right_out);
                    }
                });
        registerThread(thread);
    }

    /**
     * Each row is an included layout with a setting_key label and a value view. This method finds
     * those views by id, sets the labels and wires the clicks. The number and location rows are
     * hidden when xrep is set.
     */
    private void setViews() {
        View tmpView = findViewById(R.id.settings_text_doudou_number);
        ((TextView) tmpView.findViewById(R.id.setting_key)).setText(R.string.str_doudou_number);
        mTextDoudouNumber = ((TextView) tmpView.findViewById(R.id.setting_text_value));
        if (xrep != null) {
            tmpView.setVisibility(View.GONE);
        }

        tmpView = findViewById(R.id.settings_edit_firstname);
        ((TextView) tmpView.findViewById(R.id.setting_key)).setText(R.string.str_first_name);
        mEditFirstName = ((TextView) tmpView.findViewById(R.id.setting_text_value));

        tmpView = findViewById(R.id.settings_text_gender);
        ((TextView) tmpView.findViewById(R.id.setting_key)).setText(R.string.str_gender);
        mEditGender = ((TextView) tmpView.findViewById(R.id.setting_text_value));
        // Hides the soft keyboard, for example one opened by the URL field, before the gender list
        // opens.
        tmpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEditGender.getApplicationWindowToken(), 0);
                showDialogEx(7);
            }
        });
        ImageView itemArrow = (ImageView) tmpView.findViewById(R.id.item_arrow);
        itemArrow.setVisibility(View.VISIBLE);

        tmpView = findViewById(R.id.settings_edit_information);
        ((TextView) tmpView.findViewById(R.id.setting_key)).setText(R.string.str_decs);
        mDecs = (TextView) tmpView.findViewById(R.id.setting_text_value);
        ImageView arrow = (ImageView) tmpView.findViewById(R.id.item_arrow);
        arrow.setVisibility(View.VISIBLE);
        tmpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editDesc();
            }
        });

        tmpView = findViewById(R.id.settings_edit_person_url);
        ((TextView) tmpView.findViewById(R.id.setting_key)).setText(R.string.str_person_url);
        // The URL is the only field typed inline. It is checked against a URL pattern only when
        // Done is pressed.
        mPersonUrl = (EditText) tmpView.findViewById(R.id.setting_edit_value);
        mPersonUrl.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        ImageView arrow2 = (ImageView) tmpView.findViewById(R.id.item_arrow);
        arrow2.setVisibility(View.VISIBLE);

        tmpView = findViewById(R.id.settings_edit_location);
        ((TextView) tmpView.findViewById(R.id.setting_key)).setText(R.string.str_location);
        mLocation = (TextView) tmpView.findViewById(R.id.setting_text_value);
        // A click starts the two-step choice: province first, then city.
        mLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSetAreaDialog(0);
            }
        });
        areaAdapter = new AreaAdapter();
        // Preloads the province list. showSetAreaDialog reloads it before each dialog anyway.
        areaAdapter.loadData(null, 0);
        areaAdapter.notifyDataSetChanged();
        if (xrep != null) {
            tmpView.setVisibility(View.GONE);
        }
        ImageView arrow3 = (ImageView) tmpView.findViewById(R.id.item_arrow);
        arrow3.setVisibility(View.VISIBLE);

        tmpView = findViewById(R.id.settings_edit_birthday);
        View birStub = tmpView.findViewById(R.id.bithday_stub);
        birStub.setVisibility(View.VISIBLE);
        ((TextView) tmpView.findViewById(R.id.setting_key)).setText(R.string.str_birthday);
        lunarCheckBox = (ImageView) tmpView.findViewById(R.id.checkBox_for_chinese_cal);
        ImageView arrow4 = (ImageView) tmpView.findViewById(R.id.item_arrow);
        arrow4.setVisibility(View.VISIBLE);
        // Toggles lunar display by flipping isLunarChecked, mProfile.lunar and the checkbox image.
        // The stored solar birthDay is not changed; only the label is redrawn in the new mode, and
        // only when a non-zero birthday exists.
        birStub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mProfile == null) {
                    loadProfile(!isResuming);
                    if (mProfile == null) {
                        return;
                    }
                }
                if (!isLunarChecked) {
                    isLunarChecked = true;
                    mProfile.lunar = 1;
                    lunarCheckBox.setImageResource(R.drawable.school_item_checked);

                } else {
                    isLunarChecked = false;
                    mProfile.lunar = 0;
                    lunarCheckBox.setImageResource(R.drawable.school_item_unchecked);

                }
                if (mProfile.birthDay != null && mProfile.birthDay.getTimeInMillis() != 0) {
                    setBirthdayTv();
                }
            }
        });
        lunarCheckBox.setVisibility(View.VISIBLE);
        tmpView.findViewById(R.id.chinese_cal_edit_tip).setVisibility(View.VISIBLE);
        mEditBirthday = ((TextView) tmpView.findViewById(R.id.setting_text_value));
        mEditBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showDialogEx(4);
            }
        });
        // Moves the birthday text 95 dp from the left, converted to pixels for the screen density.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mEditBirthday.getLayoutParams();
        params.leftMargin = ViewUtils.dipToPx(this, 95.0F);
        mEditBirthday.setLayoutParams(params);

        final View mSetPicture = findViewById(R.id.settings_click_icon);
        ((TextView) mSetPicture.findViewById(R.id.setting_icon_key)).setText(R.string.settings_item_set_icon);
        mIconPreview = (CircularImage) mSetPicture.findViewById(R.id.setting_icon_preview);

        final View mSetCover = findViewById(R.id.settings_click_cover);
        ((TextView) mSetCover.findViewById(R.id.setting_cover_key)).setText(R.string.settings_item_set_cover);
        mCoverPreview = (ImageView) mSetCover.findViewById(R.id.setting_cover_preview);
        // The icon row picks SET_PHOTO and the cover row picks SET_COVER.
        mSetPicture.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                chooseImage(SET_PHOTO);

            }
        });
        mSetCover.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                chooseImage(SET_COVER);
            }
        });

    }

    /**
     * Renders the stored solar birthDay in the current mode. Lunar mode converts it to a lunar
     * date through ChineseCalendarAdvanced before formatting. A null birthday would show today's
     * date, but the only shown caller checks for a set, non-zero birthday first.
     */
    private void setBirthdayTv() {
        Calendar birthDay = null;
        if (mProfile.birthDay != null) {
            birthDay = mProfile.birthDay;
        } else {
            birthDay = Calendar.getInstance();
        }
        if (mProfile.lunar == 0) {
            mEditBirthday.setText(DateUtil.getShortDateFormat().format(birthDay.getTime()));
        } else {
            ChineseCalendarAdvanced.MyCal solarBirthday = ChineseCalendarAdvanced
                    .buildCalendarParaForSolar2Lunar(birthDay);
            ChineseCalendarAdvanced.MyCal lunarBirth = ChineseCalendarAdvanced.Solar2Lunar(solarBirthday);
            mEditBirthday.setText(DateUtil.formatChineseCalControlTitle(lunarBirth));
        }
    }

    /**
     * Redraws both previews from mProfile. The cover is loaded at thumbnail size through the
     * shared DownloadedImageManager.
     */
    private void updateIconAndCover() {
        ImageLoader.loadUserIcon(mIconPreview, this, mProfile);
        ImageLoader.load(DownloadedImageManager.getInstance(), mProfile.cover, ImageProtocol.Shrink.THUMBNAIL,
                mCoverPreview, this);
    }

    /**
     * Removes managed dialog 4, so the next showDialogEx(4) runs onCreateDialog again and builds a
     * fresh picker.
     */
    private class RemoveDialog implements Runnable {

        @Override
        public void run() {
            removeDialog(4);
        }

    }

    /**
     * Pushes every field of mProfile into the views. It runs after a load, on each later resume,
     * and reads mProfile once into a local.
     */
    private void updateItems() {
        final Profile profile = mProfile;
        mEditFirstName.setText(profile.getFullName());
        if (xrep == null) {
            mTextDoudouNumber.setText(profile.doudouNo);
        }
        // The label and checkbox are set only for a non-zero birthday. Otherwise both keep their
        // previous state, and isLunarChecked is left unchanged.
        if(profile.birthDay != null && profile.birthDay.getTimeInMillis() != 0){
            if(profile.lunar == 1){
                mEditBirthday.setText(DateUtil.formatChineseCalControlTitle(ChineseCalendarAdvanced.Solar2Lunar(ChineseCalendarAdvanced.buildCalendarParaForSolar2Lunar(profile.birthDay))));
                isLunarChecked = true;
                lunarCheckBox.setImageResource(R.drawable.school_item_checked);
            }else{
                isLunarChecked = false;
                lunarCheckBox.setImageResource(R.drawable.school_item_unchecked);
                mEditBirthday.setText(DateUtil.getShortDateFormat().format(profile.birthDay.getTime()));
            }
        }
        // Code 0 shows a blank label, 1 shows female and 2 shows male. Any other value leaves the
        // text as it was.
        switch (profile.gender) {
            case 0:
                mEditGender.setText("");
                break;
            case 1:
                mEditGender.setText(R.string.str_gender_female);
                break;
            case 2:
                mEditGender.setText(R.string.str_gender_male);
                break;
            default:
                break;
        }
        // An existing mUserDesc, for example one from the editor, is kept across redraws.
        if (mUserDesc == null) {
            mUserDesc = profile.desc;
        }
        EmotionManager.dealContent(mDecs, mUserDesc);


        if (profile.url != null && profile.url.length() > 0) {
            mPersonUrl.setText(profile.url);
        } else {
            mPersonUrl.setText("");
        }
        // Location is shown only for the user's own profile. An area with a parent code counts as
        // a city, and its parent supplies the province name. The names are joined with no
        // separator, so province A and city B show as AB. Areas without a parent code, or with an
        // unnamed parent, leave the label empty. The city is remembered so that a save writes the
        // same code back.
        if (xrep == null) {

            Area area = AreaDao.getAreaByCode(profile.area);
            if (area != null) {
                if (area.pcode == null || area.pcode.length() == 0) {
                } else {
                    city = area;
                    Area areaProvince = AreaDao.getAreaByCode(area.pcode);
                    if (areaProvince == null || areaProvince.name == null || areaProvince.name.length() == 0) {
                    } else {
                        String locationString = areaProvince.name + area.name;
                        mLocation.setText(locationString);
                    }
                }
            }
        }
        updateIconAndCover();
    }

    /**
     * With isUpload false, it only syncs the area, description and URL into mProfile; back and
     * save-state use this. With isUpload true, it also validates the URL and then uploads or
     * finishes. When mProfile is null, an upload request simply closes the screen.
     */
    private void updateProfile(boolean isUpload) {
        if (mProfile == null) {
            if (isUpload) {
                finish();
                overridePendingTransition(R.anim.pull_slide_right_in, R.anim.pull_slide_right_out);
            }
        } else {
            // mProfile.area is overwritten only when a city with a non-empty code has been picked
            // or loaded.
            if (city != null && city.code != null && city.code.length() != 0) {
                mProfile.area = city.code;
            }
            mProfile.desc = mDecs.getText().toString();

            if (isUpload) {
                // A non-empty URL must match Patterns.WEB_URL. Otherwise an alert is shown and the
                // method returns before any upload, leaving the old URL in place. Dismissing the
                // alert returns focus, selection and the keyboard to the field. An empty field
                // stores "".
                if (mPersonUrl.getText() != null && mPersonUrl.getText().length() > 0) {
                    if (Patterns.WEB_URL.matcher(mPersonUrl.getText()).matches()) {
                        mProfile.url = mPersonUrl.getText().toString();
                    } else {
                        new AlertDialog.Builder(this).setMessage(R.string.url_invalid)
                                .setNeutralButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        mPersonUrl.requestFocus();
                                        mPersonUrl.selectAll();
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.toggleSoftInputFromWindow(mPersonUrl.getApplicationWindowToken(), 0, 0);
                                    }
                                }).show();
                        return;
                    }
                } else {
                    mProfile.url = "";
                }

            } else {
                // The non-upload path copies the text without validation, so the comparison in
                // onBackPressed and the saved state see what was typed.
                mProfile.url = mPersonUrl.getText().toString();
            }


            if (isUpload) {
                // && binds tighter than ||, so the check reads as (equal to the current profile
                // and xrep null) or (xrep set and equal to the kid profile). Only a changed copy
                // is uploaded.
                if (mProfile.equals(ProfileDao.getCurrent()) && xrep == null
                        || (xrep != null && mProfile.equals(ProfileDao.getKidProfile()))) {
                    finish();
                    overridePendingTransition(R.anim.pull_slide_right_in, R.anim.pull_slide_right_out);
                } else {
                    submitChange();
                }
            }
        }
    }

    /**
     * Builds the label as the province name followed by the city name, taken from the two fields
     * set by AreaDialogListener.
     */
    public void updateLocation() {
        String locationString = null;

        if (province != null) {
            if (province.name != null) {
                locationString = province.name;
            }
        }
        if (city != null) {
            if (city.name != null) {
                locationString += city.name;
            }
        }
        mLocation.setText(locationString);
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        // LEFT goes through onBackPressed, so unsaved changes still prompt for confirmation. RIGHT
        // validates and saves.
        switch (clicked) {
            case LEFT:
                onBackPressed();
                break;
            case RIGHT:
                updateProfile(true);
                break;
            default:
                break;
        }

    }

    /**
     * Type 0 stores the chosen province and opens the city dialog. Type 1 stores the city and
     * refreshes the label. Both read from areaAdapter, which holds whichever list was loaded last.
     */
    private class AreaDialogListener implements DialogInterface.OnClickListener {

        private int type;

        public AreaDialogListener(int type) {
            this.type = type;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (type == 0) {
                ProfileEditActivity.this.province = (Area) areaAdapter.getItem(which);
                showSetAreaDialog(1);
            } else {
                ProfileEditActivity.this.city = (Area) areaAdapter.getItem(which);
                updateLocation();
            }
        }
    }

    /**
     * Type 0 loads provinces (null code, level 0). Type 1 loads the cities of the stored province
     * and needs province to be set, which the type 0 listener does just before opening it.
     */
    private void showSetAreaDialog(int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (type == 0) {
            areaAdapter.loadData(null, 0);
            areaAdapter.notifyDataSetChanged();
            builder.setTitle(R.string.select_province);
        } else {
            areaAdapter.loadData(province.code, 1);
            areaAdapter.notifyDataSetChanged();
            builder.setTitle(R.string.select_city);
        }
        builder.setAdapter(areaAdapter, new AreaDialogListener(type));
        Dialog areaDialog = builder.create();
        areaDialog.show();
    }

    /**
     * Opens the multiline editor with the current description and a 500-character limit, using the
     * same string for its title, brief and hint. The result comes back as request 50 in
     * onActivityResult.
     */
    public void editDesc() {
        Intent intent = new Intent(this, MultilineEditorActivity.class);
        intent.putExtra("com.brinotro.xdddev.multiline_editor_activity.extras.title_text", this.getString(R.string.str_decs));
        intent.putExtra("com.brinotro.xdddev.multiline_editor_activity.extras.brief_text", this.getString(R.string.str_decs));
        intent.putExtra("com.brinotro.xdddev.multiline_editor_activity.extras.hint_text", this.getString(R.string.str_decs));
        intent.putExtra("com.brinotro.xdddev.multiline_editor_activity.extras.input_text", mUserDesc);
        intent.putExtra("com.brinotro.xdddev.multiline_editor_activity.extras.text_max_length", USER_DESC_TEXT_LENGTH_MAX);
        startActivityForResult(intent, 50);

    }

}
