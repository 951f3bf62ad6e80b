/*
 * Reads and writes note rows, putting an in-memory ObjectCache in front of lookups by id and
 * keeping stored JSON string columns in step with the parsed lists they mirror. Most mutators
 * follow one pattern: fetch the note through getNoteByID, change fields on that object, then
 * persist it with update. Deletion removes the row and its cache entry. In deleteNoteInStoreById
 * it also removes the note's entries in the feed stores under one database transaction. Drafts are
 * rows with item_type 1. insert acts as an upsert that only overwrites an existing row when the
 * incoming version is higher.
 */
package com.brinotro.xdddev.jia.dao;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.db.PersistenceHelper;
import com.brinotro.xdddev.jia.entity.AbstractUserSpecEntity;
import com.brinotro.xdddev.jia.entity.Note;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.entity.cache.ObjectCache;
import com.brinotro.xdddev.jia.util.ImageUtil;
import com.brinotro.xdddev.jia.util.MiscUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoteDao extends AbstractDao {

    /**
     * Checks the cache first. On a miss it queries by id; if that fails for an id in draft-id form
     * outside the demo account, it decodes the creation time from the id and looks for the current
     * user's note with that user_time. A found note is cached under its own id, which for the
     * draft fallback may differ from msgId; when they differ, a later call with the draft id
     * misses the cache again.
     */
    public static Note getNoteByID(String msgId) {
        ObjectCache cache = ObjectCache.getInstance();
        Note msg = (Note) cache.get(Note.class, msgId);
        if (msg == null) {
            msg = getObject(Note.class, "id=?", new String[] { msgId });
            if (msg == null && MiscUtils.matchDraftIdPattern(msgId) && !MiscUtils.isDemoAccount()) { // try drafts
                long createTime = MiscUtils.createAtFromDraftId(msgId);
                msg = getObject(Note.class, "user_time=? and sender_id=?",
                        new String[] { String.valueOf(createTime), AccountDao.getCurrentUserId() });
            }

            if (msg != null) {
                cache.set(Note.class, msg.id, msg);
            }
        }
        return msg;
    }

    /**
     * Drops the cache entry after the delete so getNoteByID cannot hand back the removed note from
     * memory.
     */
    public static void deleteNoteById(String msgId) {
        XddApp.database.execSQL("delete from " + PersistenceHelper.getTableName(Note.class) + " where id=?",
                new String[] { String.valueOf(msgId) });
        ObjectCache cache = ObjectCache.getInstance();
        cache.remove(Note.class, msgId);
    }

    /**
     * The combined id is built from the note's creation time in milliseconds and its id, and the
     * store entries are removed by that value.
     */
    public static void deleteNoteInStoreById(String msgId) {
        Note msg = getNoteByID(msgId);
        if (msg != null) {
            String combinId = MiscUtils.getCombinId(msg.createAt.getTimeInMillis(), msg.id);
            try {
                // The row delete and the store removals run in one transaction. If any of them
                // throws, setTransactionSuccessful is skipped and endTransaction rolls back the
                // database changes made inside.
                XddApp.database.beginTransaction();

                NoteDao.deleteNoteById(msg.id);

                // Every note leaves the home and my-notes stores. A secret note also leaves the
                // private store; any other note leaves the current user's own notes store.
                StoreMgr.openHomeStore().removeByCombinId(combinId);
                StoreMgr.openMyNotesStore().removeByCombinId(combinId);
                if (msg.isSecret) {
                    StoreMgr.openPrivateNotesStore().removeByCombinId(combinId);
                }
                if (!msg.isSecret) {
                    StoreMgr.openUserNotesStore(AccountDao.getCurrentUserId()).removeByCombinId(combinId);
                }
                
                XddApp.database.setTransactionSuccessful();
            } finally {
                XddApp.database.endTransaction();
            }
        }
    }

    public static boolean exists(String msgid) {
        return getNoteByID(msgid) != null;
    }

    /**
     * Drafts are identified by item_type 1 within the current account; no ordering is requested.
     */
    public static List<Note> getDrafts() {
        List<Note> list = getAll(Note.class, false, "item_type=? AND account_id=?", new String[] {
                String.valueOf(1), AccountDao.getCurrentUserId() }, null, null, null, null);
        return list;
    }

    public static boolean draftExists() {
        return getObject(Note.class, "item_type=? AND account_id=?", new String[] { String.valueOf(1), AccountDao.getCurrentUserId() }) != null;
    }

    /**
     * Counts the same draft condition, but takes the account value from
     * AbstractUserSpecEntity.buildAccountIdentity rather than the current user id used by
     * getDrafts and draftExists.
     */
    public static int countDrafts() {
        QueryBuilder q = new QueryBuilder()
                .addEquals("item_type", 1)
                .addEquals("account_id", AbstractUserSpecEntity.buildAccountIdentity());

        return countRows(Note.class, q);
    }

    /**
     * Looks up by the numeric row identity and bypasses the cache used for string ids.
     */
    public static Note getNoteByIdentity(long identity) {
        return getObject(Note.class, identity);
    }

    /**
     * Stamps updateTime with the current time and saves. A null id or an unknown note is ignored.
     */
    public static void touchNote(String id) {
        if (null != id) {
            Note note = getNoteByID(id);

            if (null != note) {
                note.updateTime = Calendar.getInstance();

                update(note);
            }
        }
    }

    /**
     * Only drafts are changed; the index is kept as its decimal string in the ext field.
     */
    public static void updateUpFileIndex(String id, int upFileIndex) {
        Note draft = getNoteByID(id);
        if (draft != null && draft.isDraft()) {
            draft.ext = String.valueOf(upFileIndex);
            NoteDao.update(draft);
        }
    }

    /**
     * Only drafts are changed; the given string replaces emotionString as is.
     */
    public static void updateAttachments(String id, String parcelable) {
        Note draft = getNoteByID(id);
        if (draft != null && draft.isDraft()) {
            draft.emotionString = parcelable;
            NoteDao.update(draft);
        }
    }

    /**
     * Moves userId into the accept list. It is appended to eventAccepters if absent, and its first
     * occurrence is removed from eventRejecters and eventOthers. Each changed list is also written
     * back, as a JSON array string, to its matching singular field. With accepters ["a"],
     * rejecters ["b","c"] and userId "c", the note ends with accepters ["a","c"] and rejecters
     * ["b"]. The note is saved even when nothing changed.
     */
    public static void updateAccepters(String id, String userId) {
        if (null == id || null == userId) {
            return;
        }
        Note note = getNoteByID(id);
        if (null != note) {
            boolean bFind = false;
            // Works on a fresh list, so a null eventAccepters simply yields a new one-element
            // list.
            List<String> accepters = new ArrayList<String>();
            if (null != note.eventAccepters && note.eventAccepters.size() > 0) {
                accepters.addAll(note.eventAccepters);
            }
            for (String accepter : accepters) {
                if (userId.equals(accepter)) {
                    bFind = true;
                    break;
                }
            }
            if (!bFind) {
                accepters.add(userId);
                JSONArray array = new JSONArray(accepters);
                note.eventAccepters = accepters;
                note.eventAccepter = array.toString();
            }

            if (null != note.eventRejecters && note.eventRejecters.size() > 0){
                bFind = false;
                // Removes from a copy while looping over the original list, so the for-each never
                // sees its own list change.
                List<String> newRejecters = new ArrayList<String>(note.eventRejecters);
                for (String rejecter : note.eventRejecters) {
                    if (rejecter.equals(userId)) {
                        newRejecters.remove(rejecter);
                        bFind = true;
                        break;
                    }
                }
                if(bFind){
                    JSONArray array = new JSONArray(newRejecters);
                    note.eventRejecters = newRejecters;
                    note.eventRejecter = array.toString();
                }
            }
            if (null != note.eventOthers && note.eventOthers.size() > 0){
                bFind = false;
                List<String> newOthers = new ArrayList<String>(note.eventOthers);
                for (String other : note.eventOthers) {
                    if (other.equals(userId)) {
                        newOthers.remove(other);
                        bFind = true;
                        break;
                    }
                }
                if(bFind){
                    JSONArray array = new JSONArray(newOthers);
                    note.eventOthers = newOthers;
                    note.eventOther = array.toString();
                }
            }

            NoteDao.update(note);
        }
    }
    
    /**
     * Mirror of updateAccepters. userId is appended to eventRejecters if absent, and its first
     * occurrence is removed from eventAccepters and eventOthers, with the JSON string field
     * rewritten for each changed list.
     */
    public static void updateRejecters(String id, String userId) {
        if (null == id || null == userId) {
            return;
        }
        Note note = getNoteByID(id);
        if (null != note) {
            boolean bFind = false;
            if (null != note.eventAccepters && note.eventAccepters.size() > 0) {
                bFind = false;
                List<String> newAccepters = new ArrayList<String>(note.eventAccepters);
                for (String accepter : note.eventAccepters) {
                    if (accepter.equals(userId)) {
                        newAccepters.remove(accepter);
                        bFind = true;
                        break;
                    }
                }
                if(bFind){
                    JSONArray array = new JSONArray(newAccepters);
                    note.eventAccepters = newAccepters;
                    note.eventAccepter = array.toString();
                }
            }
            
            bFind = false;
            List<String> rejecters = new ArrayList<String>();
            if (null != note.eventRejecters && note.eventRejecters.size() > 0) {
                rejecters.addAll(note.eventRejecters);
            }
            for (String rejecter : rejecters) {
                if (userId.equals(rejecter)) {
                    bFind = true;
                    break;
                }
            }
            if (!bFind) {
                rejecters.add(userId);
                JSONArray array = new JSONArray(rejecters);
                note.eventRejecters = rejecters;
                note.eventRejecter = array.toString();
            }

            if (null != note.eventOthers && note.eventOthers.size() > 0){
                bFind = false;
                List<String> newOthers = new ArrayList<String>(note.eventOthers);
                for (String other : note.eventOthers) {
                    if (other.equals(userId)) {
                        newOthers.remove(other);
                        bFind = true;
                        break;
                    }
                }
                if(bFind){
                    JSONArray array = new JSONArray(newOthers);
                    note.eventOthers = newOthers;
                    note.eventOther = array.toString();
                }
            }
            
            NoteDao.update(note);
        }
    }
    
    /**
     * Records or replaces userId's answer only in the class that matches the current user's
     * clsUserId, and removes them from that class's noAnswers. It then rebuilds answerString from
     * every class. A null answers or noAnswers list is written as an empty array; a class that
     * throws while being serialized is left out of the rebuilt string.
     */
    public static void updateAnswers(String id, String userId, int answerIndex) {
        if (null == id || null == userId) {
            return;
        }
        Note note = getNoteByID(id);
        if (null != note) {
            // Rebuilt from scratch on each call, so answerString ends up holding only the classes
            // in answerList.
            JSONArray allAnswers = new JSONArray();
            String curUser = AccountDao.getCurrentUserId();
            User account = UserDao.getUserByID(curUser);
            for (Note.SurveyClassAnswers answers : note.answerList) {
                if (answers.classId.equals(account.clsUserId)){
                    boolean bFind = false;
                    for(Note.SurveyAnswer answer : answers.answers){
                        // If sender u1 had answered 2 and now answers 0, the first matching entry
                        // becomes 0 and no second entry for u1 is added.
                        if(answer.sender.equals(userId)){
                            answer.answer = answerIndex;
                            bFind = true;
                            break;
                        }
                    }
                    if(!bFind){
                        Note.SurveyAnswer answer = new Note.SurveyAnswer();
                        answer.sender = userId;
                        answer.answer = answerIndex;
                        if(null == answers.answers){
                            answers.answers = new ArrayList<Note.SurveyAnswer>();
                        }
                        answers.answers.add(answer);
                    }
                    if(null != answers.noAnswers && answers.noAnswers.contains(userId)){
                        answers.noAnswers.remove(userId);
                    }
                }
                // Serialization runs for every class, not only the one just changed, using keys
                // answers, classId and noAnswers. Each answer becomes an object with answer and
                // userId keys.
                try{
                    JSONObject classAnswer = new JSONObject();
                    
                    JSONArray array = new JSONArray();
                    if(null != answers.answers) for(Note.SurveyAnswer answer : answers.answers){
                        JSONObject obj = new JSONObject();
                        obj.put("answer", answer.answer);
                        obj.put("userId", answer.sender);
                        array.put(obj);
                    }
                    classAnswer.put("answers", array);
                    classAnswer.put("classId", answers.classId);
                    
                    array = new JSONArray();
                    if(null != answers.noAnswers) for(String userNoAnswer : answers.noAnswers){
                        array.put(userNoAnswer);
                    }
                    classAnswer.put("noAnswers", array);
                    
                    allAnswers.put(classAnswer);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
            note.answerString = allAnswers.toString();
            NoteDao.update(note);

        }
    }
    
    /**
     * Removes the first image whose url equals imgPath, then rewrites imageString from what
     * remains, even when no image matched.
     */
    public static void updateImages(String id, String imgPath) {
        Note note = NoteDao.getNoteByID(id);
        if (note != null) {
            for (ImageUtil.Image image : note.images){
                if (image.url.equals(imgPath)){
                    note.images.remove(image);
                    // Leaving the loop right after the removal matters: with a fail-fast list
                    // iterator, continuing a for-each over the list just changed would throw
                    // ConcurrentModificationException.
                    break;
                }
            }
            JSONArray images = new JSONArray();
            for (ImageUtil.Image image : note.images){
                images.put(image.toJSONObject());
            }
            note.imageString = images.toString();
            NoteDao.update(note);
        }
    }

    /**
     * Returns the row identity of the stored note, new or existing. An existing note is found
     * through getNoteByID, and so possibly through its draft fallback. It keeps its identity, and
     * the incoming note overwrites it only when its version is higher; an equal or lower version
     * leaves the row untouched.
     */
    public static long insert(Note msg) {
        XddApp.database.beginTransaction();
        try {
            long id = -1;
            Note existingMsg = getNoteByID(msg.id);
            if (existingMsg == null) {
                id = AbstractDao.insert(msg);
            } else {
                id = existingMsg.identity;
                msg.identity = id;
                if (msg.version > existingMsg.version) {
                    update(msg);
                }
            }

            XddApp.database.setTransactionSuccessful();
            return id;
        } finally {
            XddApp.database.endTransaction();
        }
    }
    
    /**
     * Liking marks the note both liked and visited; unliking clears only the liked mark, so
     * visited stays set.
     */
    public static void updateAccountEmotion(String messageId, boolean isLiked){
        Note note = NoteDao.getNoteByID(messageId);
        if (note != null){
            if(isLiked) {
                note.setLiked();
                note.setVisited();
            } else {
                note.removeLiked();
            }
            update(note);
        }
    }
}
