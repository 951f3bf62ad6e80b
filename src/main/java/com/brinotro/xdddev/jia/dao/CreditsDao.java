package com.brinotro.xdddev.jia.dao;

import com.brinotro.xdddev.jia.entity.Credits;

import java.util.List;

public class CreditsDao extends AbstractDao {

    /**
     * The current account's ranking, best rank first; equal ranks put the higher score first.
     */
    public static List<Credits> getAllCredits() {
        return getAll(Credits.class, false, "account_id=?", new String[] { AccountDao.getCurrentUserId() }, null,
                null, "rank asc, score desc", null);
    }
}
