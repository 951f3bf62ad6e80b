/*
 * Shows notes queued for publishing, each with a thumbnail, description, progress bar and resend
 * button. loadItems converts Notes into lightweight DraftItem rows. getView binds them, reads
 * saved progress from DictionaryDao and records the position each note id was last drawn at, so
 * getViewByNoteId can find a visible row. notifyDataSetChanged clears that map, so lookups give -1
 * until rows are bound again. setStatus picks the row's label or button from PublishService's
 * current and failed notes.
 */
package com.brinotro.xdddev.jia.ui.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.DictionaryDao;
import com.brinotro.xdddev.jia.entity.Note;
import com.brinotro.xdddev.jia.newadd.view.MyProgress;
import com.brinotro.xdddev.jia.protocol.ImageProtocol;
import com.brinotro.xdddev.jia.services.PublishService;
import com.brinotro.xdddev.jia.system.DownloadedImageManager;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.ui.activity.PublishProgressActivity;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;
import com.brinotro.xdddev.jia.util.VideoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PublishProgressAdapter extends BaseAdapter {
	
	private PublishProgressActivity mActivity;
	private List<DraftItem> items;
	private Map<String, Integer> idPositionMap;
	
	public PublishProgressAdapter(final PublishProgressActivity activity) {
		mActivity = activity;
		items = new ArrayList<DraftItem>();
		idPositionMap = new HashMap<String, Integer>();
	}

	/**
	 * Replaces all rows and keeps only the first image's URL; a note with no text falls back to
	 * the share string for its type, or an empty string for types without a case.
	 */
	public void loadItems(List<Note> notes) {
		items.clear();
		for (Note note : notes) {
			DraftItem item = new DraftItem();
			item.id = note.id;
			item.type = note.noteType;
			item.createAt = note.createAt.getTimeInMillis();
			if (note.images != null && note.images.size() > 0) {
				item.url = note.images.get(0).url;
			} else {
				item.url = null;
			}
			if (note.text != null && note.text.length() > 0) {
				item.desc = note.text;
			} else {
				String desc = "";
				switch(item.type) {
				case 2: // image
					desc = mActivity.getString(R.string.common_share_image);
					break;
				case 10: // video
					desc = mActivity.getString(R.string.common_share_video);
					break;
				case 17: // voice
					desc = mActivity.getString(R.string.common_share_voice);
					break;
				}
				item.desc = desc;
			}
			items.add(item);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public DraftItem getItem(int position) {
		if (items == null || position < 0 || position >= items.size() || items.size() == 0)
			return null;
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void notifyDataSetChanged() {
		idPositionMap.clear();
		super.notifyDataSetChanged();
	}

	/**
	 * Gives the position the note was bound at since the latest notifyDataSetChanged, or -1 if it
	 * has not been bound since.
	 */
	public int getViewByNoteId(String noteId) {
		Integer r = idPositionMap.get(noteId);
		if (r == null)
			return -1;
		return r.intValue(); 
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(XddApp.context).inflate(
					R.layout.publish_progress_list_item, null);
			holder = new Holder();
			holder.icon = (ImageView) convertView.findViewById(R.id.item_draft_icon);
			holder.desc = (TextView) convertView.findViewById(R.id.item_draft_desc);
			holder.progressbar = (MyProgress) convertView.findViewById(R.id.item_draft_progressbar);
			holder.button = (TextView) convertView.findViewById(R.id.item_draft_button);
			holder.label = (TextView) convertView.findViewById(R.id.item_draft_label);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		DraftItem item = getItem(position);
		switch(item.type) {
		case 2: // image
			if (item.url != null && item.url.length() > 0) {
				ImageLoader.load(DownloadedImageManager.getInstance(), item.url,
						  ImageProtocol.Shrink.THUMBNAIL, holder.icon, mActivity);
			} else {
				holder.icon.setImageDrawable(null);
			}
			break;
		case 17: // voice
			holder.icon.setImageResource(R.drawable.publish_progress_voice);
			break;
		case 1: // text
			holder.icon.setImageResource(R.drawable.publish_progress_text);
			break;
		case 10: // video
		    // For video, url holds the first image entry's URL, and VideoUtil builds a bitmap from
		    // it on every bind.
		    Bitmap bitmap = VideoUtil.getVideoFileBitmap(item.url, true);
            holder.icon.setImageBitmap(bitmap);
			break;
		}
        EmotionManager.dealContent(holder.desc, item.desc);
		holder.button.setTag(item);
		// The listener keeps the bind-time position, which is what resendDraft receives.
		holder.button.setOnClickListener(new ButtonOnClickListener(position));

		// Progress lives in DictionaryDao; copying it onto the item lets saveProgress write it
		// back later.
		item.progress = DictionaryDao.getPublishProgress(item.id);
		setStatus(item.id, holder, DictionaryDao.getPublishProgress(item.id));
		idPositionMap.put(item.id, position);
		return convertView;
	}
	
	/**
	 * Writes each row's last bound progress back to DictionaryDao; a row never bound still holds
	 * the int default 0.
	 */
	public void saveProgress() {
		for (DraftItem item : items) {
			DictionaryDao.savePublishProgress(item.id, item.progress);
		}
	}
	
	private class ButtonOnClickListener implements View.OnClickListener {
		
		private int position;
		
		public ButtonOnClickListener(int position) {
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			mActivity.resendDraft(position);
		}
	}
	
	/**
	 * createAt is the note's creation time in epoch milliseconds.
	 */
	public static class DraftItem {
		public String id;
		public String url;
		public String desc;
		public int type;
		public int progress;
		public long createAt;
	}
	
	public class Holder {
		public ImageView icon;
		public TextView desc;
		public ProgressBar progressbar;
		public TextView button;
		public TextView label;
	}
	
	/**
	 * A progress of -1 leaves the bar unchanged. The note now publishing shows the sending label,
	 * a failed note shows only the resend button, and any other note shows the waiting label;
	 * every branch sets both views because recycled rows keep their previous visibility.
	 */
	public void setStatus(final String noteId, Holder holder, int progress) {
		if (progress != -1) {
			holder.progressbar.setProgress(progress);
		}
		if (noteId.equals(PublishService.getPublishingNoteId())) {
			holder.button.setVisibility(View.GONE);
			holder.label.setText(R.string.publish_progress_sending);
			holder.label.setVisibility(View.VISIBLE);
		} 
		else if (PublishService.isError(noteId)){
			holder.button.setVisibility(View.VISIBLE);
			holder.label.setVisibility(View.GONE);
		}
		else {
			holder.button.setVisibility(View.GONE);
			holder.label.setText(R.string.publish_progress_waiting);
			holder.label.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Goes through the overridden notifyDataSetChanged, so the id-to-position map is cleared too.
	 */
	public void removeItem(DraftItem item) {
		items.remove(item);
		this.notifyDataSetChanged();
	}
}
