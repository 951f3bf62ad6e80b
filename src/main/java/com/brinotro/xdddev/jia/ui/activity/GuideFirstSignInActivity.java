/*
 * Runs a two-step first-sign-in guide in a view flipper. Step 0 edits the kid profile: gender, a
 * birthday with optional lunar display, the icon and the cover. Step 1 binds a mobile number with
 * an SMS code. onCreate marks steps whose data already exists in isViewDone from ProfileDao, and
 * onResume skips those steps, finishing when none is left; showNextNew and showPrevNew walk the
 * remaining steps through findNextStep, findPrevStep and go. Server work runs through
 * TaskUtil.executeProtocol, and the completions update mKidProfile and the views. The SMS step
 * shares mIsSmsSent, mSmsSentTo, mSmsSentAt, counter and mBindNeedToRetryCount between onSmsSent,
 * a Handler-driven countdown and the saved instance state.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.CoverIconProtocol;
import com.brinotro.xdddev.jia.protocol.ImageProtocol;
import com.brinotro.xdddev.jia.protocol.MobileBindProtocol;
import com.brinotro.xdddev.jia.protocol.ProfileProtocol;
import com.brinotro.xdddev.jia.system.DownloadedImageManager;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;
import com.brinotro.xdddev.jia.ui.widget.KAlertDialog;
import com.brinotro.xdddev.jia.util.ChineseCalendarAdvanced;
import com.brinotro.xdddev.jia.util.DateUtil;
import com.brinotro.xdddev.jia.util.LogUtils;
import com.brinotro.xdddev.jia.util.NotificationUtil;
import com.brinotro.xdddev.jia.util.StringUtil;
import com.brinotro.xdddev.jia.util.ViewUtils;
import com.brinotro.xdddev.jia.views.CircularImage;
import com.brinotro.xdddev.jia.views.CustomViewFlipper;
import com.brinotro.xdddev.jia.views.DatePicker;
import com.brinotro.xdddev.jia.views.DatePickerDialog;
import com.brinotro.xdddev.jia.views.TitleActionBar;

import java.util.Calendar;

public class GuideFirstSignInActivity extends BaseActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_first_signin_activity);
		// All setup below is skipped when mInitViewFail, a field inherited from BaseActivity, is
		// set.
		if (!mInitViewFail) {

			NotificationUtil.cancelGuideNotification();

			mTitleBar = (TitleActionBar) findViewById(R.id.title_bar);
			// Initial title bar for the kid step; go replaces it on every step change.
			mTitleBar.setTitleActionBar(1, null,
					R.drawable.ic_homepage,
					getString(R.string.first_signin_title_update_kid),
					getString(R.string.common_save));
			mTitleBar.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {
				@Override
				public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
					switch (clicked) {
					case LEFT:

						// The net test is that a kid profile is loaded and is not equal to
						// ProfileDao.getKidProfile(). In that case leaving needs confirmation;
						// otherwise the activity closes at once.
						if (mKidProfile != null
								&& (mKidProfile != null || !mKidProfile
										.equals(ProfileDao.getCurrent()))
								&& (mKidProfile == null || !mKidProfile
										.equals(ProfileDao.getKidProfile()))) {
							showConfirmDialog();
						} else {
							finish();
							overridePendingTransition(R.anim.pull_slide_right_in,
									R.anim.pull_slide_right_out);
						}
						break;

					case RIGHT:

						// Only the kid step has a right save button; go gives the mobile step
						// none.
						switch (currentStep) {
						case STEP_UPDATE_KID:
							// validateKidProfile only checks that a profile is loaded;
							// updateKidProfile does the birthday and icon checks.
							if (validateKidProfile()) {
								updateKidProfile();
							}
							break;
						default:
							break;
						}
						break;

					default:
						break;
					}
				}
			});
			mFlipper = (CustomViewFlipper) findViewById(R.id.flipper);

			// A step counts as done when its data already exists: the stored kid profile needs a
			// non-empty icon and a birthday with positive millis, and the current profile needs a
			// non-empty mobile.
			mKidProfile = ProfileDao.getKidProfile();
			if (mKidProfile != null && mKidProfile.icon != null
					&& mKidProfile.icon.length() > 0 && mKidProfile.birthDay != null
					&& mKidProfile.birthDay.getTimeInMillis() > 0) {
				isViewDone[STEP_UPDATE_KID] = true;
			}

			Profile profile = ProfileDao.getCurrent();
			if (profile != null && profile.mobile != null
					&& profile.mobile.length() > 0) {
				isViewDone[STEP_BIND_MOBILE] = true;
			}

			// Views are wired before mKidProfile is reassigned below; their listeners read the
			// field at click time, so they see the final value.
			setStepKidProfileViews();
			setBindMobileViews();

			// After recreation the edited profile comes from the bundle while the backup is reread
			// from ProfileDao, so unsaved edits still count as changes in updateKidProfile. On a
			// fresh start the backup is a copy of the stored profile.
			if (savedInstanceState != null) {
				mKidProfile = (Profile) savedInstanceState.getSerializable(SAVED_BUNDLE_KID_PROFILE);
				mKidProfileBackup = ProfileDao.getKidProfile();
			} else {
				mKidProfile = ProfileDao.getKidProfile();
				if (mKidProfile != null) {
					mKidProfileBackup = mKidProfile.copy();
				}
			}
		}
	}

	/**
	 * Confirmation shown when leaving with an edited kid profile; OK finishes and Cancel only
	 * dismisses.
	 */
	private void showConfirmDialog() {
		new KAlertDialog.Builder(this)
				.setTitle(R.string.profile_confirm_message)
				.setPositiveButton(R.string.common_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
								overridePendingTransition(R.anim.pull_slide_right_in,
										R.anim.pull_slide_right_out);
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.common_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Skip the steps that are already done; finish when none is left
		while (isViewDone[currentStep]) {
			// Example: from currentStep 0, isViewDone {true, false} gives 1, while {true, true}
			// gives -1 and the activity finishes without showing a step.
			currentStep = findNextStep(currentStep);

			if (currentStep == -1) {
				finish();
				return;
			}
		}
		// ignoreCurrent is true, so the step is shown without animation even when it equals
		// currentStep.
		go(currentStep, R.anim.pull_slide_left_in, R.anim.pull_slide_left_out, true);

		// Runs on each resume and either redraws from mKidProfile or first fetches the profile
		// from the server.
		loadKidProfile();
	}


	/**
	 * Binds the kid step's rows; the rows reuse the setting_key and setting_text_value ids, so
	 * each label and value is looked up inside its own row view.
	 */
	private void setStepKidProfileViews() {
		View step = findViewById(R.id.step_update_kid);

		View view = step.findViewById(R.id.settings_edit_firstname);
		TextView label = (TextView) view.findViewById(R.id.setting_key);
		label.setText(R.string.str_first_name);
		mEditKidFirstName = (TextView) view.findViewById(R.id.setting_text_value);

		view = step.findViewById(R.id.settings_text_gender);
		label = (TextView) view.findViewById(R.id.setting_key);
		ImageView ivArrow = (ImageView) view.findViewById(R.id.item_arrow);
		ivArrow.setVisibility(View.VISIBLE);
		label.setText(R.string.str_gender);
		mEditKidGender = (TextView) view.findViewById(R.id.setting_text_value);
		// Hides the soft keyboard before opening dialog 7, the gender list built in
		// onCreateDialog.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mKidProfile != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mEditKidGender.getApplicationWindowToken(), 0);
					showDialogEx(7);
				}
			}
		});

		view = step.findViewById(R.id.settings_edit_birthday);
		View birStub = view.findViewById(R.id.bithday_stub);
		birStub.setVisibility(View.VISIBLE);
		label = (TextView) view.findViewById(R.id.setting_key);
		ivArrow = (ImageView) view.findViewById(R.id.item_arrow);
		ivArrow.setVisibility(View.VISIBLE);
		// The birthday and icon labels get kid_profile_star appended through Html.fromHtml,
		// matching the two fields updateKidProfile requires.
		label.setText(Html.fromHtml(getString(R.string.str_birthday) + getString(R.string.kid_profile_star)));
		lunarCheckBox = (ImageView) view.findViewById(R.id.checkBox_for_chinese_cal);

		// Toggles between the lunar and the solar calendar for the birthday
		birStub.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mKidProfile != null) {
					if (!isLunarChecked) {
						isLunarChecked = true;
						mKidProfile.lunar = 1;
						lunarCheckBox.setImageResource(R.drawable.school_item_checked);
					} else {
						isLunarChecked = false;
						mKidProfile.lunar = 0;
						lunarCheckBox.setImageResource(R.drawable.school_item_unchecked);
					}
					// birthDay is kept as a solar date here. Toggling only changes how
					// setBirthdayTv displays it, and an unset birthday stays blank.
					if (!(mKidProfile.birthDay == null || mKidProfile.birthDay.getTimeInMillis() == 0)) {
						setBirthdayTv();
					}
				}
			}
		});
		lunarCheckBox.setVisibility(View.VISIBLE);
		view.findViewById(R.id.chinese_cal_edit_tip).setVisibility(View.VISIBLE);
		mEditKidBirthday = (TextView) view.findViewById(R.id.setting_text_value);
		mEditKidBirthday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mKidProfile != null) {
					// Dialog 4 is the date picker; onCreateDialog seeds it from the current
					// birthday and the lunar flag.
					showDialogEx(4);
				}
			}
		});
		RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) mEditKidBirthday.getLayoutParams();
		// Sets a 95dp left margin on the birthday value, converted to pixels for the screen
		// density.
		rl.leftMargin = ViewUtils.dipToPx(this, 95f);
		mEditKidBirthday.setLayoutParams(rl);

		View mSetKidPicture = step.findViewById(R.id.settings_click_icon);
		label = (TextView) mSetKidPicture.findViewById(R.id.setting_icon_key);
		label.setText(Html.fromHtml(getString(R.string.settings_item_set_icon)
				+ getString(R.string.kid_profile_star)));
		mKidIconPreview = (CircularImage) mSetKidPicture.findViewById(R.id.setting_icon_preview);

		View mSetKidCover = step.findViewById(R.id.settings_click_cover);
		label = (TextView) mSetKidCover.findViewById(R.id.setting_cover_key);
		label.setText(R.string.settings_item_set_cover);
		mKidCoverPreview = (ImageView) mSetKidCover.findViewById(R.id.setting_cover_preview);

		mSetKidPicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mKidProfile != null) {
					// SET_PHOTO and SET_COVER go to ImageChooseActivity and come back in
					// onActivityResult as the upload type.
					chooseImage(SET_PHOTO);
				}
			}
		});

		mSetKidCover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mKidProfile != null) {
					chooseImage(SET_COVER);
				}
			}
		});

		mKidBtnSkip = (TextView) step.findViewById(R.id.btn_skip);
		// Skip stays hidden until loadKidProfile sees both a birthday and an icon; when shown, it
		// advances without saving.
		mKidBtnSkip.setVisibility(View.GONE);
		mKidBtnSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNextNew();
			}
		});
	}

	/**
	 * Wires the mobile step: the OK button sends the SMS first and later binds with the code,
	 * while the skip button doubles as resend-or-skip.
	 */
	private void setBindMobileViews() {
		View step = findViewById(R.id.step_bind_mobile);
		mTextBindDesc = (TextView) step.findViewById(R.id.guide_bind_mobile_desc);
		mEditor = (EditText) step.findViewById(R.id.guide_bind_mobile_editor_mobile);
		mEditorCode = (EditText) step.findViewById(R.id.guide_bind_mobile_editor_code);
		mBtnBindOk = (TextView) step.findViewById(R.id.guide_bind_mobile_btn_get_code);
		mBtnBindSkip = (TextView) step.findViewById(R.id.guide_bind_mobile_btn_skip);
		mBtnBindOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isValidMobile and validCode come from BaseActivity, and a request is sent only
				// when they return true.
				if (!mIsSmsSent) {

					if (isValidMobile(mEditor, 2)) {
						sendSms();
					}
				} else {
					if (validCode(mEditorCode)) {
						bindMobile();
					}
				}
			}
		});
		// Resends the code while retries are left, otherwise skips the step
		mBtnBindSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click is acted on only after an SMS was sent, and the countdown keeps the
				// button disabled until it ends. Example: with 2 retries left it resends; at 0 it
				// marks this step done and moves on.
				if (mIsSmsSent) {
					if (mBindNeedToRetryCount > 0) {
						if (isValidMobile(mEditor, 2)) {
							sendSms();
						}
					} else {

						isViewDone[currentStep] = true;
						showNextNew();
					}
				}
			}
		});

		updateBindMobileViews();
	}

	/**
	 * Resets the mobile step's button texts and hides skip. It runs when the step is built and
	 * each time showNextNew enters the step.
	 */
	private void updateBindMobileViews() {
		mBtnBindOk.setText(R.string.first_signin_bind_mobile_btn_get_code);
		mBtnBindSkip.setText(R.string.first_signin_common_skip);
		mBtnBindSkip.setVisibility(View.GONE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Everything needed to rebuild the SMS step is saved, including the send time, so
		// onRestoreInstanceState can resume the countdown from the remaining seconds.
		outState.putInt(SAVED_BUNDLE_STEP, currentStep);
		saveKidProfile();
		outState.putInt(SAVED_BUNDLE_BIND_RETRY_COUNT, mBindNeedToRetryCount);
		outState.putSerializable(SAVED_BUNDLE_KID_PROFILE, mKidProfile);
		outState.putBooleanArray(SAVED_BUNDLE_VIEW_DONE_STATUS, isViewDone);

		outState.putBoolean(SAVED_EXTRA_IS_SMS_SENT, mIsSmsSent);
		outState.putString(SAVED_EXTRA_SMS_SENT_TO, mSmsSentTo);
		outState.putLong(SAVED_EXTRA_SMS_TIMESTAMP, mSmsSentAt);

		// The editor texts are saved explicitly, and null text becomes an empty string.
		mMobile = mEditor.getText() != null ? mEditor.getText().toString() : "";
		outState.putString(SAVED_EXTRA_EDITOR_TEXT, mMobile);
		mCode = mEditorCode.getText() != null ? mEditorCode.getText().toString() : "";
		outState.putString(SAVED_EXTRA_EDITOR_CODE, mCode);
	}

	/**
	 * Runs after onCreate, so it overrides the step, profile and done flags set there before
	 * onResume picks the step to show.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		currentStep = savedInstanceState.getInt(SAVED_BUNDLE_STEP);

		mKidProfile = (Profile) savedInstanceState.getSerializable(SAVED_BUNDLE_KID_PROFILE);

		// A missing retry count falls back to MOBILE_BIND_RETRY_MAX, which is 2.
		mBindNeedToRetryCount = savedInstanceState.getInt(SAVED_BUNDLE_BIND_RETRY_COUNT,
				MOBILE_BIND_RETRY_MAX);

		mMobile = savedInstanceState.getString(SAVED_EXTRA_EDITOR_TEXT);
		mCode = savedInstanceState.getString(SAVED_EXTRA_EDITOR_CODE);
		mIsSmsSent = savedInstanceState.getBoolean(SAVED_EXTRA_IS_SMS_SENT);
		mSmsSentTo = savedInstanceState.getString(SAVED_EXTRA_SMS_SENT_TO);
		mSmsSentAt = savedInstanceState.getLong(SAVED_EXTRA_SMS_TIMESTAMP);

		isViewDone = savedInstanceState.getBooleanArray(SAVED_BUNDLE_VIEW_DONE_STATUS);
		if (isViewDone == null) {
			isViewDone = new boolean[] { false, false };
		}

		// Rebuilds the code-entry state of the mobile step if an SMS had been sent.
		if (mIsSmsSent) {
			mEditor.setText(mMobile);
			mEditorCode.setText(mCode);
			mEditorCode.setVisibility(View.VISIBLE);
			mEditor.setVisibility(View.GONE);
			mBtnBindOk.setText(R.string.security_bind_button_bind);
			mTextBindDesc.setText(getString(R.string.security_bind_text_hint_code_get_format,
					StringUtil.replaceAtIndex(mMobile, 3, "****")));
			mBtnBindSkip.setVisibility(View.VISIBLE);
			// The remaining seconds are 60 minus the whole seconds since the send, with a floor of
			// 1. Example: a send 25,000 ms ago gives 60 - 25 = 35; a send 90 s ago gives -30,
			// raised to 1, so the first tick ends the countdown.
			long remaining = Math.max(1L,
					COUNTER_MAX - (System.currentTimeMillis() - mSmsSentAt) / COUNTER_INTERVAL);
			mBtnBindSkip.setText(getString(R.string.first_signin_bind_mobile_btn_get_code_format,
					remaining) + "(" + mBindNeedToRetryCount + ")");
			startCountdown(remaining);
		}
	}

	@Override
	public void onBackPressed() {
		// On the mobile step after an SMS, back returns to number entry instead of leaving the
		// step. Otherwise it goes to the previous undone step or cancels.
		if (currentStep == STEP_LAST && mIsSmsSent) {
			modifyMobileNumber();
		} else {
			showPrevNew();
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.pull_slide_right_in, R.anim.pull_slide_right_out);
	}

	@Override
	public void onDestroy() {
		// Removes pending countdown messages so the handler no longer updates views after destroy.
		stopCountdown();
		super.onDestroy();
	}

	/**
	 * Fetches the kid profile from the server for the current profile's kidUserId. execute runs
	 * off the UI thread and writes mKidProfile, then the completion redraws through
	 * loadKidProfile.
	 */
	private void getKidProfile() {
		TaskUtil.TaskThread taskThread = TaskUtil.executeProtocol(new AbstractTask() {

			@Override
			public void execute() throws Exception {
				if (ProfileDao.getCurrent() != null) {
					ProfileProtocol protocol = ProfileProtocol
							.getXrepProtocol(ProfileDao.getCurrent().kidUserId);
					protocol.execute();
					mKidProfile = protocol.getXrepProfile();
				}
			}

		}, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, XddException exception) {
				if (code == 0) {
					loadKidProfile();
				} else {
					onException(code, exception, -1);
				}
			}
		});
		registerThread(taskThread);
	}

	/**
	 * Fills the kid step from mKidProfile; when the field is null it starts getKidProfile instead,
	 * which calls back here on success.
	 */
	private void loadKidProfile() {
		if (mKidProfile == null) {
			getKidProfile();
		} else {
			// The first loaded profile becomes the baseline that updateKidProfile compares
			// against.
			if (mKidProfileBackup == null) {
				mKidProfileBackup = mKidProfile.copy();
			}
			Profile profile = mKidProfile;
			EmotionManager.dealContent(mEditKidFirstName, profile.getFullName());
			// A zero-millis birthday is treated as unset and leaves the text unchanged.
			if (profile.birthDay != null  && profile.birthDay.getTimeInMillis() != 0) {
				// With lunar == 1 the solar birthDay is converted to a lunar date for display, and
				// the checkbox state is synced to match.
				if (profile.lunar == 1) {
					mEditKidBirthday.setText(DateUtil.formatChineseCalControlTitle(ChineseCalendarAdvanced
							.Solar2Lunar(ChineseCalendarAdvanced.buildCalendarParaForSolar2Lunar(profile.birthDay))));
					isLunarChecked = true;
					lunarCheckBox.setImageResource(R.drawable.school_item_checked);
				} else {
					isLunarChecked = false;
					lunarCheckBox.setImageResource(R.drawable.school_item_unchecked);
					mEditKidBirthday.setText(DateUtil.getShortDateFormat().format(profile.birthDay.getTime()));
				}
			}
			// Gender codes: 0 is blank, 1 female and 2 male; any other value leaves the text as
			// is.
			switch (profile.gender) {
			case 0:
				mEditKidGender.setText("");
				break;
			case 1:
				mEditKidGender.setText(R.string.str_gender_female);
				break;
			case 2:
				mEditKidGender.setText(R.string.str_gender_male);
				break;
			default:
				break;
			}

			updateIconAndCoverForKid();

			// Skip appears only when both required fields are present, the same test
			// updateKidProfile applies.
			if (mKidProfile.birthDay != null  && mKidProfile.birthDay.getTimeInMillis() != 0
					&& mKidProfile.icon != null && mKidProfile.icon.length() > 0) {
				mKidBtnSkip.setVisibility(View.VISIBLE);
			} else {
				mKidBtnSkip.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds managed dialogs: 4 is the birthday picker and 7 the gender list, while other ids go
	 * to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog resultDialog = null;
		if (id == 4) {
			// Starts at the saved birthday, or today when it is unset; the picker opens in lunar
			// mode when lunar is 1.
			Calendar initial;
			if (mKidProfile.birthDay != null && mKidProfile.birthDay.getTimeInMillis() != 0) {
				initial = mKidProfile.birthDay;
			} else {
				initial = Calendar.getInstance();
			}
			resultDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, boolean isLeapMonth) {
					// Solar mode stores the picked date directly. Because it starts from
					// Calendar.getInstance, set keeps the current time of day.
					if (mKidProfile.lunar == 0){
						Calendar result = Calendar.getInstance();
						
						result.set(year, monthOfYear, dayOfMonth);
						mKidProfile.birthDay = result;
						mEditKidBirthday.setText(DateUtil.getShortDateFormat().format(result.getTime()));
					} 

					else{
						// The picked date is lunar; store its solar equivalent
						ChineseCalendarAdvanced.MyCal myCal = new ChineseCalendarAdvanced.MyCal();
						myCal.year = year;
						myCal.day = dayOfMonth;
						myCal.month = monthOfYear;
						myCal.isLeap = isLeapMonth;
						// Lunar2Solar converts the picked lunar date, leap-month flag included, so
						// birthDay stays solar while the text shows the lunar form.
						ChineseCalendarAdvanced.MyCal calendar = ChineseCalendarAdvanced.Lunar2Solar(myCal);
						Calendar cal = Calendar.getInstance();
						cal.set(calendar.year, calendar.month, (int) calendar.day);
						mKidProfile.birthDay = cal;
						mEditKidBirthday.setText(DateUtil.formatChineseCalControlTitle(myCal));
					}
					
					// The dialog is removed 500 ms later, so the next showDialogEx(4) runs
					// onCreateDialog again and seeds it from the new birthday instead of reusing
					// the old instance.
					XddApp.handler.postDelayed(new RemoveDateTimePickerDialog(), 500L);
				}
				
			}, new DatePickerDialog.OnCancel() {
				
				@Override
				public void OnCancelAction() {
					XddApp.handler.postDelayed(new RemoveDateTimePickerDialog(), 500L);
				}
			},initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial
					.get(Calendar.DAY_OF_MONTH),(mKidProfile.lunar == 1));
		} else if (id == 7) {
			resultDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.settings_alert_title_gender)
					.setItems(R.array.setting_gender_items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// List order maps to codes: item 0 sets 2 (male), item 1 sets 1
							// (female) and item 2 clears it to 0.
							switch (which) {
							case 0:
								mEditKidGender.setText(R.string.str_gender_male);
								mKidProfile.gender = 2;
								break;
							case 1:
								mEditKidGender.setText(R.string.str_gender_female);
								mKidProfile.gender = 1;
								break;
							case 2:
								mEditKidGender.setText("");
								mKidProfile.gender = 0;
								break;
							default:
								break;
							}
							dialog.dismiss();
						}
					}).create();
		} else {
			resultDialog = super.onCreateDialog(id);
		}
		return resultDialog;
	}

	/**
	 * Posted after the date picker closes; see the delay in onDateSet.
	 */
	private class RemoveDateTimePickerDialog implements Runnable{
		@Override
		public void run() {
			removeDialog(4);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 20 is the one chooseImage uses.
		if (requestCode == 20) {
			if (resultCode == RESULT_OK) {

				String path = data.getStringExtra("com.brinotro.xdddev.jia.String");
				int type = data.getIntExtra("com.brinotro.xdddev.jia.Type", -1);
				// Type 10 leads to no upload, and the cover is reread from UserDao for the kid's
				// id. Otherwise a non-empty path is uploaded with the returned type.
				if (type == 10) {

					mKidProfile.cover = UserDao.getUserByID(mKidProfile.id).cover;
					updateIconAndCoverForKid();
				} else if (path != null && path.length() > 0) {
					uploadImage(type, path);
				}
			}
		}
	}

	/**
	 * Opens ImageChooseActivity for an icon or a cover. On the kid step the kid's user id goes in
	 * the String extra; on another step a photo request sets the camera device flag instead.
	 */
	private void chooseImage(int toSet) {
		Intent intent = new Intent(GuideFirstSignInActivity.this, ImageChooseActivity.class);
		intent.putExtra("com.brinotro.xdddev.jia.Type", toSet);
		if (currentStep == STEP_UPDATE_KID) {
			intent.putExtra("com.brinotro.xdddev.jia.String", ProfileDao.getCurrent().kidUserId);
		} else if (toSet == GuideFirstSignInActivity.SET_PHOTO) {
			intent.putExtra("com.brinotro.xdd.imagechoose.camera.device.flag", 1);
		}

		startActivityForResult(intent, 20);
	}

	private void saveKidProfile() {

	}

	private boolean validateKidProfile() {
		return mKidProfile != null;
	}

	/**
	 * Saves the kid step. It needs both a backup and a profile, rejects a missing birthday or icon
	 * with a toast, and skips the request when nothing it compares has changed.
	 */
	private void updateKidProfile() {
		if (mKidProfileBackup == null || mKidProfile == null) {
			return;
		}

		if (mKidProfile.birthDay == null  || mKidProfile.birthDay.getTimeInMillis() == 0) {
			activityToast.show(R.string.kid_profile_birthday_not_set,
					Toast.LENGTH_SHORT);
			return;
		}

		if (mKidProfile.icon == null || mKidProfile.icon.length() <= 0) {
			activityToast.show(R.string.kid_profile_icon_not_set, Toast.LENGTH_SHORT);
			return;
		}

		// Nothing changed, no need to save
		if (mKidProfileBackup.gender == mKidProfile.gender
				&& mKidProfileBackup.lunar == mKidProfile.lunar
				&& (mKidProfileBackup.birthDay != null && mKidProfile.birthDay != null && mKidProfileBackup.birthDay
						.getTimeInMillis() == mKidProfile.birthDay.getTimeInMillis())) {

			// Only gender, the lunar flag and the birthday millis are compared; uploadImage sends
			// the icon and cover on its own. A null birthday on either side counts as a change.
			showNextNew();
			return;
		}

		// The save runs ProfileProtocol's update for this profile id behind a progress bar.
		startProgressBar(R.string.processing_saving_settings, null, false);
		ProfileProtocol protocol = ProfileProtocol.getXrepUpdateProtocol(mKidProfile,
				mKidProfile.id);

		TaskUtil.TaskThread taskThread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, XddException exception) {
				closeProgressBar();
				if (code != 0) {
					onException(code, exception, -1);
				} else {
					// On success the profile is reread from ProfileDao and redrawn before moving
					// to the next step.
					mKidProfile = ProfileDao.getKidProfile();
					loadKidProfile();
					activityToast.show(R.string.kid_profile_set_completed, Toast.LENGTH_SHORT);

					showNextNew();
				}
			}
		});

		registerThread(taskThread);
	}

	/**
	 * Uploads the chosen image for the kid in the background and stores the returned URL in
	 * mNewUrl. The completion copies the URL into cover or icon by type and redraws the previews.
	 */
	private void uploadImage(final int type, final String imagePath) {
		TaskUtil.TaskThread taskThread = TaskUtil.executeProtocol(new AbstractTask() {
			@Override
			public void execute() throws Exception {
				CoverIconProtocol protocol = new CoverIconProtocol(type, mKidProfile.id, imagePath);
				protocol.execute();

				mNewUrl = protocol.getUrl();
			}
		}, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, XddException exception) {
				closeProgressBar();
				if (code == 0) {
					if (type == SET_COVER) {
						mKidProfile.cover = mNewUrl;
					} else {
						mKidProfile.icon = mNewUrl;
					}
					updateIconAndCoverForKid();
				} else {
					onException(code, exception, R.string.upload_cover_icon_fail_tip);
				}
			}
		});

		// Dialog 6 or 3 is removed by type before the progress bar starts, and the progress bar is
		// given the task thread.
		if (type == SET_COVER) {
			removeDialog(6);
			startProgressBar(R.string.photo_uploading_cover, taskThread);
		} else {
			removeDialog(3);
			startProgressBar(R.string.photo_uploading_icon, taskThread);
		}
	}

	/**
	 * Redraws both previews, loading the cover with the THUMBNAIL shrink.
	 */
	private void updateIconAndCoverForKid() {
		if (mKidProfile != null) {
			ImageLoader.loadUserIcon(mKidIconPreview, GuideFirstSignInActivity.this,
					mKidProfile);
			ImageLoader.load(DownloadedImageManager.getInstance(), mKidProfile.cover,
					ImageProtocol.Shrink.THUMBNAIL, mKidCoverPreview, GuideFirstSignInActivity.this);
		}
	}

	/**
	 * Shows birthDay in the calendar chosen by lunar, falling back to today when it is null.
	 */
	private void setBirthdayTv(){
		Calendar cal;
		if (mKidProfile.birthDay != null ){
			cal = mKidProfile.birthDay;
		} else {
			cal = Calendar.getInstance();
		}
		
		if (mKidProfile.lunar == 0){
			mEditKidBirthday.setText(DateUtil.getShortDateFormat().format(cal.getTime()));
		}
		else{
			ChineseCalendarAdvanced.MyCal myCal = ChineseCalendarAdvanced.Solar2Lunar(ChineseCalendarAdvanced.buildCalendarParaForSolar2Lunar(cal));
			mEditKidBirthday.setText(DateUtil.formatChineseCalControlTitle(myCal));
		}
	}

	private TitleActionBar mTitleBar;
	private TextView mEditKidFirstName;
	private TextView mEditKidGender;
	private TextView mEditKidBirthday;

	private ImageView lunarCheckBox;
	/**
	 * Mirrors mKidProfile.lunar and drives the checkbox image and the toggle.
	 */
	private boolean isLunarChecked;

	private CircularImage mKidIconPreview;

	/**
	 * The profile being edited; listeners and tasks change it directly.
	 */
	private Profile mKidProfile;
	/**
	 * Baseline copy used by updateKidProfile to detect changes; while it is null, saving does
	 * nothing.
	 */
	private Profile mKidProfileBackup;
	private ImageView mKidCoverPreview;

	/**
	 * URL returned by the last upload, handed from the background task to its completion.
	 */
	private String mNewUrl;

	private CustomViewFlipper mFlipper;
	/**
	 * Index into the flipper and into isViewDone; 0 is the kid step and 1 the mobile step.
	 */
	private int currentStep;

	private static final String SAVED_BUNDLE_VIEW_DONE_STATUS = "com.brinotro.xdd.guide.view_done_status";
	private static final String SAVED_BUNDLE_BIND_RETRY_COUNT = "com.brinotro.xdd.guide.mobile-bind.retry_count";
	private static final String SAVED_BUNDLE_STEP = "com.brinotro.xdd.guide.step";
	private static final String SAVED_BUNDLE_KID_PROFILE = "com.brinotro.xdd.guide.kid_profile";

	private static final String SAVED_EXTRA_IS_SMS_SENT = "com.brinotro.xdd.security_bind.is_sms_sent";
	private static final String SAVED_EXTRA_SMS_SENT_TO = "com.brinotro.xdd.security_bind.sms_sent_to";
	private static final String SAVED_EXTRA_SMS_TIMESTAMP = "com.brinotro.xdd.security_bind.saved_sms_timestamp";
	private static final String SAVED_EXTRA_EDITOR_TEXT = "com.brinotro.xdd.security_bind.text_editor";
	private static final String SAVED_EXTRA_EDITOR_CODE = "com.brinotro.xdd.security_bind.code_editor";

	/**
	 * Step indices double as flipper child indices and isViewDone indices, so their order must
	 * match the layout.
	 */
	private static final int STEP_UPDATE_KID = 0;
	private static final int STEP_BIND_MOBILE = 1;
	private static final int STEP_LAST = STEP_BIND_MOBILE;

	private static final int STEP_FIRST = STEP_UPDATE_KID;

	private static final int SET_COVER = 0;
	private static final int SET_PHOTO = 1;

	private TextView mKidBtnSkip;
	private TextView mBtnBindOk;
	private TextView mBtnBindSkip;
	private TextView mTextBindDesc;
	/**
	 * Resends left for the current number. onSmsSent resets it to 2 for a new number and lowers it
	 * by one per resend.
	 */
	private int mBindNeedToRetryCount = MOBILE_BIND_RETRY_MAX;
	private EditText mEditorCode;
	private EditText mEditor;
	private String mCode;
	private static final int MOBILE_BIND_RETRY_MAX = 2;
	private boolean mIsSmsSent = false;
	/**
	 * Send time in millis, used to compute the countdown after restore.
	 */
	private long mSmsSentAt;
	/**
	 * Number the last SMS went to; sending to a different number resets the retries and the
	 * countdown.
	 */
	private String mSmsSentTo;
	private String mMobile;
	/**
	 * One flag per step, true when the step needs no more input; the index matches the STEP_
	 * constants.
	 */
	private boolean[] isViewDone = new boolean[] { false, false };

	private static final Object LOCK = new Object();
	private static final long COUNTER_INTERVAL = 1000;
	private static final int COUNTER_MAX = 60;
	private static final int MESSAGE_COUNT_DOWN = 1;
	/**
	 * Seconds left on the resend countdown; a value of 0 or 1 means it has ended.
	 */
	private long counter = COUNTER_MAX;
	/**
	 * Handler created with the activity on its thread; each MESSAGE_COUNT_DOWN is one tick of
	 * onCountingDown.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_COUNT_DOWN) {
				onCountingDown();
			} else {
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Returns the next step after current that is not done, or -1 when none is left. Example: from
	 * 0 with isViewDone {false, true} it tries 1, skips it, reaches 2 > STEP_LAST and returns -1.
	 */
	private int findNextStep(int current) {

		int nextStep;
		if (current == STEP_LAST) {
			return -1;
		} else {

			nextStep = current + 1;
			while (nextStep <= STEP_LAST && isViewDone[nextStep]) {
				nextStep++;
			}

			if (nextStep > STEP_LAST) {
				return -1;
			}
		}
		return nextStep;
	}

	/**
	 * Mirror of findNextStep, going backward. From 1 with isViewDone[0] true it returns -1, so
	 * back on the mobile step finishes when the kid step was already done.
	 */
	private int findPrevStep(int current) {

		int prevStep;
		if (current == STEP_FIRST) {
			return -1;
		} else {

			prevStep = current - 1;
			while (prevStep >= STEP_FIRST && isViewDone[prevStep]) {
				prevStep--;
			}

			if (prevStep < STEP_FIRST) {
				return -1;
			}
		}
		return prevStep;
	}

	/**
	 * Switches the flipper to step and sets its title bar. With ignoreCurrent the switch always
	 * happens, without animation; otherwise it happens only when step differs from currentStep and
	 * is not done.
	 */
	private void go(int step, int inAnimationRes, int outAnimationRes, boolean ignoreCurrent) {
		if (ignoreCurrent || currentStep != step && !isViewDone[step]) {

			int rightBtnStringRes = 0;
			int leftBtnImgRes = 0;
			int titleRes = 0;
			int titleType = 1;

			switch (step) {
			case STEP_BIND_MOBILE:
				titleRes = R.string.first_signin_title_bind_mobile;
				titleType = 3;
				// On the mobile step the left button shows the home icon only if the kid step is
				// done; otherwise it falls back to the back text.
				if (isViewDone[STEP_UPDATE_KID]) {
					leftBtnImgRes = R.drawable.ic_homepage;
				}
				break;

			case STEP_UPDATE_KID:
			default:
				titleRes = R.string.first_signin_title_update_kid;
				leftBtnImgRes = R.drawable.ic_homepage;
				rightBtnStringRes = R.string.common_save;
				titleType = 1;
				break;
			}

			// A zero resource id selects the text variant: left text when there is no image, and
			// no right button when there is no string.
			mTitleBar.setTitleActionBar(titleType, leftBtnImgRes == 0 ? getString(R.string.common_back) : null,
					leftBtnImgRes, getString(titleRes), rightBtnStringRes == 0 ? null : getString(rightBtnStringRes));

			currentStep = step;
			if (ignoreCurrent) {

				mFlipper.setInAnimation(null);
				mFlipper.setOutAnimation(null);
			} else {

				mFlipper.setInAnimation(this, inAnimationRes);
				mFlipper.setOutAnimation(this, outAnimationRes);
			}
			mFlipper.setDisplayedChild(currentStep);

			// Show the keyboard on the mobile step, hide it elsewhere
			XddApp.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// currentStep is read when the runnable runs 500 ms later, so a step change in
					// between decides the keyboard state.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (currentStep == STEP_BIND_MOBILE) {

						imm.showSoftInput(mEditor, 0);
					} else {

						imm.hideSoftInputFromWindow(mEditor.getWindowToken(), 0);
					}
				}
			}, 500L);
		}
	}

	/**
	 * Moves forward; when no undone step is left, the guide finishes with RESULT_OK.
	 */
	private void showNextNew() {
		int nextStep = findNextStep(currentStep);
		if (nextStep == -1) {
			setResult(RESULT_OK);
			finish();
		} else {
			go(nextStep, R.anim.pull_slide_left_in, R.anim.pull_slide_left_out, false);
			// Entering the mobile step resets its buttons to the get-code state.
			if (nextStep == STEP_BIND_MOBILE) {
				updateBindMobileViews();
			}
		}
	}

	/**
	 * Moves back; when there is no undone earlier step, it finishes with RESULT_CANCELED.
	 */
	private void showPrevNew() {
		int prevStep = findPrevStep(currentStep);
		if (prevStep == -1) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			go(prevStep, R.anim.pull_slide_right_in, R.anim.pull_slide_right_out, false);
		}
	}

	/**
	 * Handles a successful send and switches the step to code entry.
	 */
	private void onSmsSent() {
		mIsSmsSent = true;

		long defaultCounter = COUNTER_MAX;
		if (mSmsSentTo == null || !mSmsSentTo.equals(mMobile)) {

			// A new number: reset retries and countdown
			mBindNeedToRetryCount = MOBILE_BIND_RETRY_MAX;
			counter = COUNTER_MAX;
			mSmsSentAt = System.currentTimeMillis();
			mSmsSentTo = mMobile;
			mEditorCode.setText("");
		} else if (counter <= 1) {

			// Same number after the countdown ended: this is a retry
			if (mBindNeedToRetryCount > 0) {
				// Example: the first send to a number leaves 2 resends. After each countdown a
				// resend lowers that to 1, then 0, after which the skip button offers to skip.
				mBindNeedToRetryCount--;
			}
			counter = COUNTER_MAX;
			mSmsSentAt = System.currentTimeMillis();
		} else {

			// Same number while the countdown still runs: only the code field is cleared, and the
			// countdown continues from counter.
			mEditorCode.setText("");
		}

		// The skip button shows the formatted countdown seconds followed by the retries left in
		// parentheses, for example 60 and (2) after a first send.
		mBtnBindSkip.setText(getString(R.string.first_signin_bind_mobile_btn_get_code_format,
				counter) + "(" + mBindNeedToRetryCount + ")");
		startCountdown(counter > 1 ? counter : defaultCounter);

		mEditorCode.setVisibility(View.VISIBLE);
		mBtnBindOk.setText(R.string.security_bind_button_bind);
		String starred = StringUtil.replaceAtIndex(mMobile, 3, "****");
		mTextBindDesc.setText(getString(R.string.security_bind_text_hint_code_get_format, starred));
		mEditor.setVisibility(View.GONE);

		mBtnBindSkip.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns the mobile step to number entry by stopping the countdown, clearing the sent flag
	 * and the code, and hiding skip. mSmsSentTo, counter and the retries are kept, so sending
	 * again to the same number continues from them.
	 */
	private void modifyMobileNumber() {
		stopCountdown();

		mIsSmsSent = false;

		mEditorCode.setVisibility(View.GONE);
		mEditorCode.setText("");

		mEditor.setVisibility(View.VISIBLE);

		mBtnBindOk.setText(R.string.security_bind_button_get_code);
		mTextBindDesc.setText(R.string.security_bind_text_hint_mobile);

		mBtnBindSkip.setVisibility(View.GONE);
	}

	/**
	 * Reads the number from the editor into mMobile, which onSmsSent later compares with
	 * mSmsSentTo.
	 */
	private void sendSms() {
		mMobile = mEditor.getText().toString();

		LogUtils.d("Sending sms to " + mMobile);

		TaskUtil.TaskThread taskThread = TaskUtil.executeProtocol(MobileBindProtocol.sendSMS(mMobile),
				new TaskUtil.ProtocolCompletion() {
					@Override
					public void onComplete(int code, XddException exception) {
						closeProgressBar();
						// Known server codes show an alert tied to the editor to correct; any
						// other failure goes to onException.
						if (code == 0) {
							onSmsSent();
						} else if (code == 20010) {

							showAlertDialog(getString(R.string.security_bind_mobile_already_binded_format, mMobile),
									mEditor);
						} else if (code == 20011) {

							showAlertDialog(getString(R.string.security_bind_editor_hint_mobile), mEditor);
						} else if (code == 20009) {

							showAlertDialog(getString(R.string.security_bind_mobile_invalid_number), mEditor);
						} else {
							onException(code, exception, -1);
						}
					}
				});
		startProgressBar(R.string.security_bind_processing, taskThread);
	}

	/**
	 * Submits the number and the code; on success it shows a confirmation whose OK advances the
	 * step.
	 */
	private void bindMobile() {
		mMobile = mEditor.getText().toString();
		mCode = mEditorCode.getText().toString();

		TaskUtil.TaskThread taskThread = TaskUtil.executeProtocol(MobileBindProtocol.bindMobile(mMobile, mCode),
				new TaskUtil.ProtocolCompletion() {
					@Override
					public void onComplete(int code, XddException exception) {
						closeProgressBar();
						if (code == 0) {
							String starred = StringUtil.replaceAtIndex(mMobile, 3, "****");
							new AlertDialog.Builder(GuideFirstSignInActivity.this)
									.setMessage(
											getString(R.string.first_signin_bind_mobile_desc_success,
													starred))
									.setNeutralButton(R.string.common_ok,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													showNextNew();
													dialog.dismiss();
												}
											})
									.show();

							// The step is marked done and the mobile stored before the user taps
							// OK. showNextNew from the last step then finds nothing left and
							// finishes with RESULT_OK.
							isViewDone[currentStep] = true;
							ProfileDao.updateMobile(mMobile);
						} else if (code == 20010) {

							showAlertDialog(
									getString(R.string.security_bind_mobile_already_binded_format, mMobile),
									mEditor);
						} else if (code == 20011) {

							showAlertDialog(getString(R.string.security_bind_editor_hint_mobile), mEditor);
						} else if (code == 20009) {

							showAlertDialog(getString(R.string.security_bind_mobile_invalid_number), mEditor);
						} else if (code == 20013) {

							showAlertDialog(getString(R.string.security_bind_mobile_invalid_code), mEditorCode);
						} else if (code == 20012) {

							showAlertDialog(getString(R.string.security_bind_input_code), mEditorCode);
						} else if (code == 20014) {

							showAlertDialog(getString(R.string.security_bind_mobile_code_expired), mEditorCode);
						} else {
							onException(code, exception, -1);
						}
					}
				});
		startProgressBar(R.string.security_bind_processing, taskThread);
	}

	/**
	 * Disables the skip button and schedules the first tick one second later; the running count
	 * lives in counter.
	 */
	private void startCountdown(long counterInit) {
		mBtnBindSkip.setEnabled(false);
		counter = counterInit;
		mHandler.sendEmptyMessageDelayed(MESSAGE_COUNT_DOWN, COUNTER_INTERVAL);
	}

	private void stopCountdown() {
		mHandler.removeMessages(MESSAGE_COUNT_DOWN);
	}

	/**
	 * Each tick lowers counter by one and reschedules itself; at 1 or below it stops, sets counter
	 * to 0 and enables the button. Example: starting at 60, ticks 1 to 59 bring it to 1, and tick
	 * 60 ends it after about 60 seconds.
	 */
	private void onCountingDown() {
		boolean stop = false;
		synchronized (LOCK) {
			if (counter <= 1) {
				stop = true;
				counter = 0;
			} else {
				counter--;
			}
		}

		if (!stop) {

			mBtnBindSkip.setEnabled(false);
			mBtnBindSkip.setText(getString(R.string.first_signin_bind_mobile_btn_get_code_format,
					counter) + "(" + mBindNeedToRetryCount + ")");
			mHandler.sendEmptyMessageDelayed(MESSAGE_COUNT_DOWN, COUNTER_INTERVAL);
		} else {

			mBtnBindSkip.setEnabled(true);
			// The enabled button offers a resend while retries remain and a plain skip at 0,
			// matching the click handler in setBindMobileViews.
			if (mBindNeedToRetryCount > 0) {
				mBtnBindSkip.setText(getString(R.string.first_signin_bind_mobile_btn_get_code_retry)
						+ "(" + mBindNeedToRetryCount + ")");
			} else {

				mBtnBindSkip.setText(getString(R.string.first_signin_common_skip));
			}
		}
	}
}
