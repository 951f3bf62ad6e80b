/*
 * Watches a timeline ListView's scrolling and, once scrolling stops, reviews the notes on screen,
 * then frees medium bitmaps lying away from the visible area. The review marks non-draft notes for
 * refresh when they are stale and reports the ones the current profile has not yet visited. While
 * flinging near the top, it cancels the fling once the first row has scrolled up to the configured
 * header crop height. In both the review and the recycling pass, list position p maps to adapter
 * item p - 1.
 */
package com.brinotro.xdddev.jia.ui.timeline;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.brinotro.xdddev.jia.dao.NoteDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.entity.Note;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.protocol.ImageProtocol;
import com.brinotro.xdddev.jia.protocol.SubmitNoteProtocol;
import com.brinotro.xdddev.jia.system.DownloadedImageManager;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.activity.bases.IUpdateNotes;
import com.brinotro.xdddev.jia.ui.adapter.TimelineAdapter;
import com.brinotro.xdddev.jia.util.ConnectivityUtil;
import com.brinotro.xdddev.jia.util.ImageUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimelineScrollListener implements AbsListView.OnScrollListener {
	private final BaseActivity activity;
	
	private IUpdateNotes mNoteUpdaterHelper;
	
	/**
	 * Last state given to onScrollStateChanged; onScroll reads it to act only during a fling.
	 */
	private int mScrollState;
	
	/**
	 * Read once when the listener is built; later profile changes are not seen here.
	 */
	private final Profile me = ProfileDao.getCurrent();

	private final TimelineAdapter mAdapter;

	private final ListView lv;

	private final User user;

	private final boolean isSelf;
	
	/**
	 * Crop height in pixels, set by setPaddingHeader; 0 disables the fling cut-off in onScroll.
	 */
	private int cropHeaderTop = 0;

	public TimelineScrollListener(BaseActivity activity, IUpdateNotes noteUpdateHelper, TimelineAdapter adapter,
			ListView lv, User user, boolean isSelf) {
		this.activity = activity;
		this.mNoteUpdaterHelper = noteUpdateHelper;
		this.mAdapter = adapter;
		this.lv = lv;
		this.user = user;
		this.isSelf = isSelf;
	}

	/**
	 * Linear scan of the note's visit ids; a null list counts as not visited.
	 */
	private boolean findEqualVisit(Note note, String Id) {
		boolean isHasSee = false;
		if (note.visits != null) {
			for (String visitId : note.visits) {
				if (visitId.equals(Id)) {
					isHasSee = true;
					break;
				}
			}
		}

		return isHasSee;
	}

	private void sendSeeRequests(List<String> noteIds) {
		TaskUtil.executeProtocol(SubmitNoteProtocol.see(noteIds), null);
	}

	/**
	 * 检查所有可见条目：非草稿日志如果没有更新时间或距上次更新超过一分钟，请求更新；
	 * 如果当前用户还没有看过，发送see请求
	 */
	private void reviewVisibleRows() {
		if (!ConnectivityUtil.isNetworkAvailable()) {
			return;
		}
		List<String> notesIds = new ArrayList<String>();
		List<String> needUpdateIds = new ArrayList<String>();
		Calendar calNow = Calendar.getInstance();
		String myId = "";
		if (ProfileDao.getCurrent() != null) {
			myId = ProfileDao.getCurrent().id;
		}
		// Position 0 is never reviewed, and the last position is dropped when it is the final row
		// of the list.
		int firstVisibleRow = lv.getFirstVisiblePosition();
		if (firstVisibleRow == 0) {
			firstVisibleRow = 1;
		}
		int lastVisibleRow = lv.getLastVisiblePosition();
		if (lastVisibleRow == lv.getCount() - 1) {
			lastVisibleRow--;
		}

		// 补充检查可见item
		for (int row = firstVisibleRow - 1; row < lastVisibleRow; row++) {
			Note note = mAdapter.getItem(row);
			if (note == null) {
				continue;
			}
			boolean isDraft = note.isDraft();
			if (!isDraft) {
				// A note with no update time, or one last updated over 60000 ms ago, is touched in
				// NoteDao and queued for refresh.
				if (note.updateTime == null) {
					NoteDao.touchNote(note.id);
					needUpdateIds.add(note.id);
				} else {
					long interval = calNow.getTimeInMillis()
							- note.updateTime.getTimeInMillis();
					if (interval > 1000 * 60 * 1) {
						NoteDao.touchNote(note.id);
						needUpdateIds.add(note.id);
					}
				}
			}
			if (!isDraft && !findEqualVisit(note, myId)) {
				notesIds.add(note.id);
			}
		}
		if (notesIds.size() != 0) {
			sendSeeRequests(notesIds);
		}
		if (needUpdateIds.size() > 0 && activity != null) {
			mNoteUpdaterHelper.updateNotes(needUpdateIds);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mScrollState = scrollState;
		if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			this.reviewVisibleRows();
			// Recycling runs only while the activity is showing, after the visible rows are
			// reviewed.
			if (activity != null && activity.isShowing()) {
				recycleBitmap();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		View v = lv.getChildAt(0);
		if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			if (cropHeaderTop == 0) {
				return;
			}
			if (lv.getFirstVisiblePosition() != 0) {
				return;
			}
			// The cut-off needs the first row on screen and more than two rows in the list.
			if (lv.getCount() <= 2) {
				return;
			}
			
			// Gives how far the first child has scrolled above the top padding. With height 600,
			// bottom 500 and padding 0, delta is 100, so a crop of 150 cancels the fling.
			int delta = v.getHeight() - v.getBottom() + lv.getPaddingTop();
			if (delta <= cropHeaderTop) {
				// 滑动到头部裁剪区域时，发送取消事件中止fling
				try {
					lv.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), 
							SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0));
				} catch (Exception e) {
				}
			}
		}
	}

	private void recycleBitmap() {
		int firstVisibleItem = lv.getFirstVisiblePosition();
		int visibleItemCount = lv.getChildCount();
		int totalItemCount = lv.getCount();
		int startIndex = 1;

		int endIndex = totalItemCount - 1;

		List<String> reservedImageUrls = new ArrayList<String>();

		// The kept window is list positions max(1, first - 3) up to but not including min(count -
		// 1, first + visible + 3). With first 10, visible 5 and count 40, adapter items 6 to 16
		// are kept.
		if (firstVisibleItem - 3 >= startIndex) {
			startIndex = firstVisibleItem - 3;
		}
		if (firstVisibleItem + visibleItemCount + 3 <= totalItemCount - 1) {
			endIndex = firstVisibleItem + visibleItemCount + 3;
		}

		// The cover of the profile or user shown is always kept.
		if (isSelf && me != null) {
			reservedImageUrls.add(me.cover);
		} else if (user != null) {
			reservedImageUrls.add(user.cover);
		}
		for (int i = startIndex; i < endIndex; i++) {
			Note note = mAdapter.getItem(i - 1);
			// 确保note存在，而且有图片
			if (note == null || note.images == null || note.images.size() <= 0) {
				continue;
			}
			// Type 2 notes keep their plain URL; all other notes keep the URL with "/i" appended.
			if(note.noteType == 2){
				List<ImageUtil.Image> images = note.images;
				for (ImageUtil.Image im : images) {
					reservedImageUrls.add(im.url);
				}
			}else {
				List<ImageUtil.Image> images = note.images;
				for (ImageUtil.Image im : images) {
					reservedImageUrls.add(im.url + "/i");
				}
			}
		}
		DownloadedImageManager.getInstance().recycleMediumBitmap(
				reservedImageUrls, ImageProtocol.Shrink.MEDIUM);
	}
	
	/**
	 * Pass 0 to turn off the fling cancellation.
	 */
	public void setPaddingHeader(int top) {
		this.cropHeaderTop = top;
	}
}
