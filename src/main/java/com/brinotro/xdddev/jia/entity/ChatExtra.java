/*
 * Per-user extra data for one chat, keyed by chatId, holding a version and an unread count, with
 * type taking TYPE_UNREAD (1) or TYPE_CHAT (2).
 */
package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.annotation.Table;

@Table(ChatExtra.TABLE_NAME)
public class ChatExtra extends AbstractUserSpecEntity {

    public static final String TABLE_NAME = "chat_extra";
    
    @Column
    public String chatId;
    
    @Column
    public int type;
    
    @Column
    public int version;
    
    @Column
    public int unread;
    
    public static final int TYPE_UNREAD = 1;
    
    public static final int TYPE_CHAT = 2;

	@Override
	public Object getId() {
		return chatId;
	}

	/**
	 * Together with getId, makes chatId the row key, stored in the chat_id column.
	 */
	@Override
	public String getIdColumnName() {
		return "chat_id";
	}
}
