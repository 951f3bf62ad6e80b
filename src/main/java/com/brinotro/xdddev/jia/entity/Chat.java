/*
 * Persisted chat conversation, either one-to-one (type 0) or group (type 1), whose member ids are
 * stored as the JSON text membersString. buildSubFields parses that text into members, which the
 * name and member helpers then read, resolving each id through UserDao. Those helpers treat
 * accountId as the viewing account and skip or remove it. getChatDisplayName and getOther iterate
 * members without a null check, so buildSubFields must already have run with a non-null
 * membersString.
 */
package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.annotation.Table;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.protocol.JSONProtocol;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

@Table(Chat.TABLE_NAME)
public class Chat extends AbstractEntity {

    public static final String TABLE_NAME = "chat";

    public static final int CHAT_TYPE_SINGLE = 0;

    public static final int CHAT_TYPE_MULTIPLE = 1;

    @Column
    public String id;

    @Column
    public String name;

    @Column
    public String ownerId;

    @Column
    public String clsUserId;
    
    @Column
    public String schoolUserId;

    @Column
    public Calendar createAt;

    @Column
    public int version;

    @Column
    public int type;

    @Column
    public String icon;

    @Column
    public String accountId;

    @Column
    public String membersString;

    public List<String> members;

    public Chat(){
    }
    
    @Override
    public void buildSubFields() throws JSONException {
        if (membersString != null) {
            members = JSONProtocol.parseStringArray(membersString);
        }
    }
    
    public boolean isStaffChat(){
    	// A staff chat is a group chat with a school user but no class user. A group chat that has
    	// both counts only as a class chat.
    	return type == CHAT_TYPE_MULTIPLE && (schoolUserId != null && schoolUserId.length() > 0) && (clsUserId == null || clsUserId.length() == 0);
    }
    
    public boolean isClassChat(){
    	return type == CHAT_TYPE_MULTIPLE && (clsUserId != null && clsUserId.length() > 0);
    }

    /**
     * Joins the full names of the first num members with the localized comma, skipping ids whose
     * user is missing or has no doudouNo. Example: 5 members, num 3, one of the first three
     * unknown, gives two names joined by the comma and then "...".
     */
    private String getMultiNameByMembers( int num ) {
        String formatMemberStr = "";
        if (members != null && members.size() > 0) {
            StringBuffer sbuf = new StringBuffer();
            String commaString = XddApp.context.getString(R.string.common_comma);
            final int displayMax = members.size() > num ? num : members.size();
            for (int i = 0; i < displayMax; i++) {
                String increId = members.get(i);
                User user = UserDao.getUserByID(increId);
                if(user==null||user.doudouNo==null)
                    continue;
                sbuf.append(user.getFullName()).append(commaString);
            }
            // Removes the comma left after the last appended name. When no name was appended the
            // buffer is empty and is left alone.
            if (sbuf.length() > commaString.length()) {
                sbuf.delete(sbuf.length() - commaString.length(), sbuf.length());
            }
            // The ellipsis depends on the total member count, not on how many names were actually
            // appended.
            if (members.size() > num) {
                sbuf.append("...");
            }

            formatMemberStr = sbuf.toString();
        }
        return formatMemberStr;
    }
    
    public String getChatDisplayName() {
        StringBuffer sBuffer = new StringBuffer();
        // A one-to-one chat shows the first member other than accountId. A group chat uses its own
        // name if set, else up to three member names.
        if ( type!=Chat.CHAT_TYPE_MULTIPLE) {
            for(String member :members){
                if(member.equals(accountId))
                    continue;
                User user = UserDao.getUserByID(member);
                if(user!=null)
                    sBuffer.append(user.getFullName());
                    
                // The break runs whether or not the user was found, so only the first other member
                // is tried, and an unknown user yields an empty name.
                break;
            }
        }else if ( name != null && name.length()>0) {
            sBuffer.append(name);
        }else{
            sBuffer.append(getMultiNameByMembers(3));
        }
        return sBuffer.toString();
    }
    
    public List<User> getMembers(){
        List<User> users = new ArrayList<User>();
        if(members!=null){
        	for( String  member:members){
                // The owner is skipped in this loop and appended afterwards, so when found the
                // owner is always last in the list.
                if( ownerId!=null&&member.equals(ownerId))
                    continue;
                User user  = UserDao.getUserByID(member);
                if(user!=null&&user.doudouNo!=null)
                    users.add(user);
            }
        	if (ownerId!=null) {
                User user = UserDao.getUserByID(ownerId);
                if(user!=null&&user.doudouNo!=null)
                    users.add(user);
            }
        }
        
        // In a one-to-one chat with two or more users found, the entry matching accountId is
        // removed, leaving the other party. If none matches, remove(null) finds no null entry and
        // changes nothing.
        if (type == Chat.CHAT_TYPE_SINGLE) {
        	if (users.size()>=2) {
        		User  currUser = null;
        		for (User user : users) {
        	       if(user.id.equals(accountId)){
        	           currUser = user;
        	       }
        	    }
        		users.remove(currUser);
        	}
        }
        
        return users;
    }
    
    public User getOther() {
        User user = null;
        if (type == Chat.CHAT_TYPE_SINGLE) {
        	// Returns the user for the first member other than accountId. Returns null for group
        	// chats or when UserDao finds no user for that id.
        	for (String userId : members) {
        		if (userId.equals(accountId)) {
        			continue;
        		}
        		user = UserDao.getUserByID(userId);
        		break;
        	}
        }
        return user;
    }
}
