/*
 * Keeps the current account's favorite notes as Favorite rows keyed by note id and account id;
 * isFavorite, insert and remove all scope their queries to the user id from AccountDao.
 */
package com.brinotro.xdddev.jia.dao;

import com.brinotro.xdddev.jia.entity.Favorite;

public class FavoriteDao extends AbstractDao {

    public static boolean isFavorite(String noteId) {
        if (noteId == null) {
            return false;
        }
        return getObject(Favorite.class, "note_id=? and account_id=?", new String[] { noteId,
                AccountDao.getCurrentUserId() }) != null;
    }

    /**
     * Marks the note as a favorite of the current account; a note already marked gets no second
     * row.
     */
    public static void insert(String noteId) {
        if (noteId == null || isFavorite(noteId)) {
            return;
        }
        Favorite favorite = new Favorite();
        favorite.noteId = noteId;
        favorite.accountId = AccountDao.getCurrentUserId();
        AbstractDao.insert(favorite);
    }

    public static void remove(String noteId) {
        // A null id deletes nothing; otherwise every matching row of this account is removed,
        // duplicates included.
        if (noteId != null) {
            deleteAll(Favorite.class, "note_id=? and account_id=?", new String[] { noteId,
                    AccountDao.getCurrentUserId() });
        }
    }
}
