package com.brinotro.xdddev.jia.dao;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.entity.Profile;

/**
 * Full profiles: the signed-in user's own and that of the kid the user represents. A profile is
 * found by user id, so each is read fresh from the table; changes are stored with insert or the
 * update methods.
 */
public class ProfileDao extends AbstractDao {

    /**
     * The signed-in user's profile, or null when nobody is signed in or it was not fetched yet.
     */
    public static Profile getCurrent() {
        String userId = AccountDao.getCurrentUserId();
        if (userId.length() == 0) {
            return null;
        }
        return getProfile(userId);
    }

    /**
     * The profile of the current user's kid (kidUserId), or the current profile itself when that
     * is a kid's. Null when there is none stored.
     */
    public static Profile getKidProfile() {
        Profile current = getCurrent();
        if (current == null) {
            return null;
        }
        if (current.kidUserId != null && current.kidUserId.length() > 0 && !current.kidUserId.equals(current.id)) {
            return getProfile(current.kidUserId);
        }
        return current.isKid() ? current : null;
    }

    public static Profile getProfile(String userId) {
        if (userId == null) {
            return null;
        }
        return getObject(Profile.class, "id=?", new String[] { userId });
    }

    /**
     * Stores the profile by id in one transaction: a new one is inserted, a known one keeps its
     * row identity and is overwritten. Returns the row identity.
     */
    public static long insert(Profile profile) {
        XddApp.database.beginTransaction();
        try {
            long id;
            Profile existing = getProfile(profile.id);
            if (existing == null) {
                id = AbstractDao.insert(profile);
            } else {
                id = existing.identity;
                profile.identity = id;
                update(profile);
            }
            XddApp.database.setTransactionSuccessful();
            return id;
        } finally {
            XddApp.database.endTransaction();
        }
    }

    /**
     * "" records that no mobile is bound. Nothing happens without a current profile.
     */
    public static void updateMobile(String mobile) {
        Profile profile = getCurrent();
        if (profile != null) {
            profile.mobile = mobile;
            update(profile);
        }
    }

    /**
     * The WeChat binding of the current profile; all "" records that none is bound.
     */
    public static void updateXeiXin(String openId, String accessToken, String unionId, String nickname) {
        Profile profile = getCurrent();
        if (profile != null) {
            profile.wxOpenID = openId;
            profile.wxAccessToken = accessToken;
            profile.wxUnionID = unionId;
            profile.wxNickname = nickname;
            update(profile);
        }
    }

    /**
     * The QQ binding of the current profile; all "" records that none is bound.
     */
    public static void updateQQ(String openId, String accessToken, String nickname) {
        Profile profile = getCurrent();
        if (profile != null) {
            profile.qqOpenID = openId;
            profile.qqAccessToken = accessToken;
            profile.qqNickname = nickname;
            update(profile);
        }
    }
}
