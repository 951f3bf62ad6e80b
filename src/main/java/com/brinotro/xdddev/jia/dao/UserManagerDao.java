package com.brinotro.xdddev.jia.dao;

import com.brinotro.xdddev.jia.entity.UserManager;

import java.util.ArrayList;
import java.util.List;

public class UserManagerDao extends AbstractDao {

    /**
     * The managers of one organisation (a class or school user) with the given role, for example
     * UserManager.ROLE_TEACHER for a class's teachers. A null organisation gives an empty list.
     */
    public static List<UserManager> getUsersManagerByOrgIdAndType(String orgUserId, int roleType) {
        if (orgUserId == null) {
            return new ArrayList<UserManager>();
        }
        return getAll(UserManager.class, false, "org_user_id=? and role_type=?", new String[] { orgUserId,
                String.valueOf(roleType) }, null, null, null, null);
    }
}
