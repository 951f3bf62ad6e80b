package com.brinotro.xdddev.jia.protocol;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.entity.Note;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.util.MiscUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches full notes by id and stores them (note rows, comments, favorites, referenced notes),
 * then fetches every user they name. Screens read the notes back from NoteDao afterwards.
 */
public class NoteBatchProtocol extends JSONProtocol {

    /**
     * Reported when a requested note is gone from the server.
     */
    public static final int ERROR_NOTE_NOT_EXIST = 80000;

    private static final String URL_NOTES = "s/notes/batch";

    private final List<String> mNoteIds = new ArrayList<String>();
    private final boolean mIsDeleteComment;
    private final boolean mThrowExIfNotExist;
    private final boolean mForSearch;

    public NoteBatchProtocol(Collection<String> noteIds, boolean isDeleteComment) {
        this(noteIds, isDeleteComment, true, false);
    }

    public NoteBatchProtocol(Collection<String> noteIds, boolean isDeleteComment, boolean forSearch) {
        this(noteIds, isDeleteComment, true, forSearch);
    }

    /**
     * isDeleteComment replaces the stored comments of each note with the server's list. With
     * throwExIfNotExist a note missing from the answer ends the request with 80000; otherwise it
     * is skipped. forSearch keys the store entries by fetch time (see updateNote).
     */
    public NoteBatchProtocol(Collection<String> noteIds, boolean isDeleteComment,
            boolean throwExIfNotExist, boolean forSearch) {
        this.method = Method.GET;
        if (noteIds != null) {
            for (String id : noteIds) {
                // Drafts live only on this device, the server does not know their ids.
                if (id != null && id.length() > 0 && !MiscUtils.matchDraftIdPattern(id)
                        && !mNoteIds.contains(id)) {
                    mNoteIds.add(id);
                }
            }
        }
        mIsDeleteComment = isDeleteComment;
        mThrowExIfNotExist = throwExIfNotExist;
        mForSearch = forSearch;
    }

    @Override
    public void execute() throws Exception {
        if (mNoteIds.isEmpty()) {
            return;
        }
        super.execute();
    }

    @Override
    protected String getURL() {
        return XddApp.SYSTEM_HOST + URL_NOTES;
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        StringBuilder ids = new StringBuilder();
        for (String id : mNoteIds) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(id);
        }
        params.put("ids", ids.toString());
    }

    @Override
    protected void handleJson(JSONObject object) throws Exception {
        JSONArray data = object.optJSONArray("data");
        Set<String> userIds = new HashSet<String>();
        Set<String> medalIds = new HashSet<String>();
        Set<String> found = new HashSet<String>();
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                checkCancel();
                JSONObject noteObj = data.optJSONObject(i);
                if (noteObj == null) {
                    continue;
                }
                Note note = parseNote(noteObj, userIds, medalIds, mIsDeleteComment);
                updateNote(note, mForSearch);
                found.add(note.id);
            }
        }
        userIds.remove("");
        if (!userIds.isEmpty()) {
            UserProtocol.fetchUsers(userIds, false);
        }
        if (mThrowExIfNotExist) {
            for (String id : mNoteIds) {
                if (!found.contains(id)) {
                    throw new XddException(ERROR_NOTE_NOT_EXIST, "Note " + id + " does not exist.");
                }
            }
        }
    }
}
