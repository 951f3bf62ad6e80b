/*
 * Shows one forum topic as a list header followed by its comments, with an input bar for posting
 * comments or replies, a long-press menu to copy or delete a comment, and a title-bar button to
 * delete the whole topic. onCreate reads the topic from TopicDao and finishes if it is not stored
 * locally; it then builds the header and adapter and calls topicUpdate, whose success chains into
 * loadCommentList, which onResume and matching push notifications also call. Every server call
 * runs through TaskUtil.executeProtocol, and on success its completion re-reads the topic from
 * TopicDao and the comments from TopicCommentDao before handing them to the adapter. The callbacks
 * share topic, comments, replyUserId and the mSending flag guarded by LOCK. Most completions treat
 * code 0 as success, send 403 to the forum screen, toast on 404 and pass any other code to
 * onException.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.dao.StoreMgr;
import com.brinotro.xdddev.jia.dao.TopicCommentDao;
import com.brinotro.xdddev.jia.dao.TopicDao;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.Account;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.entity.PushNotification;
import com.brinotro.xdddev.jia.entity.Topic;
import com.brinotro.xdddev.jia.entity.TopicComment;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.TopicCommentsProtocol;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.adapter.ForumTopicCommentsAdapter;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;
import com.brinotro.xdddev.jia.ui.emotion.EmotionTextWatcher;
import com.brinotro.xdddev.jia.ui.widget.KAlertDialog;
import com.brinotro.xdddev.jia.ui.widget.TopicItemView;
import com.brinotro.xdddev.jia.util.MiscUtils;
import com.brinotro.xdddev.jia.views.TitleActionBar;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements TitleActionBarListener so the title bar's back and delete buttons arrive in
 * onActionButtonClicked.
 */
