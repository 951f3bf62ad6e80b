/*
 * Lists pending survey notes with their title and sender name. preparePendingSurvey turns note ids
 * into Notes through NoteDao, skipping ids that do not resolve and leaving adapter state alone;
 * loadPendingSurvey then replaces the list without calling notifyDataSetChanged itself. getView
 * looks the sender up through UserDao on every bind.
 */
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

public class SurveyPendingAdapter extends BaseAdapter {

	private List<Note> mNotes = new ArrayList<Note>();

	public List<Note> preparePendingSurvey(List<String> noteIds) {
		List<Note> notes = new ArrayList<Note>();
		if (noteIds != null && noteIds.size() > 0) {
			for (String id : noteIds) {
				Note note = NoteDao.getNoteByID(id);
				if (note != null) {
					notes.add(note);
				}
			}
		}
		return notes;
	}

	public void loadPendingSurvey(List<Note> notes) {
		mNotes.clear();
		mNotes.addAll(notes);
	}

	@Override
	public int getCount() {
		return mNotes.size();
	}

	@Override
	public Object getItem(int position) {
		// An empty list yields null; otherwise the position must be in range.
		return mNotes.size() > 0 ? mNotes.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(XddApp.context).inflate(
					R.layout.survey_pending_item, null);
			holder = new Holder();
			holder.tv_content = (TextView) convertView
					.findViewById(R.id.tv_content);
			holder.tv_sender = (TextView) convertView
					.findViewById(R.id.tv_sender);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		Note note = mNotes.get(position);
		if (note != null) {
			holder.tv_content.setText(note.getSurveyTitle());

			// note.operator is passed as a user id; an unknown user gets a blank sender so a
			// recycled row does not keep the previous name.
			User user = UserDao.getUserByID(note.operator);
			if (user != null) {
		        EmotionManager.dealContent(holder.tv_sender, user.getFullName());
			} else {
				holder.tv_sender.setText("");
			}
		}

		return convertView;
	}

	private class Holder {
		TextView tv_content;
		TextView tv_sender;
	}

}
