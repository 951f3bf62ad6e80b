package com.brinotro.xdddev.jia.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.NoteDao;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.Note;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The meeting notes still waiting for the user's answer: the meeting's title and who sent it.
 */
public class MeetingPendingAdapter extends BaseAdapter {

	private List<Note> mNotes = new ArrayList<Note>();

	/**
	 * Looks up each id in the local store. Ids with no stored note are skipped; the adapter itself
	 * is left unchanged.
	 */
	public List<Note> preparePendingMeeting(List<String> noteIds) {
		List<Note> notes = new ArrayList<Note>();
		if (noteIds != null) {
			for (String id : noteIds) {
				Note note = NoteDao.getNoteByID(id);
				if (note != null) {
					notes.add(note);
				}
			}
		}
		return notes;
	}

	/**
	 * Replaces the contents; the caller calls notifyDataSetChanged.
	 */
	public void loadPendingMeeting(List<Note> notes) {
		mNotes.clear();
		if (notes != null) {
			mNotes.addAll(notes);
		}
	}

	@Override
	public int getCount() {
		return mNotes.size();
	}

	@Override
	public Object getItem(int position) {
		return (position >= 0 && position < mNotes.size()) ? mNotes.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(XddApp.context).inflate(R.layout.survey_pending_item, parent, false);
			holder = new Holder();
			holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.tv_sender = (TextView) convertView.findViewById(R.id.tv_sender);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		Note note = mNotes.get(position);
		EmotionManager.dealContent(holder.tv_content, note.getMeetingTitle());
		// The operator, when set, is the one who sent the note on the organisation's behalf.
		User user = UserDao.getUserByID(note.getRealSender());
		EmotionManager.dealContent(holder.tv_sender, user != null ? user.getFullName() : "");
		return convertView;
	}

	private static class Holder {
		TextView tv_content;
		TextView tv_sender;
	}
}
