/*
 * Persisted chat message whose type separates ordinary content (text, voice, image, video) from
 * group events: invite, kick, quit and rename. buildSubFields parses the JSON array extUserId into
 * extUserIds, which getExtUsersNameString reads to name the users an event affected.
 * getChatEntryContent builds one line of display text from localized strings, using isSelf to show
 * the sender as the localized "you".
 */
package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.annotation.Table;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.protocol.JSONProtocol;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;

@Table(ChatEntry.TABLE_NAME)
public class ChatEntry extends AbstractEntity {

    public static final String TABLE_NAME = "chat_entry";

    @Column
    public String id;

    @Column
    public String accountId;

    @Column
    public String chatId;

    @Column
    public String userId;

    @Column
    public int type;

    @Column
    public String content;

    @Column
    public Calendar createAt;
    
    @Column
    public String loc;

    @Column
    public int len;
    
    @Column
    public String extUserId;
    
    public List<String> extUserIds;
    
    public static final int TYPE_TEXT = 1;

    public static final int TYPE_VOICES = 2;
    
    public static final int TYPE_IMAGE = 3;

    public static final int TYPE_VIDEO = 4;

    public static final int TYPE_INVITE = 100;

    public static final int TYPE_KICKED = 101;

    public static final int TYPE_QUIT = 102;

    public static final int TYPE_MODIFY = 103;

    @Override
    public void buildSubFields() throws JSONException {
        if (extUserId != null) {
            extUserIds = JSONProtocol.parseStringArray(extUserId);
        }
    }
	/**
	 * Compares the sender with accountId, falling back to AccountDao's current user id when
	 * accountId is null or empty. userId must be non-null, or the equals call throws.
	 */
	public boolean isSelf () {
		boolean isSelf;
		if (accountId != null && accountId.length() > 0) {
			isSelf = userId.equals(accountId);
		} else {
			String account = AccountDao.getCurrentUserId();
			isSelf = userId.equals(account);
		}
		return isSelf;
	}
	/**
	 * Joins the names of the affected users with the localized comma, using the localized "you"
	 * for the current user and skipping ids UserDao cannot resolve. Returns empty text when
	 * extUserIds is null or empty, for example before buildSubFields has run.
	 */
	public String getExtUsersNameString() {
		String extUsers = "";
		if (extUserIds != null && extUserIds.size() > 0) {
			StringBuffer sbuf = new StringBuffer();
	        final String commaString = XddApp.context.getResources().getString(R.string.common_comma);
	        final String you = XddApp.context.getResources().getString(R.string.chat_entry_you);
	        for (String userId : extUserIds) {
	        	User user = UserDao.getUserByID(userId);
	        	if (user == null) {
	        		continue;
	        	}
	        	if (user.isSelf()) {
	        		sbuf.append(you).append(commaString);
	        	} else {
	            	sbuf.append(user.getFullName()).append(commaString);
        		}
	        }
	        if (sbuf.length() > commaString.length()) {
	            sbuf.delete(sbuf.length() - commaString.length(), sbuf.length());
	        }
	        extUsers = sbuf.toString();
		}
		return extUsers;
	}
	public String getChatEntryContent() {
		String chatEntryContent = "";
		final String you = XddApp.context.getResources().getString(R.string.chat_entry_you);
		switch (type) {
		case TYPE_TEXT :
			// Text entries return content unchanged, which may be null. Media entries return only
			// a localized label, never the content.
			chatEntryContent = content;
			break;
		case TYPE_IMAGE :
			chatEntryContent += XddApp.context.getResources().getString(R.string.chat_entry_image);
			break;
		case TYPE_VIDEO :
			chatEntryContent += XddApp.context.getResources().getString(R.string.chat_entry_video);
			break;
		case TYPE_VOICES :
			chatEntryContent += XddApp.context.getResources().getString(R.string.chat_entry_voice);
			break;
		// An unknown sender becomes an empty name in the formatted message rather than causing a
		// failure. The same holds for the kick, quit and rename cases.
		case TYPE_INVITE :
			String inviter = "";
			if (isSelf()) {
				inviter = you;
			} else {
				User user = UserDao.getUserByID(userId);
	        	if (user != null) {
	        		inviter = user.getFullName(); 
	        	}
        	}
			String invitees = getExtUsersNameString();
			// The invite format receives the actor first and the affected users second. The kick
			// format below uses the same order.
			chatEntryContent = String.format(XddApp.context.getResources().getString(R.string.chat_entry_invite_format), inviter, invitees);
			break;
		case TYPE_KICKED :
			String kicker ="";
			if (isSelf()) {
				kicker = you;
			} else {
				User user = UserDao.getUserByID(userId);
	        	if (user != null) {
	        		kicker = user.getFullName(); 
	        	}
        	}
			String kickees = getExtUsersNameString();
			chatEntryContent = String.format(XddApp.context.getResources().getString(R.string.chat_entry_kick_format), kicker, kickees);
			break;
		case TYPE_QUIT :
			String quitUser="";
			if (isSelf()) {
				quitUser = you;
			} else {
				User user = UserDao.getUserByID(userId);
	        	if (user != null) {
	        		quitUser = user.getFullName(); 
	        	}
        	}
			chatEntryContent = String.format(XddApp.context.getResources().getString(R.string.chat_entry_quit_format), quitUser);
			break;
		case TYPE_MODIFY :
			String modifyUser ="";
			if (isSelf()) {
				modifyUser = you;
			} else {
				User user = UserDao.getUserByID(userId);
	        	if (user != null) {
	        		modifyUser = user.getFullName(); 
	        	}
        	}
			// For rename events, content holds the new group name rather than message text.
			String newGroupName = content;
			chatEntryContent = String.format(XddApp.context.getResources().getString(R.string.chat_entry_rename_format), modifyUser, newGroupName);
			break;
		// Any type not listed, including the default 0, gives a localized unknown-type label.
		default :
			chatEntryContent = XddApp.context.getResources().getString(R.string.chat_entry_unknown_type);
			break;
		}
		
		return chatEntryContent;
	}
	/**
	 * True exactly for the four event types 100 to 103. Text and media types return false.
	 */
	public boolean isSystemChatEntry () {
		return type == ChatEntry.TYPE_INVITE
		|| type == ChatEntry.TYPE_KICKED
		|| type == ChatEntry.TYPE_QUIT
		|| type == ChatEntry.TYPE_MODIFY;
	}
}
