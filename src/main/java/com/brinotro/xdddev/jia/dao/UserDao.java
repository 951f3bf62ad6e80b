package com.brinotro.xdddev.jia.dao;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.entity.User;

/**
 * The users known on this device, one row per user id. A signed-in user's own record may only be
 * stored as its Profile (a User too), so lookups fall back to the profiles.
 */
public class UserDao extends AbstractDao {

    /**
     * The stored user, or null when the id is null or not stored.
     */
    public static User getUserByID(String userId) {
        return getUserByIdIfExist(userId);
    }

    /**
     * The stored user, or null; never a placeholder.
     */
    public static User getUserByIdIfExist(String userId) {
        if (userId == null) {
            return null;
        }
        String[] args = new String[] { userId };
        User user = getObject(User.class, "id=?", args);
        if (user == null) {
            user = getObject(Profile.class, "id=?", args);
        }
        return user;
    }

    public static boolean exists(String userId) {
        return getUserByIdIfExist(userId) != null;
    }

    /**
     * The name to show for the user; a user not stored gets the placeholder name, so the result
     * is never null.
     */
    public static String getUserNameById(String userId) {
        User user = getUserByIdIfExist(userId);
        String name = user != null ? user.getMemoName() : null;
        if (name == null) {
            name = User.getFakeUser(userId).getMemoName();
        }
        return name != null ? name : "";
    }

    /**
     * Stores the user by id in one transaction: a new user is inserted, a known one keeps its row
     * identity and is overwritten. Returns the row identity.
     */
    public static long insert(User user) {
        XddApp.database.beginTransaction();
        try {
            long id;
            User existing = user.id != null ? getObject(user.getClass(), "id=?", new String[] { user.id }) : null;
            if (existing == null) {
                id = AbstractDao.insert(user);
            } else {
                id = existing.identity;
                user.identity = id;
                update(user);
            }
            XddApp.database.setTransactionSuccessful();
            return id;
        } finally {
            XddApp.database.endTransaction();
        }
    }
}
