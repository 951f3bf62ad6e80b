/*
 * Builds and posts the app's status-bar notifications through one shared NotificationManager:
 * upload progress for shared notes, incoming push messages, a family-reading audio notifier, a
 * reminder for an unfinished guide and a low-storage warning. The push, sharing, guide and storage
 * notifications each use their own resource id, so each cancel method removes only its own kind. A
 * push is stored through PushDao before it is posted, so the title can show the unread count.
 * sendBroadcast and getIntentFilter pass the same PushNotification to in-app receivers in priority
 * order. Every static field reads XddApp.context when the class loads, so that context must be set
 * before the class is first used.
 */
package com.brinotro.xdddev.jia.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.DictionaryDao;
import com.brinotro.xdddev.jia.dao.PushDao;
import com.brinotro.xdddev.jia.entity.PushNotification;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.ProfileProtocol;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.RootActivity;
import com.brinotro.xdddev.jia.ui.activity.FamilyReadingPlayerActivity;
import com.brinotro.xdddev.jia.ui.activity.GuideFirstSignInActivity;
import com.brinotro.xdddev.jia.ui.activity.NotificationCenterActivity;
import com.brinotro.xdddev.jia.ui.activity.StorageCleanerDialogActivity;

public class NotificationUtil {

    private static final int NOTIFY_ICON_ID = R.drawable.ic_notify;

	private static final int NOTIFICATION_ID = R.id.push_notification;

	private static final NotificationManager mNotiMgr = (NotificationManager) XddApp.context.getSystemService(Context.NOTIFICATION_SERVICE);

	private static final String UNKNOWN_MSG_TYPE = XddApp.context.getString(R.string.push_unknown_type);

	private static final String UNKNOWN_MSG_TITLE = XddApp.context.getString(R.string.push_unknown_notification_title);

	public static final String INTENT_ACTION_NOTIFICATION_RECEIVED = SystemUtil.getPackageName() + ".util.NotificationUtil.INTENT_ACTION_NOTIFICATION_RECEIVED";

    public static final String INTENT_ACTION_NOTIFICATION_ALARM = SystemUtil.getPackageName() + ".util.NotificationUtil.INTENT_ACTION_NOTIFICATION_ALARM";

	public static final String EXTRA_ACTION_NOTIFICATION_RECEIVED = SystemUtil.getPackageName() + ".extra.push_notification";

	public static final int RECEIVER_PRIORITY_UI = XddApp.context.getResources().getInteger(R.integer.push_receiver_priority_ui);

    public static final int AUDIO_NOTIFIER_ID = R.id.noti_audio_player;

	private static final String TICKER_FORMAT = XddApp.context.getString(R.string.push_notification_ticker_format);

	private static final String TICKERS_FORMAT = XddApp.context.getString(R.string.push_notification_tickers_format);

	/**
	 * Minimum gap in milliseconds between two push notifications that play the default sound;
	 * onBackgroundNotification checks it.
	 */
	private static final long MIN_PUSH_SOUND_INTERVAL = 5000l;

	/**
	 * Time of the last push that played a sound, not of the last push received. It starts at 0, so
	 * the first push after launch can play a sound.
	 */
	private static long gLastPushTimestamp = 0l;


	public static final int NOTIFY_SHARING_NOTES = R.id.noti_sharing_notes;
	/**
	 * Step values accepted by onNotifySharingNote. Only steps 1 to 4 post anything;
	 * STEP_NOTIFY_SHARING_NETWORK_FAILURE reaches the default branch and returns.
	 */
	public static final int STEP_NOTIFY_SHARING_START = 1;
	public static final int STEP_NOTIFY_SHARING_SUCCESS = 2;
	public static final int STEP_NOTIFY_SHARING_FAILURE = 3;
	public static final int STEP_NOTIFY_SHARING_PAUSED = 4;
	public static final int STEP_NOTIFY_SHARING_NETWORK_FAILURE = 5;

