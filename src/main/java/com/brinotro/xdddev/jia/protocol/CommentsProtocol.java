/*
 * Runs one of six note operations, chosen by the constructor or factory used: post a text comment,
 * post a voice comment, delete a comment, load older comments, like, or cancel a like. The fixed
 * mType selects the branch taken by getURL, getParams, getFileParams and handleJson, so a single
 * instance always performs the same operation. handleJson mirrors each success locally: new
 * comments go into CommentDao, the note's commentCount goes up or down, and like state goes
 * through NoteDao.updateAccountEmotion.
 */
package com.brinotro.xdddev.jia.protocol;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AbstractDao;
import com.brinotro.xdddev.jia.dao.CommentDao;
import com.brinotro.xdddev.jia.dao.NoteDao;
import com.brinotro.xdddev.jia.entity.Comment;
import com.brinotro.xdddev.jia.entity.Note;
import com.brinotro.xdddev.jia.exception.XddException;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A note's comments and likes: posts a text or voice comment, deletes a comment, loads older
 * comments, and likes or unlikes the note. Results are written to CommentDao and NoteDao.
 */
public class CommentsProtocol extends JSONProtocol {

    /**
     * Each template is formatted with the note id; the delete template also takes the comment's
     * createAt as a long for %d.
     */
    private static final String URL_COMMENT = "s/note/%s/comment";
    private static final String URL_COMMENT_DELETE = "s/note/%s/comment/%d";
    private static final String URL_COMMENTS = "s/note/%s/comments";
    private static final String URL_EMOTION = "s/note/%s/emotion";

    /**
     * These request kinds only steer this class; getParams maps the two comment kinds to
     * Comment.TYPE_TEXT or Comment.TYPE_VOICE before sending.
     */
    private static final int TYPE_COMMENT_TEXT = 1;
    private static final int TYPE_COMMENT_VOICE = 2;
    private static final int TYPE_DELETE = 3;
    private static final int TYPE_LOAD_MORE = 4;
    private static final int TYPE_LIKE = 5;
    private static final int TYPE_CANCEL_LIKE = 6;

    /**
     * mType and mNoteId are set by every constructor; each of the other fields below is set only
     * by the constructor for its kind.
     */
    private final int mType;
    private final String mNoteId;
    private String mText;
    private String mFilePath;
    private int mLen;
    private String mLoc;
    private String mReplyUserId;
    private long mCreateAt;
    private long mUntil;
    private int mCount;
    /**
     * Written only by handleComments, so it stays false until a load succeeds.
     */
    private boolean mHasMore;

    /**
     * A text comment; loc and replyUserId may be null.
     */
    public CommentsProtocol(String noteId, String text, String loc, String replyUserId) {
        mType = TYPE_COMMENT_TEXT;
        mNoteId = noteId;
        mText = text;
        mLoc = loc;
        mReplyUserId = replyUserId;
        this.method = Method.POST;
    }

    /**
     * A voice comment: the recording at filePath, recordTime seconds long, is sent with the
     * comment in one multipart request.
     */
    public CommentsProtocol(String noteId, String filePath, int recordTime, String loc, String replyUserId) {
        mType = TYPE_COMMENT_VOICE;
        mNoteId = noteId;
        mFilePath = filePath;
        mLen = recordTime;
        mLoc = loc;
        mReplyUserId = replyUserId;
        this.method = Method.POST;
    }

    /**
     * Deletes the comment of the note that was created at createAt (milliseconds).
     */
    public CommentsProtocol(String noteId, long createAt) {
        mType = TYPE_DELETE;
        mNoteId = noteId;
        mCreateAt = createAt;
        this.method = Method.DELETE;
    }

    /**
     * Loads up to count comments older than until (milliseconds) into CommentDao.
     */
    public CommentsProtocol(String noteId, long until, int count) {
        mType = TYPE_LOAD_MORE;
        mNoteId = noteId;
        mUntil = until;
        mCount = count;
        this.method = Method.GET;
    }

    /**
     * Used by both like factories. A like is sent as PUT and a cancel as DELETE, and both go to
     * the same emotion URL.
     */
    private CommentsProtocol(int type, String noteId) {
        mType = type;
        mNoteId = noteId;
        this.method = type == TYPE_LIKE ? Method.PUT : Method.DELETE;
    }

    public static CommentsProtocol likeProtocol(String noteId) {
        return new CommentsProtocol(TYPE_LIKE, noteId);
    }

    public static CommentsProtocol cancelLikeProtocol(String noteId) {
        return new CommentsProtocol(TYPE_CANCEL_LIKE, noteId);
    }

    /**
     * After a load: whether the server has comments older than the ones returned.
     */
    public boolean hasMore() {
        return mHasMore;
    }

