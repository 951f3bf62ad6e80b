/*
 * Persisted comment on a note, where type selects text (0), voice (1), repost (2) or preset note
 * (3). Fields without @Column are not stored with the row. canReply checks the author against the
 * current account and the author's user type.
 */
package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.annotation.Table;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.UserDao;

import java.util.Calendar;

@Table(Comment.TABLE_NAME)
public class Comment extends AbstractEntity {

    public static final String TABLE_NAME = "comment";

    public Comment() {

    }

    /**
     * Stamps createAt with the current time. replyUserId, type and len keep their defaults, so a
     * comment built here is a text comment (type 0).
     */
    public Comment(String noteId, String userId, String text, String location) {
        this.noteId = noteId;
        this.userId = userId;
        this.text = text;
        this.location = location;
        this.createAt = Calendar.getInstance();
        this.createAt.setTimeInMillis(System.currentTimeMillis());
    }

    
    
    @Column
    public String noteId;

    @Column
    public String userId;

    @Column
    public String replyUserId;

    @Column
    public String text;

    @Column
    public String location;

    @Column
    public Calendar createAt;
    
    @Column
    public int type;
    
    @Column
    public int len;
    
    /** Not Persistent */
    public String operator;
    
    public String voiceCmtAttach;

    /** Not Persistent */
    public String repostText;
    
    public static final int TYPE_TEXT = 0;
    
    public static final int TYPE_VOICE = 1;
    
    public static final int TYPE_REPOST = 2;
    
    public static final int TYPE_PRESET_NOTE = 3;
    
    public boolean isVoice()
    {
    	return type == TYPE_VOICE;
    }
    
    /**
     * Replying is allowed only to another user's comment whose author is found and has a user type
     * other than 2. Own comments, a null userId and unknown authors all return false.
     */
    public boolean canReply() {
        if (this.userId != null && !this.userId.equals(AccountDao.getCurrentUserId())) {
            User user = UserDao.getUserByID(userId);
            if (user != null && user.type != 2) {
                return true;
            }
        }
        return false;
    }

}
