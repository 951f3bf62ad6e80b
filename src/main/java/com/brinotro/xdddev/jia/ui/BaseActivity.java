/*
 * Base screen for the app's activities, holding the lifecycle work every subclass inherits:
 * reading a passed title, slide transitions, analytics, and a push receiver that is registered
 * only between onResume and onPause. Task errors go to onException, which picks a dialog or toast
 * from a type code, and onRequestFailed routes HTTP failures into it. Progress dialogs are managed
 * dialogs. The start methods store a message, worker thread and cancel flag in fields, showDialog
 * makes onCreateDialog build the matching dialog from them, and closeProgressBar removes it so the
 * next start rebuilds it. Navigation helpers and input checks show alert dialogs and refocus the
 * field when input fails.
 */
package com.brinotro.xdddev.jia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.Account;
import com.brinotro.xdddev.jia.entity.PushNotification;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.newadd.utils.StatusBarUtils;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.system.XThread;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.task.util.TaskUtil.TaskThread;
import com.brinotro.xdddev.jia.ui.activity.CameraActivity;
import com.brinotro.xdddev.jia.ui.activity.ChatEntryActivity;
import com.brinotro.xdddev.jia.ui.activity.HomeActivity;
import com.brinotro.xdddev.jia.ui.activity.NoteDetailsActivity;
import com.brinotro.xdddev.jia.ui.activity.SignInActivity;
import com.brinotro.xdddev.jia.ui.activity.SplashActivity;
import com.brinotro.xdddev.jia.ui.activity.UserProfileActivity;
import com.brinotro.xdddev.jia.ui.activity.UserTimelineActivity;
import com.brinotro.xdddev.jia.ui.widget.KAlertDialog;
import com.brinotro.xdddev.jia.ui.widget.RoundProgressBar;
import com.brinotro.xdddev.jia.util.ConnectivityUtil;
import com.brinotro.xdddev.jia.util.LogUtils;
import com.brinotro.xdddev.jia.util.NotificationUtil;
import com.brinotro.xdddev.jia.util.StorageCleanHelper;
import com.brinotro.xdddev.jia.util.StorageCleanHelper.OnStorageCleanedListener;
import com.brinotro.xdddev.jia.util.StorageUtil;
import com.brinotro.xdddev.jia.util.UmengAnalyticsUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

public abstract class BaseActivity extends FragmentActivity implements BaseConstants {

	/**
	 * Worker threads added by registerThread. onPause interrupts the live ones and onStop then
	 * empties the list, so a thread must be registered again if the screen comes back.
	 */
	private final List<TaskThread> threads = new ArrayList<TaskUtil.TaskThread>();
	/**
	 * Created in onCreate; onPause calls hide on it so a toast does not outlast the screen.
	 */
	public ActivityToast activityToast;

	// account type
	public static final int TYPE_EMAIL = 1;
	/**
	 * TYPE_EMAIL selects the email hint and regex in isValid and isValidMobile; TYPE_MOBILE and
	 * any other value take the mobile branch.
	 */
	public static final int TYPE_MOBILE = 2;

	// 按需shezhi
	protected void setStatusBar() {
		// Called by setContentView after every successful layout, so an override changes the bar
		// for each layout a subclass sets.
		StatusBarUtils.setColor(this, getResources().getColor(R.color.new_window_color));
	}
	
	/**
	 * The max duration for audio records.
	 */
	public static final int MAX_AUDIO_RECORD_DURATION_IN_SECOND = 723000;
	/** 10 MB */
	public static final int MAX_AUDIO_RECORD_FILE_SIZE_IN_BYTES = 10 * 1024 * 1024;
	
	public static final int FORCE_TO_STOP_RECORDER = 300;

	/**
	 * Read from the launching intent's extras in onCreate; the picture id stays 0 when the extra
	 * is absent.
	 */
	protected String preTitle;
	protected int preTitlePicId = 0;

	/**
	 * Passed on to started screens by the short startActivityWithTitle forms, entryCamera,
	 * showUser and showComments; a picture id of -1 or 0 means the title text is sent instead.
	 */
	public String curTitle;
	public int curTitlePicId = -1;

	public ProgressDialog progressDialog;

