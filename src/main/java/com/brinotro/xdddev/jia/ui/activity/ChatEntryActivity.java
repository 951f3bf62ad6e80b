/*
 * Runs one chat conversation screen. It finds the conversation from intent extras: a chat id, or a
 * peer user id for a one-to-one chat that may not exist yet. Entries show through ChatEntryAdapter
 * in a pull-to-refresh list, and the list is polled every 15 seconds while the screen is resumed.
 * Text, recorded voice, gallery or camera images and videos all go through sendChatEntry, which
 * posts the entry, adopts a newly created chat id, then fetches newer entries for the completion
 * callback to append. Voice is recorded with MediaRecorder into a temp file and previewed with
 * MediaPlayer. Fields such as mChatId, mChat and recordTime are read and written by both
 * background tasks and UI callbacks.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.ChatDao;
import com.brinotro.xdddev.jia.dao.ChatEntryDao;
import com.brinotro.xdddev.jia.dao.ChatExtraDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.Chat;
import com.brinotro.xdddev.jia.entity.ChatEntry;
import com.brinotro.xdddev.jia.entity.ChatExtra;
import com.brinotro.xdddev.jia.entity.ImageEntry;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.entity.PushNotification;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.AbstractProtocol;
import com.brinotro.xdddev.jia.protocol.ChatProtocol;
import com.brinotro.xdddev.jia.protocol.ImageProtocol;
import com.brinotro.xdddev.jia.protocol.UserProtocol;
import com.brinotro.xdddev.jia.protocol.VideoProtocol;
import com.brinotro.xdddev.jia.publish_expression.Publish;
import com.brinotro.xdddev.jia.publish_expression.PublishExpression;
import com.brinotro.xdddev.jia.system.AudioManager;
import com.brinotro.xdddev.jia.system.DownloadedImageManager;
import com.brinotro.xdddev.jia.system.VideoManager;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.adapter.ChatEntryAdapter;
import com.brinotro.xdddev.jia.ui.emotion.EmotionTextWatcher;
import com.brinotro.xdddev.jia.ui.widget.AudioPlayerView;
import com.brinotro.xdddev.jia.util.AppLocationManager;
import com.brinotro.xdddev.jia.util.FileUtil;
import com.brinotro.xdddev.jia.util.ImageUtil;
import com.brinotro.xdddev.jia.util.LogUtils;
import com.brinotro.xdddev.jia.util.StorageUtil;
import com.brinotro.xdddev.jia.util.StringUtil;
import com.brinotro.xdddev.jia.util.SystemUtil;
import com.brinotro.xdddev.jia.util.UmengAnalyticsUtil;
import com.brinotro.xdddev.jia.util.UmengUpdateUtil;
import com.brinotro.xdddev.jia.util.VideoUtil;
import com.brinotro.xdddev.jia.views.CustomEntryPanel;
import com.brinotro.xdddev.jia.views.PullToRefreshListView;
import com.brinotro.xdddev.jia.views.TitleActionBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

// 对话界面
public class ChatEntryActivity extends BaseActivity
		implements MediaRecorder.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
		Publish, TitleActionBar.TitleActionBarListener {

	/**
	 * Intent extra holding the peer user id; used when no chat id exists yet, and filled from the
	 * chat in onResume for one-to-one chats opened by chat id.
	 */
	public static final String KEY_SINGLE_USER_ID = "com.brinotro.xdd.chat_entry_activity.single_user_id";

	/**
	 * Intent extra holding the chat id; when present, onResume reloads the chat from ChatDao each
	 * time and finishes the screen if the chat is gone.
	 */
	public static final String KEY_CHAT_ID = "com.brinotro.xdd.chat_entry_activity.chat_id";

	/**
	 * Intent extra for the one-to-one flag; onResume overwrites mSingleFlag from the chat type (0
	 * gives true), or forces it true when only a user id was given.
	 */
	public static final String KEY_SINGLE_FLAG = "com.brinotro.xdd.chat_entry_activity.single_flag";

	/**
	 * Bundle key that keeps isVideo across recreation, so a gallery result that arrives after the
	 * activity is rebuilt still selects the right MediaStore column.
	 */
	private static final String SAVED_BUNDLE_KEY_IS_VIDEO = "com.brinotro.xdd.chat_entry_activity.bundles.is_video";

	private static final String TAG = ChatEntryActivity.class.getSimpleName();

	/**
	 * Current profile; its clsUserId selects mClassUser, whose teachers are fetched once in
	 * onCreate.
	 */
	private Profile mProfile;

	private User mClassUser;

	/**
	 * Null until a chat exists; sendChatEntry and downloadSingleChat assign it on background
	 * threads once the server returns a one-to-one chat, and later polls then take the normal chat
	 * branch.
	 */
	private String mChatId;

	private String mSingleUserId;

	private PullToRefreshListView mListView;

	private TitleActionBar mTitleActionBar;

	/**
	 * Reply bar and recording overlay views, bound in initSwitchReplyUI and initRecordUI; most
	 * handlers below assume both have run.
	 */
	private RelativeLayout audioControlLayout;
	private RelativeLayout playLayout;
	private TextView tv_currentTime;
	private RelativeLayout recordingLayout;
	private TextView tv_playCurrentTime;
	private Button btn_record;
	private Button btn_send;
	private Button btn_cancle;
	private TextView btn_publishSend;
	private Button btn_switch;
	private Button expressBtn;
	private View mReplyCtrl;

	private RelativeLayout messageLayout;
	private View keyboardOverlay;
	private EditText mEText;
	private CustomEntryPanel mPanelView;
	private PublishExpression pubExss;

	private AudioPlayerView mAudioPlayer;

	private ImageView iv_paly;
	private TextView tv_playPreview;

	private ChatEntryAdapter mChatEntryAdapter;

	/**
	 * Character cap for the input: setExpression refuses insertions past it, and
	 * InputTextChangeWatcher shows a toast once the text reaches it.
	 */
	private final int CHAT_ENTRY_CONTENT_MAX_LIMITED = 500;

	/**
	 * Polling task posted on handler; replaced in startTimerRefreshChatEntry and removed in
	 * onPause, so at most one loop is scheduled through this field.
	 */
	private RefreshRunnable refreshRunnable;
	private MediaRecorder mRecorder;
	private MediaPlayer mediaPlayer;
	/**
	 * Seconds recorded, incremented by updateTimeTask once per second; also sent as the voice
	 * length and used to reject recordings shorter than 1 second.
	 */
	private int recordTime;
	/**
	 * Play state codes passed to ChatEntryAdapter.setPlayState; audioOnStopUI and deleteChatEntry
	 * pass the literal 3, the same value as ARG_STATE_AUDIO_STOP.
	 */
	public final int ARG_STATE_AUDIO_PLAY = 1;
	public final int ARG_STATE_AUDIO_PAUSE = 2;
	public final int ARG_STATE_AUDIO_STOP = 3;
	private AudioManager audioManager = AudioManager.getInstance();
	private String recordTempPath;
	/**
	 * Recording overlay mode: in STATE_RECORD the record button's touch handler runs; STATE_PLAY,
	 * set while a recording is previewed, makes that handler return false until send or re-record
	 * resets it.
	 */
	private final int STATE_RECORD = 1;
	private final int STATE_PLAY = 2;
	private int state = STATE_RECORD;
	private Runnable updateTimeTask;
	/**
	 * Lock around the refreshing flag, which pull-to-refresh checks before starting a backward
	 * load and load completions clear.
	 */
	private Object refreshLock = new Object();
	private Runnable updatePlayTimeTask;
	private boolean refreshing = false;
	private boolean mSingleFlag = false;
	/**
	 * Paths are handed to sendChatEntry through fields because its background task reads them only
	 * when it runs; each is set just before sendChatEntry(3) or sendChatEntry(4).
	 */
	private String mImagePath;
	private String mVideoPath;
	private String audioUrl;
	/**
	 * True while the reply bar shows the hold-to-record button instead of the text box; flipped by
	 * btn_switch.
	 */
	private Boolean isRecord = false;
	/**
	 * True until the first chatEntryRefresh completes; that first load shows a progress bar,
	 * fetches without a local since time, clears unread counts and scrolls to the bottom.
	 */
	private boolean isFirstLoad = false;
	/**
	 * Handler created with the activity on the main thread; the polling loop, record and play
	 * timers and delayed scrolls all run through it.
	 */
	private Handler handler = new Handler();
	/**
	 * Busy flag for chatEntryRefresh, set at its start and cleared in each completion, so
	 * RefreshRunnable skips a tick instead of stacking requests.
	 */
	private boolean refreshChatEntry = false;
	/**
	 * Once true, RefreshRunnable stops rescheduling itself; it is cleared only by a later
	 * successful chatEntryRefresh, for example one started by a push notification.
	 */
	private boolean refreshFail = false;
	/**
	 * Loaded chat record; while null, the settings button sends the peer user id instead of the
	 * chat id.
	 */
	private Chat mChat;
	private User mSingleUser;
	/**
	 * Whether the pending gallery pick was for a video; also overwritten from the camera screen's
	 * result flag.
	 */
	private boolean isVideo = false;
	/**
	 * Supplies cached and saved video paths for saveMedia and the video tasks.
	 */
	private VideoManager videoManager = VideoManager.getInstance();

	/**
	 * Codes telling DownloadAndSaveCompletionListener which success message and which cleanup path
	 * to use.
	 */
	private final int TYPE_PHOTO = 1;
	private final int TYPE_VIDEO = 2;

	/**
	 * Reads the extras, loads profile, class user, chat and peer, and wires the title bar, list
	 * listeners, reply bar and recording overlay; polling starts later, from onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_entry_activtiy);
		// mInitViewFail is inherited; when it is set nothing is wired here and every view field
		// stays null.
		if (!mInitViewFail) {
			Bundle extra = getIntent().getExtras();
			// Without extras there is neither a chat id nor a user id to open, so the screen
			// closes.
			if (extra == null) {
				finish();
			} else {
				mProfile = ProfileDao.getCurrent();
				mClassUser = UserDao.getUserByID(mProfile.clsUserId);
				mSingleFlag = extra.getBoolean(KEY_SINGLE_FLAG);
				mChatId = extra.getString(KEY_CHAT_ID);
				mSingleUserId = extra.getString(KEY_SINGLE_USER_ID);
				if (mChatId != null) {
					mChat = ChatDao.getChatByID(mChatId);
				}
				if (mSingleUserId != null) {
					mSingleUser = UserDao.getUserByID(mSingleUserId);
				}

				mTitleActionBar = (TitleActionBar) findViewById(R.id.chat_entry_qa_bar);
				mTitleActionBar.setTitleActionBarListener(this);
				// The title bar takes icon codes; a chat with the service user switches the start
				// icon code from 1 to 3 and drops the end (settings) icon with 0, so
				// ChatSettingActivity cannot be opened from it.
				int startIconId = 1;
				int endIconId = R.drawable.chat_setting;
				if (isSingleChatWithService()) {
					startIconId = 3;
					endIconId = 0;
				}
				curTitle = getResources().getString(R.string.chat_list_title);
				mTitleActionBar.setTitleActionBar(startIconId, getResources().getString(R.string.common_back), 0,
						curTitle, 0, null, endIconId);
				mListView = (PullToRefreshListView) findViewById(R.id.chat_entry_list);
				mListView.setPullLoadEnable(false);
				mListView.setHeaderTextString(getResources().getString(R.string.loading_label),
						getResources().getString(R.string.pull_down_load_more_label),
						getResources().getString(R.string.release_load_more_label));
				// Pulling down loads older entries: the oldest loaded entry's createAt (adapter
				// item 0) becomes the until bound, and with an empty adapter until stays null.
				mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

					@Override
					public void onRefresh() {
						// A backward load already marked in progress makes this pull a no-op.
						synchronized (refreshLock) {
							if (refreshing)
								return;
						}
						Calendar until = null;
						if (mChatEntryAdapter != null) {
							ChatEntry ce = (ChatEntry) mChatEntryAdapter.getItem(0);
							if (ce != null) {
								until = ce.createAt;
							}
						}
						chatEntryBackRefresh(until);
					}

					// Load-more is disabled above, so this only stops the indicator.
					@Override
					public void onLoadMore() {
						onLoadFinish();
					}
				});
				mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						boolean ret = true;
						// List positions are one ahead of adapter indexes (index = position - 1),
						// so position 0 and positions past the adapter count are not entries and
						// keep the default result true.
						if (position > 0 && position <= mChatEntryAdapter.getCount()) {
							int pos = position - 1;
							ChatEntry ce = (ChatEntry) mChatEntryAdapter.getItem(pos);
							if (ce == null) {
								ret = false;
							} else {
								itemLongClickHandler(ce, pos);
							}
						}
						return ret;
					}
				});
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						if (position > 0 && position <= mChatEntryAdapter.getCount()) {
							ChatEntry ce = (ChatEntry) mChatEntryAdapter.getItem(position - 1);
							if (ce != null) {
								// Type 4 entries open the video player and type 3 the photo
								// viewer; type 2 does nothing on a plain click.
								if (ce.type == 4) {
									startVideoPlayActivity(ce);
								} else if (ce.type == 3) {
									startPhotoViewActivity(ce);
								} else if (ce.type == 2) {

								}
								// unknown entry types need a newer app version
								if (ce.type == 1 || ce.type == 2
										|| ce.type == 4 || ce.type == 3
										|| ce.type == 100 || ce.type == 101
										|| ce.type == 103 || ce.type == 102) {

								} else {
									UmengUpdateUtil.update(ChatEntryActivity.this, false);
								}
							}
						}
					}
				});
				keyboardOverlay = findViewById(R.id.keyboard_temp);
				// Touching the overlay hides the soft keyboard; returning false lets the touch
				// continue to the views beneath.
				keyboardOverlay.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						InputMethodManager imm = (InputMethodManager) mEText.getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm.isActive()) {
							imm.hideSoftInputFromWindow(mEText.getWindowToken(), 0);
						}
						return false;
					}
				});
				mAudioPlayer = (AudioPlayerView) findViewById(R.id.audio_player);
				initSwitchReplyUI();
				initRecordUI();
				mChatEntryAdapter = new ChatEntryAdapter(this, this);
				mListView.setAdapter(mChatEntryAdapter);
				// Set after the adapter exists and before onResume starts polling, so the first
				// chatEntryRefresh performs the full first load.
				isFirstLoad = true;
				getClassTeachers();
			}
		}
	}

	/**
	 * Rebuilds chat state each time the screen returns, since the chat may have been renamed,
	 * deleted or created while away, then restarts polling.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (mChatId != null) {
			mChat = ChatDao.getChatByID(mChatId);
			if (mChat == null) {
				finish();
				return;
			}
			// Chat type 0 is one-to-one, so the flag from the intent is replaced by the stored
			// chat's type.
			mSingleFlag = mChat.type == 0 ? true : false;
			// Title preference: the explicit chat name, then the other participant's full name for
			// a one-to-one chat, then the chat display name.
			if (mChat.name != null && mChat.name.length() > 0) {
				curTitle = mChat.name;
			} else {
				if (mChat.type == 0) {
					User other = mChat.getOther();
					if (other != null) {
						curTitle = other.getFullName();
					}
				} else {
					curTitle = mChat.getChatDisplayName();
				}
			}
			// Fills the peer id so sending and settings have it even when the screen was opened by
			// chat id only.
			if (mSingleFlag && mSingleUserId == null) {
				mSingleUser = mChat.getOther();
				if (mSingleUser != null) {
					mSingleUserId = mSingleUser.id;
				}
			}
		} else {
			// Opened by user id only: this branch dereferences mSingleUser, so it needs the user
			// loaded in onCreate from KEY_SINGLE_USER_ID.
			mSingleFlag = true;
			curTitle = mSingleUser.getFullName();
		}
		mTitleActionBar.setMiddleText(curTitle); // 更新标题
		InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		// When the keyboard is attached to the input, the expression and attachment panels are
		// closed so they don't show together with it.
		if (imm.isActive(mEText)) {
			pubExss.hidden();
			mPanelView.hidePanel();
		}
		// Polling restarts here and stops in onPause, so the entry list refreshes only while the
		// screen is visible.
		startTimerRefreshChatEntry();
	}

	/**
	 * Fetches the teachers of the profile's class user in the background; the completion only
	 * reports failures and reads nothing from the result here.
	 */
	private void getClassTeachers() {
		if (mClassUser != null) {
			TaskUtil.TaskThread thread = TaskUtil.executeProtocol(UserProtocol.getOrgTeacherProtocol(mClassUser.id),
					new TaskUtil.ProtocolCompletion() {

				@Override
				public void onComplete(int res, XddException e) {
					if (res != 0) {
						onException(res, e, -1);
					}
				}

			});
			registerThread(thread);
		}
	}

	@Override
	protected void onPause() {
		// Playback of a list entry is paused rather than released, and the adapter is marked
		// paused.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			audioOnPause();
		}
		mAudioPlayer.hide();
		// Stops future polls; a refresh already running still completes and updates the list.
		removeRefreshChatEntry();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Player and recorder are released last; both helpers check for null, so this also works
		// when nothing was started.
		mediaPlayRelease();
		recorderRelease();
		super.onDestroy();
	}

	/**
	 * Enter inserts a line break in the input instead of its default action; messages are sent
	 * only by the send button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			insertEndOfLine(mEText);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * True when the peer is the account's secretary user (AccountDao.secretaryId); used in
	 * onCreate to hide the settings icon.
	 */
	private boolean isSingleChatWithService() {
		return mSingleUserId != null && mSingleUserId.equals(AccountDao.secretaryId);
	}

	/**
	 * Wires the reply bar: the text input, send button, expression and attachment panels, and the
	 * text/voice switch. Click, touch and focus on the input all call showSubmitAttach, so
	 * reaching the field closes both panels and raises the keyboard.
	 */
	private void initSwitchReplyUI() {
		mReplyCtrl = findViewById(R.id.message_reply);
		btn_switch = (Button) findViewById(R.id.text_voice_switch);
		messageLayout = (RelativeLayout) findViewById(R.id.text_reply);
		mEText = (EditText) findViewById(R.id.message_reply_text_input);
		mEText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSubmitAttach(true);
			}
		});
		// Returning false keeps the EditText's own cursor placement and focus handling.
		mEText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showSubmitAttach(true);
				return false;
			}
		});
		mEText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (v.isFocused()) {
					showSubmitAttach(true);
				}
			}
		});
		// EmotionTextWatcher wraps the length and line-count watcher, which gets the 500-character
		// cap.
		mEText.addTextChangedListener(new EmotionTextWatcher(mEText, new InputTextChangeWatcher(CHAT_ENTRY_CONTENT_MAX_LIMITED)));

		btn_publishSend = (TextView) findViewById(R.id.message_reply_send_button);
		btn_record = (Button) findViewById(R.id.voice_reply);
		expressBtn = (Button) findViewById(R.id.input_exp_btn);
		mPanelView = (CustomEntryPanel) findViewById(R.id.reply_chart_pannel);
		mPanelView.setPannelClictListener(new CustomEntryPanel.PannelClickListener() {

			@Override
			public void videoClickHandle() {
				enterVideoGallery();
				mPanelView.hidePanel();
			}

			@Override
			public void photoClickHandle() {
				enterImageGallery();
				mPanelView.hidePanel();
			}

			@Override
			public void emotionClickHandle() {
				showPubExssPannel();
			}

			@Override
			public void cameraClickHandle() {
				entryCamera();
				mPanelView.hidePanel();
			}

		});
		RelativeLayout action_container = (RelativeLayout) findViewById(R.id.reply_expression_container);
		pubExss = new PublishExpression(this, action_container, 2);
		// Expression button toggles between the attachment panel and the keyboard through
		// togglePannel.
		expressBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				togglePannel();
			}
		});
		// Voice mode hides the expression button and text mode shows it again; isRecord then
		// drives switchReplyUI.
		btn_switch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (expressBtn.getVisibility() == View.GONE) {
					expressBtn.setVisibility(View.VISIBLE);
				} else {
					expressBtn.setVisibility(View.GONE);
				}
				isRecord = !isRecord;
				switchReplyUI();
			}
		});
		btn_publishSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String text = mEText.getText().toString();
				// Blank or whitespace-only text is not sent; for example "   " trims to length 0.
				if (text != null && text.length() > 0 && text.trim().length() > 0) {
					sendChatEntry(1);
				}
			}
		});
		// Hold-to-record: press starts a new recording and release stops it; while a recording is
		// previewed (STATE_PLAY) the handler returns false and does nothing.
		btn_record.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = true;
				if (state == STATE_RECORD) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Playback is released first so player and recorder don't hold audio at
						// once, and list rows are reset to stopped.
						mediaPlayRelease();
						audioOnStopUI();
						recordStart();
						state = STATE_RECORD;
						break;
					case MotionEvent.ACTION_UP:
						recorderStop();
						break;
					}
				} else {
					ret = false;
				}

				return ret;
			}
		});

		// Without audio support the switch is hidden, leaving the bar in text mode.
		if (SystemUtil.isAudioSupport()) {
			btn_switch.setVisibility(View.VISIBLE);
		} else {
			btn_switch.setVisibility(View.GONE);
		}
	}

	/**
	 * Applies isRecord to the reply bar; voice mode also closes the panels and the keyboard, text
	 * mode focuses the input.
	 */
	private void switchReplyUI() {
		if (isRecord) {
			pubExss.hidden();
			mPanelView.hidePanel();

			btn_switch.setBackgroundResource(R.drawable.reply_bar_ic_text_selector);
			messageLayout.setVisibility(View.GONE);
			btn_record.setVisibility(View.VISIBLE);
			btn_record.setText(R.string.voice_record_record);
			btn_record.setTextColor(getResources().getColor(R.color.common_theme_color));
			btn_record.setBackgroundResource(R.drawable.reply_bar_button_record_normal);
			InputMethodManager imm = (InputMethodManager) mEText.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(mEText.getWindowToken(), 0);
			}
		} else {
			mEText.requestFocus();
			btn_switch.setBackgroundResource(R.drawable.publish_voice_button_selector);
			messageLayout.setVisibility(View.VISIBLE);
			btn_record.setVisibility(View.GONE);
		}
	}

	/**
	 * Wires the recording overlay, which has a recording view with a running timer and a preview
	 * view with play/pause, re-record and send.
	 */
	private void initRecordUI() {
		audioControlLayout = (RelativeLayout) findViewById(R.id.voice_record_layout);
		recordingLayout = (RelativeLayout) findViewById(R.id.voice_record_rl);
		tv_currentTime = (TextView) findViewById(R.id.voice_record_time_current);
		playLayout = (RelativeLayout) findViewById(R.id.voice_record_play_rl);
		iv_paly = (ImageView) findViewById(R.id.voice_record_play_icon);
		btn_cancle = (Button) findViewById(R.id.voice_record_play_rerecord_button);
		btn_send = (Button) findViewById(R.id.voice_record_play_send_button);
		tv_playPreview = (TextView) findViewById(R.id.voice_record_play_preview);
		tv_playCurrentTime = (TextView) findViewById(R.id.voice_record_play_time);
		audioControlLayout.setVisibility(View.GONE);
		// The overlay consumes every touch, so the list and input beneath it stay inert while
		// recording or previewing.
		audioControlLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// not trigger
				return true;
			}
		});
		// Toggles the preview player; with no player (never started, finished or released) a new
		// one is created from the temp file.
		iv_paly.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
						iv_paly.setImageResource(R.drawable.voice_play_active);
						tv_playPreview.setText(R.string.voice_play_preview);
					} else {
						mediaPlayer.start();
						iv_paly.setImageResource(R.drawable.voice_pause_active);
						tv_playPreview.setText(R.string.voice_play_pause);
					}
				} else {
					recorderPlay();
				}
			}
		});
		// Releases the preview, returns to record mode and sends as type 2 only when recordTime is
		// at least 1; the send task reads recordTime and recordTempPath when it runs.
		btn_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mediaPlayRelease();
				state = STATE_RECORD;
				audioControlLayout.setVisibility(View.GONE);
				if (recordTime >= 1) {
					sendChatEntry(2);
				}
			}
		});
		// Discards the preview; the temp file stays until the next recordStart deletes it.
		btn_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				state = STATE_RECORD;
				audioControlLayout.setVisibility(View.GONE);
				mediaPlayRelease();
			}
		});

	}

	/**
	 * Formats recordTime, in seconds, through StringUtil.stringForTimeDuration.
	 */
	private void setRecordingCurrentTimeUI(int currentTime) {
		tv_currentTime.setText(StringUtil.stringForTimeDuration(recordTime));
	}

	/**
	 * Switches to the recording view and starts a one-second tick; the tick reschedules itself
	 * only while mRecorder exists, and recorderRelease nulls the recorder and removes the
	 * callback.
	 */
	private void setRecordingUI() {
		btn_record.setText(R.string.voice_record_release);
		btn_record.setTextColor(getResources().getColor(R.color.white));
		btn_record.setBackgroundResource(R.drawable.reply_bar_button_record_pressed);

		audioControlLayout.setVisibility(View.VISIBLE);
		playLayout.setVisibility(View.GONE);
		recordingLayout.setVisibility(View.VISIBLE);
		// handling current timer
		recordTime = 0;
		setRecordingCurrentTimeUI(recordTime);
		// An old tick is removed first so two loops can't increment recordTime twice per second.
		if (updateTimeTask != null) {
			handler.removeCallbacks(updateTimeTask);
			updateTimeTask = null;
		}
		if (updateTimeTask == null) {
			updateTimeTask = new Runnable() {
				@Override
				public void run() {
					if (mRecorder != null) {
						recordTime++;
						setRecordingCurrentTimeUI(recordTime);
						handler.postDelayed(updateTimeTask, 1000L);
					}
				}
			};
		}
		handler.postDelayed(updateTimeTask, 1000L);
	}

	/**
	 * Restores the idle record button and hides the overlay after recorder setup or stop fails.
	 */
	private void setRecordFailUI() {
		btn_record.setText(R.string.voice_record_record);
		btn_record.setTextColor(getResources().getColor(R.color.common_theme_color));
		btn_record.setBackgroundResource(R.drawable.reply_bar_button_record_normal);
		audioControlLayout.setVisibility(View.GONE);
	}

	/**
	 * After a successful stop, a recording under 1 second (recordTime 0) is dropped with a toast;
	 * otherwise the overlay switches to preview and shows the total length.
	 */
	private void setRecordStopUI() {
		btn_record.setText(R.string.voice_record_record);
		btn_record.setTextColor(getResources().getColor(R.color.common_theme_color));
		btn_record.setBackgroundResource(R.drawable.reply_bar_button_record_normal);
		if (recordTime < 1) {
			state = STATE_RECORD;
			audioControlLayout.setVisibility(View.GONE);
			activityToast.show(R.string.voice_record_too_short, Toast.LENGTH_LONG);
		} else {
			recordingLayout.setVisibility(View.GONE);
			playLayout.setVisibility(View.VISIBLE);

			tv_playCurrentTime.setText(StringUtil.stringForTimeDuration(recordTime));
			tv_playPreview.setText(R.string.voice_play_preview);
			iv_paly.setImageResource(R.drawable.voice_play_active);
		}
	}

	/**
	 * Builds the long-press menu from a resource array chosen by type: 1 text, 2 voice, 3 and 4
	 * media; any other type gets no menu.
	 */
	private void itemLongClickHandler(ChatEntry ce, int pos) {
		// Any playback is released before the dialog opens.
		mediaPlayRelease();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.note_detail_choose_way);
		boolean isSelftChatEntry = ce.userId.equals(AccountDao.getCurrentUserId());
		CharSequence[] menu = null;
		if (ce.type == 1) {
			menu = getResources().getTextArray(R.array.chat_entry_long_click_menu);
		} else if (ce.type == 2) {
			menu = getResources().getTextArray(R.array.chat_entry_long_click_delete_menu);
		} else if (ce.type == 4 || ce.type == 3) {
			menu = getResources().getTextArray(R.array.chat_entry_long_click_del_save_menu);
		} else {
			return;
		}
		// longClickMenuListener repeats this ownership test to map the shortened menu's indexes
		// back to actions; when only one item remains, no dialog is shown.
		if (!isSelftChatEntry) {
			// others' entries cannot be deleted, so drop the first item
			List<CharSequence> menuList = new ArrayList<CharSequence>(Arrays.asList(menu));
			menuList.remove(0);
			if (menuList.size() == 1) {
				return;
			} else {
				menu = new CharSequence[menuList.size()];
				for (int i = 0; i < menuList.size(); i++) {
					menu[i] = menuList.get(i);
				}
			}
		}
		builder.setItems(menu, new longClickMenuListener(ce));
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Menu action other than delete: copies type 1 text, saves type 3 and 4 media, and for other
	 * types only resets the play state.
	 */
	private void handleChatEntryMenu(ChatEntry ce) {
		if (ce.type == 1) {
			try {

				// Uses android.text.ClipboardManager through the application context; any
				// exception shows the copy-failed toast.
				ClipboardManager cb = (ClipboardManager) XddApp.context.getSystemService(Context.CLIPBOARD_SERVICE);
				if (cb != null) {
					cb.setText(ce.content);
				}
			} catch (Exception e) {
				activityToast.show(R.string.copy_to_clipboard_fail, Toast.LENGTH_SHORT);
			}
		} else if (ce.type == 4 || ce.type == 3) {
			saveMedia(ce.type, ce.content);
		} else {
			audioOnStopUI();
		}
	}

	/**
	 * Deletes on the server, then on result 0 or 404 removes the entry from the local store and
	 * from the adapter list when it is still there; other results reset play state and report the
	 * error.
	 */
	private void deleteChatEntry(final ChatEntry ce) {
		if (ce != null) {
			ChatProtocol protocol = ChatProtocol.deleteChatEntry(ce.chatId, ce.id);
			TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {

				@Override
				public void onComplete(int res, XddException e) {
					closeProgressBar();
					if (res == 0 || res == 404) {
						ChatEntryDao.deleteChatEntryById(ce.id);
						// The entry is looked up by id rather than by the long-press position,
						// since the list may have been refreshed while the request ran.
						int position = mChatEntryAdapter.getItemPosition(ce.id);
						if (position >= 0 && position < mChatEntryAdapter.chatEntryList.size()) {
							// Deleting a voice entry resets the play state (3) before the row is
							// removed.
							if (ce.type == 2) {
								mChatEntryAdapter.setPlayState(3, 0);
							}
							mChatEntryAdapter.chatEntryList.remove(position);
							mChatEntryAdapter.notifyDataSetChanged();
						}
					} else {
						audioOnStopUI();
						onException(res, e, -1);
					}
				}
			});
			registerThread(thread);
			startProgressBar(R.string.processing_delete, thread);
		}
	}

	/**
	 * For a one-to-one chat opened by user id: asks the server for the single chat with that user
	 * and adopts its id, so later polls take the normal chatEntryRefresh branch. The busy flag is
	 * cleared whatever the result, and the title updates only when mChat was found.
	 */
	private void downloadSingleChat() {
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {

			@Override
			public void execute() throws Exception {
				ChatProtocol protocol = ChatProtocol.getChatSingleDetail(mSingleUserId);
				protocol.execute();
				mChatId = protocol.getChatId();
				if (mChatId != null) {
					mChat = ChatDao.getChatByID(mChatId);
				}
			}
		}, new TaskUtil.ProtocolCompletion() {

			@Override
			public void onComplete(int res, XddException e) {
				setRefreshChatEntry(false);
				if (mChat != null) {
					curTitle = mChat.getChatDisplayName();
					mTitleActionBar.setMiddleText(curTitle); // 更新标题
				}
			}
		});
		registerThread(thread);
	}

	/**
	 * Fetches newer entries. It marks the refresh busy, then either resolves the single chat or
	 * requests up to 30 entries after the newest stored one (no bound on the first load). On
	 * success it appends from the local store the entries newer than the adapter's last item.
	 */
	private void chatEntryRefresh() {
		setRefreshChatEntry(true);
		if (mChatId == null) {
			if (mSingleUserId != null) {
				downloadSingleChat();
			}
		} else {
			TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {

				@Override
				public void execute() throws Exception {
					Calendar cal = null;
					// On the first load cal stays null and isFirstLoad is passed on, so the
					// request isn't bounded by the local store.
					if (isFirstLoad == false) {
						ChatEntry ce = ChatEntryDao.getLastChatEntryByChatId(mChatId);
						if (ce != null) {
							cal = ce.createAt;
						}
					}
					ChatProtocol protocol = ChatProtocol.getChatEntryList(mChatId, 30,
							cal, null, isFirstLoad);
					protocol.execute();

				}
			}, new TaskUtil.ProtocolCompletion() {

				@Override
				public void onComplete(int res, XddException e) {
					setRefreshChatEntry(false);
					if (isFirstLoad) {
						closeProgressBar();
						if (mChatId != null) {
							// Opening the chat sets unread to 0 on both of its ChatExtra records
							// (kinds 1 and 2); this runs once, on the first load, whatever the
							// result.
							ChatExtra ce = ChatExtraDao.getChatExtraByChatId(mChatId, 1);
							if (ce != null) {
								ce.unread = 0;
								ChatExtraDao.updateChatExtra(ce);
							}
							ChatExtra ce1 = ChatExtraDao.getChatExtraByChatId(mChatId, 2);
							if (ce1 != null) {
								ce1.unread = 0;
								ChatExtraDao.updateChatExtra(ce1);
							}
						}
					}
					if (res == 0) {
						setRefreshFailFlag(false);
						Calendar cal = null;
						// The newest loaded entry's createAt is the since bound, so only later
						// entries are added; an empty adapter loads with cal null.
						if (mChatEntryAdapter != null) {
							int size = mChatEntryAdapter.getCount();
							if (size > 0) {
								ChatEntry lastEntry = (ChatEntry) mChatEntryAdapter.getItem(size - 1);
								cal = lastEntry.createAt;
							}
							mChatEntryAdapter.loadChatEntrys(mChatId, cal, null);
							mChatEntryAdapter.notifyDataSetChanged();
						}
						synchronized (refreshLock) {
							refreshing = false;
						}
						onLoadFinish();
						// Auto-scroll happens only on the first load or when the user was already
						// at the bottom; for example, with 20 list rows a last visible position of
						// 18 counts as the bottom and the selection moves to row 19.
						if (isFirstLoad || mListView.getLastVisiblePosition() == mListView.getCount() - 2) {
							mListView.setSelection(mListView.getCount() - 1);
						}
					} else if (res != 403 && res != 50000) {
						setRefreshFailFlag(true);
						onException(res, e, -1);
					}
					// Cleared whatever the outcome, so a failed first load is not retried as a
					// first load.
					isFirstLoad = false;
				}
			});
			registerThread(thread);
			// Only the first load shows a progress bar; periodic polls run without one.
			if (isFirstLoad) {
				startProgressBar(R.string.processing_refresh, thread);
			}
		}
	}

	/**
	 * Loads up to 30 entries older than until from the server, then prepends from the local store
	 * those older than the current first item. With no chat id yet it only stops the indicator.
	 */
	private void chatEntryBackRefresh(final Calendar until) {
		if (mChatId == null) {
			onLoadFinish();
		} else {
			ChatProtocol protocol = ChatProtocol.getChatEntryList(mChatId, 30, null,
					until, false);
			TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {

				@Override
				public void onComplete(int res, XddException e) {
					closeProgressBar();
					if (res == 0) {
						// until is read again from the adapter because the list may have changed
						// while the request ran.
						Calendar until = null;
						if (mChatEntryAdapter != null) {
							ChatEntry ce = (ChatEntry) mChatEntryAdapter.getItem(0);
							if (ce != null) {
								until = ce.createAt;
							}
							int addCount = 0;
							if (until != null) {
								addCount = mChatEntryAdapter.loadChatEntrys(mChatId, null, until);
							} else {
								addCount = mChatEntryAdapter.loadChatEntrys(mChatId, null, null);
							}
							mChatEntryAdapter.notifyDataSetChanged();
							// Keeps the view near where the user was: after 12 older entries are
							// added the selection moves to index 11, the last of the new block.
							if (addCount > 0) {
								mListView.setSelection(addCount - 1);
							}
						}
						onLoadFinish();
						synchronized (refreshLock) {
							refreshing = false;
						}
					} else {
						onException(res, e, -1);
					}
					onLoadFinish();
				}
			});
			registerThread(thread);
		}
	}

	/**
	 * The null check covers calls made before the list is bound.
	 */
	private void onLoadFinish() {
		if (mListView != null) {
			mListView.stopRefresh();
			mListView.stopLoadMore();
		}
	}

	/**
	 * Tells the adapter playback stopped (state 3, time 0) and redraws the list.
	 */
	private void audioOnStopUI() {
		if (mChatEntryAdapter != null) {
			mChatEntryAdapter.setPlayState(3, 0);
			mChatEntryAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Dereferences mediaPlayer, so callers must have a player; onPause calls it only while one is
	 * playing.
	 */
	private void audioOnPause() {
		if (mChatEntryAdapter != null) {
			mediaPlayer.pause();
			mChatEntryAdapter.setPlayState(ARG_STATE_AUDIO_PAUSE, 0);
			mChatEntryAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Marks the adapter playing and starts a per-second task that pushes the remaining whole
	 * seconds; the task stops rescheduling once the player stops playing or is released.
	 */
	private void audioOnPlay() {
		mChatEntryAdapter.setPlayState(ARG_STATE_AUDIO_PLAY, 0);

		if (updatePlayTimeTask != null) {
			handler.removeCallbacks(updatePlayTimeTask);
			updatePlayTimeTask = null;
		}
		if (updatePlayTimeTask == null) {
			updatePlayTimeTask = new Runnable() {
				@Override
				public void run() {
					if (mediaPlayer != null && mediaPlayer.isPlaying()) {
						// For example, a duration of 9500 ms at position 2300 ms gives 7200 / 1000
						// = 7 seconds remaining.
						int time = (mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()) / 1000;
						mChatEntryAdapter.setPlayState(ARG_STATE_AUDIO_PLAY, time);
						mChatEntryAdapter.notifyDataSetChanged();
						handler.postDelayed(updatePlayTimeTask, 1000L);
						LogUtils.e("MESSAGE_REFRESH", "time " + time);
					}
				}
			};
		}
		handler.post(updatePlayTimeTask);
		mChatEntryAdapter.notifyDataSetChanged();
	}

	/**
	 * Discards any previous player and starts a new one from the path or URL string; a null or
	 * empty string only discards. MediaPlayer.create returns null when the source can't be opened,
	 * which leads to the play-failed toast.
	 */
	private void mediaPlayNewStart(String audioPathString) {
		mediaPlayReset();
		if (audioPathString != null && audioPathString.length() > 0) {
			Uri uri = Uri.parse(audioPathString);
			mediaPlayer = MediaPlayer.create(this, uri);
			if (mediaPlayer != null) {
				mediaPlayer.setOnErrorListener(this);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.start();
				audioOnPlay();
			} else {
				activityToast.show(R.string.voice_play_fail, Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * Plays url through mAudioPlayer, a separate path from mediaPlayer, and attaches a listener
	 * bound to the given timer text and control icon with len and the play and pause drawables.
	 */
	public void audioOnClickHandle(String url, int len, TextView txtTimer, ImageView btnControl) {
		mAudioPlayer.playUrl(this, url);
		mAudioPlayer.setPlayStateChangeListener(
				new AudioPlayerView.OnPlayerStateChangeListener(txtTimer,
						btnControl, len, R.drawable.voice_play_active, R.drawable.voice_pause_active));
	}

	/**
	 * Needs external media mounted. It deletes any earlier temp file, then records AMR-NB from the
	 * microphone into it. MediaRecorder needs this order (source, format, encoder, output file,
	 * prepare, start), and any exception restores the idle UI with a toast.
	 */
	private void recordStart() {
		if (!StorageUtil.isExtMediaMounted()) {
			activityToast.show(R.string.voice_record_no_sd, Toast.LENGTH_LONG);
			return;
		}
		// The temp file is deleted before use so a leftover earlier recording isn't picked up.
		File fPath = new File(AudioManager.getInstance().getTempFilePath(null));
		if (fPath != null && fPath.exists()) {
			fPath.delete();
		}
		try {
			// Kept for the preview in recorderPlay and for sending as type 2 in sendChatEntry.
			recordTempPath = fPath.getAbsolutePath();
			if (mRecorder == null)
				mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(fPath.getAbsolutePath());
			// Reaching either limit fires onInfo, which stops the recording.
			mRecorder.setMaxDuration(723000000);
			mRecorder.setMaxFileSize(10485760L);
			mRecorder.setOnInfoListener(this);
			mRecorder.prepare();
			mRecorder.start();
			setRecordingUI();
		} catch (IOException e) {
			activityToast.show(R.string.voice_record_fail, Toast.LENGTH_LONG);
			setRecordFailUI();
		} catch (RuntimeException r) {
			activityToast.show(R.string.voice_record_fail, Toast.LENGTH_LONG);
			setRecordFailUI();
		} catch (Exception s) {
			activityToast.show(R.string.voice_record_fail, Toast.LENGTH_LONG);
			setRecordFailUI();
		}
	}

	/**
	 * Stops and releases the recorder, then shows the preview or the too-short toast.
	 * MediaRecorder.stop throws RuntimeException when no valid data was captured; in that case the
	 * recorder is still released and the fail UI shown.
	 */
	private void recorderStop() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
				recorderRelease();
				setRecordStopUI();
			} catch (RuntimeException e) {
				// recording too short
				activityToast.show(R.string.voice_record_fail, Toast.LENGTH_LONG);
				e.printStackTrace();
				recorderRelease();
				setRecordFailUI();
			}
		}
	}

	/**
	 * Releases the recorder and cancels the record tick; the null check lets it run again, for
	 * example stop followed by onDestroy.
	 */
	private void recorderRelease() {
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
			if (updateTimeTask != null) {
				handler.removeCallbacks(updateTimeTask);
				updateTimeTask = null;
			}
		}
	}

	/**
	 * Auto-stops on the max-duration or max-size event. recordTime is overwritten after
	 * recorderStop has already shown the preview, so the preview label keeps the counted seconds
	 * while a later send uses the overwritten value.
	 */
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		if (mr != null && (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
				|| what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)) {
			if (mRecorder != null) {
				recorderStop();
				if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
					recordTime = 723000;
			}
		}
	}

	/**
	 * Shows the pause icon and starts a per-second countdown on the preview label. Unlike the task
	 * in audioOnPlay, it keeps rescheduling while the player exists, even when paused;
	 * mediaPlayRelease cancels it.
	 */
	private void recorderPlayUI() {
		iv_paly.setImageResource(R.drawable.voice_pause_active);
		tv_playPreview.setText(R.string.voice_play_pause);
		if (updatePlayTimeTask != null) {
			handler.removeCallbacks(updatePlayTimeTask);
			updatePlayTimeTask = null;
		}
		updatePlayTimeTask = new Runnable() {
			@Override
			public void run() {
				if (mediaPlayer != null) {
					int remainingSeconds = (mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()) / 1000;
					tv_playCurrentTime.setText(StringUtil.stringForTimeDuration(remainingSeconds));
					handler.postDelayed(updatePlayTimeTask, 1000L);
				}
			}
		};
		handler.post(updatePlayTimeTask);
	}

	/**
	 * Plays the temp recording for preview and enters STATE_PLAY, which disables the record button
	 * until send or re-record resets state.
	 */
	private void recorderPlay() {
		Uri uri = Uri.parse(recordTempPath);
		mediaPlayReset();
		mediaPlayer = MediaPlayer.create(this, uri);
		if (mediaPlayer != null) {
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.start();
			state = STATE_PLAY;
			recorderPlayUI();
		} else {
			activityToast.show(R.string.voice_play_fail, Toast.LENGTH_LONG);
		}

	}

	/**
	 * Resets and releases without stopping, just before a new player is created;
	 * updatePlayTimeTask is left scheduled and is replaced by the caller's next audioOnPlay or
	 * recorderPlayUI.
	 */
	private void mediaPlayReset() {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Stops if playing and releases; if a time task existed it is cancelled and the preview label
	 * goes back to the full recording length.
	 */
	private void mediaPlayRelease() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
			if (updatePlayTimeTask != null) {
				handler.removeCallbacks(updatePlayTimeTask);
				updatePlayTimeTask = null;
				tv_playCurrentTime.setText(StringUtil.stringForTimeDuration(recordTime));
			}
		}
	}

	/**
	 * Fires for both preview and list playback; it releases the player and returns the adapter
	 * rows and the preview controls to idle.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		mediaPlayRelease();
		audioOnStopUI();

		if (iv_paly != null && tv_playPreview != null) {
			iv_paly.setImageResource(R.drawable.voice_play_active);
			tv_playPreview.setText(R.string.voice_play_preview);
		}
	}

	/**
	 * Returning false makes MediaPlayer call onCompletion after the error, which releases the
	 * player.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		LogUtils.e("onError", "onError!!!!!!!!!");
		return false;
	}

	/**
	 * Sends one entry of the given type: 1 is text from mEText, 2 is voice from recordTempPath
	 * with recordTime, 3 is an image from mImagePath, 4 is a video from mVideoPath. The location
	 * is attached when the profile enables it. After sending, the task adopts a newly created
	 * one-to-one chat id and fetches entries newer than the newest stored one, so the completion
	 * can append them.
	 */
	private void sendChatEntry(final int chatEntryType) {
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {

			@Override
			public void execute() throws Exception {
				String loc = null;
				Profile profile = ProfileDao.getCurrent();
				if (profile != null && profile.lbs) {
					loc = AppLocationManager.getInstance().place;
				}
				// 0 marks a one-to-one send and 1 a group send, the same value onResume reads as
				// chat type 0.
				int chatType = mSingleFlag ? 0 : 1;
				String content = null;
				String filePath = null;
				int voiceLen = 0;
				if (chatEntryType == 1) {
					// mEText is read on the background thread when the task runs, not when send
					// was pressed.
					content = mEText.getText().toString();
				} else if (chatEntryType == 2) {
					filePath = recordTempPath;
					voiceLen = recordTime;
				} else if (chatEntryType == 3) {
					filePath = mImagePath;
				} else if (chatEntryType == 4) {
					filePath = mVideoPath;
				}

				ChatProtocol chatProtocol = ChatProtocol.sendChatEntry(chatType, chatEntryType, mChatId, content,
						filePath, loc, voiceLen, mSingleUserId);
				chatProtocol.execute();

				// In a screen opened by user id only, the first send returns the new chat id,
				// which also makes later polls use the normal chat branch.
				if (mChatId == null && mSingleFlag) {
					// 创建单聊
					mChatId = chatProtocol.getChatId();
					if (mChatId != null) {
						mChat = ChatDao.getChatByID(mChatId);
					}
				}
				// The since bound comes from the local store, so the follow-up fetch asks only for
				// entries after the newest one already stored.
				ChatEntry lastChatEntry = ChatEntryDao.getLastChatEntryByChatId(mChatId);
				Calendar since = null;
				if (lastChatEntry != null) {
					since = lastChatEntry.createAt;
				}
				ChatProtocol clusterProtocol = ChatProtocol.getChatEntryList(mChatId,
						30, since, null, false);
				clusterProtocol.execute();
			}
		}, new TaskUtil.ProtocolCompletion() {

			@Override
			public void onComplete(int res, XddException e) {
				closeProgressBar();
				// On success the input is cleared even after a voice or media send, and the list
				// scrolls to the end.
				if (res == 0) {
					int size = mChatEntryAdapter.getCount();
					Calendar since = null;
					if (size > 0) {
						ChatEntry lastEntry = (ChatEntry) mChatEntryAdapter.getItem(size - 1);
						since = lastEntry.createAt;
					}
					mChatEntryAdapter.loadChatEntrys(mChatId, since, null);
					mChatEntryAdapter.notifyDataSetChanged();
					mEText.setText("");
					mListView.setSelection(mListView.getCount() - 1);
				} else if (res == 403) {
					activityToast.show(R.string.chat_entry_send_forbidden, Toast.LENGTH_LONG);
				} else {
					activityToast.show(R.string.chat_entry_send_fail, Toast.LENGTH_LONG);
				}
			}
		});
		registerThread(thread);
		startProgressBar(R.string.processing_send, thread);
	}

	/**
	 * Inserts an expression's text at the cursor if the total stays within 500 characters;
	 * otherwise nothing is inserted. For type 5 the text after its first two characters is a hex
	 * code point turned into one character, and a code point above FFFF becomes two UTF-16 chars,
	 * which is why length is read again.
	 */
	@Override
	public void setExpression(String text, int resourceid, int expressionType) {
		StringBuffer messageText = new StringBuffer(mEText.getText().toString());
		int lengthTotal = messageText.length();
		if (text == null)
			return;
		int length = text.length();
		if (length >= 1) {
			if (expressionType == 5) {
				// text holds a hex code point after a two-character prefix
				int[] code = { Integer.parseInt(text.substring(2, text.length()), 16) };
				text = new String(code, 0, 1);
			}
			length = text.length();
			// For example, 499 characters plus a 2-char expression makes 501 and is refused.
			if (length + lengthTotal <= CHAT_ENTRY_CONTENT_MAX_LIMITED) {
				int currentSelection = mEText.getSelectionEnd();
				messageText.insert(currentSelection, text);
				mEText.setText(messageText);
				// The cursor moves past the inserted text, for example from 10 to 12 after a
				// 2-char insertion.
				currentSelection += length;
				mEText.setSelection(currentSelection);
			}
		}
	}

	/**
	 * Appends and puts the cursor backward characters before the end; appending "[]" with backward
	 * 1 leaves the cursor between the brackets.
	 */
	@Override
	public void setText(CharSequence text, int backward) {
		mEText.append(text);
		mEText.setSelection(mEText.getText().length() - backward);
	}

	/**
	 * Requests the keyboard for the input, then after 500 ms scrolls to the last row so the newest
	 * entry stays visible above the keyboard.
	 */
	@Override
	public void showsoftinput() {
		InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (manager != null) {
			if (manager.showSoftInput(mEText, InputMethodManager.SHOW_IMPLICIT)) {

			}
		}
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mListView.setSelection(mListView.getCount() - 1);

			}
		}, 500);
	}

	/**
	 * Text-entry mode: closes the expression and attachment panels and raises the keyboard.
	 */
	@Override
	public void showSubmitAttach(boolean isShowInputMethod) {
		pubExss.hidden();
		mPanelView.hidePanel();
		showsoftinput();
	}

	// 隐藏软键盘并显示附加功能面板
	public void hideSubmitAttach() {
		// Any NullPointerException here is reported through UmengAnalyticsUtil instead of being
		// thrown.
		try {
			InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			View docView = getWindow().getDecorView();
			if (docView != null) {
				m.hideSoftInputFromWindow(docView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			showEntryPannel(); // 显示其他各种按钮
		} catch (NullPointerException e) {
			UmengAnalyticsUtil.errorReport(e);
		}
	}

	/**
	 * 显示各种附加功能按钮界面，拍照，图片等等
	 */
	private void showEntryPannel() {
		// The delayed scroll lets the panel appear before the list jumps to its last row.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mListView.setSelection(mListView.getCount() - 1);
			}
		}, 500);
		mPanelView.showPanne();
	}

	/**
	 * 显示表情面板
	 */
	private void showPubExssPannel() {
		// Acts only when the expression panel is hidden; the attachment panel is closed so only
		// one panel shows.
		if (pubExss.getVisibility() == View.GONE) {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mListView.setSelection(mListView.getCount() - 1);
				}
			}, 500);
			if (mPanelView.isShown()) {
				mPanelView.hidePanel();
			}
			pubExss.show();

		}
	}

	/**
	 * 显示/隐藏 被提交的面板
	 */
	private void togglePannel() {
		// With neither panel showing, the keyboard is hidden and the attachment panel opened; with
		// either one showing, both close and the keyboard returns.
		int expVisibility = pubExss.getVisibility();
		if (expVisibility != View.VISIBLE && !mPanelView.isShown()) {
			hideSubmitAttach();
		} else {
			showSubmitAttach(true);
		}
	}

	private void setRefreshFailFlag(Boolean result) {
		refreshFail = result;
	}

	private Boolean getRefreshFailFlag() {
		return refreshFail;
	}

	/**
	 * Busy flag for chatEntryRefresh, set at its start and cleared in every completion.
	 */
	private void setRefreshChatEntry(Boolean result) {
		refreshChatEntry = result;
	}

	private Boolean getRefreshChatEntry() {
		return refreshChatEntry;
	}

	/**
	 * Any pending poll is replaced, so repeated onResume calls don't start parallel loops; the
	 * first run is immediate.
	 */
	private void startTimerRefreshChatEntry() {
		if (refreshRunnable != null) {
			handler.removeCallbacks(refreshRunnable);
			refreshRunnable = null;
		}
		refreshRunnable = new RefreshRunnable();
		handler.post(refreshRunnable);
	}

	private void removeRefreshChatEntry() {
		if (refreshRunnable != null) {
			handler.removeCallbacks(refreshRunnable);
			refreshRunnable = null;
			LogUtils.d(TAG, "removeRefreshChatEntry");
		}
	}

	/**
	 * Left acts as back. Right opens chat settings with the chat id, or with the peer user id
	 * while no chat is loaded, plus a flag saying which one was sent; request code 33 returns to
	 * onActivityResult.
	 */
	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
		switch (clicked) {
		case LEFT:
			onBackPressed();
			break;
		case RIGHT:
			Intent intent = new Intent(this, ChatSettingActivity.class);
			if (mChat == null) {
				intent.putExtra("com.brinotro.xdddev.jia.String", mSingleUserId);
				intent.putExtra("com.brinotro.xdddev.jia.flag", true);
			} else {
				intent.putExtra("com.brinotro.xdddev.jia.String", mChatId);
				intent.putExtra("com.brinotro.xdddev.jia.flag", false);
			}
			startActivityForResultWithTitle(intent, 33, curTitle);
			break;
		default:
			break;
		}
	}

	/**
	 * isVideo is set before picking so onActivityResult reads the matching MediaStore column;
	 * images and videos share request code 20.
	 */
	private void enterImageGallery() {
		isVideo = false;
		Intent i = new Intent(Intent.ACTION_PICK);
		i.setType("image/*");
		Intent wrapperIntent = Intent.createChooser(i, null);
		startActivityForResult(wrapperIntent, 20);
	}

	private void enterVideoGallery() {
		isVideo = true;
		Intent i = new Intent(Intent.ACTION_PICK);
		i.setType("video/*");
		Intent wrapperIntent = Intent.createChooser(i, null);
		startActivityForResult(wrapperIntent, 20);
	}

	/**
	 * Opens ImageChooseActivity with request 21; its result carries a path or an image JSON plus a
	 * flag saying whether a video was captured.
	 */
	private void entryCamera() {
		isVideo = false;
		Intent intent = new Intent(this, ImageChooseActivity.class);
		intent.putExtra("com.brinotro.xdddev.jia.Type", 40);
		intent.putExtra("com.brinotro.xdddev.camera_activity.length_limitation", 2);
		intent.putExtra("com.brinotro.xdddev.jia.flag", false);
		startActivityForResultWithTitle(intent, 21, curTitle, curTitlePicId);
	}

	/**
	 * Routes picker results: 20 is the gallery, 21 the camera screen, 25 the filtered image, 33
	 * chat settings; anything other than RESULT_OK is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 20:
				if (data != null && (data.getData() != null)) {
					String columnName = null;
					if (isVideo) {
						columnName = MediaStore.Video.Media.DATA;
					} else {
						columnName = MediaStore.Images.Media.DATA;
					}
					// Fallback path taken from the URI itself, kept when the MediaStore query
					// gives no cursor or throws.
					String path = data.getData().getPath();

					Uri actualImage = data.getData();

					String[] proj = { columnName };
					Cursor actualImageCursor = null;
					try {
						// managedQuery leaves closing the cursor to the activity.
						actualImageCursor = managedQuery(actualImage, proj, null, null, null);
						if (actualImageCursor != null) {
							int actual_image_column_index = actualImageCursor.getColumnIndexOrThrow(columnName);
							actualImageCursor.moveToFirst();
							path = actualImageCursor.getString(actual_image_column_index);
						}
					} catch (Exception e) {

					}
					if (isVideo) {
						File file = new File(path);
						// Videos over 30 MiB (31457280 bytes) are refused; a 40 MiB file only gets
						// the too-large toast.
						if (file.length() > 1024 * 1024 * 30) {
							Toast.makeText(this, R.string.upload_video_too_large, Toast.LENGTH_LONG).show();
						} else {
							mVideoPath = path;
							sendChatEntry(4);
						}
					} else {
						// Images go through FilterImageActivity first; its result comes back with
						// code 25 and is sent there.
						filterImage(requestCode, path);
					}
				} else {
					Toast.makeText(this, R.string.cannot_loading_picture, Toast.LENGTH_LONG).show();
				}
				break;
			case 21:
				if (data != null) {
					String result = data.getStringExtra("com.brinotro.xdddev.jia.String");
					isVideo = data.getBooleanExtra("com.brinotro.xdddev.jia.flag", false);
					int type_key = data.getIntExtra("com.brinotro.xdddev.jia.Type", -1);
					// Only results tagged with type 40, the value entryCamera passed in, are sent.
					if (result != null && result.length() > 0 && type_key == 40) {
						if (isVideo) {
							mVideoPath = result;
							sendChatEntry(4);
						} else {
							mImagePath = result;
							// The camera result is the JSON of an ImageEntry; only its actualPath
							// is sent.
							ImageEntry ie = ImageEntry.fromJson(mImagePath);
							mImagePath = ie.actualPath;
							sendChatEntry(3);
						}
					}
				}
				break;
			case 25:
				if (data != null) {
					mImagePath = data.getStringExtra("com.brinotro.xdddev.jia.String");
					ImageEntry ie = ImageEntry.fromJson(mImagePath);
					mImagePath = ie.actualPath;
					sendChatEntry(3);
				}
				break;
			case 33:
				if (data != null) {
					String result = data.getStringExtra("com.brinotro.xdddev.jia.String");
					if (result != null) {
						// The settings screen returns "close" to end this chat screen; any other
						// string replaces mChatId.
						if (result.equals("close")) {
							finish();
						} else {
							mChatId = data.getStringExtra("com.brinotro.xdddev.jia.String");
						}
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/** 过滤给定路径的照片 */
	private void filterImage(int requestCode, String imagePath) {
		if (imagePath != null) {
			Intent it = new Intent(this, FilterImageActivity.class);
			it.putExtra("image_path", imagePath);
			it.putExtra("image_source", requestCode);
			startActivityForResult(it, 25);
		}
	}

	/**
	 * Only isVideo is saved, because it must survive the round trip to the gallery picker; the
	 * other pending paths are set when results arrive.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			outState.putBoolean(SAVED_BUNDLE_KEY_IS_VIDEO, isVideo);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			isVideo = savedInstanceState.getBoolean(SAVED_BUNDLE_KEY_IS_VIDEO);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Shows a toast when the input reaches maxLength and, while the box grows up to three lines,
	 * scrolls the list to the end after each line-count change so the last entry stays above the
	 * taller bar.
	 */
	private class InputTextChangeWatcher implements TextWatcher {
		private int prevLineCount = 1;
		private final int MAX_LINE_COUNT = 3;

		int maxLength = -1;

		public InputTextChangeWatcher(int max_length) {
			this.maxLength = max_length;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			int length = s.toString().length();
			// A maxLength of 0 or less turns the warning off; at 500 the toast repeats on each
			// edit while the length stays 500 or more.
			if (maxLength > 0 && length >= maxLength) {
				activityToast.show(R.string.common_input_reach_limit, Toast.LENGTH_LONG);
			}

			// 显示最后一行
			int cur = mEText.getLineCount();
			// Line changes past three don't scroll; going from 3 to 4 lines leaves prevLineCount
			// at 3, and returning to 3 then matches it.
			if (cur <= MAX_LINE_COUNT) {
				if (cur != prevLineCount) {
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							mListView.setSelection(mListView.getCount() - 1);
						}
					}, 500);
					prevLineCount = cur;
				}
			}
		}

	}

	/**
	 * Polling loop: every 15 seconds it starts chatEntryRefresh unless one is still running, and
	 * it stops rescheduling once refreshFail is set.
	 */
	private class RefreshRunnable implements Runnable {

		@Override
		public void run() {
			if (getRefreshFailFlag() == false) {
				Boolean flag = getRefreshChatEntry();
				if (flag == false) {
					chatEntryRefresh();
				}
				handler.postDelayed(this, 15000L);
			} else {
				LogUtils.d(TAG, "RefreshChatEntryRunnable:fail to refreash chatEntry");
			}
		}

	}
	
	/**
	 * Maps a chosen index back to an action, allowing for the first item being removed for other
	 * users' entries. Own entries: 0 deletes, 1 copies or saves. Others: 0 copies or saves. The
	 * remaining indexes only reset the play state.
	 */
	public class longClickMenuListener implements DialogInterface.OnClickListener {

		private ChatEntry chatEntry;

		public longClickMenuListener(ChatEntry ce) {
			this.chatEntry = ce;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			boolean isSelftChatEntry = this.chatEntry.userId.equals(AccountDao.getCurrentUserId());
			switch (which) {
			case 0:
				if (!isSelftChatEntry) {
					handleChatEntryMenu(this.chatEntry);
				} else {
					deleteChatEntry(this.chatEntry);
				}
				break;
			case 1:
				if (!isSelftChatEntry) {
					audioOnStopUI();
				} else {
					handleChatEntryMenu(this.chatEntry);
				}
				break;
			case 2:
				audioOnStopUI();
				break;
			default:
				break;
			}
			dialog.dismiss();
		}

	}

	/**
	 * Needs ce.content to be the remote video URL; the player screen is opened without downloading
	 * anything here.
	 */
	private void startVideoPlayActivity(ChatEntry ce) {
		Intent intent = new Intent(this, StreamingMediaPlayActivity.class);
		intent.putExtra("com.brinotro.xdddev.streaming_activity.video_url", ce.content); // 视频地址
		intent.putExtra("com.brinotro.xdddev.streaming_activity.video_pic_url", ce.content + "/i"); // 视频关键帧地址
		intent.putExtra("com.brinotro.xdddev.streaming_activity.play_immediately", false); // 是否立即播放
		intent.putExtra("com.brinotro.xdddev.streaming_activity.use_local_file", false); // 是否不联网播放本地文件
		intent.putExtra("com.brinotro.xdddev.streaming_activity.hls_supported", false); // 是否使用HLS的URL
		intent.putExtra("com.brinotro.xdddev.jia.Type", 0);
		startActivity(intent);
	}

	/**
	 * For a type 3 entry, ce.content is passed to PhotoViewActivity unchanged.
	 */
	private void startPhotoViewActivity(ChatEntry ce) {
		Intent intent = new Intent(this, PhotoViewActivity.class);
		intent.putExtra("com.brinotro.xdddev.jia.String", ce.content);
		intent.putExtra("com.brinotro.xdddev.jia.Type", 0);
		startActivity(intent);
	}

	/**
	 * Saves an image or video entry to the shared media folder. An image already downloaded is
	 * copied on the UI thread; otherwise ImageDownloaderTask downloads then copies behind a round
	 * progress bar. A video already on disk is copied by SaveVideoTask; otherwise
	 * DownLoadVideoTask downloads first. DownloadAndSaveCompletionListener reports the result.
	 */
	private void saveMedia(int type, final String saveUrl) {
		if (type == 3) {
			String uri = DownloadedImageManager.getInstance().getImagePathIfExist(
					saveUrl, ImageProtocol.Shrink.ORIGINAL);
			String originalPath = DownloadedImageManager.getInstance().getSavedPath(saveUrl);
			// Without a destination path nothing happens and no message is shown.
			if (null != originalPath) {
				if (null != uri) {
					try {
						// An existing destination file is not overwritten but is still reported as
						// saved.
						if (!FileUtil.fileExists(originalPath)) {
							FileUtil.copyFile(originalPath, uri);
							ImageUtil.associateImageToAlbum(originalPath);
						}

						String pathString = StorageUtil.getOriginalMediaPath();
						activityToast.show(String.format(getString(R.string.photo_saved), pathString), Toast.LENGTH_LONG);
					} catch (Exception e) {
						activityToast.show(getResources().getString(R.string.photo_saved_failed), Toast.LENGTH_LONG);
					}
				} else {
					TaskUtil.TaskThread downThread = TaskUtil.executeProtocol(
							new ImageDownloaderTask(saveUrl),
							new DownloadAndSaveCompletionListener(TYPE_PHOTO, saveUrl));
					startRoundProgressBar(R.string.photo_view_downloading, downThread);
				}
			}
		} else if (type == 4) {
			// 首先保存视频
			String videoPath = videoManager.getFilePathIfExist(saveUrl);
			if (null != videoPath) {
				// 已经保存在本地的文件操作
				TaskUtil.executeProtocol(new SaveVideoTask(saveUrl),
						new DownloadAndSaveCompletionListener(TYPE_VIDEO, saveUrl));
			} else {
				// 没有保存到本地要先保存到本地
				TaskUtil.TaskThread downThread = TaskUtil.executeProtocol(new DownLoadVideoTask(saveUrl),
						new DownloadAndSaveCompletionListener(TYPE_VIDEO, saveUrl));
				startRoundProgressBar(R.string.video_saving, downThread);
			}
		}
	}

	/**
	 * Copies the cached video to its saved path and adds it to the album; copy errors become
	 * XddException 100000 for IllegalArgumentException and 90001 for IOException, which the
	 * completion receives.
	 */
	private class SaveVideoTask extends AbstractTask {

		private String mSaveUrl = null;

		public SaveVideoTask(String saveUrl) {
			mSaveUrl = saveUrl;
		}

		@Override
		public void execute() throws Exception {
			String destVideoPath = videoManager.getSavedPath(mSaveUrl);
			if (!FileUtil.fileExists(destVideoPath)) {
				try {
					FileUtil.copyFile(destVideoPath, videoManager.getFilePathIfExist(mSaveUrl));
					VideoUtil.associateVideoToAlbum(destVideoPath);
				} catch (IllegalArgumentException e) {
					throw new XddException(100000);
				} catch (IOException e) {
					throw new XddException(90001);
				}
			}
		}

	}

	/**
	 * Downloads through VideoProtocol, passing progress to the progress bar while it shows, then
	 * does the same copy and album step as SaveVideoTask.
	 */
	private class DownLoadVideoTask extends AbstractTask {
		private String mSaveUrl = null;

		public DownLoadVideoTask(String saveUrl) {
			mSaveUrl = saveUrl;
		}

		@Override
		public void execute() throws Exception {
			new VideoProtocol(mSaveUrl, new AbstractProtocol.ProgressListener() {

				@Override
				public void onProgressChanged(int progress) {
					if (isShowing()) {
						setProgressBarProgress(progress);
					}

				}

			}).execute();
			String destVideoPath = videoManager.getSavedPath(mSaveUrl);
			if (!FileUtil.fileExists(destVideoPath)) {
				try {
					FileUtil.copyFile(destVideoPath, videoManager.getFilePathIfExist(mSaveUrl));
					VideoUtil.associateVideoToAlbum(destVideoPath);
				} catch (IllegalArgumentException e) {
					throw new XddException(100000);
				} catch (IOException e) {
					throw new XddException(90001);
				}
			}
		}

	}

	/**
	 * Downloads the original-size image through DownloadedImageManager, then copies it to the
	 * saved path and adds it to the album; copy failures other than IllegalArgumentException
	 * become 90001.
	 */
	private class ImageDownloaderTask extends AbstractTask {

		private String mSaveUrl = null;

		public ImageDownloaderTask(String saveUrl) {
			mSaveUrl = saveUrl;
		}

		@Override
		public void execute() throws Exception {
			new ImageProtocol(DownloadedImageManager.getInstance(), mSaveUrl,
					ImageProtocol.Shrink.ORIGINAL, new ImageProtocol.DownloadProgressListener(ChatEntryActivity.this)).execute();
			String uri = DownloadedImageManager.getInstance().getImagePathIfExist(
					mSaveUrl, ImageProtocol.Shrink.ORIGINAL);
			String originalPath = DownloadedImageManager.getInstance().getSavedPath(mSaveUrl);
			if (!FileUtil.fileExists(originalPath)) {
				try {
					FileUtil.copyFile(originalPath, uri);
					ImageUtil.associateImageToAlbum(originalPath);
				} catch (IllegalArgumentException e) {
					throw new XddException(100000);
				} catch (IOException e) {
					throw new XddException(90001);
				} catch (Exception e) {
					throw new XddException(90001);
				}
			}

		}
	}

	/**
	 * On result 0 it shows the saved-to message with the media path. On result 50000 it deletes
	 * the image's cached original, or for a video the saved copy, without a message. Any other
	 * result shows "Failed".
	 */
	private class DownloadAndSaveCompletionListener implements TaskUtil.ProtocolCompletion {
		int type = 0;
		private String mSaveUrl = null;

		public DownloadAndSaveCompletionListener(int type, String saveUrl) {
			this.type = type;
			this.mSaveUrl = saveUrl;
		}

		@Override
		public void onComplete(int res, XddException e) {
			closeProgressBar();
			switch (type) {
			case TYPE_PHOTO:
				if (res == 0) {

					String pathString = StorageUtil.getOriginalMediaPath();
					activityToast.show(String.format(getString(R.string.photo_saved), pathString), Toast.LENGTH_LONG);
				} else if (res == 50000) {
					String src = DownloadedImageManager.getInstance().getImagePathIfExist(mSaveUrl, ImageProtocol.Shrink.ORIGINAL);
					if (FileUtil.fileExists(src)) {
						FileUtil.fileDelete(src);
						LogUtils.d("originalImageDownLoad", "Original picture delete");
					}
				} else {
					activityToast.show("Failed", Toast.LENGTH_LONG);
				}
				break;
			case TYPE_VIDEO:
				if (res == 0) {
					String pathString = StorageUtil.getOriginalMediaPath();
					activityToast.show(String.format(getString(R.string.video_saved), pathString), Toast.LENGTH_LONG);

				} else if (res == 50000) {
					String src = videoManager.getSavedPath(mSaveUrl);
					if (FileUtil.fileExists(src)) {
						FileUtil.fileDelete(src);
						LogUtils.d("originalImageDownLoad", "Original video delete");
					}
				} else {
					activityToast.show("Failed", Toast.LENGTH_LONG);
				}
				break;
			}
		}

	}

	/**
	 * Returns true for every type 10 notification that carries a chat id, whichever chat it names;
	 * the list refreshes only when it names this group chat, and a one-to-one chat waits for the
	 * next poll.
	 */
	@Override
	protected boolean onNotificationReceived(PushNotification notification) {
		boolean flag = false;
		if (notification.type == 10
				&& notification.chatId != null && notification.chatId.length() > 0) {
			if (!mSingleFlag && mChatId != null && notification.chatId.equals(mChatId)) {
				chatEntryRefresh();
			}
			flag = true;
		}
		return flag;
	}

}
