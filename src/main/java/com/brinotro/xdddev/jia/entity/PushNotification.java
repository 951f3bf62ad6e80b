/*
 * Stores a received push message, keyed by the time it was created, and builds one from the push
 * JSON. fromJSON rejects an empty JSON object, a message without notify, and a push addressed to
 * another account. It then reads the payload's ids in a fixed order: note, user, chat, then topic.
 * For each one not found locally, it hands a fetch to TaskUtil. equals, hashCode and getId all
 * rest on createTimeInMillis.
 */
package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.annotation.Table;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.ChatDao;
import com.brinotro.xdddev.jia.dao.NoteDao;
import com.brinotro.xdddev.jia.dao.TopicDao;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.protocol.ChatProtocol;
import com.brinotro.xdddev.jia.protocol.NoteBatchProtocol;
import com.brinotro.xdddev.jia.protocol.TopicCommentsProtocol;
import com.brinotro.xdddev.jia.protocol.UserProtocol;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.util.LogUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

@Table("push_notification")
public class PushNotification extends AbstractUserSpecEntity {
	
	public static final int CHECK_TYPE_IN = 0;
	public static final int CHECK_TYPE_OUT = 1;
	public static final int CHECK_TYPE_HEALTH = 2;
	
	/**
	 * These strings serve both as payload keys that fromJSON looks for and as the values it stores
	 * in model.
	 */
	public static final String MODEL_GAME = "game";
	public static final String MODEL_ARTICLE = "article";
	
	public static final int TYPE_START_ID = -1;
	public static final int TYPE_ACTIVITY = 0;
	public static final int TYPE_NOTES = 1;
	public static final int TYPE_USERS = 2;
	public static final int TYPE_DOODLES = 3;
	public static final int TYPE_NOTICES = 4;
	public static final int TYPE_MEDALS = 6;
	public static final int TYPE_GAME = 7;
	public static final int TYPE_READ = 8;
	public static final int TYPE_CMSGS = 9;
	public static final int TYPE_CHATS = 10;
	public static final int TYPE_FORUM = 11;
	//TYPE_END_ID为最后一个推送分类标识+1
	public static final int TYPE_END_ID = 12;
	/** 标签变更的特别推送*/
	public static final int TYPE_PUSH_TAG_UPDATED = 100;
	
	@Column
	public String receiverUserId;
	//创建时间戳作为主键
	@Column
	public long createTimeInMillis;
	@Column
	public String alert;
	@Column
	public String sound;
	/**
	 * Read from payload "t", defaulting to TYPE_NOTES; fromJSON overrides it with TYPE_CHATS or
	 * TYPE_FORUM when a chatId or topicId is present.
	 */
	@Column
	public int type;
	@Column
	public String activityId;
	
	@Column
	public String noteId;
	
	@Column
	public String topicId;
	@Column
	public String medal;
	@Column
	public String userId;
	@Column
	public String chatId;
	@Column
	public boolean isRead;
	@Column
	public String tg;
	
	/** 未指定时为 -1 */
	@Column
	public int checkType = -1;
	
	@Column
	public String model;
	
