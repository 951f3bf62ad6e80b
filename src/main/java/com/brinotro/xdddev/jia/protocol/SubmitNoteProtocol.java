package com.brinotro.xdddev.jia.protocol;

import android.graphics.Bitmap;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.CommentDao;
import com.brinotro.xdddev.jia.dao.NoteDao;
import com.brinotro.xdddev.jia.dao.StoreMgr;
import com.brinotro.xdddev.jia.entity.Note;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.system.VideoManager;
import com.brinotro.xdddev.jia.util.IOUtils;
import com.brinotro.xdddev.jia.util.ImageUtil;
import com.brinotro.xdddev.jia.util.LogUtils;
import com.brinotro.xdddev.jia.util.VideoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Changes notes on the server: marks notes as seen, posts the sleep and wake-up notes, deletes a
 * note, and sends a draft with its photos, video or recording, after which the server note takes
 * the draft's place in the local stores.
 */
public class SubmitNoteProtocol extends JSONProtocol {
    private static final String TAG = "SubmitNoteProtocol";

    private static final String URL_SEE = "s/notes/see";
    private static final String URL_NOTE = "s/note";
    private static final String URL_NOTE_DELETE = "s/note/%s";

    /**
     * A file of the draft is gone, so the draft cannot be sent as it is.
     */
    private static final int ERROR_MISSING_FILE = 90001;

    private static final int TYPE_SEE = 1;
    private static final int TYPE_WAKE_UP = 2;
    private static final int TYPE_DELETE = 3;
    private static final int TYPE_SUBMIT = 4;
    private static final int TYPE_SLEEP = 5;

    private final int mType;
    private List<String> mNoteIds;
    private String mNoteId;
    private Note mDraft;
    private File mVideoThumb;
    private Map<String, String> mNoteInfo;

    private SubmitNoteProtocol(int type) {
        mType = type;
        this.method = type == TYPE_DELETE ? Method.DELETE : Method.POST;
    }

    public static SubmitNoteProtocol see(List<String> noteIds) {
        SubmitNoteProtocol p = new SubmitNoteProtocol(TYPE_SEE);
        p.mNoteIds = noteIds;
        return p;
    }

    public static SubmitNoteProtocol wakeUp() {
        return new SubmitNoteProtocol(TYPE_WAKE_UP);
    }

    public static SubmitNoteProtocol sleep() {
        return new SubmitNoteProtocol(TYPE_SLEEP);
    }

    public static SubmitNoteProtocol deleteNote(String noteId) {
        SubmitNoteProtocol p = new SubmitNoteProtocol(TYPE_DELETE);
        p.mNoteId = noteId;
        return p;
    }

    /**
     * For the publish queue: sends a stored draft and its files in one multipart request, with
     * the upload progress told to the listener. On success the draft row and its store entries
     * are taken over by the server note; getNoteInfo() tells the new and old ids.
     */
    public static SubmitNoteProtocol submitDraft(Note draft, final ProgressListener listener) {
        SubmitNoteProtocol p = new SubmitNoteProtocol(TYPE_SUBMIT);
        p.mDraft = draft;
        p.mNoteId = draft.id;
        p.mProgressListener = new ProgressListener() {
            @Override
            public void onProgressChanged(int progress) {
                // 100 is kept for the moment the server has stored the note.
                listener.onProgressChanged(Math.min(progress, 99));
            }
        };
        return p;
    }

    @Override
    protected String getURL() {
        switch (mType) {
        case TYPE_SEE:
            return XddApp.SYSTEM_HOST + URL_SEE;
        case TYPE_DELETE:
            return XddApp.SYSTEM_HOST + String.format(URL_NOTE_DELETE, mNoteId);
        default:
            return XddApp.SYSTEM_HOST + URL_NOTE;
        }
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        if (mType == TYPE_SEE) {
            params.put("ids", mNoteIds);
        } else if (mType == TYPE_WAKE_UP || mType == TYPE_SLEEP) {
            params.put("type", mType == TYPE_SLEEP ? Note.TYPE_SLEEP : Note.TYPE_WAKEUP);
            params.put("entry", Note.ENTRY_SLEEP_WAKE);
            params.put("userTime", System.currentTimeMillis());
        } else if (mType == TYPE_SUBMIT) {
            Note d = mDraft;
            params.put("type", d.noteType);
            params.put("entry", d.entry);
            // The server note echoes userTime; updateNote finds the draft by it.
            params.put("userTime", d.userTime != null ? d.userTime : d.createAt);
            params.put("secret", d.isSecret ? 1 : 0);
            params.put("shareType", d.shareType);
            if (d.text != null) {
                params.put("text", d.text);
            }
            if (d.len > 0) {
                params.put("len", d.len);
            }
            if (d.aboutString != null && d.aboutString.length() > 0) {
                params.put("about", d.aboutString);
            }
            if (d.withString != null && d.withString.length() > 0) {
                params.put("with", d.withString);
            }
            if (d.atName != null && d.atName.length() > 0) {
                params.put("atName", d.atName);
                params.put("longitude", d.longtitude);
                params.put("latitude", d.latitude);
            }
            if (d.imageString != null && d.imageString.length() > 0) {
                // Sizes of the pictures (or of the video) sent as image0, image1, ... (or video).
                params.put("images", d.imageString);
            }
        }
    }

