package com.brinotro.xdddev.jia.util;

import android.content.SharedPreferences;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.entity.Account;
import com.brinotro.xdddev.jia.entity.AbstractStoreItem;
import com.brinotro.xdddev.jia.protocol.JSONProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class MiscUtils {

    private static final String TAG = "MiscUtils";

    /**
     * Kept as a JSON string array; MeetingPendingActivity reads the same key.
     */
    private static final String KEY_MEETING_PENDING_IDS = "com.brinotro.zella.meeting_pending_ids";
    private static final String KEY_SURVEY_PENDING_IDS = "com.brinotro.zella.survey_pending_ids";
    /**
     * A JSON object mapping a survey note id to the options chosen but not yet sent.
     */
    private static final String KEY_SURVEY_SELECTED = "com.brinotro.zella.survey_selected";

    /**
     * A local draft has no server id yet; its id is made from the time the user wrote it, so the
     * server note that replaces it can find it again from its userTime.
     */
    private static final String DRAFT_ID_PREFIX = "draft_";
    private static final Pattern DRAFT_ID_PATTERN = Pattern.compile("^" + DRAFT_ID_PREFIX + "(\\d+)$");

    /**
     * The time is zero-padded to a fixed width, so combin ids compare as strings in time order,
     * both in the lists and in SQL (combin_id<'...').
     */
    private static final String COMBIN_ID_FORMAT = "%015d_%s";
    private static final int COMBIN_ID_TIME_LENGTH = 15;

    private static final Object PREF_LOCK = new Object();

    private MiscUtils() {
    }

    public static String buildDraftId(long userTime) {
        return DRAFT_ID_PREFIX + userTime;
    }

    public static boolean matchDraftIdPattern(String id) {
        return id != null && DRAFT_ID_PATTERN.matcher(id).matches();
    }

    /**
     * Returns the time the draft id was built from, or 0 for an id that is not a draft id.
     */
    public static long createAtFromDraftId(String draftId) {
        if (!matchDraftIdPattern(draftId)) {
            return 0L;
        }
        try {
            return Long.parseLong(draftId.substring(DRAFT_ID_PREFIX.length()));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static boolean isDemoAccount() {
        Account account = AccountDao.getCurrent();
        return account != null && account.isDemo();
    }

    public static String getCombinId(long createAt, String id) {
        return String.format(Locale.US, COMBIN_ID_FORMAT, createAt, id);
    }

    /**
     * Returns null when combinId was not built by getCombinId.
     */
    public static String idFromCombinId(String combinId) {
        if (combinId == null || combinId.length() <= COMBIN_ID_TIME_LENGTH
                || combinId.charAt(COMBIN_ID_TIME_LENGTH) != '_') {
            return null;
        }
        return combinId.substring(COMBIN_ID_TIME_LENGTH + 1);
    }

    /**
     * Timelines keep their items newest first, that is in descending combin id order. With sorted
     * true the list is searched by binary search; otherwise (a store whose order is not by combin
     * id) it is scanned. Returns -1 when the id is not listed.
     */
    public static int binarySearchIndex(String combinId, boolean sorted,
            List<? extends AbstractStoreItem> items) {
        if (combinId == null || items == null) {
            return -1;
        }
        if (!sorted) {
            for (int i = 0; i < items.size(); i++) {
                AbstractStoreItem item = items.get(i);
                if (item != null && combinId.equals(item.combinId)) {
                    return i;
                }
            }
            return -1;
        }
        int low = 0;
        int high = items.size() - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int cmp = compareDescending(items.get(mid), combinId);
            if (cmp < 0) {
                low = mid + 1;
            } else if (cmp > 0) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -1;
    }

    /**
     * The position at which combinId keeps a descending list in order; an id equal to a listed one
     * goes before it. A list that is not sorted by combin id gets it appended.
     */
    public static int binaryInsertIndex(String combinId, boolean sorted,
            List<? extends AbstractStoreItem> items) {
        if (items == null) {
            return 0;
        }
        if (!sorted || combinId == null) {
            return items.size();
        }
        int low = 0;
        int high = items.size();
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (compareDescending(items.get(mid), combinId) < 0) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }

    /**
     * Negative when item belongs before combinId in a newest-first list. An item without an id
     * sorts last.
     */
    private static int compareDescending(AbstractStoreItem item, String combinId) {
        if (item == null || item.combinId == null) {
            return 1;
        }
        return combinId.compareTo(item.combinId);
    }

    /**
     * Keeps a meeting note that waits for the user's answer, once.
     */
    public static void addNoteIdToMeetingPendingIds(String noteId) {
        addIdToArray(KEY_MEETING_PENDING_IDS, noteId);
    }

    public static List<String> getMeetingPendingIds() {
        return JSONProtocol.parseStringArray(XddApp.preferences.getString(KEY_MEETING_PENDING_IDS, "[]"));
    }

    /**
     * Keeps a survey note that waits for the user's answer, once.
     */
    public static void addNoteIdToSurveyPendingIds(String noteId) {
        addIdToArray(KEY_SURVEY_PENDING_IDS, noteId);
    }

    public static List<String> getSurveyPendingIds() {
        return JSONProtocol.parseStringArray(XddApp.preferences.getString(KEY_SURVEY_PENDING_IDS, "[]"));
    }

    private static void addIdToArray(String key, String id) {
        synchronized (PREF_LOCK) {
            List<String> ids = JSONProtocol.parseStringArray(XddApp.preferences.getString(key, "[]"));
            if (!ids.contains(id)) {
                ids.add(id);
                XddApp.preferences.edit().putString(key, new JSONArray(ids).toString()).commit();
            }
        }
    }

    public static void removeNoteIdFromMeetingPendingIds(String noteId) {
        removeIdFromArray(KEY_MEETING_PENDING_IDS, noteId);
    }

    public static void removeNoteIdFromSurveyPendingIds(String noteId) {
        removeIdFromArray(KEY_SURVEY_PENDING_IDS, noteId);
    }

    public static void removeSurveySelected(String noteId) {
        if (noteId == null) {
            return;
        }
        synchronized (PREF_LOCK) {
            SharedPreferences prefs = XddApp.preferences;
            String stored = prefs.getString(KEY_SURVEY_SELECTED, "");
            if (stored == null || stored.length() == 0) {
                return;
            }
            try {
                JSONObject selected = new JSONObject(stored);
                if (selected.has(noteId)) {
                    selected.remove(noteId);
                    prefs.edit().putString(KEY_SURVEY_SELECTED, selected.toString()).commit();
                }
            } catch (JSONException e) {
                // Unreadable selections are worth nothing; drop them.
                LogUtils.e(TAG, "Bad survey selections: " + stored, e);
                prefs.edit().remove(KEY_SURVEY_SELECTED).commit();
            }
        }
    }

    /**
     * Selections belong to the account that made them, so signing in drops them all.
     */
    public static void cleanSurveySelected() {
        synchronized (PREF_LOCK) {
            XddApp.preferences.edit().remove(KEY_SURVEY_SELECTED).commit();
        }
    }

    private static void removeIdFromArray(String key, String id) {
        if (id == null) {
            return;
        }
        synchronized (PREF_LOCK) {
            SharedPreferences prefs = XddApp.preferences;
            String stored = prefs.getString(key, "");
            if (stored == null || stored.length() == 0) {
                return;
            }
            try {
                JSONArray ids = new JSONArray(stored);
                JSONArray kept = new JSONArray();
                boolean removed = false;
                for (int i = 0; i < ids.length(); i++) {
                    String one = ids.optString(i);
                    if (id.equals(one)) {
                        removed = true;
                    } else {
                        kept.put(one);
                    }
                }
                if (removed) {
                    prefs.edit().putString(key, kept.toString()).commit();
                }
            } catch (JSONException e) {
                LogUtils.e(TAG, "Bad id list under " + key + ": " + stored, e);
                prefs.edit().remove(key).commit();
            }
        }
    }
}
