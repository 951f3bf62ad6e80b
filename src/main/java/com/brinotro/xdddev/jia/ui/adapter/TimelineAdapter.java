/*
 * Binds a list of stored note references to timeline rows. Callers fill the public listStoreItems,
 * and getCount follows its size. getView resolves each entry through getItem, which loads the Note
 * from NoteDao and purges the entry from the stores when the note no longer exists. Rows bound at
 * a position past the last one bound (beyond the first two) slide up into place by animating their
 * top padding. Notes of an unsupported type are shown as a substitute note carrying a localized
 * "unknown type" text.
 */
package com.brinotro.xdddev.jia.ui.adapter;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.NoteDao;
import com.brinotro.xdddev.jia.entity.Note;
import com.brinotro.xdddev.jia.entity.NoteStoreItem;
import com.brinotro.xdddev.jia.newadd.utils.UIUtils;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.activity.bases.IAudioPlay;
import com.brinotro.xdddev.jia.ui.widget.NoteItemView;
import com.brinotro.xdddev.jia.util.NotesUpdater;

import java.util.ArrayList;
import java.util.List;

public class TimelineAdapter extends BaseAdapter {

    private LayoutInflater       mInflater;

    private BaseActivity         mCtxActivity;

    private IAudioPlay           mAudioPlayerHandler;

    private boolean              mIsSecretaryTimeline  = false;

    /**
     * Values expected for the timelineType constructor argument, which the adapter keeps in
     * mTimelineType.
     */
    public static final int      HOMETIMELINE          = 0;
    public static final int      USERTIMELINE          = 1;
    public static final int      DEMOTIMELINE          = 2;
    public static final int      CHILD_GROWTH_TIMELINE = 3;                            //成长记录
    public static final int      SEARCHTIMELINE        = 4;                            //搜索
    private int					 mTimelineType = -1;
    private NoteItemView.OnNoteFavoriteSetListener mNoteFavoriteSetListener;
    
    private Resources             mResources            = XddApp.context.getResources();

    /**
     * Backing data read directly by getCount and getItem; after changing it, callers must call
     * notifyDataSetChanged for the list to redraw.
     */
    public List<NoteStoreItem>    listStoreItems        = new ArrayList<NoteStoreItem>();

    public TimelineAdapter(BaseActivity ctxActivity, IAudioPlay audioPlayerHandler, int timelineType, boolean isSecretaryTimeline) {
        super();
        mInflater = LayoutInflater.from(ctxActivity);
        mCtxActivity = ctxActivity;
        mAudioPlayerHandler = audioPlayerHandler;
        mTimelineType = timelineType;
        mIsSecretaryTimeline = isSecretaryTimeline;
    }
    public void setOnNoteFavoriteSetListener(NoteItemView.OnNoteFavoriteSetListener listener){
    	mNoteFavoriteSetListener = listener;
    }

    @Override
    public int getCount() {
        return listStoreItems.size();
    }

    @Override
    public Note getItem(int position) {
        // Returns null for out-of-range positions and for entries whose note is gone from the
        // local database. In that second case the entry is also removed from the stores through
        // NotesUpdater, so calling getItem can change stored data, and getView then leaves the row
        // unbound.
        Note note = null;
        if (position < listStoreItems.size() && position >= 0) {
            NoteStoreItem noteItem = listStoreItems.get(position);
            note = NoteDao.getNoteByID(noteItem.extId);
            if (note == null) {
                NotesUpdater.removeNoteFromStores(noteItem.combinId, -1, mCtxActivity);
            } else {
                note.transRepostToNormalNote();
            }
        }

        return note;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    /**
     * Last position bound above 1, starting at 1 so that positions 0 and 1 never animate.
     * Scrolling back lowers it: after binding 10 and then scrolling back to 3, it holds 3, so
     * binding any later position animates again.
     */
    private int prePosition = 1;
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	final Holder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.timeline_wrapper_item, parent, false);
            holder = new Holder();
            holder.itemView = (NoteItemView) convertView.findViewById(R.id.note_item);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // Slide newly revealed items in from below
        if (position > prePosition) {
        	// Sets the full offset before the first frame so the row does not flash at its final
        	// place; the animator then shrinks the padding to 0 over one second.
        	holder.itemView.setPadding(0, UIUtils.getDimens(R.dimen.base100dp), 0, 0);
        	ValueAnimator ofInt = ValueAnimator.ofInt(UIUtils.getDimens(R.dimen.base100dp), 0).setDuration(1000);
        	ofInt.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					int top = (Integer) animation.getAnimatedValue();
					holder.itemView.setPadding(0, top, 0, 0);
				}
			});
        	ofInt.start();
        }
        if (position > 1)
            prePosition = position;
        Note note = getItem(position);
        if (note != null) {
            if (note.unsupportedType()) {

                // Swaps in a substitute so NoteItemView gets a note it can render; its entry and
                // text are overwritten here, with the text taken from the app's resources.
                Note unknownTypeNote = note.getFakeNoteForUnsupportType();
                unknownTypeNote.entry = 4;
                unknownTypeNote.text = mResources.getString(R.string.note_unknown_type);
                note = unknownTypeNote;
            }
            holder.itemView.setNote(note, mCtxActivity, mAudioPlayerHandler);
            // Only applied when one was supplied, so a recycled view keeps whatever listener it
            // was given earlier.
            if (mNoteFavoriteSetListener != null)
            	holder.itemView.setOnNoteFavoriteSetListener(mNoteFavoriteSetListener);
        }
        return convertView;
    }

    /**
     * View holder stored as the row's tag so recycled rows skip findViewById.
     */
    private class Holder {
        NoteItemView itemView;
    }
}
