/*
 * Table-mapped comment on a topic, optionally aimed at replyUserId, with a rule for whether the
 * current account may reply.
 */
package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.annotation.Table;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.UserDao;

import java.util.Calendar;

@Table("topic_comment")
public class TopicComment extends AbstractEntity {

	@Column
	public String topicId;
	@Column
	public String userId;
	@Column
	public String replyUserId;
	@Column
	public String text;
	@Column
	public int type;
	@Column
	public Calendar createAt;

	public static final int TYPE_TEXT_TOPIC_COMMENT = 0;

	public boolean canReply() {
		// False without an author, for the current account's own comment, and when UserDao lacks
		// the author or the author is an org.
		if (userId == null) {
			return false;
		} else if (userId.equals(AccountDao.getCurrentUserId())) {
			return false;
		} else {
			User u = UserDao.getUserByID(userId);
			return u != null && u.type != User.TYPE_ORG;
		}
	}
}
