package com.brinotro.xdddev.jia.protocol;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AbstractDao;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.entity.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Other users: their public records (stored in UserDao), the teachers of a class (stored as
 * UserManager rows with ROLE_TEACHER), and the counts shown on a user's home page.
 */
public class UserProtocol extends JSONProtocol {

    private static final String URL_USERS = "s/users";
    private static final String URL_ORG_TEACHERS = "s/user/%s/teachers";
    private static final String URL_STATISTIC = "s/user/%s/statistic";
    private static final String URL_NOTES_COUNT = "s/user/%s/notes/count";

    /** Ids asked for in one request, so the address stays short. */
    private static final int FETCH_BATCH_SIZE = 50;

    private static final int TYPE_FETCH = 1;
    private static final int TYPE_ORG_TEACHERS = 2;
    private static final int TYPE_STATISTIC = 3;
    private static final int TYPE_NOTES_COUNT = 4;
    private static final int TYPE_CHILD_NEWS_COUNT = 5;

    private final int mType;
    private List<String> mUserIds;
    private String mUserId;
    private boolean mNote;
    private boolean mFriend;
    private boolean mTeacher;
    private boolean mStudent;
    private boolean mSecret;
    private int mEntry = -1;
    private int mAttachCount = -1;

    private UserProtocol(int type) {
        mType = type;
        this.method = Method.GET;
    }

    /**
     * Fetches and stores the given users. Without force, users already stored are not asked for
     * again. Runs on the calling thread.
     */
    public static void fetchUsers(Collection<String> userIds, boolean force) throws Exception {
        if (userIds == null) {
            return;
        }
        Set<String> ids = new LinkedHashSet<String>();
        for (String id : userIds) {
            if (id != null && id.length() > 0 && (force || !UserDao.exists(id))) {
                ids.add(id);
            }
        }
        List<String> batch = new ArrayList<String>();
        for (String id : ids) {
            batch.add(id);
            if (batch.size() == FETCH_BATCH_SIZE) {
                fetchBatch(batch);
                batch = new ArrayList<String>();
            }
        }
        if (!batch.isEmpty()) {
            fetchBatch(batch);
        }
    }

    private static void fetchBatch(List<String> ids) throws Exception {
        UserProtocol protocol = new UserProtocol(TYPE_FETCH);
        protocol.mUserIds = ids;
        protocol.execute();
    }

    /**
     * The teachers of a class user; afterwards UserManagerDao lists them with ROLE_TEACHER.
     */
    public static UserProtocol getOrgTeacherProtocol(String orgUserId) {
        UserProtocol protocol = new UserProtocol(TYPE_ORG_TEACHERS);
        protocol.mUserId = orgUserId;
        return protocol;
    }

    /**
     * Refreshes the chosen counts (notes, friends, teachers, students) of the stored user.
     */
    public static UserProtocol getUserStatistic(String userId, Boolean rNote, Boolean rFriend, Boolean rTeacher,
            Boolean rStudent) {
        UserProtocol protocol = new UserProtocol(TYPE_STATISTIC);
        protocol.mUserId = userId;
        protocol.mNote = Boolean.TRUE.equals(rNote);
        protocol.mFriend = Boolean.TRUE.equals(rFriend);
        protocol.mTeacher = Boolean.TRUE.equals(rTeacher);
        protocol.mStudent = Boolean.TRUE.equals(rStudent);
        return protocol;
    }

    /**
     * The number of the user's notes the current user can see; secret counts the private ones
     * instead. The stored user's notesCount follows it.
     */
    public static UserProtocol getUserNoteCountProtocol(String userId, boolean secret) {
        UserProtocol protocol = new UserProtocol(TYPE_NOTES_COUNT);
        protocol.mUserId = userId;
        protocol.mSecret = secret;
        return protocol;
    }

    /**
     * The number of the user's notes made from one entry (the statistics entry of a child news
     * type); an entry below 0 counts them all.
     */
    public static UserProtocol getChildNewsNotesCount(String userId, int entry) {
        UserProtocol protocol = new UserProtocol(TYPE_CHILD_NEWS_COUNT);
        protocol.mUserId = userId;
        protocol.mEntry = entry;
        return protocol;
    }

    /**
     * The count from a note count request, or -1 before one has come back.
     */
    public int getAttachCount() {
        return mAttachCount;
    }

