/*
 * A settings screen for either a chat or a single user, chosen by a boolean extra, with the same
 * string extra carrying the chat id or the user id. onCreate looks the chat or user up in the
 * local DAOs, works out the member edit mode and the title, and wires the views. onResume then
 * fills the member strip: from the server on the first visit to a chat (getChatDetails) or to an
 * unknown user (fetchUser), and from the local store on later visits. Each network action runs
 * through TaskUtil with a progress bar tied to its thread. On completion it rereads the chat from
 * ChatDao before it refreshes the views, and some actions set a result intent whose string extra
 * is "close", "forbid" or the chat id. The mIsFirst flag, shared by several methods, controls
 * whether a rename is sent on back and whether the empty-members label can appear.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.ChatDao;
import com.brinotro.xdddev.jia.dao.ChatEntryDao;
import com.brinotro.xdddev.jia.dao.ChatExtraDao;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.Chat;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.ChatProtocol;
import com.brinotro.xdddev.jia.protocol.UserProtocol;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;
import com.brinotro.xdddev.jia.ui.widget.KAlertDialog;
import com.brinotro.xdddev.jia.views.TitleActionBar;
import com.brinotro.xdddev.jia.views.helpers.MemberEdit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChatSettingActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

	private TitleActionBar mTitleActionBar;
	private View mEditView;
	private EditText mEditName;
	private Button btn_delete;
	private Chat mChat;
	private User mUser;
	private String mChatId;
	private String userId;
	private ViewGroup mMembersViewGroup;
	private MemberEdit mMemberEditHelper;
	private TextView tvMemberEmpty;
	private ScrollView mScrollView;
	/**
	 * Starts true and is cleared once a first full load has run (getChatDetails, fetchUser or the
	 * local refresh in onResume). While it is true, onBackPressed sends no rename and
	 * updateChatMembers never shows the empty label.
	 */
	private boolean mIsFirst = true;
	/**
	 * True when the screen was opened for one user rather than a chat. onActivityResult clears it
	 * once a chat id comes back.
	 */
	private boolean mIsUser = false;
	/**
	 * Keeps the original user-mode flag after mIsUser is cleared, so that a back press or rename
	 * can still hand the new chat id back to the caller.
	 */
	private boolean mIsUserBack = false;
	
	public Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_setting_activity);
		if (mInitViewFail) {
			return;
		}
		// With no extras, neither a chat nor a user is loaded and the screen falls through to the
		// plain title and the single-user branch of onResume.
		Bundle b = getIntent().getExtras();
		if(null != b) {
			mIsUser = b.getBoolean("com.brinotro.xdddev.jia.flag");
			if(mIsUser){
				mIsUserBack = mIsUser;
				userId = b.getString("com.brinotro.xdddev.jia.String");
				mUser = UserDao.getUserByID(userId);
			}else{
				mChatId = b.getString("com.brinotro.xdddev.jia.String");
				mChat = ChatDao.getChatByID(mChatId);
				// An unknown chat id closes the screen at once instead of showing empty settings.
				if (null == mChat) {
					finish();
					return;
				}
			}
		}
		if(isSystemChat()){
			curTitle = getResources().getString(R.string.chat_setting_title);
		}else{
			// Only non-system group chats (type 1) show a member count in the title, formatted
			// from the current local member list.
			if(null != mChat && mChat.type == 1){
				curTitle = getResources().getString(R.string.chat_setting_title) + String.format(getResources().getString(R.string.chat_setting_title_people), mChat.getMembers().size());
			}else{
				curTitle = getResources().getString(R.string.chat_setting_title);
			}
		}
		mTitleActionBar = (TitleActionBar)findViewById(R.id.chat_setting_title);
		mTitleActionBar.setTitleActionBarListener(this);
		mTitleActionBar.setTitleActionBar(3, getResources().getString(R.string.common_back), preTitlePicId, curTitle, null);
		// The edit mode is 1 for class or staff chats, 3 when the current account owns the chat,
		// and 2 otherwise. A null ownerId falls through to 2. onResume repeats the same rule.
		int editType = 2;
		if(isSystemChat()){
			editType = 1;
		}else if(null !=mChat && null != mChat.ownerId && mChat.ownerId.equals(AccountDao.getCurrentUserId())){
			editType = 3;
		}
		mMembersViewGroup = (ViewGroup)findViewById(R.id.rl_members);
		mMemberEditHelper = new MemberEdit(this, this, mMembersViewGroup, editType);
		tvMemberEmpty = (TextView)findViewById(R.id.tv_chat_member_empty);
		setViews();
		// The local copy is shown first and the download then refreshes it. updateChatMembers
		// makes the strip visible again whenever members exist.
		if (isSystemChat()) {
			// 系统群禁止显示成员列表
			mMembersViewGroup.setVisibility(View.GONE);
			if (mChatId != null) {
				mChat = ChatDao.getChatByID(mChatId);
				updateChatMembers();
			}
			downloadChatMembers();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// There are three cases: a known chat id, user mode whose user is not yet stored locally,
		// and everything else, which shows mUser alone. A chat's first resume goes to the server,
		// and later resumes reread the local store, for example after returning from
		// ChatWithActivity.
		if(null != mChatId) {
			if(!mIsFirst){
				mChat = ChatDao.getChatByID(mChatId);
				if(null != mChat){
					int editType = 2;
					if(isSystemChat()){
						editType = 1;
					}else if(null !=mChat && null != mChat.ownerId && mChat.ownerId.equals(AccountDao.getCurrentUserId())){
						editType = 3;
					}
					mMemberEditHelper.setEditType(editType);
					// Type 0 is a one-to-one chat, so the strip shows only the other party instead
					// of the member list.
					if(mChat.type == 0){
						List<User> user = new ArrayList<User>();
						User use = mChat.getOther();
						user.add(use);
						mMemberEditHelper.populateMembersView(user);
					}else{
						mMemberEditHelper.populateMembersView(mChat.getMembers());
					}
					
				}
				if(null != mChat && mChat.type == 1){
					// A group with no members returns early here, which skips the title and
					// updateViews.
					if(mChat.getMembers() == null || mChat.getMembers().size() <= 0)
						return;
					curTitle = getResources().getString(R.string.chat_setting_title) + String.format(getResources().getString(R.string.chat_setting_title_people), mChat.getMembers().size());
				}else{
					curTitle = getResources().getString(R.string.chat_setting_title);
				}
				mTitleActionBar.setMiddleText(curTitle);
				updateViews();
				mIsFirst = false;
			}else{
				getChatDetails();
			}
		}else if(mIsUser&&null==mUser){
			fetchUser();
		}else{
			List<User> user = new ArrayList<User>();
			user.add(mUser);
			mMemberEditHelper.populateMembersView(user);
			updateViews();
			mIsFirst = false;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Only non-class chats of a type other than 0 check for a rename. Everything else goes
		// back without setting a result.
		if (null != mChat && mChat.type != 0 && (! mChat.isClassChat())) {
			String chatName = mEditName.getText().toString();
			// A rename is sent only after the first load, for non-system chats, and when the text
			// differs from the stored name. modifyChatName then finishes the activity itself when
			// the call completes.
			if (!mIsFirst && !isSystemChat() && chatName != null && !chatName.equals(mChat.name)) {
				modifyChatName(chatName);
			}else{
				// When the screen was opened in user mode, RESULT_OK returns the chat id that
				// onActivityResult picked up. RESULT_CANCELED is used when no chat exists.
				if (mIsUserBack) {
					Intent intent = new Intent();
					intent.putExtra("com.brinotro.xdddev.jia.String", mChatId);
					if (null != mChatId) {
						setResult(RESULT_OK, intent);
					}
					else {
						setResult(RESULT_CANCELED, intent);
					}
				}
				super.onBackPressed();
				
			}
		}
		else {
			super.onBackPressed();
		}
	}
	
	private boolean isSystemChat(){
		// Class and staff chats count as system chats. Without a chat loaded this is false.
		return (null!=mChat&&(mChat.isClassChat()||mChat.isStaffChat()));
	}
	
	private void setViews() {
		mEditView = findViewById(R.id.ll_edit_name);
		// Touching the name row or focusing the name field hides the delete icons on member
		// avatars. Returning false lets the touch continue to the view.
		mEditView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(null != mMemberEditHelper){
					mMemberEditHelper.hideDeleteView();
				}
				return false;
			}
		});
		View view = findViewById(R.id.settings_chat_name);
		((TextView)view.findViewById(R.id.setting_key)).setText(R.string.chat_setting_name);
		mEditName = (EditText)view.findViewById(R.id.setting_edit_value);
		mEditName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(null != mMemberEditHelper){
					mMemberEditHelper.hideDeleteView();
				}
			}
		});
		btn_delete = (Button)findViewById(R.id.btn_delete_chat);
		btn_delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				startDeleteDialog();
			}
		});
		mScrollView = (ScrollView)findViewById(R.id.chat_setting_content);
		mScrollView.setOnTouchListener(new ScrollViewOnTouchListener());
	}
	
	/**
	 * The name row appears only for non-system chats of a type other than 0. An empty or null name
	 * shows the default hint rather than text.
	 */
	private void updateViews(){
		if(mChat != null && mChat.type != 0) {
			if(isSystemChat()){
				mEditView.setVisibility(View.GONE);
			}else{
				mEditView.setVisibility(View.VISIBLE);
				if(null != mChat.name && mChat.name.length()>0){
					EmotionManager.dealContent(mEditName, mChat.name);
				}
				else {
					mEditName.setHint(R.string.chat_setting_name_default);
				}
			}
		}
		else {
			mEditView.setVisibility(View.GONE);
		}
		// The delete button is hidden without a chat and for system chats. For one-to-one chats it
		// clears the record, and otherwise it deletes the chat.
		if(mChat == null){
			btn_delete.setVisibility(View.GONE);
		}else if(isSystemChat()){ 
			btn_delete.setVisibility(View.GONE);
		}else{
			btn_delete.setVisibility(View.VISIBLE);
			if(mChat.type == 0){
				btn_delete.setText(R.string.chat_setting_clean_record);
			}else{
				btn_delete.setText(R.string.chat_setting_delete_chat);
			}
		}
	}
	
	private void startDeleteDialog() {
		if (null != mChat) {
			int messageString = 0;
			// The confirmation text matches the button label chosen in updateViews: clear record
			// for type 0, delete chat otherwise.
			if (mChat.type == 0) {
				messageString = R.string.chat_setting_confirm_clean_record;
			}
			else {
				messageString = R.string.chat_setting_delete_chat_tip;
			}
			new KAlertDialog.Builder(this)
					.setMessage(messageString)
					.setNeutralButton(R.string.common_sure,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									deleteChat();
								}
							}).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									if(null != mMemberEditHelper){
										mMemberEditHelper.hideDeleteView();
									}
								}
							}).show();
		}
	}
	
	public void hideSoftKeypad() {
		if (null != mEditView) {
			// The keyboard is hidden only when the input method reports itself active, using the
			// name field's window token.
			InputMethodManager imm = (InputMethodManager)mEditName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (null != imm && imm.isActive()) {
				imm.hideSoftInputFromWindow(mEditName.getWindowToken(), 0);
			}
		}
	}
	
	@Override
	public void onActionButtonClicked(
			com.brinotro.xdddev.jia.views.TitleActionBar.TitleButton button) {
		switch (button) {
		case LEFT:
			// Only the left (back) button is handled, and it goes through the same rename and
			// result logic as the hardware back key.
			onBackPressed();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Request 34 is the ChatWithActivity launch in startChatWithActivity. "forbid" is
			// passed up to this screen's caller and closes the screen. Any other string is taken
			// as a chat id, and the screen switches to chat mode for the next onResume.
			case 34:
				if(null != data){
					String result = data.getStringExtra("com.brinotro.xdddev.jia.String");
					if(result.equals("forbid")){
						Intent intent = new Intent();
						intent.putExtra("com.brinotro.xdddev.jia.String", "forbid");
						setResult(RESULT_OK, intent);
						finish();
					}else{
						mChatId = result;
						mChat = ChatDao.getChatByID(mChatId);
						mIsUser = false;
					}
				}
			default:
				break;
			}
		}
	}
	
	public void startChatWithActivity(){
		Intent intent = new Intent(this, ChatWithActivity.class);
		// ChatWithActivity gets type 2 and either the user id with the flag true or the chat id
		// with the flag false.
		intent.putExtra("com.brinotro.xdddev.jia.Type", 2);
		if(mIsUser){
			intent.putExtra("com.brinotro.xdddev.jia.String", mUser.id);
			intent.putExtra("com.brinotro.xdddev.jia.flag", true);
		}
		else {
			intent.putExtra("com.brinotro.xdddev.jia.String", mChatId);
			intent.putExtra("com.brinotro.xdddev.jia.flag", false);
		}
		startActivityForResultWithTitle(intent, 34, curTitle);
	}
	
	
	
	private void updateChatMembers() {
		if (null != mChat) {
			List<User> members = mChat.getMembers();
			// Members are shown and counted in the title only when the list is non-empty. An empty
			// list changes the views only once mIsFirst is false, so an early local pass leaves
			// the layout as it is.
			if (members != null && members.size() > 0) {
				mMembersViewGroup.setVisibility(View.VISIBLE);
				tvMemberEmpty.setVisibility(View.GONE);
				mMemberEditHelper.populateMembersView(members);
				if (mChat.members != null && mChat.members.size() > 0) {
					curTitle = getResources().getString(R.string.chat_setting_title)
							+ String.format(getResources().getString(R.string.chat_setting_title_people), mChat.members.size());
					mTitleActionBar.setMiddleText(curTitle);
				}
			} else {
				if(!mIsFirst){
					mMembersViewGroup.setVisibility(View.GONE);
					tvMemberEmpty.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	private void downloadChatMembers() {
		ChatProtocol protocol = ChatProtocol.getChatMember(mChatId);
		// On success the chat is reread from the store. updateChatMembers runs on every result, so
		// a failed download redisplays whatever mChat already holds.
		TaskUtil.TaskThread tt = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {

			@Override
			public void onComplete(int result, XddException exception) {
				closeProgressBar();
				
				if (result == 0) {
					mChat = ChatDao.getChatByID(mChatId);
				}
				
				updateChatMembers();
			}
		});
		registerThread(tt);
		startProgressBar(R.string.common_processing, tt);
	}
	
	private void deleteChat() {
		ChatProtocol protocol = ChatProtocol.deleteChat(mChatId);
		// A success or a 403 both purge the chat locally (the chat row, its extras of kinds 1 and
		// 2, and its entries) and return "close" to the caller. Any other result only closes the
		// progress bar and keeps the screen open.
		TaskUtil.TaskThread tt = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {

			@Override
			public void onComplete(int result, XddException exception) {
				closeProgressBar();
				
				if (result == 0) {
					ChatDao.deleteChatById(mChatId);
					ChatExtraDao.removeByChatId(mChatId, 1);
					ChatExtraDao.removeByChatId(mChatId, 2);
					ChatEntryDao.deleteChatEntryByChatId(mChatId);
					Intent intent = new Intent();
					intent.putExtra("com.brinotro.xdddev.jia.String", "close");
					setResult(RESULT_OK, intent);
					finish();
				}else if(result == 403){
					ChatDao.deleteChatById(mChatId);
					ChatExtraDao.removeByChatId(mChatId, 1);
					ChatExtraDao.removeByChatId(mChatId, 2);
					ChatEntryDao.deleteChatEntryByChatId(mChatId);
					Intent intent = new Intent();
					intent.putExtra("com.brinotro.xdddev.jia.String", "close");
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		registerThread(tt);
		startProgressBar(R.string.common_net_delete, tt);
	}
	
	/**
	 * Nothing happens without a chat id. On success the chat is reread, and the strip and the
	 * title count are rebuilt from the new member list.
	 */
	public void deleteChatMember(String member) {
		if (null != mChatId) {
			ChatProtocol protocol = ChatProtocol.deleteChatMember(mChatId, member);
			TaskUtil.TaskThread tt = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {

				@Override
				public void onComplete(int result, XddException exception) {
					if (result == 0) {
						mChat = ChatDao.getChatByID(mChatId);
						mMemberEditHelper.populateMembersView(mChat.getMembers());
						closeProgressBar();
						if(null != mChat && mChat.type == 1){
							curTitle = getResources().getString(R.string.chat_setting_title) + String.format(getResources().getString(R.string.chat_setting_title_people), mChat.getMembers().size());
						}else{
							curTitle = getResources().getString(R.string.chat_setting_title);
						}
						mTitleActionBar.setMiddleText(curTitle);
					}
					else {
						closeProgressBar();
					}
				}
			});
			registerThread(tt);
			startProgressBar(R.string.common_net_delete, tt);
		}
	}
	
	private void modifyChatName(String chatName) {
		if (null != mChatId) {
			// Every result finishes the screen. On success the name is stored locally and, in user
			// mode, the chat id is returned. A 403 records a kicked entry and returns "forbid".
			// Any other failure finishes with only whatever result was set earlier.
			ChatProtocol protocol = ChatProtocol.modifyChatName(mChatId, chatName);
			TaskUtil.TaskThread tt = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {

				@Override
				public void onComplete(int result, XddException exception) {
					closeProgressBar();
					
					if (result == 0) {
						mChat.name = mEditName.getText().toString();

						ChatDao.update(mChat);
						
						if (mIsUserBack) {
							Intent intent = new Intent();
							intent.putExtra("com.brinotro.xdddev.jia.String", mChatId);
							if (null != mChatId) {
								setResult(RESULT_OK, intent);
							}
						}
					} else if (result == 403) {
						Intent intent = new Intent();
						intent.putExtra("com.brinotro.xdddev.jia.String", "forbid");
						setResult(RESULT_OK, intent);
						
						ChatEntryDao.insertKickedChatEntry(mChatId, mChat.ownerId);
					}
					finish();
				}
			});
			registerThread(tt);
			startProgressBar(R.string.chat_setting_saving_settings, tt);
		}
	}
	
	private void getChatDetails() {
		if (null != mChatId) {
			// No progress bar is started for this call, though completion still closes one. A 403
			// records a kicked entry, returns "forbid" and finishes. Any other result, including a
			// failure, falls back to the local chat.
			ChatProtocol protocol = ChatProtocol.getChatDetail(mChatId);
			TaskUtil.TaskThread tt = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {

				@Override
				public void onComplete(int result, XddException exception) {
					closeProgressBar();
					if (result == 403) {
						ChatEntryDao.insertKickedChatEntry(mChatId, mChat.ownerId);
						
						Intent intent = new Intent();
						intent.putExtra("com.brinotro.xdddev.jia.String", "forbid");
						setResult(RESULT_OK, intent);
						finish();
					} else {
						mChat = ChatDao.getChatByID(mChatId);

						if (mChat != null) {
							if(mChat.type == 0)
							{
								List<User> user = new ArrayList<User>();
								User use = mChat.getOther();
								user.add(use);
								mMemberEditHelper.populateMembersView(user);
							}
							else {
								mMemberEditHelper.populateMembersView(mChat.getMembers());
							}
						}
						// The first load is marked done here, which enables the rename on back and
						// the empty-members label.
						mIsFirst = false;
						updateViews();
					}
				}
			});
			registerThread(tt);
		}
	}
	private void fetchUser() {
		// The single stored user id is wrapped in a task that calls UserProtocol.fetchUsers. On
		// failure mUser keeps its prior value before the strip is filled.
		TaskUtil.executeProtocol(new AbstractTask() {								
										@Override
										public void execute() throws Exception {
											Set<String> ids = new HashSet<String>();
											ids.add(userId);
											UserProtocol.fetchUsers(ids, false);	
										}									   
								}, new TaskUtil.ProtocolCompletion() {
										@Override
										public void onComplete(int result, XddException exception) {
											closeProgressBar();
											List<User> user = new ArrayList<User>();
											if (result == 0) {
												mUser = UserDao.getUserByID(userId);
											}
											user.add(mUser);
											mMemberEditHelper.populateMembersView(user);
											updateViews();
											mIsFirst = false;
										}
		});
	}
	/**
	 * scrollview 触摸监听：点击（未拖动）时隐藏群成员头像上的删除图标
	 */
	private class ScrollViewOnTouchListener implements android.view.View.OnTouchListener{

		/**
		 * A touch stays NONE unless a move strays 6 pixels or more on either axis from the down
		 * point. For example, down at (100,200) then a move to (104,205) stays NONE, while a move
		 * to (107,200) becomes DRAG and stays so until the next down. Returning false lets the
		 * ScrollView still scroll.
		 */
		private final int NONE = 0;
		private final int DRAG = 1;
		int mode = NONE;

		int mStartX = 0;
		int mStartY = 0;		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				mode = NONE;
				mStartX = (int) event.getX();
				mStartY = (int) event.getY();
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				int offx = (int) event.getX();
				int offy = (int) event.getY();
				if (Math.abs(offx - mStartX) < 6 && Math.abs(offy - mStartY) < 6) {
					break;
				}
				mode = DRAG;

				break;
			}
			case MotionEvent.ACTION_UP: {
				if (mode == NONE && mMemberEditHelper!=null) {
					mMemberEditHelper.hideDeleteView();
				}

				mode = NONE;
				break;
			}
			}
			return false;
		}
	}
}
