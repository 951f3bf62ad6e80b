package com.brinotro.xdddev.jia.dao;

import com.brinotro.xdddev.jia.entity.Dictionary;
import com.brinotro.xdddev.jia.entity.Note;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/**
 * The people the current account recently published notes "with". The list is kept in the
 * dictionary table: type TYPE_RECENTLY_WITH_USERS, key the account id, value a JSON array of user
 * ids, most recent first.
 */
public class RecentlyWithUserDao extends AbstractDao {

    public static final String TYPE_RECENTLY_WITH_USERS = "com.brinotro.dictionary.type.recently_with_users";

    private final static int MAX_USERS = 20;

    /** How many of the account's latest notes with people are looked at. */
    private final static int MAX_NOTES = 50;

    /**
     * Rebuilds the list from the account's own notes and drafts that name people, newest first.
     * Only entries that are users count; free-text names are skipped.
     */
    public static void writeRecentlyWithUsers() {
        String accountId = AccountDao.getCurrentUserId();
        if (accountId.length() == 0) {
            return;
        }
        List<Note> notes = getAll(Note.class, false, "sender_id=? and account_id=? and with_string is not null",
                new String[] { accountId, accountId }, null, null, "create_at desc", String.valueOf(MAX_NOTES));
        Set<String> userIds = new LinkedHashSet<String>();
        for (Note note : notes) {
            if (note.with == null) {
                continue;
            }
            for (Note.WithUser user : note.with) {
                if (user.isVella && user.id != null && user.id.length() > 0 && userIds.size() < MAX_USERS) {
                    userIds.add(user.id);
                }
            }
        }
        String value = new JSONArray(new ArrayList<String>(userIds)).toString();

        Dictionary existing = getObject(Dictionary.class, "type=? and key=?", new String[] {
                TYPE_RECENTLY_WITH_USERS, accountId });
        if (existing == null) {
            Dictionary d = new Dictionary();
            d.type = TYPE_RECENTLY_WITH_USERS;
            d.key = accountId;
            d.value = value;
            d.updateAt = Calendar.getInstance();
            insert(d);
        } else {
            existing.value = value;
            existing.updateAt = Calendar.getInstance();
            update(existing);
        }
    }
}