    @Override
    protected String getURL() {
        switch (mType) {
        case TYPE_FETCH:
            return XddApp.SYSTEM_HOST + URL_USERS + genMultipleParams("id", mUserIds);
        case TYPE_ORG_TEACHERS:
            return XddApp.SYSTEM_HOST + String.format(URL_ORG_TEACHERS, mUserId);
        case TYPE_STATISTIC:
            return XddApp.SYSTEM_HOST + String.format(URL_STATISTIC, mUserId);
        case TYPE_NOTES_COUNT:
        case TYPE_CHILD_NEWS_COUNT:
            return XddApp.SYSTEM_HOST + String.format(URL_NOTES_COUNT, mUserId);
        default:
            return null;
        }
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        if (mType == TYPE_STATISTIC) {
            params.put("note", mNote ? 1 : 0);
            params.put("friend", mFriend ? 1 : 0);
            params.put("teacher", mTeacher ? 1 : 0);
            params.put("student", mStudent ? 1 : 0);
        } else if (mType == TYPE_NOTES_COUNT) {
            params.put("secret", mSecret ? 1 : 0);
        } else if (mType == TYPE_CHILD_NEWS_COUNT && mEntry >= 0) {
            params.put("entry", mEntry);
        }
    }

    @Override
    protected void handleJson(JSONObject object) throws Exception {
        switch (mType) {
        case TYPE_FETCH:
            handleUsers(object.optJSONArray("data"));
            break;
        case TYPE_ORG_TEACHERS:
            handleTeachers(object.optJSONArray("data"));
            break;
        case TYPE_STATISTIC:
            handleStatistic(object.optJSONObject("data"));
            break;
        case TYPE_NOTES_COUNT:
        case TYPE_CHILD_NEWS_COUNT:
            handleNotesCount(object.optJSONObject("data"));
            break;
        default:
            break;
        }
    }

    private List<String> handleUsers(JSONArray data) {
        List<String> ids = new ArrayList<String>();
        if (data == null) {
            return ids;
        }
        XddApp.database.beginTransaction();
        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                User user = parseUser(obj);
                if (user.id != null && user.id.length() > 0) {
                    storeUser(user);
                    ids.add(user.id);
                }
            }
            XddApp.database.setTransactionSuccessful();
        } finally {
            XddApp.database.endTransaction();
        }
        return ids;
    }

    /**
     * The class's teacher list is replaced as a whole, so teachers who left drop out.
     */
    private void handleTeachers(JSONArray data) {
        if (data == null) {
            return;
        }
        checkCancel();
        XddApp.database.beginTransaction();
        try {
            List<String> teacherIds = handleUsers(data);
            AbstractDao.deleteAll(UserManager.class, "org_user_id=? and role_type=?",
                    new String[] { mUserId, String.valueOf(UserManager.ROLE_TEACHER) });
            for (String teacherId : teacherIds) {
                UserManager manager = new UserManager();
                manager.orgUserId = mUserId;
                manager.userId = teacherId;
                manager.roleType = UserManager.ROLE_TEACHER;
                AbstractDao.insert(manager);
            }
            XddApp.database.setTransactionSuccessful();
        } finally {
            XddApp.database.endTransaction();
        }
    }

    private void handleStatistic(JSONObject data) throws Exception {
        if (data == null) {
            return;
        }
        User user = loadUser(mUserId);
        if (user == null) {
            return;
        }
        if (mNote && data.has("notesCount")) {
            user.notesCount = data.optInt("notesCount");
        }
        if (mFriend && data.has("friendCount")) {
            user.friendCount = data.optInt("friendCount");
        }
        if (mTeacher && data.has("teacherCount")) {
            user.teacherCount = data.optInt("teacherCount");
        }
        if (mStudent && data.has("studentCount")) {
            user.studentCount = data.optInt("studentCount");
        }
        if (data.has("photosCount")) {
            user.photosCount = data.optInt("photosCount");
        }
        AbstractDao.update(user);
    }

    private void handleNotesCount(JSONObject data) throws Exception {
        if (data == null) {
            return;
        }
        mAttachCount = data.optInt("count", 0);
        // A child news count is one entry's share only, so it must not replace the total.
        if (mType == TYPE_NOTES_COUNT && !mSecret) {
            User user = loadUser(mUserId);
            if (user != null) {
                user.notesCount = mAttachCount;
                AbstractDao.update(user);
            }
        }
    }

    /**
     * The stored user, fetched first when it is not stored yet.
     */
    private static User loadUser(String userId) throws Exception {
        User user = UserDao.getUserByIdIfExist(userId);
        if (user == null && userId != null) {
            Set<String> ids = new HashSet<String>();
            ids.add(userId);
            fetchUsers(ids, true);
            user = UserDao.getUserByIdIfExist(userId);
        }
        return user;
    }

    /**
     * Stores a user parsed from the server. The counts are not part of the user record, so the
     * stored ones are kept.
     */
    static void storeUser(User user) {
        User existing = AbstractDao.getObject(user.getClass(), "id=?", new String[] { user.id });
        if (existing != null) {
            user.notesCount = existing.notesCount;
            user.friendCount = existing.friendCount;
            user.photosCount = existing.photosCount;
            user.teacherCount = existing.teacherCount;
            user.studentCount = existing.studentCount;
        }
        UserDao.insert(user);
    }
}