    /**
     * Photos go as image0, image1, ... in the order of the draft's images; a video as "video"
     * with a frame as "thumb"; a recording as "voice".
     */
    @Override
    protected void getFileParams(Map<String, File> files) {
        if (mType != TYPE_SUBMIT) {
            return;
        }
        Note d = mDraft;
        if (d.noteType == Note.TYPE_PHOTO && d.images != null) {
            int index = 0;
            for (ImageUtil.Image image : d.images) {
                files.put("image" + index, existingFile(image.url));
                index++;
            }
        } else if (d.noteType == Note.TYPE_VIDEO && d.images != null && d.images.size() > 0) {
            String path = d.images.get(0).url;
            files.put("video", existingFile(path));
            mVideoThumb = writeThumbnail(path);
            if (mVideoThumb != null) {
                files.put("thumb", mVideoThumb);
            }
        } else if (d.noteType == Note.TYPE_VOICE && d.voicePath != null) {
            files.put("voice", existingFile(d.voicePath));
        }
    }

    private static File existingFile(String path) {
        File f = path == null ? null : new File(path);
        if (f == null || !f.isFile()) {
            throw new XddException(ERROR_MISSING_FILE, "Missing file " + path);
        }
        return f;
    }

    /**
     * A frame of the video as a JPEG in the video temp folder, or null when none can be read.
     */
    private static File writeThumbnail(String videoPath) {
        Bitmap frame = VideoUtil.getVideoFileBitmap(videoPath, true);
        if (frame == null) {
            return null;
        }
        File thumb = new File(VideoManager.getInstance().getTempDirectory(),
                "thumb_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(thumb);
            frame.compress(Bitmap.CompressFormat.JPEG, 85, out);
            return thumb;
        } catch (IOException e) {
            LogUtils.w(TAG, "No thumbnail for " + videoPath, e);
            return null;
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    @Override
    public void execute() throws Exception {
        if (mType == TYPE_SEE && (mNoteIds == null || mNoteIds.isEmpty())) {
            return;
        }
        try {
            super.execute();
        } catch (XddException e) {
            // The note is gone on the server either way, so the local copy goes too.
            if (mType == TYPE_DELETE && e.getCode() == 404) {
                deleteLocalNote();
            }
            throw e;
        } finally {
            if (mVideoThumb != null) {
                mVideoThumb.delete();
                mVideoThumb = null;
            }
        }
    }

    @Override
    protected void handleJson(JSONObject object) throws Exception {
        switch (mType) {
        case TYPE_SEE:
            // The seen mark is kept locally too, so the timeline does not send it again.
            for (String id : mNoteIds) {
                Note note = NoteDao.getNoteByID(id);
                if (note != null && !note.isDraft()) {
                    note.setVisited();
                    NoteDao.update(note);
                }
            }
            break;
        case TYPE_DELETE:
            deleteLocalNote();
            break;
        case TYPE_WAKE_UP:
        case TYPE_SLEEP:
        case TYPE_SUBMIT:
            JSONObject data = object.optJSONObject("data");
            if (data != null) {
                Set<String> userIds = new HashSet<String>();
                Note note = parseNote(data, userIds, new HashSet<String>(), true);
                mNoteInfo = updateNote(note, false);
                userIds.remove("");
                if (!userIds.isEmpty()) {
                    UserProtocol.fetchUsers(userIds, false);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * A note that did not come from a draft goes straight into the stores of the current user's
     * timelines, the same ones a draft is put in.
     */
    @Override
    protected void insertNewNote(Note note, Map<String, String> userInfo, String combinId) {
        try {
            XddApp.database.beginTransaction();
            NoteDao.insert(note);
            StoreMgr.openHomeStore().insertItem(userInfo, Note.ItemTypeNormal);
            StoreMgr.openMyNotesStore().insertItem(userInfo, Note.ItemTypeNormal);
            if (note.isSecret) {
                StoreMgr.openPrivateNotesStore().insertItem(userInfo, Note.ItemTypeNormal);
            } else {
                StoreMgr.openUserNotesStore(AccountDao.getCurrentUserId()).insertItem(userInfo, Note.ItemTypeNormal);
            }
            XddApp.database.setTransactionSuccessful();
        } finally {
            XddApp.database.endTransaction();
        }
    }

    private void deleteLocalNote() {
        NoteDao.deleteNoteInStoreById(mNoteId);
        CommentDao.deleteCommentByNoteId(mNoteId);
    }

    /**
     * "id" and "combinId" of the stored note, plus "oldId" and "oldCombinId" when it replaced a
     * draft. Null before a successful sleep, wake-up or submit.
     */
    public Map<String, String> getNoteInfo() {
        return mNoteInfo;
    }
}
