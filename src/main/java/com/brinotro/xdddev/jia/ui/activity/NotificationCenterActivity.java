/*
 * Lists up to 30 push notifications read from PushDao, reloading on every resume and whenever a
 * push that arrives while this screen is open is inserted. Tapping a row routes to a screen chosen
 * by the first non-empty field of the push, checked in a fixed order (note, user, chat, topic,
 * medal, model, check type). The push is then marked read and saved. Read and unread rows differ
 * in text colour and arrow icon. Every call to finish, including the one in goHome, first calls
 * PushDao.clear.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.ChatDao;
import com.brinotro.xdddev.jia.dao.NoteDao;
import com.brinotro.xdddev.jia.dao.PushDao;
import com.brinotro.xdddev.jia.entity.Chat;
import com.brinotro.xdddev.jia.entity.Note;
import com.brinotro.xdddev.jia.entity.PushNotification;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;
import com.brinotro.xdddev.jia.util.DateUtil;
import com.brinotro.xdddev.jia.util.UmengUpdateUtil;
import com.brinotro.xdddev.jia.views.TitleActionBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NotificationCenterActivity extends BaseActivity {

	/**
	 * Cap passed to PushDao.getAll on each load.
	 */
	private static final int LIST_MAX_SIZE = 30;

	private TextView mTextEmpty;
	private ListView mListView;
	private PushAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.notification_center_activity);
		TitleActionBar titleBar = (TitleActionBar) findViewById(R.id.title_bar);
		titleBar.setTitleActionBar(1, getString(R.string.common_back), 0, getString(R.string.noti_center_title), -1, null,
				R.drawable.ic_homepage);
		titleBar.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {
			@Override
			public void onActionButtonClicked(TitleActionBar.TitleButton b) {
				switch(b) {
				case LEFT: {
					onBackPressed();
					break;
				}
				case RIGHT: {
					goHome();
					break;
				}
				}
			}
		});
		mTextEmpty = (TextView)findViewById(R.id.push_list_empty_text);
		mListView = (ListView) this.findViewById(R.id.push_list);
		mAdapter = new PushAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				PushNotification noti = mAdapter.getItem(position);
				if (noti != null) {
					startPushActivity(noti);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		XddApp.setForeground();
		// Reloads on every resume, so read flags set before leaving the screen show when
		// returning.
		loadData();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back always reports RESULT_OK to the caller, whether or not any row was opened.
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	private void startPushActivity(PushNotification push) {
		// Only the first branch whose field is set applies. When no branch yields a screen (an
		// unsupported note type, a medal without tg, an unknown model or check type, or no field
		// set), UmengUpdateUtil.update(this, false) is called instead.
		Intent intent = null;
		boolean isVaildIntent = false;
		if (push.noteId != null && push.noteId.length() > 0) {
			Note note = NoteDao.getNoteByID(push.noteId);
			// A missing note that was already read is deleted with a toast and never opens. A
			// missing note that is still unread still goes to showComments.
			if (note == null || !note.unsupportedType()) {
				if (note == null && push.isRead == true) {
					activityToast.show(R.string.activity_note_deleted,
							Toast.LENGTH_SHORT);
					deletePush(push);
					// Returning here skips marking the push as read, since it has just been
					// deleted.
					return;
				}
				showComments(push.noteId, false,
						false);
				isVaildIntent = true;
			}
		} else if (push.userId != null && push.userId.length() > 0) {
			intent = new Intent(this, UserTimelineActivity.class);
			intent.putExtra("com.brinotro.xdddev.jia.String", push.userId);
		} else if (push.chatId != null && push.chatId.length() > 0) {
			Chat chat = ChatDao.getChatByID(push.chatId);
			if (chat == null) {
				// An unknown chat returns early, so the push stays unread.
				return;
			}
			boolean singleFlag = false;
			// Chat type 0 is sent as the single flag; any other type is sent as false.
			if (chat.type == 0) {
				singleFlag = true;
			}
			intent = new Intent(this, ChatEntryActivity.class);
			intent.putExtra("com.brinotro.xdd.chat_entry_activity.chat_id", push.chatId);
			intent.putExtra("com.brinotro.xdd.chat_entry_activity.single_flag", singleFlag);
		} else if (push.topicId != null && push.topicId.length() > 0) {
			intent = new Intent(this, ForumTopicCommentsActivity.class);
			intent.putExtra("com.brinotro.xdddev.jia.String", push.topicId);
		} else if (push.medal != null && push.medal.length() > 0) {
			if (push.tg != null && push.tg.length() > 0) {
				intent = new Intent(this, MedalGridActivity.class);
				intent.putExtra("com.brinotro.xdddev.jia.Type", 4);
				intent.putExtra("com.brinotro.xdd.medal_grid.student_id", push.tg);
			}
		} else if (push.model != null && push.model.length() > 0) {
			if (push.model.equals("article")) {
				intent = new Intent(this, FamilyRead2Activity.class);
			} else if (push.model.equals("game")) {
				intent = new Intent(this, FamilyGameActivity.class);
			}
		} else if (push.checkType != -1) {
			// Only check types 0, 1 and 2 open ActivityActivity; any other value leaves intent
			// null.
			switch (push.checkType) {
			case 0:
			case 1:
			case 2:
				intent = new Intent(this, ActivityActivity.class);
				break;
			}
		}
		if (intent != null) {
			startActivity(intent);
		} else {
			if (!isVaildIntent) {
				UmengUpdateUtil.update(this, false);
			}
		}
		// Reached on every path that did not return early, including the update-check fallback, so
		// such a push is marked read too.
		push.isRead = true;
		PushDao.update(push);
	}

	private void deletePush(PushNotification push) {
		PushDao.delete(push);
		// Reloads so the deleted row disappears right away.
		loadData();
	}

	private void loadData() {
		List<PushNotification> pushList = PushDao.getAll(LIST_MAX_SIZE);
		// On the empty branch the adapter keeps its old items; only the list is hidden behind the
		// empty text.
		if (pushList.size() <= 0) {
			mTextEmpty.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		} else {
			mTextEmpty.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mAdapter.updateItems(pushList);
			mAdapter.notifyDataSetChanged();
		}
	}

	/** delegate method for action bar click event. */
	private void goHome() {
		Intent intent = new Intent(this, HomeActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity, removing activities above it
		// and delivering this intent to it rather than creating a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public void finish() {
		PushDao.clear();
		super.finish();
	}

	@Override
	protected boolean onNotificationReceived(PushNotification push) {
		boolean handled = true;
		if (push != null) {
			if (PushDao.insert(push)) {
				loadData();
			}
		}
		return handled;
	}

	private class PushAdapter extends BaseAdapter {
		/**
		 * Replaced wholesale by updateItems, which copies the given list into this one.
		 */
		private final List<PushNotification> items = new ArrayList<PushNotification>();

		public void updateItems(List<PushNotification> list) {
			items.clear();
			items.addAll(list);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public PushNotification getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			Holder holder = null;
			// A row is inflated only when there is no view to reuse; its child views are cached in
			// a Holder set as the tag, so recycled rows skip findViewById.
			if (v == null) {
				holder = new Holder();
				v = LayoutInflater.from(NotificationCenterActivity.this)
						.inflate(R.layout.notification_center_push_list_item,
								null);
				assert v != null;
				holder.alert = (TextView) v.findViewById(R.id.push_item_alert);
				holder.createAt = (TextView) v.findViewById(R.id.push_item_time);
				holder.arrow = (ImageView) v.findViewById(R.id.push_item_arrow);
				v.setTag(holder);
			} else {
				holder = (Holder) v.getTag();
			}
			PushNotification noti = getItem(position);
			EmotionManager.dealContent(holder.alert, noti.alert);
			Calendar cal = Calendar.getInstance();
			// The stored millisecond time is wrapped in a Calendar for DateUtil.timeString.
			cal.setTimeInMillis(noti.createTimeInMillis);
			holder.createAt.setText(DateUtil.timeString(cal));
			// Both branches set colour and arrow, so a recycled row never keeps the read state of
			// the push it showed before.
			if (noti.isRead) {
				holder.alert.setTextColor(getResources().getColor(R.color.light_gray));
				holder.arrow.setImageResource(R.drawable.notification_list_arrow);
			} else {
				holder.alert.setTextColor(getResources().getColor(R.color.gray_black));
				holder.arrow.setImageResource(R.drawable.notification_list_arrow_unread);
			}
			return v;
		}

		private class Holder {
			// Holder for fast data binding
			TextView alert;
			TextView createAt;
			ImageView arrow;
		}
	}

}
