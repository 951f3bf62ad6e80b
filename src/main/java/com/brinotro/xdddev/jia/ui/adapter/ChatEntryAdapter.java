/*
 * Backs a chat screen's list with ChatEntry rows loaded through ChatEntryDao, and binds each row's
 * text, voice, image, video or system content. loadChatEntrys fills or extends chatEntryList,
 * which getCount, getItemViewType and getView then read. The row kind from getItemViewType decides
 * which parts of one shared layout getView makes visible when it first inflates a row. Voice rows
 * read the play id, state and time that OnAudioButtonClickListener and setPlayState write, and
 * hand clicks to ChatEntryActivity.audioOnClickHandle. Avatar and video clicks start profile, chat
 * or streaming player activities.
 */
package com.brinotro.xdddev.jia.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.ChatDao;
import com.brinotro.xdddev.jia.dao.ChatEntryDao;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.Chat;
import com.brinotro.xdddev.jia.entity.ChatEntry;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.protocol.ImageProtocol;
import com.brinotro.xdddev.jia.system.DownloadedImageManager;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.activity.ChatEntryActivity;
import com.brinotro.xdddev.jia.ui.activity.StreamingMediaPlayActivity;
import com.brinotro.xdddev.jia.ui.activity.UserProfileActivity;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;
import com.brinotro.xdddev.jia.util.DateUtil;
import com.brinotro.xdddev.jia.util.StringUtil;
import com.brinotro.xdddev.jia.util.TextSpanUtils;
import com.brinotro.xdddev.jia.views.IconClickListener;
import com.brinotro.xdddev.jia.views.IconLongClickListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ChatEntryAdapter extends BaseAdapter {

	/**
	 * Public and replaced wholesale by a full load, so callers should not keep a reference to it
	 * across loadChatEntrys calls; getCount, getItem, getItemViewType and getView all index into
	 * it.
	 */
	public List<ChatEntry> chatEntryList = new ArrayList<ChatEntry>();
	private ChatEntryActivity mActivity;
	private Context mContext;
	/**
	 * Id of the voice entry whose button was last tapped; set by OnAudioButtonClickListener and
	 * cleared only by setPlayState with state 3.
	 */
	private String chatEntryPlayId;
	/**
	 * Play state kept by setPlayState: 1 and 2 are stored as given, 3 resets to 0; setVoiceView
	 * treats only 1 as playing.
	 */
	private int playState;
	/**
	 * Elapsed time shown instead of the entry length while playState is 1; updated only by
	 * setPlayState with state 1.
	 */
	private int playCurrentTime;
	/**
	 * Recomputed on every load that finds the chat, and passed to the user profile screen when an
	 * avatar is clicked.
	 */
	private boolean mIsOnlyOneMember = false;

	public ChatEntryAdapter(ChatEntryActivity activity, Context context) {
		mActivity = activity;
		mContext = context;
	}

	/**
	 * 加载聊天
	 * @param chatId
	 * @param sinceTime
	 * @param untilTime
	 * @return
	 */
	public int loadChatEntrys(String chatId, Calendar sinceTime, Calendar untilTime) {
		// Stays 0 when the chat cannot be found, in which case the list is left unchanged.
		int rowNo = 0;
		Chat chat = ChatDao.getChatByID(chatId);
		if (chat == null) {
			chat = ChatDao.getChatByID(chatId);
			if (chat == null) {
				return rowNo;
			}
		}
		// Exactly one member sets the flag; zero or several members clear it.
		if (chat.getMembers().size() == 1){
			mIsOnlyOneMember = true;
		}else{
			mIsOnlyOneMember = false;
		}
		// With neither bound the list is rebuilt from every stored entry; untilTime is tested
		// before sinceTime, so when both are given only the untilTime query runs.
		if (sinceTime == null && untilTime == null) {
			if (chatEntryList != null) {
				chatEntryList.clear();
			}
			chatEntryList = ChatEntryDao.getAllChatEntrys(chatId);
			rowNo = chatEntryList.size();
		} else if (untilTime != null) {
			List<ChatEntry> chatEntryListTmp = ChatEntryDao.getChatEntrysByUntil(chatId, untilTime.getTimeInMillis());
			// Entries before the bound go to the front of the list. Example: 20 rows shown and the
			// query returns 15, so the list grows to 35, the old first row moves to index 15, and
			// 15 is returned.
			chatEntryList.addAll(0, chatEntryListTmp);
			// Returns only the count just fetched, not the list size, so the caller can tell how
			// many rows were added.
			rowNo = chatEntryListTmp.size();//代表db中获取的数量
		} else {
			List<ChatEntry> chatEntryListTmp = ChatEntryDao.getChatEntrysBySince(chatId, sinceTime.getTimeInMillis());
			// Entries after sinceTime are appended to the end, leaving existing positions
			// unchanged.
			chatEntryList.addAll(chatEntryListTmp);
			rowNo = chatEntryListTmp.size();
		}
		return rowNo;
	}

	/**
	 * Linear scan that returns the index of the first entry with a matching id, or -1 when none
	 * matches or the list is empty.
	 */
	public int getItemPosition(String chatEntryId) {
		int rowPosition;
		for (rowPosition = 0; rowPosition < chatEntryList.size(); rowPosition++) {
			ChatEntry chatEntry = chatEntryList.get(rowPosition);
			if (chatEntry.id.equals(chatEntryId)) {
				return rowPosition;
			}
		}
		return -1;
	}

	@Override
	public int getCount() {
		return chatEntryList.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past the end yield null instead of throwing.
		if (position < chatEntryList.size()) {
			return chatEntryList.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Caches the findViewById lookups of an inflated row; stored as the row view's tag and read
	 * back when the view is reused.
	 */
	private static class Holder {
		public TextView tv_content_other;
		public TextView tv_content_self;
		public TextView tv_content_system;
		public ImageView iv_video_image_self;
		public ImageView iv_videoPlay_self;
		public ImageView iv_video_image_other;
		public ImageView iv_videoPlay_other;
		public ImageView iv_audioCtr_self;
		public ImageView iv_audioCtr_other;
		public TextView tv_content_voice_self;
		public TextView tv_content_voice_other;
		public TextView tv_audioLength_self;
		public TextView tv_audioLength_other;
		public TextView time;
		public ImageView iv_user_self;
		public ImageView iv_user_other;
		public RelativeLayout chat_entry_content_rl_self;
		public RelativeLayout chat_entry_content_rl_other;
	}

	/**
	 * Ordinals are the view type numbers the list uses to pick recycled rows, so the order here
	 * must match the mapping in getItemViewType.
	 */
	private enum ChatEntryRowType {
		CHAT_ENTRY_SELF_TEXT_ROW, // 自己，文字
		CHAT_ENTRY_SELF_VOICE_ROW, // 自己，语音
		CHAT_ENTRY_SELF_IMAGE_ROW, // 自己，图片
		CHAT_ENTRY_SELF_VIDEO_ROW, // 自己，视频
		
		CHAT_ENTRY_OTHER_TEXT_ROW, // 其他，文字
		CHAT_ENTRY_OTHER_VOICE_ROW, // 其他，语音
		CHAT_ENTRY_OTHER_IMAGE_ROW, // 其他，图片
		CHAT_ENTRY_OTHER_VIDEO_ROW, // 其他，视频
		
		CHAT_ENTRY_SYSTEM_ROW // System的聊天记录
	}

	@Override
	public int getViewTypeCount() {
		// Nine kinds today; adding a constant raises the count the list uses to size its recycle
		// pools.
		return ChatEntryRowType.values().length;
	}

	// 类型：1 文字，2 语音，3 图片，4 视频，100-103 系统消息
	@Override
	public int getItemViewType(int position) {
		// A position past the end falls back to 0, the self text kind.
		int viewType = 0;
		if (position < chatEntryList.size()) {
			ChatEntry chatEntry = chatEntryList.get(position);
			// Maps content type and sender side to an ordinal. Example: an image (type 3) from
			// someone else gives CHAT_ENTRY_OTHER_IMAGE_ROW, ordinal 6; any type other than 1 to 4
			// or 100 to 103 is treated as text.
			switch (chatEntry.type) {
			case 1:
				viewType = chatEntry.isSelf() ? ChatEntryRowType.CHAT_ENTRY_SELF_TEXT_ROW.ordinal() : ChatEntryRowType.CHAT_ENTRY_OTHER_TEXT_ROW.ordinal();
				break;
			case 2:
				viewType = chatEntry.isSelf() ? ChatEntryRowType.CHAT_ENTRY_SELF_VOICE_ROW.ordinal() : ChatEntryRowType.CHAT_ENTRY_OTHER_VOICE_ROW.ordinal();
				break;
			case 3:
				viewType = chatEntry.isSelf() ? ChatEntryRowType.CHAT_ENTRY_SELF_IMAGE_ROW.ordinal() : ChatEntryRowType.CHAT_ENTRY_OTHER_IMAGE_ROW.ordinal();
				break;
			case 4:
				viewType = chatEntry.isSelf() ? ChatEntryRowType.CHAT_ENTRY_SELF_VIDEO_ROW.ordinal() : ChatEntryRowType.CHAT_ENTRY_OTHER_VIDEO_ROW.ordinal();
				break;
			case 100:
			case 101:
			case 102:
			case 103:
				viewType = ChatEntryRowType.CHAT_ENTRY_SYSTEM_ROW.ordinal();
				break;
			default:
				viewType = chatEntry.isSelf() ? ChatEntryRowType.CHAT_ENTRY_SELF_TEXT_ROW.ordinal() : ChatEntryRowType.CHAT_ENTRY_OTHER_TEXT_ROW.ordinal();
				break;
			}
		}
		return viewType;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		Holder holder;
		// Read without a bounds check, unlike getItem, so position must be below the list size.
		ChatEntry chatEntry = chatEntryList.get(position);
		// Visibility is set only when a row is first created; a recycled row keeps it. This holds
		// because the list reuses a view only for the same getItemViewType value, so the switch
		// below must mirror that mapping case for case.
		if (view == null) {
			holder = new Holder();
			// Every row inflates the same layout, which holds self, other and system parts; the
			// switch below hides the parts this kind does not use.
			view = LayoutInflater.from(mContext).inflate(R.layout.chat_entry_self_text_item, parent, false);
			holder.tv_content_other = (TextView) view.findViewById(R.id.chat_entry_content_other);
			holder.tv_content_self = (TextView) view.findViewById(R.id.chat_entry_content_self);
			
			holder.iv_video_image_self = (ImageView) view.findViewById(R.id.chat_entry_video_image_self);
			holder.iv_videoPlay_self = (ImageView) view.findViewById(R.id.chat_entry_video_play_self);
			holder.iv_video_image_other = (ImageView) view.findViewById(R.id.chat_entry_video_image_other);
			holder.iv_videoPlay_other = (ImageView) view.findViewById(R.id.chat_entry_video_play_other);
			
			holder.iv_audioCtr_self = (ImageView) view.findViewById(R.id.chat_entry_voice_icon_self);
			holder.tv_content_voice_self = (TextView) view.findViewById(R.id.chat_entry_content_voice_self);
			holder.tv_audioLength_self = (TextView) view.findViewById(R.id.chat_entry_voice_length_self);
			holder.iv_audioCtr_other = (ImageView) view.findViewById(R.id.chat_entry_voice_icon_other);
			holder.tv_content_voice_other = (TextView) view.findViewById(R.id.chat_entry_content_voice_other);
			holder.tv_audioLength_other = (TextView) view.findViewById(R.id.chat_entry_voice_length_other);
			
			holder.tv_content_system = (TextView) view.findViewById(R.id.chat_entry_content_system);
			holder.chat_entry_content_rl_self = (RelativeLayout) view.findViewById(R.id.chat_entry_body_rl_self);
			holder.chat_entry_content_rl_other = (RelativeLayout) view.findViewById(R.id.chat_entry_body_rl_other);
			holder.time = (TextView) view.findViewById(R.id.chat_entry_time);
			holder.iv_user_self = (ImageView) view.findViewById(R.id.chat_entry_actor_icon_self);
			holder.iv_user_other = (ImageView) view.findViewById(R.id.chat_entry_actor_icon_other);
			// Within each case the other side's container is hidden and, inside the visible side,
			// only the widgets for this content type are shown.
			switch (chatEntry.type) {
			case 1:
				holder.tv_content_system.setVisibility(View.GONE);
				if (chatEntry.isSelf()) {
					holder.chat_entry_content_rl_other.setVisibility(View.GONE);
					holder.chat_entry_content_rl_self.setVisibility(View.VISIBLE);
					holder.tv_content_self.setVisibility(View.VISIBLE);
					holder.iv_video_image_self.setVisibility(View.GONE);
					holder.iv_videoPlay_self.setVisibility(View.GONE);
					holder.iv_audioCtr_self.setVisibility(View.GONE);
					holder.tv_content_voice_self.setVisibility(View.GONE);
					holder.tv_audioLength_self.setVisibility(View.GONE);
				} else {
					holder.chat_entry_content_rl_other.setVisibility(View.VISIBLE);
					holder.chat_entry_content_rl_self.setVisibility(View.GONE);
					holder.tv_content_other.setVisibility(View.VISIBLE);
					holder.iv_video_image_other.setVisibility(View.GONE);
					holder.iv_videoPlay_other.setVisibility(View.GONE);
					holder.iv_audioCtr_other.setVisibility(View.GONE);
					holder.tv_content_voice_other.setVisibility(View.GONE);
					holder.tv_audioLength_other.setVisibility(View.GONE);
				}
				break;
			case 2:
				holder.tv_content_system.setVisibility(View.GONE);
				if (chatEntry.isSelf()) {
					holder.chat_entry_content_rl_other.setVisibility(View.GONE);
					holder.chat_entry_content_rl_self.setVisibility(View.VISIBLE);
					holder.iv_audioCtr_self.setVisibility(View.VISIBLE);
					holder.tv_content_voice_self.setVisibility(View.VISIBLE);
					holder.tv_audioLength_self.setVisibility(View.VISIBLE);
					
					holder.iv_video_image_self.setVisibility(View.GONE);
					holder.iv_videoPlay_self.setVisibility(View.GONE);
					holder.tv_content_self.setVisibility(View.GONE);
				} else {
					holder.chat_entry_content_rl_other.setVisibility(View.VISIBLE);
					holder.chat_entry_content_rl_self.setVisibility(View.GONE);
					holder.iv_audioCtr_other.setVisibility(View.VISIBLE);
					holder.tv_content_voice_other.setVisibility(View.VISIBLE);
					holder.tv_audioLength_other.setVisibility(View.VISIBLE);
					
					holder.iv_video_image_other.setVisibility(View.GONE);
					holder.iv_videoPlay_other.setVisibility(View.GONE);
					holder.tv_content_other.setVisibility(View.GONE);
				}
				break;
			case 3:
				holder.tv_content_system.setVisibility(View.GONE);
				if (chatEntry.isSelf()) {
					holder.chat_entry_content_rl_other.setVisibility(View.GONE);
					holder.chat_entry_content_rl_self.setVisibility(View.VISIBLE);
					holder.iv_video_image_self.setVisibility(View.VISIBLE);
					holder.iv_videoPlay_self.setVisibility(View.GONE);
					
					holder.tv_content_self.setVisibility(View.GONE);
					holder.iv_audioCtr_self.setVisibility(View.GONE);
					holder.tv_content_voice_self.setVisibility(View.GONE);
					holder.tv_audioLength_self.setVisibility(View.GONE);
				} else {
					holder.chat_entry_content_rl_other.setVisibility(View.VISIBLE);
					holder.chat_entry_content_rl_self.setVisibility(View.GONE);
					holder.iv_video_image_other.setVisibility(View.VISIBLE);
					holder.iv_videoPlay_other.setVisibility(View.GONE);
					
					holder.tv_content_other.setVisibility(View.GONE);
					holder.iv_audioCtr_other.setVisibility(View.GONE);
					holder.tv_content_voice_other.setVisibility(View.GONE);
					holder.tv_audioLength_other.setVisibility(View.GONE);
				}
				break;
			case 4:
				holder.tv_content_system.setVisibility(View.GONE);
				if (chatEntry.isSelf()) {
					holder.chat_entry_content_rl_other.setVisibility(View.GONE);
					holder.chat_entry_content_rl_self.setVisibility(View.VISIBLE);
					holder.iv_video_image_self.setVisibility(View.VISIBLE);
					holder.iv_videoPlay_self.setVisibility(View.VISIBLE);
					
					holder.tv_content_self.setVisibility(View.GONE);
					holder.iv_audioCtr_self.setVisibility(View.GONE);
					holder.tv_content_voice_self.setVisibility(View.GONE);
					holder.tv_audioLength_self.setVisibility(View.GONE);
				} else {
					holder.chat_entry_content_rl_other.setVisibility(View.VISIBLE);
					holder.chat_entry_content_rl_self.setVisibility(View.GONE);
					holder.iv_video_image_other.setVisibility(View.VISIBLE);
					holder.iv_videoPlay_other.setVisibility(View.VISIBLE);
					
					holder.tv_content_other.setVisibility(View.GONE);
					holder.iv_audioCtr_other.setVisibility(View.GONE);
					holder.tv_content_voice_other.setVisibility(View.GONE);
					holder.tv_audioLength_other.setVisibility(View.GONE);
				}
				break;
			// System entries show only the centred system text and hide both sender containers.
			case 100:
			case 101:
			case 102:
			case 103:
				holder.tv_content_system.setVisibility(View.VISIBLE);
				holder.chat_entry_content_rl_self.setVisibility(View.GONE);
				holder.chat_entry_content_rl_other.setVisibility(View.GONE);
				break;
			// Matches the text layout, in step with the default branch of getItemViewType.
			default :
				holder.tv_content_system.setVisibility(View.GONE);
				if (chatEntry.isSelf()) {
					holder.chat_entry_content_rl_other.setVisibility(View.GONE);
					holder.chat_entry_content_rl_self.setVisibility(View.VISIBLE);
					holder.tv_content_self.setVisibility(View.VISIBLE);
					holder.iv_video_image_self.setVisibility(View.GONE);
					holder.iv_videoPlay_self.setVisibility(View.GONE);
					holder.iv_audioCtr_self.setVisibility(View.GONE);
					holder.tv_content_voice_self.setVisibility(View.GONE);
					holder.tv_audioLength_self.setVisibility(View.GONE);
				} else {
					holder.chat_entry_content_rl_other.setVisibility(View.VISIBLE);
					holder.chat_entry_content_rl_self.setVisibility(View.GONE);
					holder.tv_content_other.setVisibility(View.VISIBLE);
					holder.iv_video_image_other.setVisibility(View.GONE);
					holder.iv_videoPlay_other.setVisibility(View.GONE);
					holder.iv_audioCtr_other.setVisibility(View.GONE);
					holder.tv_content_voice_other.setVisibility(View.GONE);
					holder.tv_audioLength_other.setVisibility(View.GONE);
				}
				break;
			}
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}

		if (chatEntry != null) {
			// 时间
			if (chatEntry.createAt != null) {
				if (position == 0) {
					holder.time.setVisibility(View.VISIBLE);
					setChatEntryTime(chatEntry, holder);
				} else {
					ChatEntry lastChatEntry = chatEntryList.get(position - 1);
					if (lastChatEntry != null && DateUtil.timeInTheSameMinute(lastChatEntry.createAt, chatEntry.createAt)) {
						holder.time.setVisibility(View.GONE);
					} else {
						holder.time.setVisibility(View.VISIBLE);
						setChatEntryTime(chatEntry, holder);
					}
				}
			}
			// 头像
			User user = UserDao.getUserByID(chatEntry.userId);
			// An avatar is bound only for types 1 to 4 with a known user; otherwise the icon on
			// the entry's side is cleared so a recycled row does not keep an earlier entry's
			// picture and click handlers.
			if ((chatEntry.type == 1 ||
				 chatEntry.type == 2 ||
				 chatEntry.type == 3 ||
				 chatEntry.type == 4) && user != null) {
				if (chatEntry.isSelf()) {
					setChatEntryUserIcon(holder.iv_user_self, user);
				} else {
					setChatEntryUserIcon(holder.iv_user_other, user);
				}
			} else {
				clearChatEntryUserIcon(chatEntry.isSelf() ? holder.iv_user_self : holder.iv_user_other);
			}
			if (chatEntry.type == 1) {
				if (chatEntry.content != null) {
					if (chatEntry.isSelf()) {
						// Sets the text first so removeUnderlines works on the text that
						// dealContent has just placed.
						EmotionManager.dealContent(holder.tv_content_self, chatEntry.content);
						TextSpanUtils.removeUnderlines(holder.tv_content_self);
					} else {
						EmotionManager.dealContent(holder.tv_content_other, chatEntry.content);
						TextSpanUtils.removeUnderlines(holder.tv_content_other);
					}
				}
			} else if (chatEntry.type == 2) {
				if (chatEntry.isSelf()) {
					setVoiceView(chatEntry, holder.tv_content_voice_self, holder.iv_audioCtr_self, holder.tv_audioLength_self);
				} else {
					setVoiceView(chatEntry, holder.tv_content_voice_other, holder.iv_audioCtr_other, holder.tv_audioLength_other);
				}
			} else if (chatEntry.type == 3) {
				if (chatEntry.isSelf()) {
					// Image entries keep the image location in content and load a thumbnail into
					// the image view.
					ImageLoader.load(DownloadedImageManager.getInstance(), chatEntry.content, ImageProtocol.Shrink.THUMBNAIL, holder.iv_video_image_self, mActivity);
				} else {
					ImageLoader.load(DownloadedImageManager.getInstance(), chatEntry.content, ImageProtocol.Shrink.THUMBNAIL, holder.iv_video_image_other, mActivity);
				}
			} else if (chatEntry.type == 4) {
				if (chatEntry.isSelf()) {
					setVideoView(chatEntry, holder.iv_video_image_self, holder.iv_videoPlay_self);
				} else {
					setVideoView(chatEntry, holder.iv_video_image_other, holder.iv_videoPlay_other);
				}
			} else if (chatEntry.isSystemChatEntry()) {
				EmotionManager.dealContent(holder.tv_content_system, chatEntry.getChatEntryContent());
				TextSpanUtils.removeUnderlines(holder.tv_content_system);
			} else {
				// 无法识别的类型
				if (chatEntry.content != null) {
					if (chatEntry.isSelf()) {
						EmotionManager.dealContent(holder.tv_content_self,  view.getResources().getString(R.string.chat_entry_unknown_type));
						TextSpanUtils.removeUnderlines(holder.tv_content_self);
					} else {
						EmotionManager.dealContent(holder.tv_content_other,  view.getResources().getString(R.string.chat_entry_unknown_type));
						TextSpanUtils.removeUnderlines(holder.tv_content_other);
					}
				}
			}
		}

		return view;
	}

	/**
	 * Drops the picture and both listeners so a reused row shows no stale avatar.
	 */
	private void clearChatEntryUserIcon(ImageView iv_user) {
		iv_user.setImageDrawable(null);
		iv_user.setOnClickListener(null);
		iv_user.setOnLongClickListener(null);
	}

	/**
	 * New listeners are made on every bind so each one captures the user bound to this row, not
	 * one from a recycled row.
	 */
	private void setChatEntryUserIcon(ImageView iv_user, User user) {
		ImageLoader.loadUserIcon(iv_user, mActivity, user);
		iv_user.setOnClickListener(new UserIconClickListeners(mActivity, user.id));
		iv_user.setOnLongClickListener(new IconLongClickListener(user.icon, mActivity));
	}

	/**
	 * Also keeps its own copies of activity and userId, which the overrides below read.
	 */
	private class UserIconClickListeners extends IconClickListener {

		BaseActivity activity;
		String userId;

		private UserIconClickListeners(BaseActivity activity, String userId) {
			super(activity, userId);
			this.userId = userId;
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// A null or empty user id makes the click do nothing.
			if (userId != null && userId.length() > 0) {
				startUserProfileActivity(userId);
			}
		}
		
		@Override
		public void onClickDefault(View v, String defaultUid) {
			// Opens a chat with the given user unless that user is the signed-in account.
			if (!defaultUid.equals(AccountDao.getCurrentUserId())) {
				Intent i = new Intent(activity, ChatEntryActivity.class);
				i.putExtra("com.brinotro.xdddev.jia.String", defaultUid);
				activity.startActivityWithTitle(i, mActivity.curTitle, mActivity.curTitlePicId);
			}
		}

		private void startUserProfileActivity(String userId) {
			Intent intent = new Intent(activity, UserProfileActivity.class);
			intent.putExtra("com.brinotro.xdddev.jia.String", userId);
			// Tells the profile screen it was opened from a chat, and whether that chat had a
			// single member.
			intent.putExtra("com.brinotro.xdddev.jia.chat_profile", true);
			intent.putExtra("com.brinotro.xdd.yuan.chat", mIsOnlyOneMember);
			activity.startActivityWithTitle(intent, activity.curTitle, activity.curTitlePicId);
		}
	}

	private void setVideoView(final ChatEntry chatEntry, ImageView ivVideo, ImageView ivVideoPlay) {
		// 设置缩位图
		String videoUrl = chatEntry.content.replaceAll("media.example", "files.example");
		String imagePath = videoUrl + "/i";
		ImageLoader.load(DownloadedImageManager.getInstance(), imagePath, ImageProtocol.Shrink.THUMBNAIL, ivVideo, mActivity);
		// A null play button skips wiring the click, so only the thumbnail is loaded.
		if (ivVideoPlay != null) {
			ivVideoPlay.setOnClickListener(new VideoPlayOnClickListener(chatEntry));
		}
	}
	
	/**
	 * Holds the entry bound at click-wiring time, so a tap plays that entry even after its row is
	 * rebound.
	 */
	private class VideoPlayOnClickListener implements View.OnClickListener{
		private ChatEntry chatEntry;
		public VideoPlayOnClickListener(ChatEntry chatEntry) {
			this.chatEntry = chatEntry;
		}
		@Override
		public void onClick(View v) {
			startVideoPlayActivity(chatEntry);
		}
		
	}
	
	/**
	 * Unlike the thumbnail, the player gets the unchanged content as the video URL and content
	 * plus "/i" as its picture; it is told to play at once, stream rather than use a local file,
	 * and not to use HLS.
	 */
	private void startVideoPlayActivity(ChatEntry chatEntry) {
		Intent intent = new Intent(mActivity, StreamingMediaPlayActivity.class);  
		intent.putExtra("com.brinotro.xdddev.streaming_activity.video_url", chatEntry.content);
		intent.putExtra("com.brinotro.xdddev.streaming_activity.video_pic_url", chatEntry.content + "/i");
		intent.putExtra("com.brinotro.xdddev.streaming_activity.play_immediately", true);
		intent.putExtra("com.brinotro.xdddev.streaming_activity.use_local_file", false);
		intent.putExtra("com.brinotro.xdddev.streaming_activity.hls_supported", false);
		intent.putExtra("com.brinotro.xdddev.jia.Type", 0);
		mActivity.startActivity(intent);
	}

	private void setVoiceView(ChatEntry chatEntry, TextView tvContent, ImageView ivAudio, TextView tvAudioLength) {
		// A voice row counts as playing only when its id matches chatEntryPlayId and playState is
		// 1; then it shows the pause icon and elapsed time, otherwise the play icon and the full
		// length.
		tvContent.setText(R.string.chat_entry_voice);
		if (chatEntry.id.equals(chatEntryPlayId)) {
			// 1: 正在播放
			if (playState == 1) {
				ivAudio.setImageResource(R.drawable.voice_pause_active);
				tvAudioLength.setText(StringUtil.stringForTimeDuration(playCurrentTime));
			} else {
				ivAudio.setImageResource(R.drawable.voice_play_active);
				tvAudioLength.setText(StringUtil.stringForTimeDuration(chatEntry.len));
			}
		} else {
			ivAudio.setImageResource(R.drawable.voice_play_active);
			tvAudioLength.setText(StringUtil.stringForTimeDuration(chatEntry.len));
		}
		// A fresh listener per bind ties the tap to this entry's id, URL and length and to this
		// row's timer and icon.
		ivAudio.setOnClickListener(new OnAudioButtonClickListener(chatEntry.id, chatEntry.content, chatEntry.len, tvAudioLength, ivAudio));
	}

	private void setChatEntryTime(ChatEntry chatEntry, Holder holder) {
		// The location is appended after a space when present; otherwise the time is still
		// followed by a single trailing space.
		String timeloc = DateUtil.timeChatString(chatEntry.createAt);
		if (chatEntry.loc != null && chatEntry.loc.length() > 0) {
			holder.time.setText(timeloc + " " + chatEntry.loc);
		} else {
			holder.time.setText(timeloc + " ");
		}
	}

	/**
	 * State 2 keeps the last elapsed time but makes rows show the full length; state 3 forgets the
	 * playing entry; other values change nothing. Changes appear only when voice rows are bound
	 * again.
	 */
	public void setPlayState(int state, int currentTime) {
		if (state == 1) {
			playState = state;
			playCurrentTime = currentTime;
		} else if (state == 2) {
			playState = state;
		} else if (state == 3) {
			chatEntryPlayId = null;
			playState = 0;
			playCurrentTime = 0;
		}
	}

	/**
	 * Records which entry is playing before handing the tap to ChatEntryActivity, so that
	 * setVoiceView can later match rows against that id.
	 */
	public class OnAudioButtonClickListener implements View.OnClickListener {
		private String mUrl;
		private String mChatEntryId;
		private int mLen;
		private TextView mTimer;
		private ImageView mControl;

		public OnAudioButtonClickListener(String chatEntryId, String url, int len, TextView mTimer, ImageView mControl) {
			mChatEntryId = chatEntryId;
			mUrl = url;
			mLen = len;
			this.mTimer = mTimer;
			this.mControl = mControl;
		}

		@Override
		public void onClick(View v) {
			chatEntryPlayId = mChatEntryId;
			mActivity.audioOnClickHandle(mUrl, mLen, mTimer, mControl);
		}
	}
}
