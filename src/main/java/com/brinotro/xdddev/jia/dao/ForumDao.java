package com.brinotro.xdddev.jia.dao;

import com.brinotro.xdddev.jia.entity.Forum;

public class ForumDao extends AbstractDao {

    /**
     * Only forums stored for the current account are found. A null id gives null.
     */
    public static Forum getObject(String forumId) {
        if (forumId == null) {
            return null;
        }
        return getObject(Forum.class, "forum_id=? and account_id=?", new String[] { forumId,
                AccountDao.getCurrentUserId() });
    }

    /**
     * An unknown forum is ignored.
     */
    public static void updateForumMemberCount(String forumId, int memberCount) {
        Forum forum = getObject(forumId);
        if (forum != null) {
            forum.memberCount = memberCount;
            update(forum);
        }
    }
}
