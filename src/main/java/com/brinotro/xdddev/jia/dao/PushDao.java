package com.brinotro.xdddev.jia.dao;

import com.brinotro.xdddev.jia.entity.PushNotification;

import java.util.List;

public class PushDao extends AbstractDao {

    /**
     * Stores the push for the current account. Returns false, storing nothing, for null or for a
     * push already stored with the same receive time, its key.
     */
    public static boolean insert(PushNotification push) {
        if (push == null) {
            return false;
        }
        if (push.accountId == null) {
            push.accountId = AccountDao.getCurrentUserId();
        }
        PushNotification existing = getObject(PushNotification.class, "create_time_in_millis=? and account_id=?",
                new String[] { String.valueOf(push.createTimeInMillis), push.accountId });
        if (existing != null) {
            return false;
        }
        AbstractDao.insert(push);
        return true;
    }

    /**
     * The newest max pushes of the current account, newest first.
     */
    public static List<PushNotification> getAll(int max) {
        return getAll(PushNotification.class, false, "account_id=?", new String[] { AccountDao.getCurrentUserId() },
                null, null, "create_time_in_millis desc", String.valueOf(max));
    }

    public static int countUnread() {
        QueryBuilder q = new QueryBuilder().addEquals("account_id", AccountDao.getCurrentUserId())
                .addEquals("is_read", false);
        return countRows(PushNotification.class, q);
    }

    /**
     * Empties the current account's notification center once the user has left it, so the next
     * notification counts only the pushes received after that.
     */
    public static void clear() {
        deleteAll(PushNotification.class, "account_id=?", new String[] { AccountDao.getCurrentUserId() });
    }
}
