/*
 * Shows pending meeting notes or, when the boolean extra "com.brinotro.xdddev.jia.flag" is true,
 * pending surveys, using ids stored as a JSON string array in XddApp.preferences. onCreate binds
 * the title bar, list and adapters once, and each onResume calls loadData. loadData runs its work
 * through TaskUtil.executeProtocol: execute() fills mNoteIds and mNotes, and onComplete hands a
 * copy of the notes to the adapter and switches between the list and the empty hint. Whether
 * mSurveyAdapter is null is the mode switch read by the click handler, the preference key choice
 * and the adapter calls.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.entity.Note;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.JSONProtocol;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.adapter.MeetingPendingAdapter;
import com.brinotro.xdddev.jia.ui.adapter.SurveyPendingAdapter;
import com.brinotro.xdddev.jia.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists pending meeting notes whose ids are kept in preferences. Tapping a row opens that note's
 * details. With "com.brinotro.xdddev.jia.flag" it lists the pending surveys, each opening its
 * questions.
 */
public class MeetingPendingActivity extends BaseActivity implements
		TitleActionBar.TitleActionBarListener {

	private ListView mListView;
	private TitleActionBar mTitleActionBar;
	
	/**
	 * Ids parsed from preferences; each loadData run clears and refills this list.
	 */
	private List<String> mNoteIds = new ArrayList<String>();
	/**
	 * Notes prepared from mNoteIds inside execute(); onComplete passes a copy to the adapter, so
	 * the adapter never holds this list itself.
	 */
	private List<Note> mNotes = new ArrayList<Note>();
	
	private MeetingPendingAdapter mAdapter;
	private SurveyPendingAdapter mSurveyAdapter;
	
	private TextView mEmptyToastTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.meeting_pending_activity);
		if(!this.mInitViewFail){
			boolean survey = getIntent().getBooleanExtra("com.brinotro.xdddev.jia.flag", false);
			this.curTitle = this.getResources().getString(survey ? R.string.survey_title : R.string.meeting_notice);
			this.mTitleActionBar = (TitleActionBar) this.findViewById(R.id.meeting_pending_list_title);
			this.mTitleActionBar.setTitleActionBarListener(this);
			this.mTitleActionBar.setTitleActionBar(3, preTitle, preTitlePicId, curTitle, null);
			this.mListView = (ListView) this.findViewById(R.id.meeting_pending_list);
			this.mAdapter = new MeetingPendingAdapter();
			// A non-null mSurveyAdapter marks survey mode for the whole activity. mAdapter is
			// created even in survey mode, but it is then never attached to the list.
			this.mSurveyAdapter = survey ? new SurveyPendingAdapter() : null;
			
			this.mListView.setAdapter(survey ? this.mSurveyAdapter : this.mAdapter);
			this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// The cast relies on both adapters returning Note from getItem. In survey mode
					// the row opens SurveyContentActivity with the note id; otherwise it opens
					// note details.
					Note note = (Note) parent.getItemAtPosition(position);
					if (note != null && mSurveyAdapter != null) {
						Intent intent = new Intent(MeetingPendingActivity.this, SurveyContentActivity.class);
						intent.putExtra("com.brinotro.xdddev.jia.String", note.id);
						startActivityWithTitle(intent, curTitle, curTitlePicId);
					} else if (note != null) {
						startNoteDetailsActivity(note.id);
					}
				}
			});
			mEmptyToastTextView = (TextView) findViewById(R.id.meeting_pending_empty_toast);
			if (survey) {
				mEmptyToastTextView.setText(R.string.survey_pending_none);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, so ids added or removed while another screen was in front are
		// picked up.
		loadData();
	}
	
	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton b) {
		switch (b) {
		case LEFT:
			this.onBackPressed();
			break;
		default:
			break;
		}
	}

	
	private void loadData() {
		TaskUtil.TaskThread tt = TaskUtil.executeProtocol(new AbstractTask() {
			@Override
			public void execute() throws Exception {
				// Clearing first makes a reload replace the earlier results instead of appending
				// to them.
				mNoteIds.clear();
				mNotes.clear();
				// The empty default covers a missing key: parsing is skipped, mNoteIds stays
				// empty, and onComplete shows the empty hint.
				String sNoteIDs = XddApp.preferences.getString(mSurveyAdapter != null
						? "com.brinotro.zella.survey_pending_ids" : "com.brinotro.zella.meeting_pending_ids", "");
				if (sNoteIDs != null && sNoteIDs.length() > 0) {
					List<String> idlist = JSONProtocol.parseStringArray(sNoteIDs);
					if (idlist != null && idlist.size() > 0) {
						mNoteIds.addAll(idlist);
					}
				}
				// Ids are turned into Note objects only when there is at least one; the adapter
				// for the current mode does the preparing.
				if (mNoteIds.size() > 0) {
					List<Note> listNote = mSurveyAdapter != null ? mSurveyAdapter.preparePendingSurvey(mNoteIds)
							: mAdapter.preparePendingMeeting(mNoteIds);
					if(listNote!=null && listNote.size()>0){
						mNotes.addAll(listNote);
					}
				}
			}
		}, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int action, XddException e) {
				if (e != null) {
					// A failed load keeps the list as it was and reports the error instead of
					// the empty hint.
					mEmptyToastTextView.setVisibility(View.GONE);
					onException(action, e, -1);
					closeProgressBar();
					return;
				}
				if (mNotes != null) {
					if (mSurveyAdapter != null) {
						// Passing a new ArrayList keeps the adapter's data separate from mNotes,
						// which the next loadData clears.
						mSurveyAdapter.loadPendingSurvey(new ArrayList<Note>(mNotes));
						mSurveyAdapter.notifyDataSetChanged();
					} else {
						mAdapter.loadPendingMeeting(new ArrayList<Note>(mNotes));
						mAdapter.notifyDataSetChanged();
					}
				}
				// Only a load without an error gets here; it refreshes the list, switches
				// visibility and closes the progress bar.
				if (mListView.getCount() > 0) {
					mListView.setVisibility(View.VISIBLE);
					mEmptyToastTextView.setVisibility(View.GONE);
				}else{
					mListView.setVisibility(View.GONE);
					mEmptyToastTextView.setVisibility(View.VISIBLE);
				}
				closeProgressBar();
			}
		});
		// The task is registered with the base activity and tied to the progress bar started here;
		// onComplete calls closeProgressBar on both the error and the success path.
		this.registerThread(tt);
		this.startProgressBar(R.string.loading_label, tt);
	}
	
	/**
	 * Opens note details for a meeting row, passing the note id and the flag extra set to true.
	 */
	private void startNoteDetailsActivity(String note_id) {
		Intent intent = new Intent(this, NoteDetailsActivity.class);
		intent.putExtra("com.brinotro.xdddev.jia.noteid", note_id);
		intent.putExtra("com.brinotro.xdddev.jia.flag", true);
		this.startActivityWithTitle(intent, this.curTitle, this.curTitlePicId);
	}
}
