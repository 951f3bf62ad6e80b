/*
 * Shows one note with its comments, and lets the user post text or voice replies and copy or
 * delete comments. onCreate reads the note id from the intent extras, loads that note from the
 * local store, and finishes when the note is not there. Network work runs as TaskUtil tasks that
 * write to the local store. Their completions read the note back with loadLocalNote and redraw the
 * screen through onNoteUpdated. Voice replies go through a press-and-hold recorder, a preview
 * player and commentNote(1), and the state field switches the record button between recording and
 * preview. noteChanged and unFavDone are passed to other screens only from onBackPressed.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.CommentDao;
import com.brinotro.xdddev.jia.dao.NoteDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.Comment;
import com.brinotro.xdddev.jia.entity.Note;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.entity.PushNotification;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.CommentsProtocol;
import com.brinotro.xdddev.jia.protocol.NoteBatchProtocol;
import com.brinotro.xdddev.jia.protocol.SubmitNoteProtocol;
import com.brinotro.xdddev.jia.publish_expression.Publish;
import com.brinotro.xdddev.jia.publish_expression.PublishExpression;
import com.brinotro.xdddev.jia.system.AudioManager;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.activity.bases.TimelineBaseActivity;
import com.brinotro.xdddev.jia.ui.adapter.CommentAdapter;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;
import com.brinotro.xdddev.jia.ui.emotion.EmotionTextWatcher;
import com.brinotro.xdddev.jia.ui.widget.AudioPlayerView;
import com.brinotro.xdddev.jia.ui.widget.NoteItemView;
import com.brinotro.xdddev.jia.util.AppLocationManager;
import com.brinotro.xdddev.jia.util.LogUtils;
import com.brinotro.xdddev.jia.util.MiscUtils;
import com.brinotro.xdddev.jia.util.NotesUpdater;
import com.brinotro.xdddev.jia.util.NotesUpdaterNotification;
import com.brinotro.xdddev.jia.util.NotesUpdaterNotificationItem;
import com.brinotro.xdddev.jia.util.StorageUtil;
import com.brinotro.xdddev.jia.util.StringUtil;
import com.brinotro.xdddev.jia.util.UmengAnalyticsUtil;
import com.brinotro.xdddev.jia.views.TitleActionBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 帖子详细页面
 */
public class NoteDetailsActivity extends TimelineBaseActivity implements MediaRecorder.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, Publish, TitleActionBar.TitleActionBarListener {

	/**
	 * Upper bound on the editor's length. It is checked only when an emotion is inserted in
	 * setExpression, not for typed text.
	 */
	private static final int		COMMENT_MESSAGE_MAX_LIMITED	= 1700;

	/**
	 * Intent boolean extra. When it is true and the note allows comments, onCreate opens the
	 * window with the soft keyboard visible.
	 */
	public static final String		EXTRA_FLAG_SHOW_KEYBOARD	= "com.brinotro.xdddev.note_details.show_keyboard";
	/**
	 * Intent boolean extra. When it is true, the first successful refresh scrolls the list to the
	 * newest comment.
	 */
	public static final String		EXTRA_FLAG_SHOW_LATEST_COMMENTS	= "com.brinotro.xdddev.note_details.show_latest";

	/**
	 * Guards mSending so that a second tap on send while a text comment is in flight returns
	 * early. It is static, so every instance of this screen shares it.
	 */
	private static final Object		LOCK						= new Object();

	private boolean					isShowKeyboardWhenStarting	= false;

	/**
	 * Set by doUpdateTimeLineComment after a comment is posted or deleted. onBackPressed then
	 * notifies NotesUpdater that this note changed.
	 */
	private boolean					noteChanged					= false;

	// 播放组件所需变量
	private int						recordTime;
	/**
	 * Absolute path of the temp file the recorder writes. Both preview playback and the voice
	 * comment upload read it.
	 */
	private String					recordTempPath;
	private TextView				tv_currentTime;
	private TextView				tv_playCurrentTime;
	private TextView				tv_playPreview;
	private RelativeLayout			recordingLayout;
	private RelativeLayout			playLayout;
	private ImageView				iv_paly;
	private Button					btn_cancle;
	private Button					btn_send;
	private MediaPlayer				mediaPlayer;
	private RelativeLayout			audioControlLayout;
	private Runnable				updateTimeTask;
	private Runnable				updatePlayTimeTask;
	/**
	 * True while the reply bar is in voice mode. The text/voice switch button flips it.
	 */
	private boolean					isRecord					= false;
	private static final int		STATE_RECORD				= 1;
	private static final int		STATE_PLAY					= 2;
	/**
	 * STATE_RECORD lets the hold-to-talk button record. STATE_PLAY, set once preview playback
	 * starts, makes that button ignore touches until send or re-record sets STATE_RECORD again.
	 */
	private int						state						= STATE_RECORD;	//RECORD PLAY

	/**
	 * Copy of EXTRA_FLAG_SHOW_LATEST_COMMENTS. It is used together with isFirstLoad, so only the
	 * first refresh jumps to the bottom.
	 */
	private boolean					isScrollDown				= false;
	private boolean					isSecretary					= false;
	private boolean					isFirstLoad					= false;
	/**
	 * True between a text send and its completion.
	 */
	private boolean					mSending					= false;
	/**
	 * Set when the user taps a comment to reply. While it is true, the editor's focus listener
	 * skips showSubmitAttach, so the list does not jump to the newest comment.
	 */
	private boolean					needNotScrollToBottom;

	private ListView				mListView;

