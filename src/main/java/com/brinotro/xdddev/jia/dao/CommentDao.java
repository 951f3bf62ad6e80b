package com.brinotro.xdddev.jia.dao;

import com.brinotro.xdddev.jia.entity.Comment;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class CommentDao extends AbstractDao {

    /**
     * Comments are keyed by note id plus creation time; a null time gives null.
     */
    public static Comment getObject(String noteId, Calendar createAt) {
        if (noteId == null || createAt == null) {
            return null;
        }
        return getObject(Comment.class, "note_id=? and create_at=?", new String[] { noteId,
                String.valueOf(createAt.getTimeInMillis()) });
    }

    /**
     * Every stored comment of the note, oldest first.
     */
    public static List<Comment> getCommentsByNoteID(String noteId) {
        return getAll(Comment.class, false, "note_id=?", new String[] { noteId }, null, null,
                "create_at asc", null);
    }

    /**
     * The newest size comments of the note, returned oldest first like the full list.
     */
    public static List<Comment> getLatestCommentsByNoteID(String noteId, int size) {
        List<Comment> list = getAll(Comment.class, false, "note_id=?", new String[] { noteId }, null, null,
                "create_at desc", String.valueOf(size));
        Collections.reverse(list);
        return list;
    }

    /**
     * The note's oldest comment, or null when none is stored.
     */
    public static Comment getFirstCommentsByNoteID(String noteId) {
        List<Comment> list = getAll(Comment.class, false, "note_id=?", new String[] { noteId }, null, null,
                "create_at asc", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Comments strictly between since and until, oldest first and uncapped; a since of 0 leaves
     * only the upper bound.
     */
    public static List<Comment> loadMoreComment(String noteId, long since, long until) {
        return getAll(Comment.class, false, "note_id=? and create_at>? and create_at<?", new String[] {
                noteId, String.valueOf(since), String.valueOf(until) }, null, null, "create_at asc", null);
    }

    public static void deleteCommentByNoteId(String noteId) {
        if (noteId != null) {
            deleteAll(Comment.class, "note_id=?", new String[] { noteId });
        }
    }
}
