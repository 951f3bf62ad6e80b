/*
 * Shows a sleep screen with the current clock and the time elapsed since sleep began, refreshed
 * once a second by a background ClockUpdater thread. onCreate marks the sleep status in
 * DictionaryDao and keeps the activity class and extras to open on waking, and onNewIntent
 * replaces them. onResume loads the start time and starts a fresh clock thread; onPause interrupts
 * it and either saves the start time or, once woken, clears the stored state. The wake button
 * submits a wake-up protocol, whose completion clears the sleep data, opens the wake-up target and
 * finishes.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.DictionaryDao;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.SubmitNoteProtocol;
import com.brinotro.xdddev.jia.system.XThread;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.util.ChineseCalendarGB;
import com.brinotro.xdddev.jia.util.DateUtil;
import com.brinotro.xdddev.jia.util.LogUtils;

import java.util.Calendar;

public class SleepActivity extends BaseActivity {
	
	private static final String TAG = SleepActivity.class.getSimpleName();
	/**
	 * Bundle key under which startTime survives activity recreation.
	 */
	private static final String SAVED_INSTANCE_KEY_START_TIME = "com.brinotro.zella.sleep.start_time";

	/**
	 * Set on the first wake tap so that later taps do not call wakeUp again.
	 */
	private boolean wakingUp = false;
	/**
	 * Set by the wake-up completion so that onPause clears the stored sleep state instead of
	 * saving startTime again.
	 */
	private boolean clearData = false;
	/**
	 * Start of sleep in epoch milliseconds; 0 means not yet loaded, and onResume then reads it
	 * from DictionaryDao.
	 */
	private long startTime;
	
	private TextView tvCurrentTime;
	private TextView tvDurationTime;
	private ImageView ivMoon;
	
	/**
	 * getDurationString reads indexes 0 to 5 of this array, so it needs at least six entries.
	 */
	private String[] durationFormats;
	
	private ClockUpdater mClockUpdater;
	/**
	 * Takes two arguments, the AM/PM label and the formatted time, in that order.
	 */
	private static String mClockStringFormat;
	private Class<? extends BaseActivity> wakeUpActivity;
	private Bundle wakeUpExtra;
	
	/**
	 * Eight drawables that setMoonImage indexes 0 to 7 by lunar day.
	 */
	private final Object[] moonImageObjects = {R.drawable.sleep_moon1, R.drawable.sleep_moon2, R.drawable.sleep_moon3,
											R.drawable.sleep_moon4, R.drawable.sleep_moon5, R.drawable.sleep_moon6,
											R.drawable.sleep_moon7, R.drawable.sleep_moon8};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sleep_activity);
		
		// The views, formats and wake listener are set up only when BaseActivity reports that view
		// setup did not fail.
		if (!mInitViewFail) {
			tvCurrentTime = (TextView) findViewById(R.id.sleep_current_time);
			tvDurationTime = (TextView) findViewById(R.id.sleep_sleep_duration);
			ivMoon = (ImageView) findViewById(R.id.sleep_moon);
			
			setMoonImage();
			durationFormats = getResources().getStringArray(R.array.sleep_activity_duration_array);
			mClockStringFormat = getString(R.string.sleep_activity_time_format);
			
			Bundle b = getIntent().getExtras();
			if (b != null) {
				// The activity to open after waking comes from this extra, and the whole bundle is
				// kept so that wakeUp can forward it.
				wakeUpActivity = (Class<? extends BaseActivity>) b.getSerializable("com.brinotro.xdddev.jia.activity");
				wakeUpExtra = b;
			} else {
				wakeUpActivity = null;
				wakeUpExtra = null;
			}
			
			// While this status is true, SplashActivity sends a signed-in user straight back to
			// this screen.
			if (!DictionaryDao.getSleepStatus()) {
				DictionaryDao.setSleepStatus(true);
			}
			
			View wakeButton = findViewById(R.id.sleep_wake_button);
			wakeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!wakingUp) {
						wakingUp = true;
						wakeUp();
					}
				}
			});
			
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Skipped when onRestoreInstanceState has already restored a nonzero start time; otherwise
		// the stored value is read, with the current time passed in.
		if (startTime == 0) {
			startTime = DictionaryDao.getSleepStartTime(System.currentTimeMillis());
		}
		// A new ClockUpdater is created on every resume, because onPause interrupts the previous
		// one.
		startClock();
	}

	private void startClock() {
		mClockUpdater = new ClockUpdater();
		mClockUpdater.start();
	}

	private void stopClock() {
		mClockUpdater.interrupt();
	}
	
	@Override
	protected void onPause() {		
		stopClock();
		// Before waking, the start time is saved so that a later visit keeps counting from the
		// same moment; after waking, both the status and the time are reset.
		if (!clearData) {
			DictionaryDao.setSleepStartTime(startTime);
		} else {
			DictionaryDao.setSleepStatus(false);
			DictionaryDao.setSleepStartTime(0);
		}
		super.onPause();
	}
	
	@Override
	protected void onNewIntent(Intent i) {
		super.onNewIntent(i);

		Bundle b = i.getExtras();
		if (b != null) {
			wakeUpActivity = (Class<? extends BaseActivity>) b.getSerializable("com.brinotro.xdddev.jia.activity");
			wakeUpExtra = b;
		} else {
			wakeUpActivity = null;
			wakeUpExtra = null;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			super.onRestoreInstanceState(savedInstanceState);
			startTime = savedInstanceState.getLong(SAVED_INSTANCE_KEY_START_TIME, 0); 
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle b) {
		if (b != null) {
			super.onSaveInstanceState(b);
			b.putLong(SAVED_INSTANCE_KEY_START_TIME, startTime);
		}
	}
	
	/**
	 * Splits the elapsed whole seconds into hours, minutes and seconds and formats only the
	 * largest nonzero unit, choosing a plural or singular entry. For example, 7,500 s gives hours
	 * 2 and uses formats[0]; 3,700 s uses formats[1]; 125 s gives 2 minutes and uses formats[2];
	 * 45 s uses formats[4]; and 0 or 1 s uses formats[5] with the value 1.
	 */
	private static String getDurationString(String[] formats, long startTime, long endTime) {
		String result;
		long duration = (endTime - startTime) / 1000;
		long hours = duration / 3600;
		long leaves = duration % 3600;
		long mins = leaves / 60;
		long secs = leaves % 60;
		
		if (hours > 1) {
			result = String.format(formats[0], new Object[]{hours, null});
		} else if (hours == 1) {
			result = String.format(formats[1], hours);
		} else if (mins > 1) {
			result = String.format(formats[2], mins);
		} else if (mins == 1) {
			result = String.format(formats[3], mins);
		} else if (secs > 1) {
			result = String.format(formats[4], secs);
		} else if (secs <= 1) {
			result = String.format(formats[5], 1L);
		} else {
			result = String.format(formats[5], 1L);
		}
		
		return result;
	}
	
	/**
	 * Picks the moon drawable from the lunar day of today's date. For example, day 10 gives index
	 * 2, day 15 gives index 4, day 22 gives index 6, and days below 3 or from 28 on give index 0.
	 */
	private void setMoonImage() {

		Calendar c = Calendar.getInstance();
		ChineseCalendarGB cc = new ChineseCalendarGB(c);
		int day = cc.get_date();
		int imageIndex = 0;
		
		if (day < 3) {
			imageIndex = 0;
		} else if (day < 7) {
			imageIndex = 1;
		} else if (day < 11) {
			imageIndex = 2;
		} else if (day < 15) {
			imageIndex = 3;
		} else if (day == 15) {
			imageIndex = 4;
		}  else if (day < 20) {
			imageIndex = 5;
		} else if (day < 24) {
			imageIndex = 6;
		}  else if (day < 28) {
			imageIndex = 7;
		} else {
			imageIndex = 0;
		}
		
		int id = (Integer) moonImageObjects[imageIndex]; 
		ivMoon.setImageResource(id);
	}
	
	private void wakeUp() {
		// The wake-up note is submitted first, and the local state is reset only in its completion
		// callback.
		SubmitNoteProtocol protocol = SubmitNoteProtocol.wakeUp();
		TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
			
			@Override
			public void onComplete(int code, XddException e) {
				// This runs on success and on failure alike; a nonzero code is passed to
				// onException only after the navigation and finish.
				clearData = true;
				DictionaryDao.setSleepStatus(false);
				DictionaryDao.setSleepStartTime(0);
				if (wakeUpActivity != null) {
					Intent i = new Intent(XddApp.context, wakeUpActivity);
					// CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target below
					// this screen and removes the activities above it, instead of stacking a new
					// copy.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					if (wakeUpExtra != null) {
						i.putExtras(wakeUpExtra);
					}
					startActivity(i);
				} 
				finish();
				if (code != 0) {
					onException(code, e, -1);
				}
			}
		});
	}
	
	/**
	 * Loops until cancelled, building the clock and duration strings off the main thread and
	 * posting them to the two TextViews once a second.
	 */
	private class ClockUpdater extends XThread {

		@Override
		public void run() {
			
			while (!isCancelled()) {
				
				final String amPmString;
				final String timeString;
				final String durationString;
				
				Time now = new Time();
				now.setToNow();
				int hour = now.hour;
				
				// Hours 0 through 11 keep their value and get the AM label, and 12 keeps its value
				// with PM. Hours 13-23 become 1-11 with PM.
				if (hour >= 12) {
					amPmString = getString(R.string.sleep_activity_PM);
					if (hour > 12) {
						hour -= 12;
					}
				} else {
					amPmString = getString(R.string.sleep_activity_AM);
				}
				String timeNow = DateUtil.timeToAMPMString(hour, now.minute);
				timeString = String.format(mClockStringFormat, amPmString, timeNow);
				// toMillis gives epoch milliseconds, the same base as startTime, so the difference
				// is the elapsed sleep time.
				durationString = getDurationString(durationFormats, startTime, now.toMillis(false));
				
				// Checking again here stops a cancelled thread from posting one more update after
				// onPause.
				if (isCancelled()) break;
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						tvDurationTime.setText(durationString);
						tvCurrentTime.setText(timeString);
					}
				});
				
				try {
					// The interrupt from stopClock ends this sleep with InterruptedException,
					// which exits the loop.
					sleep(1000);
				} catch (InterruptedException e) {
					LogUtils.d(TAG, "stopped");	
					break;
				}
			}
			
		}
	}
	
}
