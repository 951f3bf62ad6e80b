package com.brinotro.xdddev.jia.dao;

import com.brinotro.xdddev.jia.entity.ActivityEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActivityDao extends AbstractDao {

    /**
     * Page size of a backward load, the same as ActivityActivity's pageCount.
     */
    private final static int PAGE_SIZE = 25;

    /**
     * Activity types whose targetId is a note id.
     */
    private final static List<Integer> NOTE_TYPES = Arrays.asList(1, 2, 3, 15, 17, 19, 21);

    /**
     * Every stored activity of the current account, newest first. A null category means all
     * categories.
     */
    public static List<ActivityEntity> getAll(String category) {
        return query(null, category, null);
    }

    /**
     * Up to PAGE_SIZE activities strictly older than until, newest first, for paging backwards.
     */
    public static List<ActivityEntity> getActivities(long until, String category) {
        return query(until, category, String.valueOf(PAGE_SIZE));
    }

    private static List<ActivityEntity> query(Long until, String category, String limit) {
        StringBuilder selection = new StringBuilder("account_id=?");
        List<String> args = new ArrayList<String>();
        args.add(AccountDao.getCurrentUserId());
        if (until != null) {
            selection.append(" and create_at<?");
            args.add(String.valueOf(until));
        }
        if (category != null) {
            selection.append(" and category=?");
            args.add(category);
        }
        List<ActivityEntity> list = getAll(ActivityEntity.class, false, selection.toString(),
                args.toArray(new String[args.size()]), null, null, "create_at desc", limit);
        // The target note is attached here; a note that is no longer stored leaves target null,
        // which the list shows as deleted.
        for (ActivityEntity entity : list) {
            if (entity.targetId != null && entity.targetId.length() > 0 && NOTE_TYPES.contains(entity.type)) {
                entity.target = NoteDao.getNoteByID(entity.targetId);
            }
        }
        return list;
    }
}