	/**
	 * 分享日记状态栏通知
	 * @param step one of the STEP_NOTIFY_SHARING_* values
	 */
	@SuppressWarnings("deprecation")
	public static void onNotifySharingNote(int step) {
		int labelId = 0;
		switch(step) {
		case STEP_NOTIFY_SHARING_START:
			labelId = R.string.uploading_moment;
			break;
		case STEP_NOTIFY_SHARING_SUCCESS:
			labelId = R.string.uploading_moment_success;
			break;
		case STEP_NOTIFY_SHARING_FAILURE:
			labelId = R.string.uploading_moment_fail;
			break;
		case STEP_NOTIFY_SHARING_PAUSED:
			labelId = R.string.uploading_moment_pause;
			break;
		default:
			return;
		}

		String ringtone = XddApp.context.getResources().getString(labelId);
		Notification notification = new Notification(NOTIFY_ICON_ID, ringtone, System.currentTimeMillis());

		// The start step stays pinned until a later step arrives. Every later step first cancels
		// the pinned entry, then posts a dismissible one under the same id.
		if( step == STEP_NOTIFY_SHARING_START ) {
			notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
		}else {
			mNotiMgr.cancel(NOTIFY_SHARING_NOTES);
		}

		// The content intent names no component, so the PendingIntent carries no target activity.
		Intent intent = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(XddApp.context, 0, intent, 0);


		Notification.Builder builder = new Notification.Builder(XddApp.context);
		builder.setContentTitle(XddApp.context.getString(R.string.app_name));
		builder.setContentText(ringtone);
		builder.setContentIntent(contentIntent);
		builder.setSmallIcon(R.drawable.ic_launcher);
		// The start step is ongoing and cannot be swiped away. Success, failure and pause are not
		// ongoing and dismiss when tapped.
		builder.setAutoCancel(step != STEP_NOTIFY_SHARING_START);
		builder.setOngoing(step == STEP_NOTIFY_SHARING_START);
		notification = builder.getNotification();
		if( step == STEP_NOTIFY_SHARING_START ) {
			// getNotification returns a new object, so the no-clear and ongoing flags set earlier
			// are lost and must be applied again here.
			notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
		}
		mNotiMgr.notify(NOTIFY_SHARING_NOTES,
				notification);
	}

	/**
	 * Turns a received push into a status-bar notification. A null push is ignored. Type 100 only
	 * refreshes the profile in the background and posts nothing. Type 12 or higher shows the
	 * unknown-type text instead of the alert and also starts an update check. Lower types show
	 * push.alert.
	 */
	public static void onBackgroundNotification(PushNotification push) {
		if( push == null ) {
			return;
		}
		int type = push.type;
		if( type == 100 ) {
			LogUtils.d("Tag upgraded.");
			TaskUtil.executeProtocol(ProfileProtocol.getFetchProtocol(),
					new TaskUtil.ProtocolCompletion() {

						@Override
						public void onComplete(int errorcode, XddException error) {
						}
			});
			return;
		}

		boolean isRecent = false;
		if( 12 <= type ) {
			isRecent = true;
		}

		String alert = null;
		PendingIntent pi = null;

		if( isRecent ) {
			LogUtils.d(NotificationUtil.class.getSimpleName(),"Unknown type");
			alert = " ("+UNKNOWN_MSG_TYPE+")";
			UmengUpdateUtil.update(XddApp.context, true, 3000l);
		} else {
		    alert = push.alert;
		}
		// With request code 0 and FLAG_UPDATE_CURRENT, one PendingIntent is reused and its extras
		// are refreshed, so a tap always carries the latest intent.
		pi = PendingIntent.getActivity(XddApp.context, 0, getContentIntent(push), PendingIntent.FLAG_UPDATE_CURRENT);

		final long curTimeStamp = System.currentTimeMillis();
		NotificationCompat.Builder builder = getNotificationBuilderWithIcon(XddApp.context);
		// Sound plays only when it is enabled and more than 5000 ms have passed since the last
		// push that sounded. For example, if a push sounded at T, a push at T+3000 stays silent
		// and a push at T+6000 sounds again. Lights are requested in both branches.
		if( curTimeStamp - gLastPushTimestamp > MIN_PUSH_SOUND_INTERVAL && DictionaryDao.getNotifySoundEnabled() ) {
			builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
			gLastPushTimestamp = curTimeStamp;
		} else {
			builder.setDefaults(Notification.DEFAULT_LIGHTS);
		}

        // The push is stored before counting, so the new one is included. A count of exactly 1
        // uses the singular ticker format; any other count, including 0, uses the plural one.
        PushDao.insert(push);
        int unreadCount = PushDao.countUnread();
        String title = String.format(unreadCount == 1 ? TICKER_FORMAT : TICKERS_FORMAT, unreadCount);

		Notification noti = builder.setContentText(alert)
		        .setOngoing(false).setAutoCancel(true).setContentIntent(pi)
		        .setContentTitle(title).setContentText(alert).build();

		if(noti != null) {
			// All pushes share NOTIFICATION_ID, so each new push replaces the previous
			// notification instead of adding another.
			mNotiMgr.notify(NOTIFICATION_ID, noti);
		}
	}

