package com.brinotro.xdddev.jia.protocol;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.util.push.AbstractPushManager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The signed-in user's profile, and the profile of a user the signed-in user acts for ("xrep",
 * e.g. the parent for the kid): fetch, update, notification settings and e-mail binding. Every
 * profile the server returns is stored in ProfileDao and, as a user record, in UserDao.
 */
public class ProfileProtocol extends JSONProtocol {

    private static final String URL_ME_PROFILE = "s/me/profile";
    private static final String URL_USER_PROFILE = "s/user/%s/profile";
    private static final String URL_ME_EMAIL = "s/me/email";

    private static final int TYPE_FETCH = 1;
    private static final int TYPE_UPDATE = 2;
    private static final int TYPE_CHANGE_NOTIFY = 3;
    private static final int TYPE_XREP_FETCH = 4;
    private static final int TYPE_XREP_UPDATE = 5;
    private static final int TYPE_BIND_EMAIL = 6;

    private final int mType;
    private Profile mProfile;
    private String mXrep;
    private String mEmail;
    private Profile mXrepProfile;

    private ProfileProtocol(int type) {
        mType = type;
        if (type == TYPE_FETCH || type == TYPE_XREP_FETCH) {
            this.method = Method.GET;
        } else {
            this.method = Method.PUT;
        }
    }

    public static ProfileProtocol getFetchProtocol() {
        return new ProfileProtocol(TYPE_FETCH);
    }

    /**
     * Sends the editable fields of the profile: name, gender, description, home page, area,
     * birthday and calendar kind. Mobile and e-mail are changed only through their bindings.
     */
    public static ProfileProtocol getUpdateProtocol(Profile profile) {
        ProfileProtocol protocol = new ProfileProtocol(TYPE_UPDATE);
        protocol.mProfile = profile;
        return protocol;
    }

    public static ProfileProtocol getChangeNotifyProtocol(Profile profile) {
        ProfileProtocol protocol = new ProfileProtocol(TYPE_CHANGE_NOTIFY);
        protocol.mProfile = profile;
        return protocol;
    }

    /**
     * Fetches the profile of the user the current user acts for; getXrepProfile returns it.
     */
    public static ProfileProtocol getXrepProtocol(String xrep) {
        ProfileProtocol protocol = new ProfileProtocol(TYPE_XREP_FETCH);
        protocol.mXrep = xrep;
        return protocol;
    }

    public static ProfileProtocol getXrepUpdateProtocol(Profile profile, String xrep) {
        ProfileProtocol protocol = new ProfileProtocol(TYPE_XREP_UPDATE);
        protocol.mProfile = profile;
        protocol.mXrep = xrep;
        return protocol;
    }

    /**
     * Binds the e-mail to the current account; 403 when another account has it.
     */
    public static ProfileProtocol bindEmailProtocol(String email) {
        ProfileProtocol protocol = new ProfileProtocol(TYPE_BIND_EMAIL);
        protocol.mEmail = email;
        return protocol;
    }

    /**
     * The profile an xrep request returned, or null before it has run.
     */
    public Profile getXrepProfile() {
        return mXrepProfile;
    }

    @Override
    protected String getURL() {
        switch (mType) {
        case TYPE_FETCH:
        case TYPE_UPDATE:
        case TYPE_CHANGE_NOTIFY:
            return XddApp.SYSTEM_HOST + URL_ME_PROFILE;
        case TYPE_XREP_FETCH:
        case TYPE_XREP_UPDATE:
            return XddApp.SYSTEM_HOST + String.format(URL_USER_PROFILE, mXrep);
        case TYPE_BIND_EMAIL:
            return XddApp.SYSTEM_HOST + URL_ME_EMAIL;
        default:
            return null;
        }
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        if (mType == TYPE_UPDATE || mType == TYPE_XREP_UPDATE) {
            Profile p = mProfile;
            if (p.name != null) {
                params.put("firstName", p.name);
            }
            params.put("gender", p.gender);
            if (p.desc != null) {
                params.put("desc", p.desc);
            }
            if (p.url != null) {
                params.put("url", p.url);
            }
            if (p.area != null) {
                params.put("area", p.area);
            }
            if (p.birthDay != null) {
                params.put("birthDay", p.birthDay.getTimeInMillis());
            }
            params.put("lunar", p.lunar);
        } else if (mType == TYPE_CHANGE_NOTIFY) {
            Profile p = mProfile;
            Map<String, Object> notification = new LinkedHashMap<String, Object>();
            notification.put("friendRequest", p.notificationFriendRequest);
            notification.put("note", p.notificationNote);
            notification.put("noteWithMe", p.notificationNoteWithMe);
            notification.put("comment", p.notificationComment);
            notification.put("emotion", p.notificationEmotion);
            notification.put("chat", p.notificationChat);
            notification.put("fromYuanToJia", p.notificationYuan);
            params.put("notification", notification);
        } else if (mType == TYPE_BIND_EMAIL) {
            params.put("email", mEmail);
        }
    }

    @Override
    protected void handleJson(JSONObject object) throws Exception {
        // The profile is the body itself; a "data" wrapper is accepted too.
        JSONObject data = object.optJSONObject("data");
        if (data == null) {
            data = object;
        }
        if (data.optString("id").length() == 0) {
            return;
        }
        Profile old = ProfileDao.getProfile(data.optString("id"));
        Profile profile = parseProfile(data);
        storeProfile(profile, parseUser(data));
        if (mType == TYPE_XREP_FETCH || mType == TYPE_XREP_UPDATE) {
            mXrepProfile = ProfileDao.getProfile(profile.id);
        } else if (profile.id.equals(mAccountId)) {
            // The push service delivers by tags, so new tags (a class joined or left) are applied
            // at once.
            String oldTags = old != null ? old.pushTagString : null;
            if (profile.pushTagString != null && !profile.pushTagString.equals(oldTags)) {
                AbstractPushManager.setTags(profile.pushTags);
            }
        }
    }

    /**
     * Stores the profile and its user record, which other screens read through UserDao.
     */
    static void storeProfile(Profile profile, User user) {
        XddApp.database.beginTransaction();
        try {
            Profile existing = ProfileDao.getProfile(profile.id);
            if (existing != null) {
                profile.notesCount = existing.notesCount;
                profile.friendCount = existing.friendCount;
                profile.photosCount = existing.photosCount;
                profile.teacherCount = existing.teacherCount;
                profile.studentCount = existing.studentCount;
            }
            ProfileDao.insert(profile);
            UserProtocol.storeUser(user);
            XddApp.database.setTransactionSuccessful();
        } finally {
            XddApp.database.endTransaction();
        }
    }
}