    @Override
    protected String getURL() {
        switch (mType) {
        case TYPE_DELETE:
            return XddApp.SYSTEM_HOST + String.format(URL_COMMENT_DELETE, mNoteId, mCreateAt);
        case TYPE_LOAD_MORE:
            return XddApp.SYSTEM_HOST + String.format(URL_COMMENTS, mNoteId);
        case TYPE_LIKE:
        case TYPE_CANCEL_LIKE:
            return XddApp.SYSTEM_HOST + String.format(URL_EMOTION, mNoteId);
        default:
            // Both text and voice comments post to the same comment URL.
            return XddApp.SYSTEM_HOST + String.format(URL_COMMENT, mNoteId);
        }
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        // Delete and cancel-like send no parameters; the method and URL are enough.
        if (mType == TYPE_COMMENT_TEXT || mType == TYPE_COMMENT_VOICE) {
            params.put("type", mType == TYPE_COMMENT_TEXT ? Comment.TYPE_TEXT : Comment.TYPE_VOICE);
            if (mText != null) {
                params.put("text", mText);
            }
            if (mType == TYPE_COMMENT_VOICE) {
                params.put("len", mLen);
            }
            // A null or empty loc or replyUserId is left out of the request entirely.
            if (mLoc != null && mLoc.length() > 0) {
                params.put("loc", mLoc);
            }
            if (mReplyUserId != null && mReplyUserId.length() > 0) {
                params.put("replyUserId", mReplyUserId);
            }
        } else if (mType == TYPE_LOAD_MORE) {
            params.put("count", mCount);
            // An until of 0 or less is not sent, so only count goes with the request.
            if (mUntil > 0) {
                params.put("until", mUntil);
            }
        } else if (mType == TYPE_LIKE) {
            params.put("emotion", Note.Emotion.LOVE);
        }
    }

    @Override
    protected void getFileParams(Map<String, File> files) {
        if (mType == TYPE_COMMENT_VOICE) {
            // A null path or a missing file fails before anything is uploaded.
            File file = mFilePath == null ? null : new File(mFilePath);
            if (file == null || !file.isFile()) {
                throw new XddException(90001, "Missing recording " + mFilePath);
            }
            files.put("voice", file);
        }
    }

    @Override
    protected void handleJson(JSONObject object) throws Exception {
        switch (mType) {
        case TYPE_COMMENT_TEXT:
        case TYPE_COMMENT_VOICE:
            JSONObject data = object.optJSONObject("data");
            if (data != null) {
                Comment comment = parseComment(data);
                comment.noteId = mNoteId;
                // Local comments are keyed by note id and createAt. If a comment with that key is
                // already stored, it is not inserted again and commentCount is not bumped, so a
                // repeated response never counts twice.
                if (CommentDao.getObject(mNoteId, comment.createAt) == null) {
                    AbstractDao.insert(comment);
                    Note note = NoteDao.getNoteByID(mNoteId);
                    if (note != null) {
                        note.commentCount++;
                        NoteDao.update(note);
                    }
                }
            }
            break;
        case TYPE_DELETE:
            // The row is matched on the same note id and createAt key. The count drops only when a
            // row was actually removed, and it never goes below 0.
            int deleted = AbstractDao.deleteAll(Comment.class, "note_id=? and create_at=?",
                    new String[] { mNoteId, String.valueOf(mCreateAt) });
            if (deleted > 0) {
                Note note = NoteDao.getNoteByID(mNoteId);
                if (note != null && note.commentCount > 0) {
                    note.commentCount--;
                    NoteDao.update(note);
                }
            }
            break;
        case TYPE_LOAD_MORE:
            handleComments(object);
            break;
        case TYPE_LIKE:
            NoteDao.updateAccountEmotion(mNoteId, true);
            break;
        case TYPE_CANCEL_LIKE:
            NoteDao.updateAccountEmotion(mNoteId, false);
            break;
        default:
            break;
        }
    }

    private void handleComments(JSONObject object) throws Exception {
        // Read before the data check, so a response without data still sets hasMore.
        mHasMore = object.optBoolean("hasMore", false);
        JSONArray data = object.optJSONArray("data");
        if (data == null) {
            return;
        }
        // A set, so a user who wrote several comments, or who is also a reply target, is fetched
        // only once.
        Set<String> userIds = new HashSet<String>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject obj = data.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            Comment comment = parseComment(obj);
            comment.noteId = mNoteId;
            // A comment that is already stored is kept as it is, not updated from the server copy.
            if (CommentDao.getObject(mNoteId, comment.createAt) == null) {
                AbstractDao.insert(comment);
            }
            userIds.add(comment.userId);
            if (comment.replyUserId != null) {
                userIds.add(comment.replyUserId);
            }
        }
        // An empty user id is dropped before the fetch; if nothing remains, no fetch is made.
        userIds.remove("");
        if (!userIds.isEmpty()) {
            UserProtocol.fetchUsers(userIds, false);
        }
    }
}
