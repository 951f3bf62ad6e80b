/*
 * Stores the files belonging to a draft note, keyed by note_id for listing and clearing and by
 * file_path for upserts.
 */
package com.brinotro.xdddev.jia.dao;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.db.PersistenceHelper;
import com.brinotro.xdddev.jia.entity.NoteDraftFile;

import java.util.List;

public class NoteDraftFileDao extends AbstractDao {

    /**
     * Returns files in ascending file_index order. A null or empty noteId returns null rather than
     * an empty list.
     */
    public static List<NoteDraftFile> getNoteDraftFiles(String noteId) {
        if (noteId != null && noteId.length() > 0) {
            return getAll(NoteDraftFile.class, false, "note_id=?", new String[] { noteId }, null, null, "file_index asc", null);
        }
        return null;
    }

    public static void clearNoteDraftFiles(String noteId) {
        if (noteId != null && noteId.length() > 0) {
            String sql = "DELETE from " + PersistenceHelper.getTableName(NoteDraftFile.class) + " WHERE note_id=?";
            XddApp.database.execSQL(sql, new String[] { noteId });
        }
    }

    /**
     * A file whose path is already stored takes over that row's identity and is updated, so
     * re-adding a path updates instead of inserting.
     */
    public static void insertNoteDraftFile(NoteDraftFile draft) {
        NoteDraftFile existingDraft = getObject(NoteDraftFile.class, "file_path=?", new String[] { draft.filePath });
        if (existingDraft != null) {
            draft.identity = existingDraft.identity;
            update(draft);
        } else {
            insert(draft);
        }
    }
}