	/**
	 * True when launched with the notify_foreground extra; back then exits through ExitApp instead
	 * of only finishing this screen.
	 */
	protected boolean quitDirectly;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			preTitle = extras.getString("com.brinotro.xdddev.jia.title");
			preTitlePicId = extras.getInt("com.brinotro.xdddev.jia.title.picid");
			// A screen opened from a notification shows the back label, whatever title was passed.
			if (extras.getBoolean("com.brinotro.xdddev.jia.notify", false)) {
				preTitle = getString(R.string.common_back);
			}
			quitDirectly = extras
					.getBoolean("com.brinotro.xdddev.jia.notify_foreground", false);
		}
		// isShowing is set here as well as in onResume, so dialogs that check it already work
		// during onCreate.
		activityToast = new ActivityToast(this);
		isShowing = true;
		LogUtils.d("BaseActivity onCreate: " + getClass().getSimpleName());
	}
	
	@Override
	protected void onStart() {
		LogUtils.d("BaseActivity onStart: " + getClass().getSimpleName());
		super.onStart();
	}
	
	@Override
	protected void onRestart() {
		LogUtils.d("BaseActivity onReStart: " + getClass().getSimpleName());
		super.onRestart();
	}
	
	@Override
	protected void onStop() {
		LogUtils.d("BaseActivity onStop: " + getClass().getSimpleName());
		super.onStop();
		// Runs after onPause has interrupted the threads; any that are still alive are simply no
		// longer tracked.
		threads.clear();
	}
	

	/**
	 * Only one unauthorized dialog is kept: a new 401 dismisses the old one, and onDestroy
	 * dismisses it so no window outlives the activity.
	 */
	private Dialog mDialog401;

	/**
	 * Set when setContentView fails. finish has then already been called, so a subclass can check
	 * this right after setContentView and skip its view setup. onDestroy resets it.
	 */
	public boolean mInitViewFail = false;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mInitViewFail = false;
		if (mDialog401 != null && mDialog401.isShowing()) {
			mDialog401.dismiss();
			LogUtils.d("destroy the 401 dialog");
		}
		LogUtils.d("BaseActivity onDestroy: " + getClass().getSimpleName());
	}

	
	@Override
	public void setContentView(int layoutResID) {
		// If inflating the layout throws, the screen closes itself instead of crashing; the status
		// bar is colored only after a layout succeeds.
		try{
			super.setContentView(layoutResID);
			setStatusBar();
		}catch(Exception e){
			e.printStackTrace();
			mInitViewFail = true;
			finish();
		}
	}

	@Override
	protected void onPause() {
		LogUtils.d("BaseActivity onPause: " + getClass().getSimpleName());
		super.onPause();
		// From here on, the offline prompt, the 401 dialog, alert dialogs and push handling are
		// all suppressed until onResume.
		isShowing = false;
		activityToast.hide();
		// Only threads still running are interrupted; null entries are skipped.
		for (TaskThread thread : threads) {
			if (thread != null && thread.isAlive()) {
				thread.interrupt();
			}
		}

		// The comparison is by exact class, so only RootActivity itself skips analytics and the
		// push receiver.
		if (this.getClass() != RootActivity.class) {
			try {
				MobclickAgent.onPause(this);
			} catch (Exception e) {
				LogUtils.e(e.getMessage(), e);
			}

			try {
				// unregisterReceiver throws IllegalArgumentException when the receiver is not
				// registered; that case is ignored.
				unregisterReceiver(pushReceiver);
			} catch (IllegalArgumentException e) {
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtils.d("BaseActivity onResume: " + getClass().getSimpleName());
		isShowing = true;
		if (this.getClass() != RootActivity.class) {
			try {
				MobclickAgent.onResume(this);
			} catch (Exception e) {
				LogUtils.e(getClass().getSimpleName(), e.getMessage(), e);
			}

			registerReceiver(pushReceiver, intentFilter);
			// offlinePrompt clears this flag when it shows, so the notice appears once per setting
			// of the flag, and never on the splash or home screen.
			if (XddApp.offlineModePrompted && getClass() != SplashActivity.class && getClass() != HomeActivity.class) {
				offlinePrompt();
			}
		}
	}

	private final PushReceiver pushReceiver = new PushReceiver();
	/**
	 * The filter NotificationUtil builds for the UI priority; the same instance is registered on
	 * each onResume.
	 */
	private final IntentFilter intentFilter = NotificationUtil
			.getIntentFilter(NotificationUtil.RECEIVER_PRIORITY_UI);

	private class PushReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtils.d("PushReceiver received: " + intent);
			// A notification is handled only if no earlier receiver aborted the ordered broadcast
			// and this screen is in the foreground.
			if (NotificationUtil.INTENT_ACTION_NOTIFICATION_RECEIVED
					.equals(intent.getAction()) && !getAbortBroadcast()
					&& isShowing()) {
				final PushNotification notification = (PushNotification) intent
						.getSerializableExtra(NotificationUtil.EXTRA_ACTION_NOTIFICATION_RECEIVED);
				// A subclass returns true from onNotificationReceived to consume the notification;
				// abortBroadcast then stops it reaching lower-priority receivers.
				if (notification != null && onNotificationReceived(notification)) {
					abortBroadcast();
				}
			}
		}
	}

	/**
	 * Transition hooks: the start pair is applied in startActivityForResult and the finish pair in
	 * finish; subclasses override them to change the slide.
	 */
	protected int getStartInAnimation() {
		return R.anim.pull_slide_left_in;
	}

	protected int getStartOutAnimation() {
		return R.anim.pull_slide_left_out;
	}

	protected int getFinishInAnimation() {
		return R.anim.pull_slide_right_in;
	}

	protected int getFinishOutAnimation() {
		return R.anim.pull_slide_right_out;
	}

	@Override
	public void finish() {
		super.finish();
		// Applied on every finish, including back presses, unless a caller overrides the
		// transition afterwards, as ExitApp does.
		overridePendingTransition(getFinishInAnimation(),
				getFinishOutAnimation());
	}

	@Override
	public void onBackPressed() {
		if (quitDirectly) {
			ExitApp();
		} else {
			finish();
		}
	}

	public void startActivityWithTitle(Intent it, String title) {
		if (title != null) {
			it.putExtra("com.brinotro.xdddev.jia.title", title);
		}

		startActivity(it);
	}

	public void startActivityWithTitle(Intent it, String title, int picId) {
		// A positive picture id wins, and the text title is then not sent at all; a caller that
		// passes the default id of -1 sends the title.
		if (picId > 0) {
			it.putExtra("com.brinotro.xdddev.jia.title.picid", picId);
		} else if (title != null) {
			it.putExtra("com.brinotro.xdddev.jia.title", title);
		}

		startActivity(it);
	}

	public void startActivityWithTitle(Intent it) {
		startActivityWithTitle(it, curTitle, curTitlePicId);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		try {
			super.startActivityForResult(intent, requestCode);
			overridePendingTransition(getStartInAnimation(),
					getStartOutAnimation());
		} catch (ActivityNotFoundException e) {
			// Request codes 22, 21 and 40 get their own messages (album, camera, map app); any
			// other missing target gets a generic toast. No transition is applied when the start
			// fails.
			if (requestCode == 22) {
				Toast.makeText(this, R.string.album_open_failed, Toast.LENGTH_LONG).show();
			} else if (requestCode == 21) {
				Toast.makeText(this, R.string.camera_open_failed, Toast.LENGTH_LONG).show();
			} else if (requestCode == 40) {
				Toast.makeText(this, R.string.timeline_unable_to_start_map_app, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, "can't find this activity!", Toast.LENGTH_LONG).show();
			}
			LogUtils.d(String.valueOf(requestCode));
		} catch (RuntimeException e) {
			LogUtils.d(String.valueOf(requestCode));
		}
	}

	// startActivityForResultWithTitle
	public void startActivityForResultWithTitle(Intent it, int requestCode,
			String title) {
		if (title != null) {
			it.putExtra("com.brinotro.xdddev.jia.title", title);
		}

		startActivityForResult(it, requestCode);
	}

	public void startActivityForResultWithTitle(Intent it, int requestCode,
			String title, int picId) {
		if (picId > 0) {
			it.putExtra("com.brinotro.xdddev.jia.title.picid", picId);
		} else if (title != null) {
			it.putExtra("com.brinotro.xdddev.jia.title", title);
		}

		startActivityForResult(it, requestCode);
	}

	public void startActivityForResultWithTitle(Intent it, int requestCode) {
		startActivityForResultWithTitle(it, requestCode, curTitle,
				curTitlePicId);
	}

	// shows an offline notice once when no network is available
	public void offlinePrompt() {
		// The notice needs the screen visible, no network, and a signed-in account that is not a
		// demo account.
		if (isShowing && !ConnectivityUtil.isNetworkAvailable() && AccountDao.getCurrent() != null &&!AccountDao.getCurrent().isDemo()) {
			// Cleared before the dialog is built, so a failure to show it still counts as
			// prompted.
			XddApp.offlineModePrompted = false;
			try {
				new AlertDialog.Builder(this)
				.setTitle(R.string.alert_offline_title)
				.setMessage(R.string.alert_offline_message)
				.setNeutralButton(R.string.common_ok,
						new OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
			} catch (Exception e) {
			}
		}
		
	}

	/**
	 * Maps a type code to feedback. 401 asks the user to sign in again, a few codes show fixed
	 * messages, 50000 is only logged, and every other code goes through the default branch below.
	 */
	public void onException(int type, XddException de, int errMsgId) {
		switch (type) {
		case 401:
			if (isShowing) {
				if (mDialog401 != null && mDialog401.isShowing()) {
					mDialog401.dismiss();
				}
				// Not cancelable, so only OK closes it. OK starts sign-in for request code 1 with
				// the current account string, then deletes the current account.
				mDialog401 = new AlertDialog.Builder(this).setCancelable(false)
						.setTitle(R.string.alert_unauthorized_title)
						.setMessage(R.string.alert_unauthorized_message)
						.setNeutralButton(R.string.common_ok,
								new OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										Intent intent = new Intent(
												BaseActivity.this,
												SignInActivity.class);
										Account curAcc = AccountDao.getCurrent();
										if(curAcc!=null){
											intent.putExtra("com.brinotro.xdddev.jia.String",curAcc.accountString);
										}
										startActivityForResult(intent, 1);
										AccountDao.deleteCurrentAccountByUserId();
										dialog.dismiss();
									}
								}).show();
			}
			break;

		// Both codes show the generic message and are also reported to analytics; a failing report
		// is only logged.
		case 10001:
		case 30000:
			activityToast.show(R.string.err_generic_error_message,
					Toast.LENGTH_SHORT);
			try {
				UmengAnalyticsUtil.errorReport(de);
			} catch (Exception e) {
				LogUtils.d("Umeng report failed.");
			}
			break;
		case 50000:
			LogUtils.d("Task Aborted");
			break;

		case 130000:
			activityToast.show(R.string.err_get_contace_failed_message,
					Toast.LENGTH_LONG);
			break;

		case 90001:
			activityToast.show(R.string.err_save_file_failed,
					Toast.LENGTH_SHORT);
			break;

		// Example: type 10500, an empty message and errMsgId -1 shows the network-exception text.
		// The same type with a non-empty server message shows that message. Any errMsgId above 0
		// overrides both.
		default:
			int msgId;
			if (type >= 10000 && type <= 19999) {
				msgId = R.string.err_generic_network_exception;
			} else {
				msgId = R.string.err_generic_error_message;
			}
			String errMsg = de.getVellaMessage();

			if (errMsg != null && errMsg.length() > 0) {
				msgId = -1;//如果有网络错误信息，则优先显示该信息
			}

			// A caller's own message id outranks both the generic id and the server message.
			if (errMsgId > 0) {
				msgId = errMsgId;
			}

			if (msgId > 0) {
				activityToast.show(msgId, Toast.LENGTH_SHORT);
			} else if (errMsg != null && errMsg.length() > 0) {
				activityToast.show(errMsg, Toast.LENGTH_SHORT);
			} else {
				activityToast.show(R.string.err_generic_error_message,
						Toast.LENGTH_SHORT);
			}
			break;
		}
	}

	/**
	 * A failed request of the screens' own HTTP calls: 401 asks to sign in again, as onException
	 * does; any other failure shows msgId.
	 */
	protected void onRequestFailed(Response response, int msgId) {
		// The 401 branch never reads the exception, so passing null is fine there.
		if (response != null && response.code() == 401) {
			onException(401, null, -1);
		} else {
			activityToast.show(msgId, Toast.LENGTH_SHORT);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only request 1, the sign-in started from the 401 dialog, is recognised, and a successful
		// result is only logged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				LogUtils.i("Resign in success!");
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 退出应用程序
	 */
	public void ExitApp() {
		// CLEAR_TOP with SINGLE_TOP brings an existing RootActivity forward and closes the screens
		// above it; the flag extra marks this as an exit.
		Intent intent = new Intent(XddApp.context, RootActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("com.brinotro.xdddev.jia.flag", true);
		startActivity(intent);

		this.finish();
		// Called after finish, so it replaces the slide that finish set with no animation.
		overridePendingTransition(0, 0);
		
		//变后台运行
		XddApp.setBackground();
		releaseMemory();

	}

	private void releaseMemory() {
		ImageLoader.clear();
	}

	private int message;
	private boolean isShowing;

	public boolean isShowing() {
		return isShowing;
	}

	/**
	 * The caller owns the thread; registering only makes it subject to interruption in onPause.
	 */
	public void registerThread(TaskThread thread) {
		threads.add(thread);
	}

	/**
	 * Returns the enclosing activity when this screen is embedded in another, so dialogs are built
	 * against the activity that owns the window.
	 */
	public Activity getActivityParent() {
		if (getParent() != null) {
			return getParent();
		} else {
			return this;
		}
	}
	

	public void startProgressBar(int message, XThread sendThread) {
		startProgressBar(message, sendThread, true);
	}

	/**
	 * Stores the message, thread and cancel flag for onCreateDialog, then shows the spinner
	 * dialog, id 1. A failure to show is ignored.
	 */
	public synchronized void startProgressBar(int msg, XThread sndThread, boolean isCancelable) {
		message = msg;
		thread = sndThread;
		this.isCancelable = isCancelable;

		try {
			dialogId = 1;
			showDialog(dialogId);
		} catch (Exception e) {

		}

	}

	public synchronized void setProgressBarThread(XThread sndThread) {
		thread = sndThread;
	}

	/**
	 * removeDialog drops the cached dialog, so the next showDialog calls onCreateDialog again with
	 * the current message. dialogId keeps its value on success and becomes -1 only on failure.
	 */
	public synchronized void closeProgressBar() {
		try {
			if (dialogId != -1) {
				removeDialog(dialogId);
				progressDialog = null;
			}
		} catch (Exception e) {
			LogUtils.d("closeProgressBar", "Dialog is not present");
			dialogId = -1;
		}
	}

	/**
	 * Clamps into each view's range. For example, 150 with a max of 100 becomes 100, and -5
	 * becomes 0. When both dialogs exist, both are updated.
	 */
	public void setProgressBarProgress(int progress) {
		if (progressDialog != null) {
			int max = progressDialog.getMax();
			if (progress < 0) {
				progress = 0;
			} else if (progress > max) {
				progress = max;
			}

			progressDialog.setProgress(progress);
		}

		if (roundProgressBar != null) {
			int max = roundProgressBar.getMax();
			if (progress < 0) {
				progress = 0;
			} else if (progress > max) {
				progress = max;
			}

			roundProgressBar.setProgress(progress);
		}
	}

	/**
	 * Shared between the start methods and the dialogs' back-key listeners, which read them when
	 * the key is pressed, not when the dialog was built.
	 */
	private XThread thread;
	private boolean isCancelable;
	private int dialogId;

	public synchronized void startRoundProgressBar(int msg, XThread sndThread) {
		message = msg;
		thread = sndThread;
		isCancelable = true;

		try {
			// The round bar dialog. Unlike startProgressBar, a failure to show here resets
			// dialogId to -1.
			dialogId = DIALOG_ID_VIDEO_SAVING;
			showDialog(dialogId);
		} catch (Exception e) {
			dialogId = -1;
		}
	}
	
	public synchronized void startHorizontalProgressBar(int msg, XThread sndThread) {
		message = msg;
		thread = sndThread;
		isCancelable = true;

		try {
			dialogId = 2;
			showDialog(dialogId);
		} catch (Exception e) {
			dialogId = -1;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// DIALOG_ID_VIDEO_SAVING builds the round bar, 1 a spinner and 2 a horizontal bar with max
		// 100. Any other id goes to the framework default.
		return (id == DIALOG_ID_VIDEO_SAVING) ? getRoundProgressBarDialog()
				: (((id == 1) || (id == 2)) ? getProgressBarDialog(id) : super.onCreateDialog(id));
	}
	
	private RoundProgressBar roundProgressBar;

	private Dialog getRoundProgressBarDialog() {
		// The view is inflated against the parent activity, so the dialog uses the window that is
		// actually on screen.
		View progressView = LayoutInflater.from(getActivityParent()).inflate(R.layout.timeline_down_video, null);
		roundProgressBar = (RoundProgressBar) progressView.findViewById(R.id.roundProgressBar);
		TextView view_message = (TextView) progressView.findViewById(R.id.video_message);
		// A message of 0 falls back to the default processing text.
		view_message.setText(getString((message != 0) ? message : R.string.processing_refresh));
		
		roundProgressBar.setMax(100);
		AlertDialog progressDialog = new KAlertDialog.Builder(getActivityParent())
				.setView(progressView)
				.setOnKeyListener(new OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						boolean result = false;

						// A cancelable dialog closes on back and interrupts its worker unless it
						// is already cancelled. When not cancelable, the key is left unconsumed.
						if ((keyCode == KeyEvent.KEYCODE_BACK) && isCancelable) {
							closeProgressBar();
							if ((thread != null) && !thread.isCancelled()) {
								thread.interrupt();
							}
							result = true;
						}

						return result;
					}
				}).create();
		progressDialog.setCanceledOnTouchOutside(false);
		return progressDialog;
	}

	private Dialog getProgressBarDialog(int id) {
		// Kept in the field so setProgressBarProgress can update it; closeProgressBar sets it back
		// to null.
		progressDialog = new ProgressDialog(getActivityParent());
		if (id == 1) {
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		} else {
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(100);
		}
		progressDialog.setMessage(getString((message != 0) ? message : R.string.processing_refresh));
		// Back is handled only by the key listener below, which honours isCancelable.
		progressDialog.setCancelable(false);
		progressDialog.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean result = false;
				if ((keyCode == KeyEvent.KEYCODE_BACK) && isCancelable) {
					closeProgressBar();
					if ((thread != null) && !thread.isCancelled()) {
						thread.interrupt();
					}
					result = true;
				}
				return result;
			}

		});
		progressDialog.setCanceledOnTouchOutside(false);
		return progressDialog;
	}

	/**
	 * Shows a managed dialog by id and ignores a failure to show, for example when the activity is
	 * finishing.
	 */
	public void showDialogEx(int id) {

		try {
			showDialog(id);
		} catch (Exception e) {

		}
	}

	
	/**
	 * Starts the camera for request code 21, so a missing camera app shows the camera-failure
	 * toast from startActivityForResult.
	 */
	public void entryCamera(final int flag, final int length_limitation) {
		Intent entryCamera = new Intent(BaseActivity.this, CameraActivity.class);
		entryCamera.putExtra("com.brinotro.xdddev.jia.flag", flag);
		entryCamera.putExtra("com.brinotro.xdddev.camera_activity.length_limitation", length_limitation);
		startActivityForResultWithTitle(entryCamera, 21, curTitle, curTitlePicId);
	}
	/**
	 * Clean up the cache files.
	 * 
	 * @return whether a cleaning thread was run.
	 */
	protected boolean cleanCache() {
		// Cleaning starts only when more than 604800000 ms have passed since the stored timestamp.
		// With no stored value the timestamp reads 0, so the first call always cleans.
		boolean result = false;
		long previousTimestamp = XddApp.preferences.getLong(
				"com.brinotro.xdddev.cache_clean_timestamp", 0);
		final long current = System.currentTimeMillis();
		if (current - previousTimestamp > 604800000) {
			TaskThread cleanCacheThread = StorageCleanHelper
					.cleanOldCachedFiles(0, new OnStorageCleanedListener() {

						@Override
						public void onStorageCleaned() {
							// The timestamp is saved only when cleaning reports completion, so a
							// run that never reports back is retried on the next call.
							XddApp.preferences
									.edit()
									.putLong(
											"com.brinotro.xdddev.cache_clean_timestamp",
											current).commit();
						}
					});
			if (cleanCacheThread != null) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * @return is the storage nearly full.
	 */
	protected boolean checkStorageSpace() {
		// Storage is checked only when no cleaning thread was started by this call, so the result
		// is false whenever a cleaning starts, even if space is low.
		boolean result = false;
		if (!cleanCache()) {
			if (StorageUtil.isStorageNearlyFull()) {
				NotificationUtil.showStorageRunningLowNotification();
				result = true;
			}
		}

		return result;
	}

	/*************************** 界面跳转 *********************************/
	public void showUser(String userId) {
		// The secretary account opens a single-user chat instead of a profile.
		if (AccountDao.secretaryId.equals(userId)) {
			Intent intent = new Intent(BaseActivity.this, ChatEntryActivity.class);
			intent.putExtra("com.brinotro.xdd.chat_entry_activity.single_flag", true);
			intent.putExtra("com.brinotro.xdd.chat_entry_activity.single_user_id", userId);
			startActivityWithTitle(intent, curTitle, curTitlePicId);
		} else {
			User user = UserDao.getUserByID(userId);
			// Users of type 2 open their timeline; every other type opens the profile screen.
			if (user.type == 2) {
				Intent intent = new Intent(BaseActivity.this, UserTimelineActivity.class);
				intent.putExtra("com.brinotro.xdddev.jia.String", userId);
				startActivityWithTitle(intent, curTitle, curTitlePicId);
			} else {
				Intent intent = new Intent(BaseActivity.this, UserProfileActivity.class);
				intent.putExtra("com.brinotro.xdddev.jia.String", userId);
				startActivityWithTitle(intent, curTitle, curTitlePicId);
			}
		}
	}
	
	public void showComments(String noteId, boolean isAddComment, boolean isShowNewComment) {
		Intent intent = new Intent(BaseActivity.this, NoteDetailsActivity.class);
		intent.putExtra("com.brinotro.xdddev.jia.noteid", noteId);
		intent.putExtra("com.brinotro.xdddev.note_details.show_keyboard", isAddComment);
		intent.putExtra("com.brinotro.xdddev.note_details.show_latest", isShowNewComment);
		// Request code 14; the two flags decide whether the details screen opens the keyboard and
		// whether it shows the latest comments.
		startActivityForResultWithTitle(intent, 14, curTitle, curTitlePicId);
	}


	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// An exception thrown while dispatching is swallowed and the touch is reported as
		// consumed.
		boolean result = true;
		try {
			result = super.dispatchTouchEvent(ev);
		} catch (Exception e) {
		}
		return result;
	}

	/** 
     * 输入的询问信息： checkout the account format
     */
	public boolean isValidMobile(final EditText mEtMobileorEmail, int accotype) {

		// Checks only that the field is non-empty and exactly 11 characters long; it does not
		// check the digits. Each failure shows a dialog whose OK refocuses the field.
		boolean isValid = false;
		Editable amp = mEtMobileorEmail.getText();
		if (amp == null || amp.length() <= 0) {
			int id = (accotype == TYPE_EMAIL) ? R.string.security_bind_editor_hint_email : R.string.security_bind_editor_hint_mobile;
			new KAlertDialog.Builder(this).setMessage(id).setNeutralButton(
					R.string.common_ok, new OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							reInput(mEtMobileorEmail);
						}
					}).show();
			return isValid;
		}
		String email = amp.toString();
		if (email.length() != 11) {
			showAlertDialog(getString(R.string.security_bind_mobile_invalid_length), mEtMobileorEmail);
			return isValid;
		}
		isValid = true;
		return isValid;

	}

	public void reInput(final EditText mEtMobileorEmail) {
		mEtMobileorEmail.requestFocus();
		mEtMobileorEmail.selectAll();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(mEtMobileorEmail, 0);
	}

	public void showAlertDialog(String failMsg, final EditText mEtMobileorEmail) {
		if (!isShowing()) {
			return;
		}
		new KAlertDialog.Builder(this).setMessage(failMsg)
				.setNeutralButton(R.string.common_ok, new OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
						reInput(mEtMobileorEmail);
					}
				}).show();
	}
	
	/** 
     * 输入的账号信息： checkout the account format
     */
	public boolean isValid(final EditText mEtMobileorEmail, int accotype,
			boolean mIsSmsSent, final EditText mCode) {
		boolean mIsValid = false;
		Editable amp = mEtMobileorEmail.getText();		
		if(amp==null || amp.length()<=0){
			int id = (accotype == TYPE_EMAIL) ? R.string.security_bind_editor_hint_email : R.string.security_bind_editor_hint_mobile;
			new KAlertDialog.Builder(this)
			.setMessage(id)
			.setNeutralButton(R.string.common_ok, new OnClickListener() {
					public void onClick(DialogInterface dialog,	int which) {
						dialog.dismiss();
						reInput(mEtMobileorEmail);
					}
				}).show();

			return mIsValid;
		}
		String account = amp.toString();

		if (accotype == TYPE_EMAIL) {
			String restr = "^([a-zA-Z0-9_-])+(\\.([a-zA-Z0-9_-])+){0,}@([a-zA-Z0-9_-])+((\\.[a-zA-Z0-9_-]{2,}){1,2})$";
			if (!account.matches(restr)) {
				showAlertDialog(getString(R.string.common_email_invalid), mEtMobileorEmail);
				return mIsValid;
			}
			mIsValid = true;

		} else {
			// Once the SMS has been sent, only the code field is checked and the number itself is
			// not validated again.
			if(mIsSmsSent){//valid the code input
				mIsValid = validCode(mCode);
			}else{//验证手机号码
				if (account.length() != 11) {
					showAlertDialog(getString(R.string.security_bind_mobile_invalid_length), mEtMobileorEmail);
					return mIsValid;
				}
				// With matches, the whole string must fit: 11 digits starting with 1, so
				// 12345678901 passes and 22345678901 fails.
				String mobileReg = "1[0-9]{10}";
				if(!account.matches(mobileReg)){
					showAlertDialog(getString(R.string.security_bind_mobile_invalid_number), mEtMobileorEmail);
					return mIsValid;
				}
				mIsValid = true;
			}

		}
		
		return mIsValid;
	}

	/**
	 * Only checks that the code is non-empty; an empty code shows an alert and refocuses the code
	 * field.
	 */
	public boolean validCode(final EditText v) {

		boolean mvalid = false;
		Editable amp = v.getText();
		if (amp == null || amp.length() <= 0) {
			showAlertDialog(getString(R.string.security_bind_input_code), v);
			return mvalid;
		} else {
			mvalid = true;
		}

		return mvalid;
	}

    /**
     * Replaces the current selection with a newline and works only while the field has focus.
     */
    public void insertEndOfLine(final EditText edittext) {
        if (edittext.isFocused()) {
            int sStart = edittext.getSelectionStart();
            int sEnd = edittext.getSelectionEnd();
            LogUtils.d("PublishExpression", String.format("insertEndOfLine ENTER sStart = %d sEnd = %d", sStart, sEnd));
            
            Editable expression_edit = edittext.getText(); 
            
            if(expression_edit != null) {
            	ImageSpan[] localImageSpans = expression_edit.getSpans(0, expression_edit.length(),
                        ImageSpan.class);
                // Every ImageSpan in the whole text is removed first, so inline images become
                // their plain underlying text.
                for (ImageSpan imageSpan : localImageSpans) {
                    expression_edit.removeSpan(imageSpan);
                }
                // Example: in abcdefg with a selection of 3 to 5, the text becomes abc, a newline,
                // then fg, and the caret goes to 4.
                expression_edit.replace(sStart, sEnd, "\n"); //$NON-NLS-1$
                
                edittext.setText(expression_edit);
                
                try {
                	edittext.setSelection(sStart + 1);
                }
                catch (IndexOutOfBoundsException e) {
                	// If the position after the newline is out of range, the caret falls back to
                	// the start of the old selection.
                	edittext.setSelection(sStart);
                }
            }
        }
    }
    
    public void startForumActivity() {
		final Intent intent = new Intent(this, HomeActivity.class);
		// Brings an existing HomeActivity to the front and closes the screens above it instead of
		// stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
    
    /**
     * Hook for PushReceiver: return true to consume the notification and abort the broadcast; the
     * default leaves it for other receivers.
     */
    protected boolean onNotificationReceived(final PushNotification notification) {
        return false;
    }
}
