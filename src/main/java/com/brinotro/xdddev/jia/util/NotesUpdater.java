package com.brinotro.xdddev.jia.util;

import android.content.Context;
import android.content.Intent;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AbstractDao;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.NoteDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.dao.StoreMgr;
import com.brinotro.xdddev.jia.entity.Note;
import com.brinotro.xdddev.jia.entity.NoteStoreItem;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.JSONProtocol;
import com.brinotro.xdddev.jia.protocol.NoteBatchProtocol;
import com.brinotro.xdddev.jia.protocol.UserProtocol;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps one timeline's store up to date with the server in the background: the newest notes
 * (refresh), older ones (refreshMore), the gap below a fracture item (refreshFracture), the
 * favorites (favoriteRefresh) and given notes again (updateNotes). Each run ends with a
 * "com.brinotro.xdddev.jia.notesupdater" broadcast carrying a NotesUpdaterNotification with this
 * updater's token; the timelines apply the items to their lists. The static notify methods tell
 * every timeline about changes made elsewhere.
 */
public class NotesUpdater {

    private static final String TAG = "NotesUpdater";

    public static final String INTENT_ACTION_NOTES_UPDATER = "com.brinotro.xdddev.jia.notesupdater";
    public static final String EXTRA_NOTIFICATION = "notification";

    /**
     * Notes asked for per request.
     */
    private static final int PAGE_SIZE = 20;

    private static final String URL_TIMELINE = "s/notes/timeline";

    /**
     * The token of the newest updater. A timeline reads it right after creating its updater, so
     * it knows the token its own notifications carry.
     */
    public static int notesUpdaterTokenSequence = 0;

    /**
     * True while any updater is fetching. Timelines start no new fetch meanwhile.
     */
    public static volatile boolean gUpdating = false;
    private static int sRunning = 0;
    private static final Object RUNNING_LOCK = new Object();

    /**
     * The rows the timeline shows, newest first; refreshMore pages on from its last row.
     */
    public ArrayList<NoteStoreItem> noteItems = new ArrayList<NoteStoreItem>();

    private final Context mContext;
    private final String mName;
    private final String mUserId;
    private final int mFrom;
    private final int mToken;
    private TaskUtil.TaskThread mThread;

    /**
     * from is one of Note.NotesFrom*; userId names the user of the per-user timelines. name only
     * labels the log.
     */
    public NotesUpdater(Context context, String name, String userId, int from) {
        mContext = context != null ? context.getApplicationContext() : XddApp.context;
        mName = name;
        mUserId = userId;
        mFrom = from;
        synchronized (NotesUpdater.class) {
            mToken = ++notesUpdaterTokenSequence;
        }
    }

    public void refresh() {
        start(new FetchTask(NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_LATEST, null));
    }

    public void refreshMore() {
        String last = null;
        ArrayList<NoteStoreItem> items = noteItems;
        if (items != null && items.size() > 0) {
            last = items.get(items.size() - 1).combinId;
        }
        start(new FetchTask(NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_MORE, last));
    }

    /**
     * Fetches the notes older than the fracture item combinId, which the store may be missing.
     */
    public void refreshFracture(String combinId) {
        start(new FetchTask(NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_FRACTURE, combinId));
    }

    /**
     * The favorites come in the order they were marked, so they are paged by count: with an empty
     * store the first page (a LATEST notification), otherwise the next one (MORE).
     */
    public void favoriteRefresh() {
        start(new FavoriteTask());
    }

    /**
     * Fetches the listed notes (note ids, as the rows on screen give them) again; those gone from
     * the server are deleted.
     */
    public void updateNotes(List<String> noteIds) {
        if (noteIds == null || noteIds.isEmpty()) {
            return;
        }
        start(new UpdateTask(new ArrayList<String>(noteIds)));
    }

    /**
     * The running fetch ends at once; its notification still goes out, with code 50000.
     */
    public void cancel() {
        TaskUtil.TaskThread thread = mThread;
        if (thread != null) {
            TaskUtil.cancelProtocol(thread);
        }
    }

