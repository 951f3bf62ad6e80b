package com.brinotro.xdddev.jia.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.DictionaryDao;
import com.brinotro.xdddev.jia.dao.NoteDao;
import com.brinotro.xdddev.jia.dao.NoteDraftFileDao;
import com.brinotro.xdddev.jia.entity.Dictionary;
import com.brinotro.xdddev.jia.entity.Note;
import com.brinotro.xdddev.jia.entity.NoteDraftFile;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.exception.XddNetworkException;
import com.brinotro.xdddev.jia.protocol.AbstractProtocol;
import com.brinotro.xdddev.jia.protocol.SubmitNoteProtocol;
import com.brinotro.xdddev.jia.util.ConnectivityUtil;
import com.brinotro.xdddev.jia.util.FileUtil;
import com.brinotro.xdddev.jia.util.ImageUtil;
import com.brinotro.xdddev.jia.util.LogUtils;
import com.brinotro.xdddev.jia.util.MiscUtils;
import com.brinotro.xdddev.jia.util.NotesUpdater;
import com.brinotro.xdddev.jia.util.NotificationUtil;
import com.brinotro.xdddev.jia.util.StorageUtil;
import com.brinotro.xdddev.jia.util.SystemUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Publishes the queued note drafts of the signed-in account one at a time, oldest first, in the
 * background. Each draft is sent with its files through SubmitNoteProtocol; the server note then
 * takes the draft's place in the stores and the timelines are told. Progress and results go out
 * as INTENT_ACTION_PUBLISH_MANAGER broadcasts for the upload queue screen. A draft that failed is
 * skipped until clearError is called for it (resend); when the network is gone the queue pauses
 * and is picked up again by the next start.
 */
public class PublishService extends Service {

    private static final String TAG = "PublishService";

    public static final String INTENT_ACTION_PUBLISH_MANAGER = SystemUtil.getPackageName() + ".action.publish_manager";
    public static final String EXTRA_PUBLISH_MANAGER_ACTION = SystemUtil.getPackageName() + ".extra.publish_manager.action";
    public static final String EXTRA_PUBLISH_MANAGER_NOTE_ID = SystemUtil.getPackageName() + ".extra.publish_manager.note_id";
    public static final String EXTRA_PUBLISH_MANAGER_PROGRESS = SystemUtil.getPackageName() + ".extra.publish_manager.progress";

    // Values of EXTRA_PUBLISH_MANAGER_ACTION.
    /** Progress saved in DictionaryDao changed (also sent when a draft starts). */
    private static final int ACTION_PROGRESS_SAVED = 1;
    /** The draft is published and left the queue. */
    private static final int ACTION_PUBLISHED = 2;
    /** Publishing failed; getNoteError tells the code. */
    private static final int ACTION_FAILED = 3;
    /** Publishing stopped without an error (cancelled or offline); the draft waits. */
    private static final int ACTION_PAUSED = 4;
    /** Upload progress in EXTRA_PUBLISH_MANAGER_PROGRESS. */
    private static final int ACTION_PROGRESS = 5;

    private static volatile String sPublishingNoteId;
    private static final Map<String, Integer> sErrors = Collections.synchronizedMap(new HashMap<String, Integer>());

    private final Object mLock = new Object();
    private Worker mWorker;
    private boolean mStartPending;
    private volatile boolean mDestroyed;
    private volatile SubmitNoteProtocol mProtocol;
    private volatile int mLastProgress;

    /**
     * The draft being sent now, or null.
     */
    public static String getPublishingNoteId() {
        return sPublishingNoteId;
    }

    public static boolean isError(String noteId) {
        return noteId != null && sErrors.containsKey(noteId);
    }

    /**
     * The code the draft failed with, or 0.
     */
    public static int getNoteError(String noteId) {
        Integer code = noteId != null ? sErrors.get(noteId) : null;
        return code != null ? code : 0;
    }

