/*
 * Looks up a medal by id, matching only rows whose account_id is the current user's, and reports
 * whether such a row exists.
 */
package com.brinotro.xdddev.jia.dao;

import com.brinotro.xdddev.jia.entity.Medal;

public class MedalDao extends AbstractDao {
    public static Medal getMedalById(String medalId) {
        return getObject(Medal.class, "id=? and account_id=?", new String[] { medalId, AccountDao.getCurrentUserId() });
    }

    public static boolean exists(String medalId) {
        return getMedalById(medalId) != null;
    }
}