    private void start(UpdaterTask task) {
        setRunning(true);
        mThread = TaskUtil.executeProtocol(task, task);
    }

    private static void setRunning(boolean running) {
        synchronized (RUNNING_LOCK) {
            sRunning += running ? 1 : -1;
            if (sRunning < 0) {
                sRunning = 0;
            }
            gUpdating = sRunning > 0;
        }
    }

    private StoreMgr openStore() {
        return StoreMgr.openNotesStore(mFrom, mUserId);
    }

    // ------------------------------------------------------------ changes made elsewhere

    public static void notifyNoteUpdated(String combinId, Context context) {
        List<String> ids = new ArrayList<String>();
        ids.add(combinId);
        notifyNotesUpdated(ids, context);
    }

    public static void notifyNotesUpdated(List<String> combinIds, Context context) {
        if (combinIds == null || combinIds.isEmpty()) {
            return;
        }
        NotesUpdaterNotification n = new NotesUpdaterNotification(
                NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_UPDATED, 0);
        for (String combinId : combinIds) {
            n.addItem(new NotesUpdaterNotificationItem(
                    NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_UPDATED, combinId, null));
        }
        send(context, n);
    }

    /**
     * The note was deleted on the server: the local copy and its store entries go, and every
     * timeline drops the row.
     */
    public static void notifyNoteDeleted(String combinId, Context context) {
        String id = MiscUtils.idFromCombinId(combinId);
        if (id != null) {
            NoteDao.deleteNoteById(id);
        }
        removeNoteFromStores(combinId, -1, context);
    }

    /**
     * A draft was published and its server note took its place (see PublishService).
     */
    public static void notifyNoteReplaced(String oldCombinId, String newCombinId, Context context) {
        NotesUpdaterNotification n = new NotesUpdaterNotification(
                NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_UPDATED, 0);
        n.addItem(new NotesUpdaterNotificationItem(
                NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_REPLACED, newCombinId, oldCombinId));
        send(context, n);
    }

    /**
     * A sleep note was posted (see HomeActivity): every timeline inserts it.
     */
    public static void notifySleepNoteAdded(String combinId, Context context) {
        NotesUpdaterNotification n = new NotesUpdaterNotification(
                NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_SLEEP_NOTE_ADDED, 0);
        n.addItem(new NotesUpdaterNotificationItem(
                NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_ADDED, combinId, null));
        send(context, n);
    }

    /**
     * Removes the entry from the timeline stores (from is a Note.NotesFrom* value for one store of
     * the current user, or -1 for every store) and tells the timelines to drop the row.
     */
    public static void removeNoteFromStores(String combinId, int from, Context context) {
        if (combinId == null) {
            return;
        }
        if (from == -1) {
            AbstractDao.deleteAll(NoteStoreItem.class, "combin_id=?", new String[] { combinId });
        } else {
            StoreMgr store = StoreMgr.openNotesStore(from, AccountDao.getCurrentUserId());
            if (store != null) {
                store.removeByCombinId(combinId);
            }
        }
        NotesUpdaterNotification n = new NotesUpdaterNotification(
                NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_DELETED, 0);
        n.addItem(new NotesUpdaterNotificationItem(
                NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_DELETED, combinId, null));
        send(context, n);
    }

    private static void send(Context context, NotesUpdaterNotification notification) {
        Context ctx = context != null ? context : XddApp.context;
        Intent intent = new Intent(INTENT_ACTION_NOTES_UPDATER);
        intent.putExtra(EXTRA_NOTIFICATION, notification);
        ctx.sendBroadcast(intent);
    }