public class ForumTopicCommentsActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

	private TitleActionBar mTitleBar;

	private ForumTopicCommentsAdapter mAdapter;

	/**
	 * Set to true in onCommentItemClicked; while it is true the edit box's focus listener skips
	 * showSoftInput, so the list is not pulled to the bottom away from the comment being replied
	 * to.
	 */
	private boolean needNotScrolToBottom;

	/**
	 * Touching this view hides the soft keyboard; its touch listener returns false, so the touch
	 * is not consumed.
	 */
	private View keyboardOverlay;

	/**
	 * 每次最多加载数量
	 */
	private static final int MAX_PAGE_SIZE = 50;

	private ListView mListView;
	
	private View mCommentInputContainer;

	private EditText editText;

	private TextView btn_commentSend;

	private RelativeLayout replyLayout;

	private TextView replyTextView; 

	private LinearLayout closeLayout;
	
	private String replyUserId;

	private TopicItemView mTopicItemView;

	/**
	 * Static, so a single lock object is shared by every instance of this activity; it guards the
	 * check-and-set of mSending.
	 */
	private static Object LOCK = new Object();

	/**
	 * True from the moment doSendComment accepts a send until commentTopic's completion runs, so a
	 * second tap cannot post the same text twice.
	 */
	private boolean mSending = false;

	private Handler handler = new Handler();
	
	/**
	 * Profile and account are read once when the activity object is built and back all permission
	 * checks (topic delete, comment delete, manager title bar).
	 */
	private Profile pf = ProfileDao.getCurrent();
	
	private Account account = AccountDao.getCurrent();
	
	private String topicId;
	
	private Topic topic = null;
	
	/**
	 * The list handed to the adapter; it may begin with a userless placeholder added by
	 * insertShowMoreView.
	 */
	private List<TopicComment> comments;

	/**
	 * True from the start of loadMoreComment until its completion callback runs.
	 */
	private boolean isLoadingMore = false;

	private boolean refreshComment = false;

	/**
	 * True from onCreate until the first loadCommentList completes, whatever its result code;
	 * while true, updateTopicInfo always scrolls to the last row.
	 */
	private boolean isFirstLoad = false;
	
	private boolean refreshFail = false;
	
	/**
	 * The author and creation time of the comment to delete are stored in fields so the background
	 * task in commentDelete can read them.
	 */
	private String deleteCommentUserId;
	
	private long deleteCommentCreateAt;
	
	/**
	 * Position of the adapter's refresh-more row, recorded after a successful loadMoreComment.
	 */
	private int position;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_topic_comments_activity);
		// Nothing is set up when mInitViewFail is set.
		if (!mInitViewFail) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// The topic id arrives in the intent extras; with no extras the activity finishes
				// at once.
				topicId = extras.getString("com.brinotro.xdddev.jia.String");
				isFirstLoad = true;
				mTitleBar = (TitleActionBar) super.findViewById(R.id.forum_comments_details_title);
				keyboardOverlay = findViewById(R.id.keyboard_overlay);
				keyboardOverlay.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm.isActive()) {
							imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
						}
						return false;
					}
				});
				// Read from the local store only; if the topic is not stored yet the screen closes
				// instead of waiting for the server.
				topic = loadTopic();
				if (topic == null) {
					finish();
				}
				else {
					curTitle = topic.title;
					// Forum managers get a title bar with a right-hand delete button; everyone
					// else gets one without right-hand text.
					if (pf.canManageForum(topic.forumId)) {
						mTitleBar.setTitleActionBar(1, getString(R.string.common_back), -1, curTitle, getString(R.string.common_delete));
					}
					else {
						mTitleBar.setTitleActionBar(3, getString(R.string.common_back), -1, curTitle, null);
					}
					mTitleBar.setTitleActionBarListener(this);

					mListView = (ListView) super.findViewById(R.id.forum_comments_details_list);
					
					mTopicItemView = new TopicItemView(this);
					mTopicItemView.setTopic(topic, this);
					mTopicItemView.updateCommentCount(topic);
					mTopicItemView.setTopicCommentCountImg(R.drawable.forum_comments_count);

					// The header is added before setAdapter, which older platform versions
					// require; it shifts every list position by getHeaderViewsCount(), which the
					// context-menu code subtracts back out.
					mListView.addHeaderView(mTopicItemView);
					
					mAdapter = new ForumTopicCommentsAdapter(this);
					mListView.setAdapter(mAdapter);
					mListView.setLongClickable(true);
					registerForContextMenu(mListView);
					
					// On success this chains into loadCommentList, and onResume also calls
					// loadCommentList, so on first open the comment list is fetched twice.
					topicUpdate(false);

					initEditCtrl();
					initCommonUI();
				}
			}
			else {
				finish();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the foreground, including right after onCreate.
		loadCommentList();
	}

	
	/**
	 * Fetches the comment list from the server, then rebuilds the screen from the local store; the
	 * progress bar is tied to the task thread and closed in the completion for every result code.
	 */
	public void loadCommentList() {
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {
			@Override
			public void execute() throws Exception {
				TopicCommentsProtocol.getTopicCommentsListProtocol(topicId, -1, 3).execute();
			}
		}, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, XddException exception) {
				if (code == 0) {
					topic = loadTopic();
					updateTopicInfo(topic);
				} else if (code == 403) {
					activityToast.show(getString(R.string.forum_error_not_forum_member), Toast.LENGTH_SHORT);
					startForumActivity();
				} else if (code == 404) {
					activityToast.show(R.string.forum_error_not_fount, Toast.LENGTH_SHORT);
				} else {
					onException(code, exception, -1);
				}
				isFirstLoad = false;
				closeProgressBar();
			}
		});
		registerThread(thread);
		startProgressBar(R.string.note_detail_update_note, thread);
	}
	
	private Topic loadTopic() {
		Topic topic = TopicDao.getObject(topicId);
		return topic;
	}
	
	/**
	 * Rebuilds the adapter contents from the local store; does nothing when topic is null.
	 */
	private void updateTopicInfo(Topic topic) {
		if (topic != null) {
			if (comments != null) {
				comments.clear();
			}
			comments = TopicCommentDao.getCommentsByTopicId(topicId);
			mTopicItemView.updateCommentCount(topic);
			insertShowMoreView();
			mAdapter.loadComments(comments);
			mAdapter.notifyDataSetChanged();
			// Scrolls only on first load or when the user was already at the bottom: with a header
			// plus 5 comments (count 6) and row 5 visible, one new comment makes count 7, and 5
			// equals 7 - 2, so the list jumps to row 6.
			if (isFirstLoad || (mListView.getLastVisiblePosition() == mListView.getCount() - 2)) {
				mListView.setSelection(mListView.getCount() - 1);
			}
		}
	}
	
	private void insertShowMoreView() {
		// A leading comment without a user serves as the "show more" row
		if (topic.commentCount > comments.size() && comments.size() > 0) {
			TopicComment cmmt = new TopicComment();
			cmmt.userId = null;
			comments.add(0, cmmt);
		}
	}
	
	/**
	 * Asks the server for this topic's comments through the batch protocol with a one-element id
	 * set; runs without a progress bar.
	 */
	private void topicUpdate(boolean fromPush) {
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {
			@Override
			public void execute() throws Exception {
				Set<String> topicIds = new HashSet<String>();
				topicIds.add(topicId);
				TopicCommentsProtocol.getBatchTopicCommentsProtocol(topicIds, true, false).execute();
			}
		}, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, XddException exception) {
				if (code == 0) {
					topic = loadTopic();
					mTopicItemView.updateCommentCount(topic);
					// Success goes on to the full comment fetch rather than updating the list
					// here.
					loadCommentList();
				} else if (code == 403) {
					activityToast.show(getString(R.string.forum_error_not_forum_member), Toast.LENGTH_SHORT);
					startForumActivity();
				} else if (code == 404) {
					activityToast.show(R.string.forum_error_not_fount, Toast.LENGTH_SHORT);
					// A 404 means the topic is gone, so it is also removed from the forum's local
					// topic store before closing.
					removeTopicFromStores();
					finish();
				} else {
					onException(code, exception, -1);
				}
			}
		});
		registerThread(thread);
	}

	private void initEditCtrl() {
		editText = (EditText) findViewById(R.id.comment_dialog_text_input);
		editText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showSoftInput();
				// The 500 ms delay lets the keyboard finish resizing the layout before scrolling;
				// adapter count + header count - 1 is the last row, e.g. 10 comments and 1 header
				// give row 10. Returning false lets the EditText still handle the touch itself.
				handler.postDelayed(new Runnable() {

					public void run() {
						mListView.setSelection(mAdapter.getCount() + mListView.getHeaderViewsCount() - 1);
					}
				}, 500);
				return false;
			}

		});
		// InputTextChangeWatcher is passed into an EmotionTextWatcher, which is the watcher
		// attached to the box.
		editText.addTextChangedListener(new EmotionTextWatcher(editText, new InputTextChangeWatcher()));
		editText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				showSoftInput();
				handler.postDelayed(new Runnable() {

					public void run() {
						mListView.setSelection(mAdapter.getCount() + mListView.getHeaderViewsCount() - 1);
					}
				}, 500);
			}
		});
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Shows the keyboard on gaining focus unless a reply target was just chosen.
				if (!needNotScrolToBottom && v.isFocused())
				{
					showSoftInput();
				}
			}
			
		});
		
		// The placeholder input is hidden and made unfocusable so that only editText can take
		// focus.
		final View inputTempView = findViewById(R.id.comment_dialog_text_input_temp);
		inputTempView.setFocusable(false);
		inputTempView.setFocusableInTouchMode(false);
		inputTempView.setVisibility(View.GONE);
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		btn_commentSend = (TextView) findViewById(R.id.comment_dialog_send_button);
		// Starts disabled; InputTextChangeWatcher enables it once the box holds any text.
		btn_commentSend.setEnabled(false);
		btn_commentSend.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				doSendComment();
			}
		});

		replyLayout = (RelativeLayout) findViewById(R.id.comment_reply);
		replyTextView = (TextView) findViewById(R.id.comment_reply_user_name);
		closeLayout = (LinearLayout) findViewById(R.id.comment_close);
		// Closing the reply banner clears replyUserId, so the next send is a plain comment.
		closeLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				replyUserId = null;
				replyLayout.setVisibility(View.GONE);
			}
		});
		this.replyUserId = null;
		this.replyLayout.setVisibility(View.GONE);
	}

	private void initCommonUI() {
		mCommentInputContainer = findViewById(R.id.comment_input_container);
		mCommentInputContainer.setVisibility(View.VISIBLE);

		replyTextView.setVisibility(View.VISIBLE);
	}

	/**
	 * Whitespace-only text is rejected with a toast and the box is cleared; otherwise the lock
	 * turns a check of mSending plus setting it into one step, so a second tap returns until the
	 * first send completes.
	 */
	private void doSendComment() {
		String text = editText.getText().toString();
		if (text != null && text.length() > 0 && text.trim().length() > 0) {
			synchronized (LOCK) {
				if (mSending) {
					return;
				}
				mSending = true;
			}
			InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

			// Type 0 is the only type commentTopic posts.
			commentTopic(0);
		}
		else {
			activityToast.show(R.string.forum_send_null_message, Toast.LENGTH_SHORT);
			editText.setText("");
		}
	}
	
	
	private void commentTopic(final int type) {
		// Text and reply target are read here on the main thread, before the task starts, so edits
		// made during the send do not change what is posted.
		final String sendText = editText.getText().toString();
		final String sendReplyUserId = replyUserId;
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {
			@Override
			public void execute() throws Exception {
				if (type == 0) {
					// The text and replyUserId are captured on the main thread when the send
					// starts.
					TopicCommentsProtocol.getCommentTopicProtocol(topicId, sendText, sendReplyUserId).execute();
					// After posting, starts a further server fetch, which on success ends in
					// loadCommentList.
					topicUpdate(false);
				}
			}
		}, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, XddException exception) {
				// Progress is closed and mSending cleared before the code is checked, so sending
				// is possible again after any outcome.
				closeProgressBar();
				synchronized (LOCK) {
					mSending = false;
				}
				if (code == 0) {
					// On success the input and reply banner are reset, the list is rebuilt from
					// the local store and scrolled to the end after 500 ms.
					editText.setText("");
					if (editText.getText().toString().equals("")) {
						btn_commentSend.setTextColor(getResources().getColor(R.color.med_gray));
						btn_commentSend.setEnabled(false);

					}
					replyUserId = null;
					replyLayout.setVisibility(View.GONE);
					//发留言成功后，刷新当前页面
					topic = loadTopic();
					updateTopicInfo(topic);
					handler.postDelayed(new Runnable() {

						public void run() {
							mListView.setSelection(mListView.getCount() - 1);
						}
					}, 500);
				} else if (code == 404) {
					activityToast.show(R.string.note_detail_note_not_exist, Toast.LENGTH_SHORT);
					finish();
				} else if (code == 403) {
					activityToast.show(getString(R.string.forum_error_not_forum_member), Toast.LENGTH_SHORT);
					startForumActivity();
				} else {
					onException(code, exception, -1);
				}
			}
		});
		registerThread(thread);
		startProgressBar(R.string.processing_send, thread);
	}

	/**
	 * Asks for the keyboard with SHOW_IMPLICIT and, 500 ms later, scrolls to the last list row.
	 */
	public void showSoftInput() {
		InputMethodManager manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
		if (manager != null) {
			manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.setSelection(mListView.getCount() - 1);
			}
		}, 500);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v.getId() == R.id.forum_comments_details_list) {
			setupCommentContextMenu(menu, (AdapterView.AdapterContextMenuInfo) menuInfo);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.note_detail_menu_comment_copy: {
				TopicComment comment = getCommentFromMenuItem(item);
				if (comment != null) {
					copyText(comment.text);
				}
			}
			break;

			case R.id.note_detail_menu_comment_delete: {
				TopicComment comment = getCommentFromMenuItem(item);
				if (comment != null) {
					// Passes 2, the type that makes commentDelete call the delete protocol; the
					// comment is identified by its author and creation time.
					commentDelete(2, comment.userId, comment.createAt.getTimeInMillis());
				}
			}
			break;
			
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * 获得评论对象
	 * @param item
	 * @return TopicComment
	 */
	private TopicComment getCommentFromMenuItem(MenuItem item) {
		TopicComment comment = null;
		try {
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

			int pos = menuInfo.position - mListView.getHeaderViewsCount();
			if (pos < 0) {
				pos = 0;
			}
			else if (pos >= mAdapter.getCount()) {
				pos = mAdapter.getCount() - 1;
			}
			comment = (TopicComment) mAdapter.getItem(pos);
		}
		catch (ClassCastException e) {
		}
		return comment;
	}

	/**
	 * Unlike getCommentFromMenuItem, a press on the header (negative position) adds nothing. Only
	 * comments with a non-empty userId get items; copy is offered for type 0 only, delete when
	 * canDeleteComment allows. Returns whether any menu was set up.
	 */
	private boolean setupCommentContextMenu(Menu menu, AdapterView.AdapterContextMenuInfo menuInfo) {
		boolean result = false;
		if (menuInfo != null) {
			int pos = menuInfo.position - mListView.getHeaderViewsCount();
			if (pos >= 0) {
				if (pos >= mAdapter.getCount()) {
					pos = mAdapter.getCount() - 1;				
				}
				TopicComment comment = (TopicComment) mAdapter.getItem(pos);
				if (comment != null && comment.userId != null && comment.userId.length() > 0) {
					if (comment.type == 0) {
						menu.add(Menu.NONE, R.id.note_detail_menu_comment_copy, Menu.NONE, R.string.note_detail_comment_copy_text);
					}
					boolean isAddingDeleteItem = false;
					if (canDeleteComment(comment) && pos >= 0) {
						isAddingDeleteItem = true;
					}
					if (isAddingDeleteItem) {
						menu.add(Menu.NONE, R.id.note_detail_menu_comment_delete, Menu.NONE, R.string.note_detail_comment_delete);
					}
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Uses the older android.text.ClipboardManager through the application context; any exception
	 * only shows a failure toast.
	 */
	private void copyText(String text) {
		try {
			@SuppressWarnings("deprecation")
			ClipboardManager cm = (ClipboardManager) XddApp.context.getSystemService(Context.CLIPBOARD_SERVICE);
			if (cm != null) {
				cm.setText(text);
			}
		}
		catch (Exception e) {
			activityToast.show(R.string.copy_to_clipboard_fail, Toast.LENGTH_SHORT);
		}
	}
	
	
	/**
	 * 审核评论是否可以删除
	 * @param cmt
	 * @return boolean
	 */
	public boolean canDeleteComment (TopicComment cmt) {
		return (account != null
				&& cmt.userId != null 
				&& (this.pf.isMaster() 
						|| this.pf.isAdmin() 
						|| cmt.userId.equals(account.userid) 
						||(topic.userId.equals(account.userid))));
	}

	/**
	 * The delete target goes into fields read by the background task. topicUpdate runs after the
	 * delete call whatever the type, and 404 is handled the same as success: the topic and
	 * comments are reloaded from the local store.
	 */
	private void commentDelete(final int type, String commentUserId, long commentCreateAt) {
		this.deleteCommentUserId = commentUserId;
		this.deleteCommentCreateAt = commentCreateAt;
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {
			@Override
			public void execute() throws Exception {
				if (type == 2) {
					TopicCommentsProtocol.getDeleteCommentsProtocol(topicId, deleteCommentUserId, deleteCommentCreateAt).execute();
				}
				topicUpdate(false);
			}
		}, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, XddException exception) {
				if (code == 0) {
					topic = loadTopic();
					updateTopicInfo(topic);
				}
				else if (code == 404) {
					topic = loadTopic();
					updateTopicInfo(topic);
				}
				else if (code == 403) {
					activityToast.show(ForumTopicCommentsActivity.this.getString(R.string.forum_error_not_forum_member), Toast.LENGTH_SHORT);
					ForumTopicCommentsActivity.this.startForumActivity();
				}
				else {
					onException(code, exception, -1);
				}
			}
		});
		registerThread(thread);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			insertEndOfLine(editText);
		}
		else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
		switch (clicked) {
		case LEFT:
			onBackPressed();
			break;
		case RIGHT:
			if (pf.canDeleteTopic(topic)) {
				showConfirmDialog();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Confirming starts the server delete and sets the slide-right transition used when the
	 * activity finishes.
	 */
	private void showConfirmDialog() {
		new KAlertDialog.Builder(this).setTitle(R.string.forum_topic_delete_confirm).setPositiveButton(R.string.common_sure, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doDeleteTopic(0);
				overridePendingTransition(R.anim.pull_slide_right_in, R.anim.pull_slide_right_out);
				dialog.dismiss();
			}
		}).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * On success the topic is removed from the local forum store and the screen closes; 403 here
	 * shows a long toast instead of leaving for the forum screen.
	 */
	private void doDeleteTopic(int type) {
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {
			@Override
			public void execute() throws Exception {
				if (type == 0) {
					TopicCommentsProtocol.getDeleteTopicProtocol(topicId).execute();
				}
			}
		}, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, XddException exception) {
				if (code == 0) {
					removeTopicFromStores();
					finish();
				}
				else if (code == 403) {
					Toast.makeText(ForumTopicCommentsActivity.this, R.string.forum_error_can_not_delete_topic, Toast.LENGTH_LONG).show();
				}
				else {
					onException(code, exception, -1);
				}
				closeProgressBar();
			}
		});
		registerThread(thread);
		startProgressBar(R.string.common_net_delete, thread);
	}

	/**
	 * Store entries are keyed by an id combining the topic's creation time and id; nothing is
	 * removed if that id or the store cannot be obtained.
	 */
	private void removeTopicFromStores() {
		String combinId = MiscUtils.getCombinId(topic.createAt.getTimeInMillis(), topic.topicId);
		if (combinId != null) {
			StoreMgr storeMgr = StoreMgr.openForumTopicStore(topic.forumId);
			if (storeMgr != null) {
				storeMgr.removeByCombinId(combinId);
			}
		}
	}

	/**
	 * position is used directly as an adapter index. replyUserId is set for any comment that can
	 * be replied to, but the banner, keyboard and scroll happen only when that user is found
	 * locally; after 300 ms the selected comment is scrolled into view, header count added. A
	 * comment that cannot be replied to clears the adapter's selection.
	 */
	public void onCommentItemClicked(int position) {
		TopicComment comment = (TopicComment) mAdapter.getItem(position);
		if (comment != null && comment.canReply()) {
			replyUserId = comment.userId;
			User reply = UserDao.getUserByID(comment.userId);
			if (reply != null) {
				EmotionManager.dealContent(replyTextView, getString(R.string.comment_reply_user_name_format, reply.getMemoName()));
				replyLayout.setVisibility(View.VISIBLE);
				needNotScrolToBottom = true;
				editText.requestFocus();
				InputMethodManager manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
				if (manager != null) {
					manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
				}
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mListView.setSelection(mAdapter.getSelectedPosition() + mListView.getHeaderViewsCount());
					}
				}, 300);
			}
		}
		else {
			mAdapter.setSelectedPosition(-1);
		}
	}
	/**
	 * Keeps the send button in step with the text and keeps the list's last row in view while the
	 * input grows up to three lines.
	 */
	private class InputTextChangeWatcher implements TextWatcher
	{

		private static final int MAX_LINE_COUNT = 3;

		private int prevLineCount = 1;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Any text, even only spaces, enables the button; doSendComment rejects
			// whitespace-only text.
			if (editText != null && editText.length() > 0) {
				btn_commentSend.setTextColor(getResources().getColor(R.color.common_theme_color));
				btn_commentSend.setEnabled(true);

			}
			else {
				btn_commentSend.setTextColor(getResources().getColor(R.color.med_gray));
				btn_commentSend.setEnabled(false);

			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			int cur = editText.getLineCount();
			// Scrolls only when the line count changes while at most 3 lines: 1 to 2 lines
			// scrolls, 3 to 4 does not, and prevLineCount stays at 3, so going back from 4 to 3
			// does not scroll either.
			if (cur <= MAX_LINE_COUNT && cur != prevLineCount) {
				handler.postDelayed(new Runnable() {

					public void run() {
						mListView.setSelection(mListView.getCount() - 1);
					}
				}, 500);
				prevLineCount = cur;
			}
		}

	}

	
	/**
	 * 加载更多评论
	 */
	public void loadMoreComment() {
		this.isLoadingMore = true;
		long until = 0;
		int postion = mAdapter.getRefreshMorePos();
		TopicComment comment = (TopicComment) mAdapter.getItem(postion + 1);
		if (comment != null) {
			until = comment.createAt.getTimeInMillis();
		}
		if (until != 0) {
			final TopicCommentsProtocol protocol = TopicCommentsProtocol.getTopicCommentsListProtocol(topicId, until, 3);
			final long untilTemp = until;
			TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {

				@Override
				public void onComplete(int code, XddException exception) {
					isLoadingMore = false;
					if (code == 0) {
						position = mAdapter.getRefreshMorePos();
						// Reads up to MAX_PAGE_SIZE stored comments for the until time and inserts
						// them right after the refresh-more row; that row is removed when the
						// server reports no more and the row is at index 0.
						final List<TopicComment> comments = TopicCommentDao.loadMoreComment(topicId, untilTemp, MAX_PAGE_SIZE);
						mAdapter.addCommentsAtPos(comments, position + 1);
						if (!protocol.hasMore() && (position == 0)) {
							mAdapter.removePos(position);
						}
						handler.postDelayed(new Runnable() {

					public void run() {
								// Selects list row comments.size() + 1, counting the header as row
								// 0; e.g. 50 loaded comments select row 51.
								mListView.setSelection(comments.size() + 1);
					}
				}, 300);
					}
					// Runs for every result code, so the list redraws even when loading failed.
					mAdapter.notifyDataSetChanged();
				}

			});
		}

	}

	/**
	 * 是否处于加载数据状态
	 * @return boolean
	 */
	public boolean isLoadingMore() {
		return isLoadingMore;
	}

	@Override
	protected boolean onNotificationReceived(PushNotification push) {
		boolean handled = false;
		if (push.topicId != null && push.topicId.length() > 0 && push.topicId.equals(topicId)) {
			loadCommentList();
			handled = true;
		}
		return handled;
	}	
}
