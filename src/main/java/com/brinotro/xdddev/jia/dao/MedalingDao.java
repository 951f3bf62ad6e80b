/*
 * Reads medaling rows through AbstractDao queries, filtering by receiver user, class user, medal
 * and creation-time window, always newest first by create_at. Each method builds its own where
 * clause and positional arguments and, apart from the lookup by id, appends the current user's
 * account_id as the last argument, so results stay within the signed-in account. The overloads
 * differ only in which filters and which row cap they pass.
 */
package com.brinotro.xdddev.jia.dao;

import com.brinotro.xdddev.jia.entity.Medaling;

import java.util.List;

public class MedalingDao extends AbstractDao {
    /**
     * Row cap used by the overloads that take no explicit size: 50 rows per call.
     */
    private final static int DEFAULT_SIZE            = 50;

    /**
     * Matches on id alone, with no account_id condition, unlike the other queries here.
     */
    public static Medaling getMedalingById(String medalingId) {
        return getObject(Medaling.class, "id=?", new String[] { medalingId });
    }

    /**
     * A size of 0 passes null as the limit, the same value the uncapped queries below use. Any
     * other size becomes its decimal string, so 10 yields "10".
     */
    public static List<Medaling> getMedalingsByClassUserIdAndMedalId(String classUserId, String medalId, int size) {
        return getAll(Medaling.class, false, "class_user_id=? and medal_id=? and account_id=?", new String[] {
                classUserId, medalId, AccountDao.getCurrentUserId() }, null, null, "create_at desc", size == 0 ? null
                        : String.valueOf(size));
    }

    public static List<Medaling> getMedalingsByClassUserIdAndMedalId(String classUserId, String medalId) {
        return getMedalingsByClassUserIdAndMedalId(classUserId, medalId, 0);
    }

    public static List<Medaling> getMedalingsByUserId(String receiverId) {
        return getAll(Medaling.class, false, "user_id=? and account_id=?", new String[] { receiverId,
                AccountDao.getCurrentUserId() }, null, null, "create_at desc", String.valueOf(DEFAULT_SIZE));
    }

    /**
     * create_at must be strictly below until. Passing the oldest create_at of one page as the next
     * until fetches the following 50, but rows that share that exact timestamp are skipped.
     */
    public static List<Medaling> getMedalingsByUserId(String receiverId, long until) {
        return getAll(Medaling.class, false, "user_id=? and create_at<? and account_id=?", new String[] { receiverId,
                String.valueOf(until), AccountDao.getCurrentUserId() }, null, null, "create_at desc",
                String.valueOf(DEFAULT_SIZE));
    }

    /**
     * Both bounds are exclusive and no cap is applied. With since 1000 and until 2000, only rows
     * stamped 1001 through 1999 come back.
     */
    public static List<Medaling> getMedalingsByUserId(String receiverId, long since, long until) {
        return getAll(Medaling.class, false, "user_id=? and create_at>? and create_at<? and account_id=?", new String[] { receiverId,
                String.valueOf(since), String.valueOf(until), AccountDao.getCurrentUserId() }, null, null,
                "create_at desc", null);
    }

    public static List<Medaling> getMedalingsByUserId(String receiverId, long since, long until, int size) {
        return getAll(Medaling.class, false, "user_id=? and create_at>? and create_at<? and account_id=?", new String[] { receiverId,
                String.valueOf(since), String.valueOf(until), AccountDao.getCurrentUserId() }, null, null,
                "create_at desc", String.valueOf(size));
    }

    /**
     * Same caps and bounds as the getMedalingsByUserId overloads, with medal_id added as the
     * second condition.
     */
    public static List<Medaling> getMedalingsByUserIdAndMedalId(String receiverId, String medalId) {
        return getAll(Medaling.class, false, "user_id=? and medal_id=? and account_id=?", new String[] { receiverId,
                medalId, AccountDao.getCurrentUserId() }, null, null, "create_at desc", String.valueOf(DEFAULT_SIZE));
    }

    public static List<Medaling> getMedalingsByUserIdAndMedalId(String receiverId, String medalId, long until) {
        return getAll(Medaling.class, false, "user_id=? and medal_id=? and create_at<? and account_id=?", new String[] {
                receiverId, medalId, String.valueOf(until), AccountDao.getCurrentUserId() }, null, null,
                "create_at desc", String.valueOf(DEFAULT_SIZE));
    }

    public static List<Medaling> getMedalingsByUserIdAndMedalId(String receiverId, String medalId, long since, long until) {
        return getAll(Medaling.class, false, "user_id=? and medal_id=? and create_at>? and create_at<? and account_id=?",
                new String[] { receiverId, medalId, String.valueOf(since), String.valueOf(until), AccountDao.getCurrentUserId() },
                null, null, "create_at desc", null);
    }

    public static List<Medaling> getMedalingsByUserIdAndMedalId(String receiverId, String medalId, long since,
            long until, int size) {
        return getAll(Medaling.class, false, "user_id=? and medal_id=? and create_at>? and create_at<? and account_id=?",
                new String[] { receiverId, medalId, String.valueOf(since), String.valueOf(until), AccountDao.getCurrentUserId() },
                null, null, "create_at desc", String.valueOf(size));
    }

    /**
     * Asks for at most one row, newest first, and maps a null or empty result to null.
     */
    public static Medaling getUserLatestMedaling(String receiverUserId) {
        List<Medaling> list = getAll(Medaling.class, false, "user_id=? and account_id=?", new String[] { receiverUserId, AccountDao.getCurrentUserId() },
                null, null, "create_at desc", "1");
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /**
     * Returns every matching row with no cap.
     */
    public static List<Medaling> getMedalingsByMedalId(String medalId) {
        return getAll(Medaling.class, false, "medal_id=? and account_id=?", new String[] { medalId,
                AccountDao.getCurrentUserId() }, null, null, "create_at desc", null);
    }
}