	/**
	 * Returns null for a null or empty object, a missing or false "notify", or a push for a
	 * different user. The id is the current time, so two pushes parsed in the same millisecond
	 * compare equal.
	 */
	public static PushNotification fromJSON(JSONObject aps) {
		if (aps == null || aps.length() == 0) {
			return null;
		} else if (aps.has("notify") && aps.optBoolean("notify")) {
			PushNotification push = new PushNotification();
			push.createTimeInMillis = System.currentTimeMillis();
			push.alert = aps.optString("alert", "");
			push.sound = aps.optString("sound", "");
			JSONObject payload = aps.optJSONObject("payload");
			// A missing payload becomes an empty object so the reads below return defaults. Such a
			// push ends up as TYPE_NOTES with empty ids, logs an unsupported type, and is still
			// returned.
			if (payload == null) {
				payload = new JSONObject();
			}
			push.receiverUserId = payload.optString("u", null);
			// A payload without "u" leaves receiverUserId null and passes this check.
			if (push.receiverUserId != null && !push.receiverUserId.equals(AccountDao.getCurrentUserId()))
			{
				LogUtils.w("Received another user's push. current is " + AccountDao.getCurrentUserId() + ", received is " + push.receiverUserId);
				return null;
			}
			push.type = payload.optInt("t", TYPE_NOTES);//默认类型
			push.activityId = payload.optString("a");
			push.noteId = payload.optString("noteId", "");
			// The id branches are exclusive in the order note, user, chat. Once a noteId is found,
			// the user, chat, topic and medal fields stay null.
			if (push.noteId.length() > 0) {
				if (!NoteDao.exists(push.noteId)) {
					Set<String> toQueryIds = new HashSet<String>();
					toQueryIds.add(push.noteId);
					NoteBatchProtocol nbp = new NoteBatchProtocol(toQueryIds, false);
					TaskUtil.executeProtocol(nbp, null);
				}
			} else {
				push.userId = payload.optString("userId", "");
				if (push.userId.length() > 0) {
					fetchUserIfNotExist(push.userId);
				} else {
					push.chatId = payload.optString("chatId", "");
					// A chatId forces TYPE_CHATS whatever "t" said.
					if (push.chatId.length() > 0) {
						push.type = TYPE_CHATS;
						Chat chat = ChatDao.getChatByID(push.chatId);
						if (chat == null) {
							ChatProtocol cp = ChatProtocol.getChatDetail(push.chatId);
							TaskUtil.executeProtocol(cp, null);
						}
					} else {
						push.topicId = payload.optString("topicId", "");
						if (push.topicId.length() > 0) {
							push.type = TYPE_FORUM;
							Topic topic = TopicDao.getObject(push.topicId);
							if (topic == null) {
								Set<String> topicIds = new HashSet<String>();
								topicIds.add(push.topicId);
								TopicCommentsProtocol tcp = TopicCommentsProtocol.getBatchTopicCommentsProtocol(topicIds, false, false);
								TaskUtil.executeProtocol(tcp, null);
							}
						}
						// medal and tg are read whether or not a topicId was found.
						push.medal = payload.optString("medal", "");
						push.tg = payload.optString("tg", "");
						// For a "student" medal the tg user is fetched, and checkType stays -1
						// without a model check.
						if(push.medal.equals("student")) {
							if (push.tg.length() > 0) {
								fetchUserIfNotExist(push.tg);
							}
						} else {
							push.checkType = payload.optInt("check", -1);
							// With no "check" value, model is chosen by key and type together: "t"
							// 8 with an "article" key gives MODEL_ARTICLE; "t" 8 with only a
							// "game" key matches neither branch and is logged, leaving model null.
							if (push.checkType == -1) {
								if (payload.has(MODEL_ARTICLE) && push.type == TYPE_READ) {
									push.model = MODEL_ARTICLE;
								} else if (payload.has(MODEL_GAME) && push.type == TYPE_GAME) {
									push.model = MODEL_GAME;
								} else {
									LogUtils.e("Unsupported push type: " + payload.toString());
								}
							}
						}
					}
				}

			}
			return push;
		} else {
			LogUtils.d("Push got response without notify, return");
			return null;
		}
	}
	
	/**
	 * Runs UserProtocol.fetchUsers inside an AbstractTask's execute and passes the task to
	 * TaskUtil. id is final so the anonymous task can capture it.
	 */
	private static void fetchUserIfNotExist(final String id) {
		if (!UserDao.exists(id)) {
			// 异步查询
			AbstractTask task = new AbstractTask() {
				@Override
				public void execute() throws Exception {
					Set<String> ids = new HashSet<String>();
					ids.add(id);
					UserProtocol.fetchUsers(ids, true);
				}
			};
			TaskUtil.executeProtocol(task, null);
		}
	}
	
	@Override
	public boolean equals(Object another) {
		if (another != null && another instanceof PushNotification) {
			return createTimeInMillis == ((PushNotification) another).createTimeInMillis;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Hashes the timestamp's decimal string, which matches equals because both depend only on
		// createTimeInMillis.
		return String.valueOf(createTimeInMillis).hashCode();
	}

	@Override
	public Object getId() {
		return createTimeInMillis;
	}

	@Override
	public String getIdColumnName() {
		return "create_time_in_millis";
	}
	
}
