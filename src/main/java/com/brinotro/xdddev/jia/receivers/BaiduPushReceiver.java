package com.brinotro.xdddev.jia.receivers;

import android.content.Context;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.entity.PushNotification;
import com.brinotro.xdddev.jia.util.LogUtils;
import com.brinotro.xdddev.jia.util.NotificationUtil;
import com.brinotro.xdddev.jia.util.push.AbstractPushManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the Baidu push service's results to AbstractPushManager, and each message, {"aps": {...}},
 * on as the app's push broadcast (NotificationUtil.sendBroadcast).
 */
public class BaiduPushReceiver extends PushMessageReceiver {

	/**
	 * Binds the channel to the signed-in user on the server.
	 */
	@Override
	public void onBind(Context context, int errorCode, String appid, String userId, String channelId,
			String requestId) {
		LogUtils.i("Push bind " + errorCode + " channel " + channelId);
		AbstractPushManager.setStarted(errorCode == 0);
		if (errorCode == 0) {
			AbstractPushManager.ensureSignIn(channelId, userId, AccountDao.getCurrentUserId(), null);
		}
	}

	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
		LogUtils.i("Push unbind " + errorCode);
		AbstractPushManager.setStarted(false);
	}

	@Override
	public void onSetTags(Context context, int errorCode, List<String> successTags, List<String> failTags,
			String requestId) {
		AbstractPushManager.onTagsSet(successTags);
	}

	@Override
	public void onDelTags(Context context, int errorCode, List<String> successTags, List<String> failTags,
			String requestId) {
		AbstractPushManager.onTagsDeleted(successTags);
	}

	@Override
	public void onMessage(Context context, String message, String customContentString) {
		LogUtils.i("Push message " + message);
		try {
			NotificationUtil.sendBroadcast(PushNotification.fromJSON(new JSONObject(message).optJSONObject("aps")));
		} catch (JSONException e) {
			LogUtils.e("Push message is not JSON: " + message);
		}
	}
}