	private TitleActionBar			mTitleBar;
	private View					mCommentTextEditorContainer;
	private EditText				mEditor;
	private TextView				mBtnSend;
	private View					mViewReplyContainer;
	private TextView				mReplyUserName;
	private View					mCancelReply;
	private View					mCommentInputContainer;
	private NoteItemView			mHeaderNoteItem;
	private CommentAdapter			mAdapter;
	private String					mNoteId;
	private MediaRecorder			mRecorder;
	private Handler					handler						= new Handler();
	private Note					mNote;
	private Button					mBtnVoiceReply;
	private Button					mBtnVoiceTextSwitch;
	private Button					expButton;
	private PublishExpression		pubExss;
	/**
	 * Id of the user being replied to; null means a plain comment. It is cleared on cancel, after
	 * a successful send, and when comments are disabled.
	 */
	private String					mReplyUserId;

	/**
	 * Set when the header item reports that the note was unfavorited. onBackPressed then returns
	 * RESULT_OK with the note id.
	 */
	private boolean					unFavDone					= false;

	@Override
	public void onCreate(Bundle saveInstance) {
		super.onCreate(saveInstance);
		setContentView(R.layout.notedetails_activity);
		// Everything below depends on the base class not having flagged a view setup failure.
		if (!mInitViewFail) {
			Bundle extra = getIntent().getExtras();
			if (extra != null) {
				mNoteId = extra.getString("com.brinotro.xdddev.jia.noteid");
				isShowKeyboardWhenStarting = extra.getBoolean(EXTRA_FLAG_SHOW_KEYBOARD, false);
				isScrollDown = extra.getBoolean(EXTRA_FLAG_SHOW_LATEST_COMMENTS, false);
				// The note must already be in the local store. A note missing locally ends the
				// screen without any network fetch.
				mNote = loadLocalNote();
				if (mNote == null) {
					// note没有存储在本地
					finish();
				} else {
					// 只有在要求显示键盘且帖子允许评论时才显示软键盘
					int softInputMode = isShowKeyboardWhenStarting && mNote.isCommentEnabled ? WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE : WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
					// ADJUST_RESIZE resizes the window when the keyboard opens. The keyboard is
					// shown at start only if the extra asks for it and comments are enabled; for
					// example, the extra set to true on a note with comments disabled gives
					// STATE_HIDDEN.
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | softInputMode);
					isSecretary = mNote.senderId.equals(AccountDao.secretaryId);
					isFirstLoad = true;
					curTitle = getString(R.string.note_detail_title);
					mTitleBar = (TitleActionBar) findViewById(R.id.title_bar);
					mTitleBar.setTitleActionBarListener(this);
					mTitleBar.setTitleActionBar(3, preTitle, preTitlePicId, curTitle, 0, null, -1);

					mListView = (ListView) findViewById(R.id.lv_notedetails);
					// Inflated with the list as parent but not attached. addHeaderView later makes
					// it position 0 of the list.
					View header = LayoutInflater.from(this).inflate(R.layout.notedetails_activity_header, mListView, false);
					mHeaderNoteItem = (NoteItemView) header.findViewById(R.id.note_detail_header_item);
					mHeaderNoteItem.setOnNoteFavoriteSetListener(new NoteItemView.OnNoteFavoriteSetListener() {
						@Override
						public void onNoteFavoriteSet(Note note, boolean isFavorite) {
							// Only the unfavorite direction is recorded, so favoriting again
							// afterwards does not clear the flag.
							if (!isFavorite) {
								unFavDone = true;
							}
						}
					});
					mHeaderNoteItem.setOnBtnCommentClickListener(new NoteItemView.OnBtnCommentClickListener() {
						@Override
						public void onBtnCommentClick(Note note) {
							showsoftinput();
						}
					});

					mListView.addHeaderView(header);
					mAdapter = new CommentAdapter(this, isSecretary);
					mListView.setAdapter(mAdapter);
					mListView.setLongClickable(true);
					registerForContextMenu(mListView);
					mListView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// Any touch on the list closes the emotion panel and the keyboard.
							// Returning false lets the list still scroll and handle clicks.
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								pubExss.hidden();
								InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								m.hideSoftInputFromWindow(mEditor.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
							}
							return false;
						}
					});

					mCommentTextEditorContainer = findViewById(R.id.reply_bar_text_container);