    /**
     * Lets the draft be sent again by the next start.
     */
    public static void clearError(String noteId) {
        if (noteId != null) {
            sErrors.remove(noteId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (mLock) {
            if (mWorker != null) {
                // The running worker looks at the queue again before it ends.
                mStartPending = true;
            } else {
                mWorker = new Worker();
                mWorker.start();
            }
        }
        // Not restarted by the system; the app starts it again when there is work and network.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mDestroyed = true;
        SubmitNoteProtocol protocol = mProtocol;
        if (protocol != null) {
            protocol.cancel();
        }
        super.onDestroy();
    }

    private class Worker extends Thread {

        Worker() {
            super("PublishService");
        }

        @Override
        public void run() {
            while (true) {
                Note draft = canPublish() ? nextDraft() : null;
                boolean goOn = false;
                if (draft != null) {
                    goOn = publish(draft);
                }
                if (!goOn) {
                    synchronized (mLock) {
                        if (mStartPending && !mDestroyed) {
                            mStartPending = false;
                            continue;
                        }
                        mWorker = null;
                    }
                    break;
                }
            }
            XddApp.handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (mLock) {
                        if (mWorker != null) {
                            return;
                        }
                    }
                    stopSelf();
                }
            });
        }
    }

    private boolean canPublish() {
        return !mDestroyed && AccountDao.getCurrentUserId() != null && !MiscUtils.isDemoAccount()
                && ConnectivityUtil.isNetworkAvailable();
    }

    /**
     * The oldest draft that has not failed.
     */
    private Note nextDraft() {
        List<Note> drafts = NoteDao.getDrafts();
        Note next = null;
        if (drafts != null) {
            for (Note d : drafts) {
                if (d == null || d.id == null || isError(d.id) || d.createAt == null) {
                    continue;
                }
                if (next == null || d.createAt.getTimeInMillis() < next.createAt.getTimeInMillis()) {
                    next = d;
                }
            }
        }
        return next;
    }

    /**
     * Sends one draft. Returns false when the queue should stop (cancelled or offline).
     */
    private boolean publish(Note draft) {
        final String draftId = draft.id;
        String oldCombinId = MiscUtils.getCombinId(draft.createAt.getTimeInMillis(), draftId);
        sPublishingNoteId = draftId;
        mLastProgress = -1;
        DictionaryDao.savePublishProgress(draftId, 0);
        broadcast(ACTION_PROGRESS_SAVED, draftId, 0);
        notifySharing(NotificationUtil.STEP_NOTIFY_SHARING_START);
        recordDraftFiles(draft);

        int code = 0;
        boolean networkFailed = false;
        Map<String, String> info = null;
        try {
            // The progress is taken as it is made, by the draft that makes it.
            SubmitNoteProtocol protocol = SubmitNoteProtocol.submitDraft(draft, new AbstractProtocol.ProgressListener() {
                @Override
                public void onProgressChanged(int progress) {
                    if (progress != mLastProgress) {
                        mLastProgress = progress;
                        DictionaryDao.savePublishProgress(draftId, progress);
                        broadcast(ACTION_PROGRESS, draftId, progress);
                    }
                }
            });
            mProtocol = protocol;
            if (mDestroyed) {
                protocol.cancel();
            }
            protocol.execute();
            info = protocol.getNoteInfo();
        } catch (XddNetworkException e) {
            code = e.getCode();
            networkFailed = true;
        } catch (XddException e) {
            code = e.getCode();
        } catch (Exception e) {
            LogUtils.e(TAG, "Publishing " + draftId + " failed", e);
            code = 30000;
        } finally {
            mProtocol = null;
        }

        try {
            if (code == 0) {
                onPublished(draft, oldCombinId, info);
                return true;
            }
            // Cancelled or unable to reach the server: not the draft's fault, it waits for the
            // next start.
            if (code == 50000 || networkFailed || mDestroyed || !ConnectivityUtil.isNetworkAvailable()) {
                LogUtils.d(TAG, "Publishing " + draftId + " paused (" + code + ")");
                broadcast(ACTION_PAUSED, draftId, Math.max(0, mLastProgress));
                notifySharing(NotificationUtil.STEP_NOTIFY_SHARING_PAUSED);
                return false;
            }
            LogUtils.e(TAG, "Publishing " + draftId + " failed with " + code);
            sErrors.put(draftId, code);
            broadcast(ACTION_FAILED, draftId, Math.max(0, mLastProgress));
            notifySharing(NotificationUtil.STEP_NOTIFY_SHARING_FAILURE);
            return true;
        } finally {
            sPublishingNoteId = null;
        }
    }

    private void onPublished(Note draft, String oldCombinId, Map<String, String> info) {
        String newCombinId = info != null ? info.get("combinId") : null;
        if (info != null && info.get("oldCombinId") != null) {
            oldCombinId = info.get("oldCombinId");
        }
        // The server note normally takes over the draft's row; a draft still left would be sent
        // again, so it goes.
        Note left = NoteDao.getNoteByID(draft.id);
        if (left != null && left.isDraft()) {
            NoteDao.deleteNoteInStoreById(draft.id);
        }
        removeUploadCopies(draft.id);
        NoteDraftFileDao.clearNoteDraftFiles(draft.id);
        DictionaryDao.remove(Dictionary.KEY_PUBLISH_PROGRESS, draft.id);
        sErrors.remove(draft.id);
        // Cleared before the news goes out, so a screen that asks what is still sending hears none.
        sPublishingNoteId = null;

        broadcast(ACTION_PUBLISHED, draft.id, 100);
        notifySharing(NotificationUtil.STEP_NOTIFY_SHARING_SUCCESS);
        if (newCombinId != null) {
            NotesUpdater.notifyNoteReplaced(oldCombinId, newCombinId, XddApp.context);
        } else {
            NotesUpdater.removeNoteFromStores(oldCombinId, -1, XddApp.context);
        }
    }

    /**
     * Keeps the draft's files (photos or video, and the recording) in note_draft_file, in
     * sending order, so they can be cleaned up once the note is out.
     */
    private void recordDraftFiles(Note draft) {
        List<NoteDraftFile> files = new ArrayList<NoteDraftFile>();
        if (draft.images != null) {
            char type = draft.noteType == Note.TYPE_VIDEO ? NoteDraftFile.TYPE_VIDEO : NoteDraftFile.TYPE_IMAGE;
            for (ImageUtil.Image image : draft.images) {
                if (image == null || image.url == null) {
                    continue;
                }
                NoteDraftFile f = new NoteDraftFile();
                f.fileType = type;
                f.filePath = image.url;
                f.picWidth = image.picWidth;
                f.picHeight = image.picHeight;
                files.add(f);
            }
        }
        if (draft.voicePath != null && draft.voicePath.length() > 0) {
            NoteDraftFile f = new NoteDraftFile();
            f.fileType = NoteDraftFile.TYPE_AUDIO;
            f.filePath = draft.voicePath;
            f.len = draft.len;
            files.add(f);
        }
        for (int i = 0; i < files.size(); i++) {
            NoteDraftFile f = files.get(i);
            f.noteId = draft.id;
            f.fileIndex = i;
            NoteDraftFileDao.insertNoteDraftFile(f);
        }
    }

    /**
     * Deletes the photo and video copies the app made for the upload (they sit in the app's own
     * folder). The user's own pictures are left, and so is the recording, whose file the next
     * recording reuses.
     */
    private void removeUploadCopies(String draftId) {
        List<NoteDraftFile> files = NoteDraftFileDao.getNoteDraftFiles(draftId);
        if (files == null) {
            return;
        }
        String appFolder = new File(StorageUtil.getAppDataFolder()).getAbsolutePath() + File.separator;
        for (NoteDraftFile f : files) {
            if (f.fileType == NoteDraftFile.TYPE_AUDIO || f.filePath == null) {
                continue;
            }
            if (new File(f.filePath).getAbsolutePath().startsWith(appFolder)) {
                FileUtil.fileDelete(f.filePath);
            }
        }
    }

    private void broadcast(int action, String noteId, int progress) {
        Intent intent = new Intent(INTENT_ACTION_PUBLISH_MANAGER);
        intent.putExtra(EXTRA_PUBLISH_MANAGER_ACTION, action);
        intent.putExtra(EXTRA_PUBLISH_MANAGER_NOTE_ID, noteId);
        intent.putExtra(EXTRA_PUBLISH_MANAGER_PROGRESS, progress);
        XddApp.context.sendBroadcast(intent);
    }

    /**
     * The status bar note is cosmetic, so a platform refusing it must not stop publishing.
     */
    private void notifySharing(int step) {
        try {
            NotificationUtil.onNotifySharingNote(step);
        } catch (RuntimeException e) {
            LogUtils.w(TAG, "Publish notification not shown", e);
        }
    }
}
