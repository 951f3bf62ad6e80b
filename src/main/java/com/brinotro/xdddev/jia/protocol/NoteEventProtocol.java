package com.brinotro.xdddev.jia.protocol;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.entity.Note;
import com.brinotro.xdddev.jia.util.MiscUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Replies to a note's event for the current family: accept or decline a meeting, or answer a
 * survey with the index of the chosen option. The server answers with the updated note, which
 * replaces the stored one; an answered meeting no longer waits in the pending list. 403 means
 * the event was cancelled or already answered, 404 that the note is gone.
 */
public class NoteEventProtocol extends JSONProtocol {

    private static final String URL_ACCEPT = "s/note/%s/event/accept";
    private static final String URL_REJECT = "s/note/%s/event/reject";
    private static final String URL_SURVEY = "s/note/%s/survey";

    private static final int TYPE_ACCEPT = 1;
    private static final int TYPE_REJECT = 2;
    private static final int TYPE_SURVEY = 3;

    private final int mType;
    private final String mNoteId;
    private int mAnswer;

    private NoteEventProtocol(int type, String noteId) {
        mType = type;
        mNoteId = noteId;
        this.method = Method.POST;
    }

    public static NoteEventProtocol acceptNoteEvent(String noteId) {
        return new NoteEventProtocol(TYPE_ACCEPT, noteId);
    }

    public static NoteEventProtocol rejectNoteEvent(String noteId) {
        return new NoteEventProtocol(TYPE_REJECT, noteId);
    }

    public static NoteEventProtocol submitNoteSurvey(String noteId, int index) {
        NoteEventProtocol p = new NoteEventProtocol(TYPE_SURVEY, noteId);
        p.mAnswer = index;
        return p;
    }

    @Override
    protected String getURL() {
        String format;
        if (mType == TYPE_ACCEPT) {
            format = URL_ACCEPT;
        } else if (mType == TYPE_REJECT) {
            format = URL_REJECT;
        } else {
            format = URL_SURVEY;
        }
        return XddApp.SYSTEM_HOST + String.format(format, mNoteId);
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        if (mType == TYPE_SURVEY) {
            params.put("answer", mAnswer);
        }
    }

    @Override
    protected void handleJson(JSONObject object) throws Exception {
        if (mType != TYPE_SURVEY) {
            MiscUtils.removeNoteIdFromMeetingPendingIds(mNoteId);
        }
        JSONObject data = object.optJSONObject("data");
        if (data == null) {
            return;
        }
        Set<String> userIds = new HashSet<String>();
        Note note = parseNote(data, userIds, new HashSet<String>(), true);
        updateNote(note, false);
        userIds.remove("");
        if (!userIds.isEmpty()) {
            UserProtocol.fetchUsers(userIds, false);
        }
    }
}
