package com.brinotro.xdddev.jia.protocol;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.FavoriteDao;
import com.brinotro.xdddev.jia.dao.NoteDao;
import com.brinotro.xdddev.jia.dao.StoreMgr;
import com.brinotro.xdddev.jia.entity.Note;
import com.brinotro.xdddev.jia.util.MiscUtils;

import org.json.JSONObject;

/**
 * Adds a note to the current user's favorites (PUT) or removes it (DELETE), and keeps the local
 * favorite table and favorites store in step.
 */
public class FavoriteProtocol extends JSONProtocol {

    private static final String URL_FAVORITE = "s/note/%s/favorite";

    private final String mNoteId;
    private final boolean mToSet;

    private FavoriteProtocol(String noteId, boolean toSet) {
        mNoteId = noteId;
        mToSet = toSet;
        this.method = toSet ? Method.PUT : Method.DELETE;
    }

    public static FavoriteProtocol getFavoriteProtocol(String noteId, boolean toSet) {
        return new FavoriteProtocol(noteId, toSet);
    }

    @Override
    protected String getURL() {
        return XddApp.SYSTEM_HOST + String.format(URL_FAVORITE, mNoteId);
    }

    @Override
    protected void handleJson(JSONObject object) throws Exception {
        if (mToSet) {
            FavoriteDao.insert(mNoteId);
        } else {
            FavoriteDao.remove(mNoteId);
            // The favorites timeline keys its rows like the other lists do, by the note's shown
            // time and id.
            Note note = NoteDao.getNoteByID(mNoteId);
            if (note != null && note.createAt != null) {
                long time = note.realCreateAt != null ? note.getRealCreateAtTime().getTimeInMillis()
                        : note.createAt.getTimeInMillis();
                String combinId = MiscUtils.getCombinId(time, note.id);
                StoreMgr.openFavoriteStore().removeByCombinId(combinId);
            }
        }
    }
}