					RelativeLayout actionContainer = (RelativeLayout) findViewById(R.id.reply_bar_expression_container);
					pubExss = new PublishExpression(this, actionContainer, 1);
					expButton = (Button) findViewById(R.id.reply_bar_button_emotion);
					expButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The button toggles. When the emotion panel is hidden, it hides the
							// keyboard and shows the panel; otherwise it hides the panel and asks
							// for the keyboard.
							if (pubExss.getVisibility() == View.GONE) {
								hideSubmitAttach();
							} else {
								showSubmitAttach(true);
							}
						}
					});

					// initEditCtrl must run before initCommonUI, because initCommonUI reads
					// mReplyUserName, which initEditCtrl looks up.
					initEditCtrl();
					initCommonUI();
					initRecordUI();
					mHeaderNoteItem.setNote(mNote, this, this);

					// Drafts are not refreshed from the server. Other notes are fetched right
					// away, with a progress bar.
					if (!mNote.isDraft()) {
						refreshNote(false);
					}
					// The receiver is registered only after a note was found, which is why
					// onDestroy checks it for null.
					noteUpdatedReceiver = new NoteUpdatedBroadcastReceiver();
					IntentFilter filter = new IntentFilter("com.brinotro.xdddev.jia.notesupdater");
					registerReceiver(noteUpdatedReceiver, filter);
				}
			} else {
				finish();
			}
		}
	}

	private NoteUpdatedBroadcastReceiver	noteUpdatedReceiver;

	@Override
	public void onResume() {
		super.onResume();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// If the keyboard is attached to the editor when the screen returns, the emotion panel is
		// closed.
		if (imm.isActive(mEditor)) {
			pubExss.hidden();
		}
		mHeaderNoteItem.refreshNoteSurveyAndMeeting();
	}

	@Override
	public AudioPlayerView getAudioPlayer() {
		return (AudioPlayerView) findViewById(R.id.audio_player);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Preview playback is stopped whenever the screen leaves the foreground. The recorder is
		// released in onDestroy.
		mediaPlayRelease();
	}

	@Override
	protected void onDestroy() {
		mediaPlayRelease();
		recorderRelease();
		if (noteUpdatedReceiver != null) {
			unregisterReceiver(noteUpdatedReceiver);
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open emotion panel; only the next back leaves the screen.
		if (pubExss.getVisibility() == View.VISIBLE) {
			pubExss.hidden();
		} else {
			if (noteChanged && mNote != null) {
				// The combined id is built from the note's creation time and its id, the same form
				// the removal paths use.
				String combinId = MiscUtils.getCombinId(mNote.createAt.getTimeInMillis(), mNote.id);
				NotesUpdater.notifyNoteUpdated(combinId, this);
			}
			if (unFavDone) {
				Intent intent = new Intent();
				intent.putExtra("com.brinotro.xdddev.jia.unfav.noteid", mNote.id);
				setResult(RESULT_OK, intent);
			}
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean done = true;
		// Enter is handed to insertEndOfLine for the editor and reported as consumed, so the
		// default key handling never sees it.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			insertEndOfLine(mEditor);
		} else {
			done = super.onKeyDown(keyCode, event);
		}
		return done;
	}

	private Note loadLocalNote() {
		Note note = NoteDao.getNoteByID(mNoteId);
		if (note != null) {
			// The rest of the screen works on the result of transRepostToNormalNote rather than on
			// the stored note as it is.
			note = note.transRepostToNormalNote();
		}
		return note;
	}

	/**
	 * Called with an adapter position when a comment row is tapped. If the comment can be replied
	 * to and its author is in the local user store, the reply banner shows the author's name and
	 * mReplyUserId is set. Then the keyboard opens in text mode, or is hidden in voice mode. A
	 * comment that cannot be replied to just clears the adapter's selection.
	 */
	public void onCommentItemClicked(int position) {
		if (!mNote.isCommentEnabled) { // 不允许评论
			// 隐藏回复控件
			mViewReplyContainer.setVisibility(View.GONE);
			mReplyUserId = null;
		} else {
			Comment comment = mAdapter.getItem(position);
			if (comment != null && comment.canReply()) {
				mReplyUserId = comment.userId;
				User reply = UserDao.getUserByID(comment.userId);
				if (reply != null) {
					EmotionManager.dealContent(mReplyUserName, getString(R.string.comment_reply_user_name_format, reply.getMemoName()));
					mViewReplyContainer.setVisibility(View.VISIBLE);
					if (!isRecord) {
						// Keeps the focus listener from calling showSubmitAttach, whose
						// scrollToLatest would jump away from the tapped comment.
						needNotScrollToBottom = true;
						mEditor.requestFocus();
						InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						if (manager != null) {
							manager.showSoftInput(mEditor, 1);
						}
						scrollToCurrent();
					} else {
						// In voice mode the keyboard is hidden rather than shown. A
						// NullPointerException here is reported through UmengAnalyticsUtil instead
						// of propagating.
						try {
							InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							View docView = getWindow().getDecorView();
							if (docView != null) {
								m.hideSoftInputFromWindow(docView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
							}
							scrollToCurrent();
						} catch (NullPointerException e) {
							UmengAnalyticsUtil.errorReport(e);
						}

					}
				}
			} else {
				mAdapter.setSelectedPosition(-1);
			}
		}
	}

	private void initCommonUI() {
		mCommentInputContainer = findViewById(R.id.comment_input_container);
		// With comments disabled, the whole input bar and the reply name are hidden.
		mCommentInputContainer.setVisibility(mNote.isCommentEnabled ? View.VISIBLE : View.GONE);
		mReplyUserName.setVisibility(mNote.isCommentEnabled ? View.VISIBLE : View.GONE);
		mBtnVoiceTextSwitch = (Button) findViewById(R.id.reply_bar_button_switch_text_voice);
		mBtnVoiceTextSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (expButton.getVisibility() == View.GONE) {
					expButton.setVisibility(View.VISIBLE);
				} else {
					expButton.setVisibility(View.GONE);
				}
				// Each tap flips between text and voice input, and the emotion button's visibility
				// is toggled along with it.
				isRecord = isRecord ? false : true;
				switchReplyUI();
			}
		});
		mBtnVoiceReply = (Button) findViewById(R.id.reply_bar_button_record);
		mBtnVoiceReply.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean isReturn = true;
				// Holding the button records, and releasing or cancelling stops. In STATE_PLAY the
				// listener returns false, so the touch is not consumed.
				if (state == STATE_RECORD) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Any preview player is freed before a new recording starts.
						mediaPlayRelease();
						recordStart();
						state = STATE_RECORD;
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						recorderStop();
						break;
					}
				} else {
					isReturn = false;
				}
				return isReturn;
			}
		});
		mBtnVoiceTextSwitch.setVisibility(View.VISIBLE);
	}

	private void switchReplyUI() {
		// Voice mode hides the emotion panel, the text editor and the keyboard, and shows the
		// hold-to-talk button in its unpressed look.
		if (isRecord) {
			pubExss.hidden();
			mCommentTextEditorContainer.setVisibility(View.GONE);
			mBtnVoiceTextSwitch.setBackgroundResource(R.drawable.reply_bar_ic_text_selector);
			mBtnVoiceReply.setVisibility(View.VISIBLE);
			setRecordingButtonState(false);
			InputMethodManager imm = (InputMethodManager) mEditor.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(mEditor.getWindowToken(), 0);
			}
		} else {
			mBtnVoiceTextSwitch.setBackgroundResource(R.drawable.reply_bar_ic_voice_selector);
			mBtnVoiceReply.setVisibility(View.GONE);
			mCommentTextEditorContainer.setVisibility(View.VISIBLE);
			mEditor.requestFocus();
		}
	}

	private void initEditCtrl() {
		mEditor = (EditText) findViewById(R.id.reply_bar_text_editor);
		// Touching, clicking or focusing the editor all route to showSubmitAttach, which closes
		// the emotion panel and asks for the keyboard.
		mEditor.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showSubmitAttach(true);
				return false;
			}
		});
		// EmotionTextWatcher wraps InputTextChangeWatcher, which scrolls while the editor grows up
		// to three lines.
		mEditor.addTextChangedListener(new EmotionTextWatcher(mEditor, new InputTextChangeWatcher()));
		mEditor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSubmitAttach(true);
			}
		});
		mEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!needNotScrollToBottom && v.isFocused()) {
					showSubmitAttach(true);
				}
			}
		});
		mBtnSend = (TextView) findViewById(R.id.reply_bar_button_send);
		mBtnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Drafts cannot be commented on. isEnableSendComment rereads the note in case it
				// has been published since.
				if (isEnableSendComment()) {
					doSendComment();
				} else {
					activityToast.show(R.string.note_detail_cannot_comment_draft, 0);
				}
			}
		});

		mViewReplyContainer = findViewById(R.id.comment_reply_container);
		mReplyUserName = (TextView) findViewById(R.id.comment_reply_user_name);
		mCancelReply = findViewById(R.id.comment_close);
		mCancelReply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mReplyUserId = null;
				mViewReplyContainer.setVisibility(View.GONE);
			}
		});
		// The screen starts with no reply target and the banner hidden.
		mReplyUserId = null;
		mViewReplyContainer.setVisibility(View.GONE);
	}

	/**
	 * Only records that the comments changed. The notification itself is sent from onBackPressed.
	 */
	private void doUpdateTimeLineComment() {
		noteChanged = true;
	}

	private void doSendComment() {
		String text = mEditor.getText().toString();
		// Empty or whitespace-only input shows a hint toast and sends nothing; for example, three
		// spaces trim to length 0.
		if (text == null || text.length() <= 0 || text.trim().length() <= 0) {
			activityToast.show(R.string.note_detail_tip_input_char, 0);
		} else {
			// Checked and set under LOCK, so a repeated tap while the previous send is pending
			// returns here. commentNote's completion clears the flag.
			synchronized (LOCK) {
				if (mSending) {
					return;
				}
				mSending = true;
			}

			InputMethodManager imm = (InputMethodManager) mEditor.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditor.getWindowToken(), 0);
			// Type 0 makes the background task read the editor text itself.
			commentNote(0);
		}
	}

	/**
	 * Rebinds the header to mNote and reloads every locally stored comment for it. When the note's
	 * comment count exceeds the stored list (for example 25 against 20), the adapter's first row
	 * is removed and a load-more row is inserted. Otherwise any load-more row is dropped.
	 */
	private void onNoteUpdated() {
		mHeaderNoteItem.setNote(mNote, this, this);
		List<Comment> comments = CommentDao.getCommentsByNoteID(mNote.id);
		mAdapter.loadComments(comments);
		if (mNote.commentCount > comments.size()) {
			mAdapter.removePos(0);
			mAdapter.insertLoadMore();
		} else {
			mAdapter.removeLoadMore();
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Fetches only this note by id, on the caller's thread. The background tasks call it after
	 * adding or deleting a comment. throwExIfNotExist is passed through to NoteBatchProtocol.
	 */
	private void refreshNoteSync(boolean throwExIfNotExist) throws Exception {
		Set<String> noteIds = new HashSet<String>();
		noteIds.add(mNoteId);
		new NoteBatchProtocol(noteIds, true, throwExIfNotExist, false).execute();
	}

	/**
	 * Refreshes the note on a background task. fromPush marks a push-triggered refresh, which runs
	 * without a progress bar, as opposed to one the user sees.
	 */
	private void refreshNote(final boolean fromPush) {
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {

			@Override
			public void execute() throws Exception {
				Set<String> noteIds = new HashSet<String>();
				noteIds.add(mNoteId);
				// If visits is null, is empty or lacks the current user id, a seen call is sent
				// before the batch fetch.
				if (mNote.visits == null || mNote.visits.size() <= 0 || !mNote.visits.contains(AccountDao.getCurrentUserId())) {
					SubmitNoteProtocol.see(new ArrayList<String>(noteIds)).execute();
				}
				new NoteBatchProtocol(noteIds, true, false).execute();

			}
		}, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, XddException exception) {
				if (!fromPush) {
					closeProgressBar();
				}
				if (code == 0) {
					// The task writes the note into the local store, so the completion reads it
					// back from there.
					mNote = loadLocalNote();
					onNoteUpdated();
					// && binds tighter than ||. The list scrolls on the first load when the
					// show-latest extra was set, or on a push when the last visible row is at
					// count minus 2, for example count 12 with last visible row 10.
					if (isFirstLoad && isScrollDown || fromPush && mListView.getLastVisiblePosition() == mListView.getCount() - 2) {
						scrollToLatest();
					}
				} else if (code == 80000) {
					activityToast.show(R.string.note_detail_note_not_exist, 0);
					String combinId = MiscUtils.getCombinId(mNote.createAt.getTimeInMillis(), mNoteId);
					NotesUpdater.removeNoteFromStores(combinId, -1, NoteDetailsActivity.this);
					finish();
				} else {
					onException(code, exception, -1);
				}
				// Cleared whatever the outcome, so later refreshes never apply the show-latest
				// jump.
				isFirstLoad = false;
			}
		});
		registerThread(thread);
		if (!fromPush) {
			startProgressBar(R.string.note_detail_update_note, thread);
		}
	}

	/**
	 * Posts a comment in a background task. Type 0 sends the editor's text; type 1 sends the
	 * recorded file with recordTime. The task then fetches the note synchronously so the
	 * completion can reload it locally. Any other type, or a voice call without a recorded path or
	 * a positive length, returns before sending or refreshing.
	 */
	private void commentNote(final int type) {
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {

			@Override
			public void execute() throws Exception {
				String loc = null;
				Profile profile = ProfileDao.getCurrent();
				// The place from AppLocationManager is attached only when the current profile has
				// lbs set; otherwise loc stays null.
				if (profile != null && profile.lbs) {
					loc = AppLocationManager.getInstance().place;
				}

				if (type == 0) {
					String text = mEditor.getText().toString();
					CommentsProtocol commentsThread = new CommentsProtocol(mNoteId, text, loc, mReplyUserId);
					commentsThread.execute();
				} else if (type == 1 && recordTempPath != null && recordTempPath.length() > 0 && recordTime > 0) {
					CommentsProtocol commentsThread = new CommentsProtocol(mNoteId, recordTempPath, recordTime, loc, mReplyUserId);
					commentsThread.execute();
				} else {
					return;
				}

				refreshNoteSync(false);
			}
		}, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, XddException exception) {
				closeProgressBar();

				// The sending flag is cleared for every outcome, so the send button works again.
				synchronized (LOCK) {
					mSending = false;
				}

				if (code == 0) {
					// On success the editor, the reply target and the banner are reset before the
					// list is rebuilt and scrolled to the newest comment.
					mEditor.setText("");
					mReplyUserId = null;
					mViewReplyContainer.setVisibility(View.GONE);
					mNote = loadLocalNote();
					onNoteUpdated();
					scrollToLatest();
					doUpdateTimeLineComment();
				} else if (code == 404) {
					activityToast.show(R.string.note_detail_note_not_exist, 0);
					String combinId = MiscUtils.getCombinId(mNote.createAt.getTimeInMillis(), mNoteId);
					NotesUpdater.removeNoteFromStores(combinId, -1, NoteDetailsActivity.this);
					finish();
				} else {
					// For other codes the list is still redrawn from local data. 403 gets a long
					// cannot-comment toast, and the rest go to onException.
					onNoteUpdated();
					scrollToLatest();
					if (code == 403) {
						Toast.makeText(NoteDetailsActivity.this, R.string.note_detail_cannot_comment, Toast.LENGTH_LONG).show();
					} else {
						onException(code, exception, -1);
					}
				}
			}
		});
		registerThread(thread);
		startProgressBar(R.string.processing_send, thread);
	}

	/**
	 * Runs after a 500 ms delay on the main handler. Count minus 1 is the last row, counting the
	 * header.
	 */
	private void scrollToLatest() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.setSelection(mListView.getCount() - 1);
			}
		}, 500);
	}

	/**
	 * Reapplies the list's selected position after 500 ms, keeping the list where it is instead of
	 * jumping to the end.
	 */
	private void scrollToCurrent() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.setSelection(mListView.getSelectedItemPosition());
			}
		}, 500);
	}

	/**
	 * Only a note marked as a draft is reread from the store, and sending is blocked when the
	 * fresh copy is still a draft.
	 */
	private boolean isEnableSendComment() {
		boolean result = true;
		if (mNote.isDraft()) {
			mNote = loadLocalNote();
			if (mNote != null && mNote.isDraft()) {
				result = false;
			}
		}
		return result;
	}

	@Override
	public void setExpression(String message, int bmpID, int publishType) {
		// Inserts an emotion at the cursor. For publishType 5, the message from index 2 on is read
		// as hexadecimal and turned into that single code point; for example, a tail of 41 becomes
		// A. The insert is skipped when it would push the text past COMMENT_MESSAGE_MAX_LIMITED,
		// for example 1699 existing characters plus a 2-character emotion.
		StringBuffer messageText = new StringBuffer(mEditor.getText().toString());
		int lengthTotal = messageText.length();
		if (message != null && message.length() >= 1) {
			if (publishType == 5) {
				int[] code = new int[] { Integer.parseInt(message.substring(2, message.length()), 16) };
				message = new String(code, 0, 1);
			}
			if (message.length() + lengthTotal <= COMMENT_MESSAGE_MAX_LIMITED) {
				int currentSelection = mEditor.getSelectionEnd();
				messageText.insert(currentSelection, message);
				mEditor.setText(messageText);
				// Moves the cursor to just after the inserted text.
				currentSelection = currentSelection + message.length();
				mEditor.setSelection(currentSelection);
			}
		}
	}

	@Override
	public void setText(CharSequence text, int extraSelection) {
		mEditor.append(text);
		mEditor.setSelection(mEditor.getText().length() - extraSelection);
	}

	@Override
	public void showsoftinput() {
		InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (manager != null)
			manager.showSoftInput(mEditor, 1);
		scrollToLatest();
	}

	@Override
	public void showSubmitAttach(boolean isShowInputMethod) {
		pubExss.hidden();
		showsoftinput();
	}

	/**
	 * Reverse of showSubmitAttach: hides the keyboard using the decor view's token, then shows the
	 * emotion panel.
	 */
	public void hideSubmitAttach() {
		try {
			InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			View docView = getWindow().getDecorView();
			if (docView != null) {
				m.hideSoftInputFromWindow(docView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			pubExss.show();
		} catch (NullPointerException e) {
			UmengAnalyticsUtil.errorReport(e);
		}
	}

	/**
	 * Copies through the text ClipboardManager taken from the application context. Any exception
	 * shows a copy-failed toast.
	 */
	private void copyText(String text) {
		try {
			ClipboardManager cm = (ClipboardManager) XddApp.context.getSystemService(Context.CLIPBOARD_SERVICE);
			if (cm != null) {
				cm.setText(text);
			}
		} catch (Exception e) {
			activityToast.show(R.string.copy_to_clipboard_fail, 0);
		}
	}

	/**
	 * Creation time of the comment being deleted, kept in a field so the background task can read
	 * it and pass it with the note id to CommentsProtocol.
	 */
	private long	deleteCommentCreateAt;

	/**
	 * Deletes one comment and refreshes the note synchronously in the same task. Success and 404
	 * both mark the note changed and rebuild the list from the store; other codes go to
	 * onException. No progress bar is started here, unlike commentNote.
	 */
	private void commentDelete(final long createAt) {
		deleteCommentCreateAt = createAt;
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {

			@Override
			public void execute() throws Exception {
				CommentsProtocol commentsThread = new CommentsProtocol(mNoteId, deleteCommentCreateAt);
				commentsThread.execute();
				refreshNoteSync(false);
			}
		}, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, XddException exception) {
				if (code == 0) {
					mNote = loadLocalNote();
					onNoteUpdated();
					doUpdateTimeLineComment();
				} else if (code == 404) {
					doUpdateTimeLineComment();
					mNote = loadLocalNote();
					onNoteUpdated();
				} else {
					onException(code, exception, -1);
				}
			}
		});
		registerThread(thread);
	}

	/**
	 * Switches the screen to the new id only if that id has a local note. Otherwise mNoteId is
	 * restored and the old note stays on screen.
	 */
	private void setNoteId(String noteId) {
		String oldId = mNoteId;
		mNoteId = noteId;
		Note newNote = loadLocalNote();
		if (newNote != null) {
			mNote = newNote;
			onNoteUpdated();
		} else {
			mNoteId = oldId;
		}
	}

	/**
	 * 录音组件初始化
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

		// The panel stays hidden until a recording starts.
		audioControlLayout.setVisibility(View.GONE);

		// 录音面板拦截所有触摸事件
		audioControlLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		iv_paly.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a player, the icon toggles between pause and resume. Without one, a new
				// player is created from the recorded file.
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

		btn_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The player is freed and state reset before sending, so the hold-to-talk button
				// records again.
				mediaPlayRelease();
				state = STATE_RECORD;
				audioControlLayout.setVisibility(View.GONE);
				// 短于1s为无效录音
				if (recordTime >= 1) {
					if (isEnableSendComment()) {
						commentNote(1);
					} else {
						activityToast.show(R.string.note_detail_cannot_comment_draft, 0);
					}
				}
			}
		});

		btn_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-record leaves the file on disk; the next recordStart deletes it and writes a
				// new one at the same path.
				state = STATE_RECORD;
				audioControlLayout.setVisibility(View.GONE);
				mediaPlayRelease();
			}
		});
	}

	/**
	 * Unlike mediaPlayRelease, this frees the player without stopping the play-time ticker or
	 * notifying the adapter. recorderPlay calls it before creating a new player.
	 */
	private void mediaPlayReset() {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void recorderPlay() {
		// MediaPlayer.create returns null when it cannot open the file, which leads to the
		// play-failed toast.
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
			activityToast.show(R.string.voice_play_fail, 1);
		}
	}

	private void recorderPlayUI() {
		iv_paly.setImageResource(R.drawable.voice_pause_active);
		tv_playPreview.setText(R.string.voice_play_pause);
		// Any earlier ticker is removed first, so only one updates the label.
		if (updatePlayTimeTask != null) {
			handler.removeCallbacks(updatePlayTimeTask);
			updatePlayTimeTask = null;
		}

		updatePlayTimeTask = new Runnable() {
			@Override
			public void run() {
				if (mediaPlayer != null) {
					// Shows the remaining whole seconds; for example, duration 5400 ms at position
					// 1200 ms gives 4. The task reposts itself every second while a player exists.
					int current = (mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()) / 1000;
					tv_playCurrentTime.setText(StringUtil.stringForTimeDuration(current));
					handler.postDelayed(updatePlayTimeTask, 1000);
				}
			}
		};
		handler.post(updatePlayTimeTask);

	}

	private void setRecordingCurrentTimeUI() {
		tv_currentTime.setText(StringUtil.stringForTimeDuration(recordTime));
	}

	/**
	 * Resets recordTime to 0 and starts a one-second ticker that counts seconds while mRecorder
	 * exists.
	 */
	private void setRecordingUI() {
		setRecordingButtonState(true);
		audioControlLayout.setVisibility(View.VISIBLE);
		playLayout.setVisibility(View.GONE);
		recordingLayout.setVisibility(View.VISIBLE);
		recordTime = 0;
		setRecordingCurrentTimeUI();
		if (updateTimeTask != null) {
			handler.removeCallbacks(updateTimeTask);
			updateTimeTask = null;
		}

		updateTimeTask = new Runnable() {
			@Override
			public void run() {
				if (mRecorder != null) {
					recordTime++;
					// After 300 ticks the recording is stopped from inside the ticker.
					if (recordTime >= 300) {
						recorderStop();
					}
					setRecordingCurrentTimeUI();
					handler.postDelayed(updateTimeTask, 1000);
				}
			}
		};
		handler.postDelayed(updateTimeTask, 1000);
	}

	/**
	 * Frees the recorder, restores the button and hides the panel after a start or stop failure.
	 */
	private void setRecordFailUI() {
		recorderRelease();
		setRecordingButtonState(false);
		audioControlLayout.setVisibility(View.GONE);
	}

	private void setRecordStopUI() {
		setRecordingButtonState(false);
		// A recording under one tick is dropped: the panel closes and state returns to
		// STATE_RECORD. Otherwise the preview panel shows the recorded length.
		if (recordTime < 1) {
			state = STATE_RECORD;
			audioControlLayout.setVisibility(View.GONE);
		} else {
			recordingLayout.setVisibility(View.GONE);
			playLayout.setVisibility(View.VISIBLE);
			tv_playCurrentTime.setText(StringUtil.stringForTimeDuration(recordTime));
			tv_playPreview.setText(R.string.voice_play_preview);
			iv_paly.setImageResource(R.drawable.voice_play_active);
		}
	}

	private void setRecordingButtonState(boolean isPressed) {
		if (isPressed) {
			mBtnVoiceReply.setText(R.string.voice_record_release);
			mBtnVoiceReply.setTextColor(getResources().getColor(R.color.white));
			mBtnVoiceReply.setBackgroundResource(R.drawable.reply_bar_button_record_pressed);
		} else {
			mBtnVoiceReply.setText(R.string.voice_record_record);
			mBtnVoiceReply.setTextColor(getResources().getColor(R.color.common_theme_color));
			mBtnVoiceReply.setBackgroundResource(R.drawable.reply_bar_button_record_normal);
		}
	}

	/**
	 * Stops and frees the preview player, removes its ticker, and resets the time label to the
	 * full recorded length, for example 7 seconds. Does nothing when no player exists.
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
			mAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * 开始录音
	 */
	private void recordStart() {
		// Recording needs mounted external storage. Without it, only a toast is shown and nothing
		// starts.
		if (!StorageUtil.isExtMediaMounted()) {
			activityToast.show(R.string.voice_record_no_sd, 1);
		} else {
			File fPath = new File(AudioManager.getInstance().getTempFilePath(null));
			// A leftover file from an earlier recording is deleted before the new take starts.
			if (fPath.exists()) {
				fPath.delete();
			}

			try {
				recordTempPath = fPath.getAbsolutePath();
				// The recorder object is reused when one exists; recorderRelease sets it back to
				// null.
				if (mRecorder == null) {
					mRecorder = new MediaRecorder();
				}
				// MediaRecorder requires source, format, encoder and output file to be set in this
				// order before prepare and start.
				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				mRecorder.setOutputFile(fPath.getAbsolutePath());
				// Both limits are reported through onInfo, which stops the recording.
				mRecorder.setMaxDuration(723000);
				mRecorder.setMaxFileSize(10485760L);
				mRecorder.setOnInfoListener(this);
				mRecorder.prepare();
				mRecorder.start();
				setRecordingUI();
			} catch (IOException io) {
				activityToast.show(R.string.voice_record_fail, 1);
				setRecordFailUI();
			} catch (RuntimeException rte) {
				activityToast.show(R.string.voice_record_fail, 1);
				setRecordFailUI();
			} catch (Exception e) {
				activityToast.show(R.string.voice_record_fail, 1);
				setRecordFailUI();
			}
		}
	}

	/**
	 * Frees the recorder and cancels the recording ticker. With no recorder, the ticker is left
	 * untouched.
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

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (iv_paly != null && tv_playPreview != null) {
			iv_paly.setImageResource(R.drawable.voice_play_active);
			tv_playPreview.setText(R.string.voice_play_preview);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		LogUtils.e("onError", "onError!!!!!!!!!");
		return false;
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		// Only the max-duration and max-file-size events stop the recording; other info codes are
		// ignored.
		if (mr != null && (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)) {
			if (mRecorder != null) {
				recorderStop();
			}
		}
	}

	private void recorderStop() {
		if (mRecorder != null) {
			try {
				// MediaRecorder.stop throws a RuntimeException when no valid data was recorded.
				// That case is shown as a failure, and the recorder is freed.
				mRecorder.stop();
				recorderRelease();
				setRecordStopUI();
			} catch (RuntimeException e) {
				activityToast.show(R.string.voice_record_fail, 1);
				e.printStackTrace();
				setRecordFailUI();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// On an OK result for request 10, the note is reread and the screen redrawn.
			case 10:
				mNote = loadLocalNote();
				onNoteUpdated();
				break;
			}
		}
	}

	@Override
	protected boolean onNotificationReceived(PushNotification push) {
		boolean result = true;
		if (push.noteId != null && push.noteId.length() > 0) {
			if (push.noteId.equals(mNoteId)) {
				refreshNote(true);
			} else {
				result = false;
			}
		} else {
			result = false;
		}
		return result;

	}

	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
		// Only the left title button is handled, and it acts like back.
		switch (clicked) {
		case LEFT:
			onBackPressed();
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Copy covers both the header note's text and a comment's text, as built by
		// getCommentFromMenuItem.
		case R.id.note_detail_menu_comment_copy:
			Comment comment = getCommentFromMenuItem(item);
			if (comment != null) {
				copyText(comment.text);
			}
			break;
		case R.id.note_detail_menu_comment_delete:
			comment = getCommentFromMenuItem(item);
			// Deletion needs the comment's creation time, which is what commentDelete sends.
			if (comment != null && comment.createAt != null) {
				commentDelete(comment.createAt.getTimeInMillis());
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v.getId() == R.id.lv_notedetails) {
			setupCommentContextMenu(menu, (AdapterView.AdapterContextMenuInfo) menuInfo);
		}
	}

	/**
	 * Builds the long-press menu. Position 0 is the header note, which offers copy only for a note
	 * with text and no voice. Other positions are shifted by the header count and clamped to the
	 * adapter's range; for example, list position 3 with one header is adapter item 2. A comment
	 * with a user id gets copy when its type is 0, and delete when the current profile allows it.
	 */
	private boolean setupCommentContextMenu(Menu menu, AdapterView.AdapterContextMenuInfo menuInfo) {
		boolean result = false;
		int pos;
		if (menuInfo != null) {
			if (menuInfo.position == 0) {
				if (!mNote.hasVoice() && mNote.hasText()) {
					menu.add(0, R.id.note_detail_menu_comment_copy, 0, R.string.note_detail_comment_copy_text);
					result = true;
				}
			} else {
				pos = menuInfo.position - mListView.getHeaderViewsCount();
				if (pos < 0) {
					pos = 0;
				} else if (pos >= mAdapter.getCount()) {
					pos = mAdapter.getCount() - 1;
				}
				Comment comment = mAdapter.getItem(pos);
				if (comment != null && comment.userId != null && comment.userId.length() > 0) {
					if (comment.type == 0) {
						menu.add(0, R.id.note_detail_menu_comment_copy, 0, R.string.note_detail_comment_copy_text);
					}

					boolean isAddingDeleteItem = false;
					Profile profile = ProfileDao.getCurrent();
					if (profile != null) {
						if (profile.canDeleteComment(mNote, comment)) {
							isAddingDeleteItem = true;
						}
					}
					if (isAddingDeleteItem) {
						menu.add(0, R.id.note_detail_menu_comment_delete, 0, R.string.note_detail_comment_delete);
					}
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Uses the same position rules as setupCommentContextMenu. For the header, it wraps the note
	 * text in a new Comment so copy treats both cases alike. A menu info that is not an
	 * AdapterContextMenuInfo yields null.
	 */
	private Comment getCommentFromMenuItem(MenuItem item) {
		Comment comment;
		try {
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			int pos;
			if (menuInfo.position == 0 && !mNote.hasVoice() && mNote.hasText()) {
				comment = new Comment();
				comment.text = mNote.text;
			} else {
				pos = menuInfo.position - mListView.getHeaderViewsCount();
				if (pos < 0) {
					pos = 0;
				} else if (pos >= mAdapter.getCount()) {
					pos = mAdapter.getCount() - 1;
				}
				comment = mAdapter.getItem(pos);
			}
		} catch (ClassCastException e) {
			comment = null;
		}
		return comment;
	}

	/**
	 * Scrolls each time the editor's line count changes while it is at most 3 lines, for example
	 * going from 1 to 2. Changes beyond 3 lines do not scroll.
	 */
	private class InputTextChangeWatcher implements TextWatcher {
		private static final int	MAX_LINE_COUNT	= 3;
		private int					prevLineCount	= 1;

		@Override
		public void afterTextChanged(Editable s) {
			int cur = mEditor.getLineCount();
			if (cur <= MAX_LINE_COUNT && cur != prevLineCount) {
				scrollToCurrent();
				prevLineCount = cur;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

	}

	/**
	 * True while a fetch of older comments is running; exposed through isLoadingMore().
	 */
	private boolean	isLoadingMore	= false;

	/**
	 * Fetches comments older than the adapter's first item, reads them back from the store, and
	 * passes them to loadMoreComments.
	 */
	public void loadMoreComment() {
		isLoadingMore = true;
		final long until = mAdapter.getFirstItemCreateAtInMillis();
		// A 0 timestamp means no first-item time is known, so no request is made.
		if (until != 0) {
			final CommentsProtocol protocol = new CommentsProtocol(mNoteId, until, 4);
			TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
				@Override
				public void onComplete(int code, XddException exception) {
					isLoadingMore = false;
					if (code == 0) {
						List<Comment> comments = CommentDao.loadMoreComment(mNoteId, 0L, until);
						if (!protocol.hasMore()) {
							mAdapter.removeLoadMore();
						} else {
							// When more remain, the first entry of the loaded list is dropped
							// before it is handed to the adapter.
							comments.remove(0);
						}
						mAdapter.loadMoreComments(comments);
						// Repositions the list by the number of loaded rows. For example, first
						// visible row 3 with one header and 5 loaded comments selects 8, capped at
						// the adapter count plus headers.
						int pos = mListView.getFirstVisiblePosition();
						if (pos - mListView.getHeaderViewsCount() < 1) {
							pos = 1;
						}
						int newPosition = pos + comments.size();
						if (newPosition > mAdapter.getCount() + mListView.getHeaderViewsCount()) {
							newPosition = mAdapter.getCount() + mListView.getHeaderViewsCount();
						}
						final int nPos = newPosition;
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								mListView.setSelection(nPos);
							}
						}, 500);
					}
					// The adapter is notified whatever the result code.
					mAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	public boolean isLoadingMore() {
		return isLoadingMore;
	}

	/**
	 * Timeline list updates and pull-down refresh from the base class are ignored on this screen.
	 */
	@Override
	public void updateNotes(List<String> updateIds) {
	}

	@Override
	public void refreshDown() {
	}

	/**
	 * Reacts to notes-updater broadcasts. When updateFlags has the bit with value 8 set, the first
	 * item whose old combined id carries this note's id moves the screen to that item's new id
	 * through setNoteId.
	 */
	private class NoteUpdatedBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			NotesUpdaterNotification notis = intent.getParcelableExtra("notification");
			if ((notis.updateFlags & 8) != 0) {
				for (NotesUpdaterNotificationItem item : notis.items) {
					if (item.oldCombinId != null) {
						String id = MiscUtils.idFromCombinId(item.oldCombinId);
						if (id != null && id.equals(mNoteId)) {
							String newId = MiscUtils.idFromCombinId(item.combinId);
							setNoteId(newId);
							break;
						}
					}
				}
			}
		}
	}
}