	// Opens the notification center through RootActivity
    private static Intent getContentIntent(PushNotification push){
        // The inner intent travels as the activity extra of the RootActivity intent, together with
        // a true notify flag. showGuideNotCompletedNotification uses the same two keys.
        Intent nectivity = new Intent(XddApp.context,NotificationCenterActivity.class);
        nectivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        Intent gotoAct = new Intent(XddApp.context,RootActivity.class);
        gotoAct.putExtra("com.brinotro.xdddev.jia.activity", nectivity);
        gotoAct.putExtra("com.brinotro.xdddev.jia.notify", true);
        gotoAct.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		return gotoAct;
    }


    /**
     * Cancels the one shared push notification whatever type is passed. cancelAll calls this, so
     * sharing, guide, storage and audio notifications stay in place.
     */
    public static void clearNotification(final int type) {
		mNotiMgr.cancel(NOTIFICATION_ID);
	}

	public static void cancel(final int id) {
		mNotiMgr.cancel(id);
	}

	public static void cancelAll() {
		clearNotification(0);
	}

	public static void getPush() {
		XddApp.startPushAlarm();
	}

	public static void sendBroadcast(final PushNotification push) {
		if (push != null) {
			Intent intent = new Intent(INTENT_ACTION_NOTIFICATION_RECEIVED);
			intent.putExtra(EXTRA_ACTION_NOTIFICATION_RECEIVED, push);
			intent.setPackage(SystemUtil.getPackageName());
			// An ordered broadcast reaches receivers in filter-priority order (see getIntentFilter
			// and RECEIVER_PRIORITY_UI), and any receiver can abort it for those after. The
			// package set on the intent limits it to this app's own receivers.
			XddApp.context.sendOrderedBroadcast(intent, null);
		}
	}


	/**
	 * Pair this with sendBroadcast. The priority, for example RECEIVER_PRIORITY_UI, sets where a
	 * receiver falls in the ordered delivery.
	 */
	public static IntentFilter getIntentFilter(int priority) {
		IntentFilter filter = new IntentFilter(INTENT_ACTION_NOTIFICATION_RECEIVED);
		filter.setPriority(priority);
		return filter;
	}

