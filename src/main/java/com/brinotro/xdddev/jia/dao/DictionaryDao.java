package com.brinotro.xdddev.jia.dao;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.entity.Dictionary;
import com.brinotro.xdddev.jia.util.LogUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Key/value settings in the dictionary table, one row per (type, key). The settings of an account
 * (sleep mode, unread counts, notification sound, ...) use the account's user id as type and a
 * Dictionary.KEY_ constant as key, so each account keeps its own. Other rows name their type
 * themselves, like the publish progress (type KEY_PUBLISH_PROGRESS, key the note id).
 */
public class DictionaryDao extends AbstractDao {

    private static final String TAG = "DictionaryDao";

    private static final String WHERE_TYPE_AND_KEY = "type=? and key=?";

    /**
     * The stored value, or null.
     */
    public static String get(String type, String key) {
        if (type == null || key == null) {
            return null;
        }
        Dictionary d = getObject(Dictionary.class, WHERE_TYPE_AND_KEY, new String[] { type, key });
        return d != null ? d.value : null;
    }

    /**
     * Adds or replaces the value.
     */
    public static void set(String type, String key, String value) {
        if (type == null || key == null) {
            return;
        }
        XddApp.database.beginTransaction();
        try {
            Dictionary d = getObject(Dictionary.class, WHERE_TYPE_AND_KEY, new String[] { type, key });
            if (d == null) {
                d = new Dictionary();
                d.type = type;
                d.key = key;
            }
            d.value = value;
            d.updateAt = Calendar.getInstance();
            if (d.identity == 0) {
                insert(d);
            } else {
                update(d);
            }
            XddApp.database.setTransactionSuccessful();
        } finally {
            XddApp.database.endTransaction();
        }
    }

    public static void remove(String type, String key) {
        if (type == null || key == null) {
            return;
        }
        deleteAll(Dictionary.class, WHERE_TYPE_AND_KEY, new String[] { type, key });
    }

    // publish progress, per note

    /**
     * The saved upload progress of the note, or -1 when none is saved.
     */
    public static int getPublishProgress(String noteId) {
        return parseInt(get(Dictionary.KEY_PUBLISH_PROGRESS, noteId), -1);
    }

    public static void savePublishProgress(String noteId, int progress) {
        set(Dictionary.KEY_PUBLISH_PROGRESS, noteId, String.valueOf(progress));
    }

    // settings of the current account

    public static boolean getSleepStatus() {
        return getAccountBoolean(Dictionary.KEY_SLEEP_STATUS, false);
    }

    public static void setSleepStatus(boolean sleeping) {
        setAccountValue(Dictionary.KEY_SLEEP_STATUS, String.valueOf(sleeping));
    }

    /**
     * The saved start of sleep in milliseconds; defaultTime when none is saved or it was reset
     * to 0.
     */
    public static long getSleepStartTime(long defaultTime) {
        long time = parseLong(getAccountValue(Dictionary.KEY_SLEEP_START_TIME), 0);
        return time > 0 ? time : defaultTime;
    }

    public static void setSleepStartTime(long time) {
        setAccountValue(Dictionary.KEY_SLEEP_START_TIME, String.valueOf(time));
    }

    /**
     * On unless turned off.
     */
    public static boolean getNotifySoundEnabled() {
        return getAccountBoolean(Dictionary.KEY_NOTIFY_SOUND_SETTING_KEY, true);
    }

    public static void setNotifySoundEnabled(boolean enabled) {
        setAccountValue(Dictionary.KEY_NOTIFY_SOUND_SETTING_KEY, String.valueOf(enabled));
    }

    /**
     * True while the account is in its first sign-in, before the guide is done.
     */
    public static boolean getFirstTimeStatus() {
        return getAccountBoolean(Dictionary.KEY_FIRST_TIME, false);
    }

    /** Unread notes from the secretary. */
    public static int getServiceNoteUnreadCount() {
        return getAccountInt(Dictionary.KEY_UNREAD_SERVICE_NOTE_COUNT);
    }

    public static void setServiceNoteCount(int count) {
        setAccountValue(Dictionary.KEY_UNREAD_SERVICE_NOTE_COUNT, String.valueOf(count));
    }

    /** Unread chat messages from the secretary. */
    public static int getServiceChatUnreadCount() {
        return getAccountInt(Dictionary.KEY_UNREAD_SERVICE_CHAT_COUNT);
    }

    public static void setServiceChatCount(int count) {
        setAccountValue(Dictionary.KEY_UNREAD_SERVICE_CHAT_COUNT, String.valueOf(count));
    }

    public static void setFamilyReadUnreadCount(int count) {
        setAccountValue(Dictionary.KEY_UNREAD_FAMILY_READ_COUNT, String.valueOf(count));
    }

    public static void setFamilyGameUnreadCount(int count) {
        setAccountValue(Dictionary.KEY_UNREAD_FAMILY_GAME_COUNT, String.valueOf(count));
    }

    /**
     * The family game filters the server offers: filter name to its values, in the server's
     * order. Empty when none are saved.
     */
    public static Map<String, List<String>> getFamilyGameFilters() {
        Map<String, List<String>> filters = new LinkedHashMap<String, List<String>>();
        String json = getAccountValue(Dictionary.KEY_FAMILY_GAME_FILTERS);
        if (json == null || json.length() == 0) {
            return filters;
        }
        try {
            JSONObject obj = new JSONObject(json);
            Iterator<String> names = obj.keys();
            while (names.hasNext()) {
                String name = names.next();
                JSONArray array = obj.optJSONArray(name);
                List<String> values = new ArrayList<String>();
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        values.add(array.optString(i));
                    }
                }
                filters.put(name, values);
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "bad family game filters", e);
        }
        return filters;
    }

    public static void setFamilyGameFilters(Map<String, List<String>> filters) {
        JSONObject obj = new JSONObject();
        try {
            if (filters != null) {
                for (Map.Entry<String, List<String>> e : filters.entrySet()) {
                    obj.put(e.getKey(), new JSONArray(e.getValue() != null ? e.getValue() : new ArrayList<String>()));
                }
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "family game filters not saved", e);
            return;
        }
        setAccountValue(Dictionary.KEY_FAMILY_GAME_FILTERS, obj.toString());
    }

    private static String getAccountValue(String key) {
        return get(AccountDao.getCurrentUserId(), key);
    }

    private static void setAccountValue(String key, String value) {
        set(AccountDao.getCurrentUserId(), key, value);
    }

    private static boolean getAccountBoolean(String key, boolean defaultValue) {
        String value = getAccountValue(key);
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    private static int getAccountInt(String key) {
        return parseInt(getAccountValue(key), 0);
    }

    private static int parseInt(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static long parseLong(String value, long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
