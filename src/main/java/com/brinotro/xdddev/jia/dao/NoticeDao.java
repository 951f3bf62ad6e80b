/*
 * Reads the current account's notices newest first, either the latest ones or those on one side of
 * a given time.
 */
package com.brinotro.xdddev.jia.dao;

import com.brinotro.xdddev.jia.entity.Notice;

import java.util.Calendar;
import java.util.List;

public class NoticeDao extends AbstractDao {
    public static Notice getNoticeByID(String noticeId) {
        Notice notice = AbstractDao.getObject(Notice.class, "id=?", new String[] { noticeId });
        return notice;
    }

    /**
     * justOne caps the result at one row; otherwise the cap is 20.
     */
    public static List<Notice> getLatestNotices(boolean justOne) {
        int size = 20;
        String limit = justOne ? "1" : String.valueOf(size);
        List<Notice> noticesList = getAll(Notice.class, false, "account_id=?", new String[] {String.valueOf(AccountDao.getCurrentUserId())}, null, null, "create_at desc", limit);
        return noticesList;
    }

    /**
     * Returns every notice created strictly after since, with no cap, so any gap since the last
     * check is filled in one call.
     */
    public static List<Notice> getNewerNotices(Calendar since) {
        List<Notice> noticeList = getAll(Notice.class, false, "account_id=? and create_at > ?", new String[] { String.valueOf(AccountDao.getCurrentUserId()), String.valueOf(since.getTimeInMillis())}, null, null, "create_at desc", null);
        return noticeList;
    }

    /**
     * Strictly before until and capped at 20, so the oldest create_at of one page can serve as
     * until for the next.
     */
    public static List<Notice> getOlderNotices(Calendar until) {
        int size = 20;
        List<Notice> noticeList = getAll(Notice.class, false, "account_id=? and create_at < ?", new String[] { String.valueOf(AccountDao.getCurrentUserId()), String.valueOf(until.getTimeInMillis())}, null, null, "create_at desc", String.valueOf(size));
        return noticeList;
    }
}
