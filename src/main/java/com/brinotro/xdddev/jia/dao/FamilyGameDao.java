package com.brinotro.xdddev.jia.dao;

import com.brinotro.xdddev.jia.entity.FamilyGame;

import java.util.List;

public class FamilyGameDao extends AbstractDao {

    /**
     * The current account's games, newest first.
     */
    public static List<FamilyGame> getFamilyGamesByCreate() {
        return query("create_at desc");
    }

    /**
     * The current account's games, most visited first; equal counts keep newest first.
     */
    public static List<FamilyGame> getFamilyGamesByHot() {
        return query("visit desc, create_at desc");
    }

    /**
     * Every stored game of the current account, newest first. Used when the server cannot be
     * reached.
     */
    public static List<FamilyGame> getFamilyGamesAll() {
        return query("create_at desc");
    }

    private static List<FamilyGame> query(String orderBy) {
        return getAll(FamilyGame.class, false, "account_id=?", new String[] { AccountDao.getCurrentUserId() }, null,
                null, orderBy, null);
    }
}