    private static long timeOfCombinId(String combinId) {
        String id = MiscUtils.idFromCombinId(combinId);
        if (id == null) {
            return 0L;
        }
        try {
            return Long.parseLong(combinId.substring(0, combinId.length() - id.length() - 1));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    // ------------------------------------------------------------ the runs

    /**
     * A run on a task thread that is its own completion: it broadcasts what it found, or the
     * error code with no items.
     */
    private abstract class UpdaterTask extends AbstractTask implements TaskUtil.ProtocolCompletion {
        protected final NotesUpdaterNotification notification;
        protected JSONProtocol protocol;

        UpdaterTask(NotesUpdaterNotification.UPDATE_TYPE type) {
            notification = new NotesUpdaterNotification(type, mToken);
        }

        @Override
        public void cancel() {
            super.cancel();
            JSONProtocol p = protocol;
            if (p != null) {
                p.cancel();
            }
        }

        @Override
        public void onComplete(int code, XddException exception) {
            setRunning(false);
            if (code != 0) {
                LogUtils.d(TAG, mName + ": update " + notification.updateType + " ended with " + code);
                notification.code = code;
                notification.clear = false;
                notification.items = new ArrayList<NotesUpdaterNotificationItem>();
                notification.updateFlags = 0;
            }
            send(mContext, notification);
        }
    }

    private class FetchTask extends UpdaterTask {
        private final String mBelowCombinId;

        /**
         * belowCombinId: fetch the notes older than this entry; null for the newest.
         */
        FetchTask(NotesUpdaterNotification.UPDATE_TYPE type, String belowCombinId) {
            super(type);
            mBelowCombinId = belowCombinId;
        }

        @Override
        public void execute() throws Exception {
            StoreMgr store = openStore();
            if (store == null) {
                // A timeline without a store (demo, search) has nothing to fetch.
                return;
            }
            boolean hadItems = store.getTotal() > 0;
            NotesListProtocol p = new NotesListProtocol(store, 0);
            if (mBelowCombinId != null) {
                p.until = timeOfCombinId(mBelowCombinId);
            }
            protocol = p;
            p.execute();
            checkCancel();
            for (NotesUpdaterNotificationItem item : p.items) {
                notification.addItem(item);
            }

            if (notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_FRACTURE) {
                store.setFracture(mBelowCombinId, false);
            }
            // When a full page brought nothing the store already had, older notes between this
            // page and the stored ones may be missing: the page's last note becomes a fracture,
            // and the timeline fetches below it before paging on.
            boolean mayHaveGap = notification.updateType != NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_MORE
                    && hadItems && p.hasMore && p.knownCount == 0 && p.lastCombinId != null;
            if (mayHaveGap) {
                store.setFracture(p.lastCombinId, true);
            }
        }
    }

    private class FavoriteTask extends UpdaterTask {

        FavoriteTask() {
            super(NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_LATEST);
        }

        @Override
        public void execute() throws Exception {
            StoreMgr store = StoreMgr.openFavoriteStore();
            int offset = store.getTotal();
            if (offset > 0) {
                notification.updateType = NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_MORE;
            }
            NotesListProtocol p = new NotesListProtocol(store, offset);
            p.from = Note.NotesFromFavorite;
            protocol = p;
            p.execute();
            checkCancel();
            for (NotesUpdaterNotificationItem item : p.items) {
                notification.addItem(item);
            }
        }
    }

    private class UpdateTask extends UpdaterTask {
        private final List<String> mIds;

        UpdateTask(List<String> noteIds) {
            super(NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_UPDATED);
            mIds = noteIds;
        }

        @Override
        public void execute() throws Exception {
            // The rows are told by combin id, made from the stored note's time as its store entry is.
            List<String> ids = new ArrayList<String>();
            List<String> combinIds = new ArrayList<String>();
            for (String id : mIds) {
                Note local = NoteDao.getNoteByID(id);
                if (local != null) {
                    ids.add(id);
                    combinIds.add(MiscUtils.getCombinId(local.createAt.getTimeInMillis(), id));
                }
            }
            // Notes missing from the answer are not an error here: they were deleted. The ones
            // the answer had are stored again, which sets their update time to now.
            long started = System.currentTimeMillis();
            NoteBatchProtocol p = new NoteBatchProtocol(ids, true, false, false);
            protocol = p;
            p.execute();
            checkCancel();
            for (int i = 0; i < ids.size(); i++) {
                String id = ids.get(i);
                String combinId = combinIds.get(i);
                Note note = NoteDao.getNoteByID(id);
                boolean onServer = note != null && (note.isDraft() || (note.updateTime != null
                        && note.updateTime.getTimeInMillis() >= started));
                if (onServer) {
                    notification.addItem(new NotesUpdaterNotificationItem(
                            NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_UPDATED, combinId, null));
                } else {
                    NoteDao.deleteNoteById(id);
                    AbstractDao.deleteAll(NoteStoreItem.class, "combin_id=?", new String[] { combinId });
                    notification.addItem(new NotesUpdaterNotificationItem(
                            NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_DELETED, combinId, null));
                }
            }
        }
    }

    /**
     * A meeting that is still on and that the current parent's kid has not answered yet.
     */
    private static boolean isMeetingPendingForMe(Note note) {
        Profile p = ProfileDao.getCurrent();
        return note.isMeetingNote() && !note.eventCancelled && note.eventOthers != null && p != null
                && p.isParent() && note.eventOthers.contains(p.kidUserId);
    }

    /**
     * A survey that is still on and that the current parent's kid has not answered yet.
     */
    private static boolean isSurveyPendingForMe(Note note) {
        Profile p = ProfileDao.getCurrent();
        return note.isSurveyNote() && !note.eventCancelled && note.answerList != null && p != null
                && p.isParent() && !note.isSurveyReplied();
    }

    /**
     * One page of a timeline: GET s/notes/timeline with from, userId, count, and until (notes
     * created before it, in ms) or offset (position in the favorites). The answer is
     * {"data": {"notes": [...], "hasMore": 0|1}}. Each note is stored and put in the store.
     */
    private class NotesListProtocol extends JSONProtocol {
        private final StoreMgr mStore;
        int from = mFrom;
        long until = 0;
        final int offset;

        final List<NotesUpdaterNotificationItem> items = new ArrayList<NotesUpdaterNotificationItem>();
        boolean hasMore;
        int knownCount;
        String lastCombinId;

        NotesListProtocol(StoreMgr store, int offset) {
            mStore = store;
            this.offset = offset;
            this.method = Method.GET;
        }

        @Override
        protected String getURL() {
            return XddApp.SYSTEM_HOST + URL_TIMELINE;
        }

        @Override
        protected void getParams(Map<String, Object> params) {
            params.put("from", from);
            if (mUserId != null && mUserId.length() > 0) {
                params.put("userId", mUserId);
            }
            if (until > 0) {
                params.put("until", until);
            }
            if (offset > 0) {
                params.put("offset", offset);
            }
            params.put("count", PAGE_SIZE);
        }

        @Override
        protected void handleJson(JSONObject object) throws Exception {
            JSONObject data = object.optJSONObject("data");
            if (data == null) {
                return;
            }
            hasMore = data.optInt("hasMore", 0) != 0;
            JSONArray notes = data.optJSONArray("notes");
            Set<String> userIds = new HashSet<String>();
            Set<String> medalIds = new HashSet<String>();
            if (notes != null) {
                for (int i = 0; i < notes.length(); i++) {
                    checkCancel();
                    JSONObject noteObject = notes.optJSONObject(i);
                    if (noteObject == null) {
                        continue;
                    }
                    Note note = parseNote(noteObject, userIds, medalIds, true);
                    Map<String, String> info = updateNote(note, false);
                    String combinId = info.get("combinId");
                    String oldCombinId = info.get("oldCombinId");
                    boolean added = mStore.insertItem(info, note.itemType);
                    if (added && isMeetingPendingForMe(note)) {
                        MiscUtils.addNoteIdToMeetingPendingIds(note.id);
                    } else if (added && isSurveyPendingForMe(note)) {
                        MiscUtils.addNoteIdToSurveyPendingIds(note.id);
                    }
                    NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE type;
                    if (oldCombinId != null) {
                        type = NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_REPLACED;
                    } else if (added) {
                        type = NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_ADDED;
                    } else {
                        type = NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_UPDATED;
                        knownCount++;
                    }
                    items.add(new NotesUpdaterNotificationItem(type, combinId, oldCombinId));
                    lastCombinId = combinId;
                }
            }
            userIds.remove("");
            if (!userIds.isEmpty()) {
                UserProtocol.fetchUsers(userIds, false);
            }
        }
    }
}