    /**
     * Builds an ongoing family-reading notification but does not post it; the caller does that. A
     * tap brings FamilyReadingPlayerActivity to the front and reuses an existing instance.
     * cancelAudioNotifier removes it only if it was posted under AUDIO_NOTIFIER_ID.
     */
    public static Notification getAudioNotifier(Context ctx, String name) {
        String tickerText = ctx.getString(R.string.family_reading_notification_text_format, name);
        Intent intent = new Intent(ctx, FamilyReadingPlayerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notifierBuilder = getNotificationBuilderWithIcon(ctx);
        return notifierBuilder.setTicker(tickerText)
                    .setContentTitle(name)
                    .setContentText(tickerText)
                    .setOngoing(true)
                    .setContentIntent(pi)
                    .build();
    }

    public static void cancelAudioNotifier() {
        mNotiMgr.cancel(AUDIO_NOTIFIER_ID);
    }

    public static void updateAudioNotifier(String label) {
    }

    /**
     * Posts a dismissible reminder; a tap opens GuideFirstSignInActivity through RootActivity. The
     * notification id doubles as the PendingIntent request code, which keeps this PendingIntent
     * apart from the push one that uses code 0.
     */
    public static void showGuideNotCompletedNotification() {
        Intent guide = new Intent(XddApp.context, GuideFirstSignInActivity.class);
        Intent gotoAct = new Intent(XddApp.context, RootActivity.class);
        gotoAct.putExtra("com.brinotro.xdddev.jia.activity", guide);
        gotoAct.putExtra("com.brinotro.xdddev.jia.notify", true);
        PendingIntent pi = PendingIntent.getActivity(XddApp.context, R.id.noti_guide_not_completed, gotoAct, PendingIntent.FLAG_UPDATE_CURRENT);
        String text = XddApp.context.getString(R.string.first_signin_title_update_kid);
        mNotiMgr.notify(R.id.noti_guide_not_completed, getNotificationBuilderWithIcon(XddApp.context).setTicker(text)
                .setContentTitle(XddApp.context.getString(R.string.app_name)).setContentText(text)
                .setAutoCancel(true).setContentIntent(pi).build());
    }

    public static void cancelGuideNotification() {
        mNotiMgr.cancel(R.id.noti_guide_not_completed);
    }

    public static void showStorageRunningLowNotification() {
        // This is 0 when no manual clean was recorded, and 0 always counts as more than two days
        // ago.
        final long lastClearTime = XddApp.preferences.getLong("com.brinotro.xdddev.cache_clean_manual_time", 0l);
        String noticeMsg;
        Intent cleanIntent = new Intent();
        // 172800000 ms is two days. If the last clean was longer ago, a tap opens the cleaner
        // dialog. If it was more recent, the intent stays empty and the text says storage is still
        // nearly full after cleaning.
        if( ( System.currentTimeMillis() - lastClearTime ) > 172800000L ) {
            cleanIntent.setClass(XddApp.context, StorageCleanerDialogActivity.class);
            cleanIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            noticeMsg = XddApp.context.getString(R.string.storage_nearly_full_desc);
        } else {
            noticeMsg = XddApp.context.getString(R.string.storage_cleaned_still_nealy_full);
        }
        PendingIntent pi = PendingIntent.getActivity(XddApp.context, 0, cleanIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = getNotificationBuilderWithIcon(XddApp.context);
        // setDefaults(0) posts the warning with no sound, vibration or lights.
        builder.setTicker(noticeMsg).setContentTitle(XddApp.context.getString(R.string.storage_nearly_full_title))
            .setContentText(noticeMsg).setAutoCancel(true).setContentIntent(pi)
            .setDefaults(0);
        Notification noti = builder.build();
        if(noti != null) {
            mNotiMgr.notify(R.id.noti_storage_running_low, noti);
        }
    }

    public static void cancelStorageRunningLowNotification() {
        mNotiMgr.cancel(R.id.noti_storage_running_low);
    }

    /**
     * This builder has been set Icon
     */
    private static NotificationCompat.Builder getNotificationBuilderWithIcon(Context ctx) {
        // Above API level 10, the launcher image is decoded and scaled to a 48 dp square for the
        // large icon. If decoding or scaling gives no usable bitmap, the large icon is left unset.
        // The small icon is always ic_notify.
        NotificationCompat.Builder  builder = new  NotificationCompat.Builder(ctx);
        if( SystemUtil.getAPILevel() > 10 ) {
            final int icon_size = ViewUtils.dipToPx(ctx, 48f);
            Bitmap icon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_launcher);
            if( icon != null && !icon.isRecycled()) {
                icon = ImageUtil.resizeImage(icon,
                        icon_size, icon_size).getBitmap();
                if( icon != null && !icon.isRecycled()) {
                    builder.setLargeIcon(icon);
                }
            }
        }

        return builder.setSmallIcon(R.drawable.ic_notify);
    }

}
