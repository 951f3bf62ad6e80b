/*
 * Handles two broadcasts. A received push notification goes to background notification handling
 * unless it equals the push handled just before it. An alarm broadcast starts the push manager.
 */
package com.brinotro.xdddev.jia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinotro.xdddev.jia.entity.PushNotification;
import com.brinotro.xdddev.jia.util.LogUtils;
import com.brinotro.xdddev.jia.util.NotificationUtil;
import com.brinotro.xdddev.jia.util.push.AbstractPushManager;

public class DefaultPushReceiver extends BroadcastReceiver {

	/**
	 * Static, so it is shared by every receiver instance. A push delivered twice in a row is
	 * handled once, with PushNotification.equals deciding the match.
	 */
	private static PushNotification lastPush;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (NotificationUtil.INTENT_ACTION_NOTIFICATION_RECEIVED.equals(action)) {
			if (getAbortBroadcast()) {
				return;
			}
			PushNotification push = (PushNotification)intent.getSerializableExtra(NotificationUtil.EXTRA_ACTION_NOTIFICATION_RECEIVED);
			if (push != null && !push.equals(lastPush)) {
				NotificationUtil.onBackgroundNotification(push);
				lastPush = push;
			}
		}
		else if (NotificationUtil.INTENT_ACTION_NOTIFICATION_ALARM.equals(action)) {
			LogUtils.i("Prepare to start PushManager.");
			AbstractPushManager.start();
		}
	}

}
