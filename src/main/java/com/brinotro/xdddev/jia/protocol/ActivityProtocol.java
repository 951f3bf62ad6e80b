/*
 * Fetches one page of the current account's activities and writes each one into the activity
 * table, updating the row if the same id already exists for that account. While it walks the page
 * it gathers the user ids the entries mention, and the note ids of note types that are not stored
 * locally. It then fetches those users and notes in batches, so the list can show them. Every row
 * and lookup is scoped by the account id read once at the start of handleJson.
 */
package com.brinotro.xdddev.jia.protocol;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AbstractDao;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.NoteDao;
import com.brinotro.xdddev.jia.entity.ActivityEntity;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches one page of the current account's activities (comments and likes on its notes,
 * medals, event replies, friend requests, topic replies) into the activity table, which
 * ActivityActivity then reads. Notes and users the entries point at are fetched as well, so the
 * list can show them.
 */
public class ActivityProtocol extends JSONProtocol {

    private static final String URL_ACTIVITIES = "s/me/activities";

    /**
     * Activity types whose targetId is a note id.
     */
    private static final List<Integer> NOTE_TYPES = Arrays.asList(1, 2, 3, 15, 17, 19, 21);

    private final long mSince;
    private final long mUntil;
    private final int mCount;
    private final int mFilterType;
    private final String mCategory;
    private final boolean mRead;

    /**
     * since and until are milliseconds, -1 for none. category null means every category. read
     * tells the server the list has now been seen, which clears its unread count.
     */
    public ActivityProtocol(long since, long until, int count, int filterType, String category, boolean read) {
        mSince = since;
        mUntil = until;
        mCount = count;
        mFilterType = filterType;
        mCategory = category;
        mRead = read;
        this.method = Method.GET;
    }

    @Override
    protected String getURL() {
        return XddApp.SYSTEM_HOST + URL_ACTIVITIES;
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        // count and filter are always sent, and the rest only when set. For example, (since -1,
        // until 5000, count 20, filter 0, category null, read false) sends count=20, filter=0,
        // until=5000.
        params.put("count", mCount);
        params.put("filter", mFilterType);
        if (mSince != -1) {
            params.put("since", mSince);
        }
        if (mUntil != -1) {
            params.put("until", mUntil);
        }
        if (mCategory != null) {
            params.put("category", mCategory);
        }
        if (mRead) {
            params.put("read", 1);
        }
    }

    @Override
    protected void handleJson(JSONObject object) throws Exception {
        JSONArray data = object.optJSONArray("data");
        if (data == null) {
            return;
        }
        // Tagging every entity with this id and querying by id and account keeps the same activity
        // id under two accounts as separate rows.
        String accountId = AccountDao.getCurrentUserId();
        Set<String> userIds = new HashSet<String>();
        Set<String> noteIds = new HashSet<String>();
        for (int i = 0; i < data.length(); i++) {
            // Cancelling stops between entries. Rows already written for this page stay, and the
            // user and note fetches below do not run.
            checkCancel();
            JSONObject obj = data.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            ActivityEntity entity = parseActivity(obj, accountId);
            ActivityEntity local = AbstractDao.getObject(ActivityEntity.class, "id=? and account_id=?",
                    new String[] { entity.id, accountId });
            if (local == null) {
                AbstractDao.insert(entity);
            } else {
                // Carrying over the local row's identity makes update overwrite that row instead
                // of adding a duplicate.
                entity.identity = local.identity;
                AbstractDao.update(entity);
            }
            userIds.add(entity.senderId);
            // For type 9 the targetId is treated as a user id rather than a note id.
            if (entity.type == 9 && entity.targetId.length() > 0) {
                userIds.add(entity.targetId);
            }
            if (entity.healthCheck != null && entity.healthCheck.userId.length() > 0) {
                userIds.add(entity.healthCheck.userId);
            }
            // Notes already stored are not fetched again, and the sets merge ids repeated across
            // entries into one request.
            if (NOTE_TYPES.contains(entity.type) && entity.targetId.length() > 0
                    && !NoteDao.exists(entity.targetId)) {
                noteIds.add(entity.targetId);
            }
        }
        // A missing sender or target comes back from optString as "", which is dropped here so no
        // user is asked for under that value.
        userIds.remove("");
        if (!userIds.isEmpty()) {
            UserProtocol.fetchUsers(userIds, false);
        }
        if (!noteIds.isEmpty()) {
            // A note deleted in the meantime simply stays missing; the list shows it as deleted.
            new NoteBatchProtocol(noteIds, false, false, false).execute();
        }
    }

    /**
     * Missing keys give "" for the strings, 0 for type, and null for category. A missing createAt
     * gives time 0. Medals and the health check are kept both as raw JSON text and in parsed form.
     */
    private static ActivityEntity parseActivity(JSONObject obj, String accountId) {
        ActivityEntity entity = new ActivityEntity();
        entity.accountId = accountId;
        entity.id = obj.optString("id");
        entity.type = obj.optInt("type");
        entity.category = obj.optString("category", null);
        entity.senderId = obj.optString("sender");
        entity.targetId = obj.optString("targetId");
        entity.topicId = obj.optString("topicId");
        entity.text = obj.optString("text");
        Calendar createAt = Calendar.getInstance();
        createAt.setTimeInMillis(obj.optLong("createAt"));
        entity.createAt = createAt;
        JSONArray medals = obj.optJSONArray("medals");
        if (medals != null) {
            entity.medalInfoString = medals.toString();
            entity.medalInfos = parseActivityMedalInfoArray(medals);
        }
        JSONObject check = obj.optJSONObject("healthCheck");
        if (check != null) {
            entity.healthCheckString = check.toString();
            entity.healthCheck = ActivityEntity.HealthCheck.fromJSON(check);
        }
        return entity;
    }
}
