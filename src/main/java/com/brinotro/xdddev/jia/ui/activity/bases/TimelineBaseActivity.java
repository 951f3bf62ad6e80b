/*
 * Base for timeline screens that play voice clips and answer meeting and survey notes. handleVoice
 * fetches the subclass's AudioPlayerView once, then caches it; onPause hides it. The two reply
 * methods and the push-cancel refresh each run a protocol on a TaskUtil thread and register that
 * thread. The reply methods also show a progress bar, which the completion closes. On completion,
 * the result code decides the next steps: clear the note's pending records, run the
 * updatePendingMeeting or updatePendingSurvey hook, change the note in NoteDao, and broadcast
 * through NotesUpdater. The broadcast uses a combined id built from createAt and the note id.
 * Unhandled codes go to onException.
 */
package com.brinotro.xdddev.jia.ui.activity.bases;

import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.NoteDao;
import com.brinotro.xdddev.jia.entity.Note;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.AbstractProtocol;
import com.brinotro.xdddev.jia.protocol.NoteBatchProtocol;
import com.brinotro.xdddev.jia.protocol.NoteEventProtocol;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.widget.AudioPlayerView;
import com.brinotro.xdddev.jia.util.MiscUtils;
import com.brinotro.xdddev.jia.util.NotesUpdater;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class TimelineBaseActivity extends BaseActivity implements IAudioPlay, IUpdateNotes {

	public static final int NONE = 0;
	public static int refreshState = NONE;
	private AudioPlayerView mAudioPlayer;
	
	public void handleVoice(String url, String id, TextView txtTimer, ImageView control, int timer) {
		// The player is fetched lazily because getAudioPlayer is supplied by the subclass; if it
		// returns null, the clip is silently not played.
		if (mAudioPlayer == null)
			mAudioPlayer = getAudioPlayer();
		if (mAudioPlayer != null) {
			mAudioPlayer.playUrl(this, url);
			// A fresh listener is attached on every call, so the timer text and play/pause icon of
			// the most recently tapped item are the ones updated.
			mAudioPlayer.setPlayStateChangeListener(new AudioPlayerView.OnPlayerStateChangeListener(txtTimer, control, 
					timer, R.drawable.voice_play_bt, R.drawable.voice_pause_bt));
		}
	}
	
	protected void onPause() {
		super.onPause();
		if (mAudioPlayer != null)
			mAudioPlayer.hide();
	}
	
	/**
	 * Hook called after a meeting note leaves the pending list, so subclasses can refresh their
	 * pending view.
	 */
	public void updatePendingMeeting() {
		//noop, to be overrided by sub-classes
	}
	
	public void sendMeetingReplyRequest(final String noteId, final long createAt, boolean accept) {
		// A null noteId sends nothing and shows no progress bar.
		if (noteId != null) {
			AbstractProtocol protocol = null;
			if (accept) {
				protocol = NoteEventProtocol.acceptNoteEvent(noteId);
			} else {
				protocol = NoteEventProtocol.rejectNoteEvent(noteId);
			}
			TaskUtil.TaskThread taskThread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
				@Override
				public void onComplete(int responseCode, XddException e) {
					closeProgressBar();
					// Code 0: the reply was accepted, so the note is no longer pending and
					// listeners are told to redraw it.
					if (responseCode == 0) {
						MiscUtils.removeNoteIdFromMeetingPendingIds(noteId);
						updatePendingMeeting();
						String combinId = MiscUtils.getCombinId(createAt, noteId);
						List<String> updatedIds = new ArrayList<String>();
						updatedIds.add(combinId);
						NotesUpdater.notifyNotesUpdated(updatedIds, XddApp.context);
					} else if (responseCode == 403) {
						Note note = NoteDao.getNoteByID(noteId);
						if (note != null) {
							note.eventCancelled = true;
							NoteDao.update(note);
						}
						MiscUtils.removeNoteIdFromMeetingPendingIds(noteId);
						updatePendingMeeting();

						String combinId = MiscUtils.getCombinId(createAt, noteId);
						List<String> updatedIds = new ArrayList<String>();
						updatedIds.add(combinId);
						NotesUpdater.notifyNotesUpdated(updatedIds, XddApp.context);

					} else if (responseCode == 404) {
						activityToast.show(R.string.notice_note_not_exist, Toast.LENGTH_LONG);
						MiscUtils.removeNoteIdFromMeetingPendingIds(noteId);
						updatePendingMeeting();
						NoteDao.deleteNoteById(noteId);
	 					String combinId = MiscUtils.getCombinId(createAt, noteId);
	 					NotesUpdater.notifyNoteDeleted(combinId, XddApp.context);
					} else {
						// -1 is passed as onException's third argument for every unhandled code in
						// this class.
						onException(responseCode, e, -1);
					}
				}
			});
			// The thread is registered before the progress bar is bound to it, so both the
			// activity and the bar know the running task.
			registerThread(taskThread);
			startProgressBar(R.string.meeting_reply_waiting, taskThread);
		}
	}

	public void updatePendingSurvey() {
		//noop, to be overrided by sub-classes
	}
	
	/**
	 * index is the chosen survey option, passed unchanged to submitNoteSurvey; the result handling
	 * mirrors sendMeetingReplyRequest, plus clearing the stored survey selection.
	 */
	public void sendSurveyReplyRequest(final String noteId, final long createAt, int index) {
		if (noteId != null) {
			AbstractProtocol protocol = null;
			protocol = NoteEventProtocol.submitNoteSurvey(noteId, index);
			TaskUtil.TaskThread taskThread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
				@Override
				public void onComplete(int responseCode, XddException e) {
					closeProgressBar();
					if (responseCode == 0) {
						MiscUtils.removeSurveySelected(noteId);
						MiscUtils.removeNoteIdFromSurveyPendingIds(noteId);
						updatePendingSurvey();
						String combinId = MiscUtils.getCombinId(createAt, noteId);
						List<String> updatedIds = new ArrayList<String>();
						updatedIds.add(combinId);
						NotesUpdater.notifyNotesUpdated(updatedIds, XddApp.context);
					} else if (responseCode == 403) {
						//已评论过或通知已取消
						Note note = NoteDao.getNoteByID(noteId);
						if (note != null) {
							note.eventCancelled = true;
							NoteDao.update(note);
						}
						MiscUtils.removeSurveySelected(noteId);
						MiscUtils.removeNoteIdFromSurveyPendingIds(noteId);
						updatePendingSurvey();

						String combinId = MiscUtils.getCombinId(createAt, noteId);
						List<String> updatedIds = new ArrayList<String>();
						updatedIds.add(combinId);
						NotesUpdater.notifyNotesUpdated(updatedIds, XddApp.context);

					} else if (responseCode == 404) {
						activityToast.show(R.string.notice_note_not_exist, Toast.LENGTH_LONG);
						MiscUtils.removeSurveySelected(noteId);
						MiscUtils.removeNoteIdFromSurveyPendingIds(noteId);
						updatePendingSurvey();
						NoteDao.deleteNoteById(noteId);
	 					String combinId = MiscUtils.getCombinId(createAt, noteId);
	 					NotesUpdater.notifyNoteDeleted(combinId, XddApp.context);
					} else {
						onException(responseCode, e, -1);
					}
				}
			});
			registerThread(taskThread);
			// The meeting waiting text is reused for surveys.
			startProgressBar(R.string.meeting_reply_waiting, taskThread);
		}
	}

	/**
	 * Refetches a note named by a push message; a note absent from NoteDao triggers no request. No
	 * progress bar is shown here.
	 */
	protected void updateEventCancelledByPush(final String noteId) {
		final Note newNote = NoteDao.getNoteByID(noteId);
		if (newNote != null) {
			Set<String> noteIdSet = new HashSet<String>();
			noteIdSet.add(noteId);
			// A one-element id set turns the batch protocol into a single-note refresh.
			NoteBatchProtocol protocol = new NoteBatchProtocol(noteIdSet, true, false);
			TaskUtil.TaskThread taskThread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
				@Override
				public void onComplete(int responseCode, XddException e) {
					if (responseCode == 0) {
						// Only the pending records matching the note's kind are cleared.
						if (newNote.isMeetingNote()) {
							MiscUtils.removeNoteIdFromMeetingPendingIds(newNote.id);
							updatePendingMeeting();
						} else if (newNote.isSurveyNote()) {
							MiscUtils.removeSurveySelected(newNote.id);
							MiscUtils.removeNoteIdFromSurveyPendingIds(newNote.id);
							updatePendingSurvey();
						}
						// createAt is a Calendar here, so it is converted to milliseconds to build
						// the same combined id the reply methods use.
						String combinId = MiscUtils.getCombinId(newNote.createAt.getTimeInMillis(), newNote.id);
						List<String> updatedIds = new ArrayList<String>();
						updatedIds.add(combinId);
						NotesUpdater.notifyNotesUpdated(updatedIds, XddApp.context);
					} else if (responseCode == 80000) {
						MiscUtils.removeNoteIdFromMeetingPendingIds(newNote.id);
						updatePendingMeeting();
						MiscUtils.removeSurveySelected(newNote.id);
						MiscUtils.removeNoteIdFromSurveyPendingIds(newNote.id);
						updatePendingSurvey();
						NoteDao.deleteNoteById(newNote.id);
	 					String combinId = MiscUtils.getCombinId(newNote.createAt.getTimeInMillis(), newNote.id);
	 					NotesUpdater.notifyNoteDeleted(combinId, XddApp.context);
					} else {
						onException(responseCode, e, -1);
					}
				}
			});
			registerThread(taskThread);
		}
	}
}
