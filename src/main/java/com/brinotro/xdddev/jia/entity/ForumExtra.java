/*
 * Rows are keyed by forumId, which is reported to persistence under the "forum_id" column, so each
 * forum is looked up by that id. The type field chooses whether a row means TYPE_UNREAD or
 * TYPE_FORUM.
 */
package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.annotation.Table;

/**
 * 群组信息的附属表,用来查询用以辅助显示的冗余或额外信息,比如未读数据
 */
@Table("forum_extra")
public class ForumExtra extends AbstractUserSpecEntity {
    /** 未读信息 */
    public static final int TYPE_UNREAD = 1;
    /** 群组信息*/
    public static final int TYPE_FORUM = 2;
    /** 群组ID */
    @Column
    public String forumId;
    /** 类型 */
    @Column
    public int type;
    /** 版本信息 */
    @Column
    public int version;
    /** 未读信息数据 */
    @Column
    public int unread;
    
    @Override
    public Object getId() {
        return forumId;
    }
    
    @Override
    public String getIdColumnName() {
        return "forum_id";
    }

}
