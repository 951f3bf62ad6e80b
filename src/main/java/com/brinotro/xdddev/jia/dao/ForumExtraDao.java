package com.brinotro.xdddev.jia.dao;

import com.brinotro.xdddev.jia.entity.ForumExtra;

import java.util.List;

public class ForumExtraDao extends AbstractDao {

    /**
     * The current account's unread count summed over all forums. Negative counts are not added.
     */
    public static int getUnread() {
        List<ForumExtra> extras = getAll(ForumExtra.class, false, "type=? and account_id=?", new String[] {
                String.valueOf(ForumExtra.TYPE_UNREAD), AccountDao.getCurrentUserId() }, null, null, null, null);
        int unread = 0;
        for (ForumExtra extra : extras) {
            if (extra.unread > 0) {
                unread += extra.unread;
            }
        }
        return unread;
    }
}
