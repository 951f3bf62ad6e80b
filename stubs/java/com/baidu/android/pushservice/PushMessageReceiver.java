// Stand-in for Baidu push's PushMessageReceiver: the app subclasses it and registers it in its
// manifest; PushManager's broadcasts (bind, unbind, tags, messages) reach it as these callbacks.
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
    public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";

    static final String EXTRA_METHOD = "method";
    static final String EXTRA_ERROR_CODE = "error_msg";
    static final String EXTRA_CHANNEL_ID = "channel_id";
    static final String EXTRA_USER_ID = "user_id";
    static final String EXTRA_APP_ID = "app_id";
    static final String EXTRA_TAGS = "tags";
    static final String EXTRA_MESSAGE = "message_string";
    static final String EXTRA_CUSTOM_CONTENT = "custom_content";

    static final String METHOD_BIND = "method_bind";
    static final String METHOD_UNBIND = "method_unbind";
    static final String METHOD_SET_TAGS = "method_set_tags";
    static final String METHOD_DEL_TAGS = "method_del_tags";

    public abstract void onBind(Context context, int errorCode, String appid, String userId, String channelId,
            String requestId);

    public abstract void onUnbind(Context context, int errorCode, String requestId);

    public abstract void onSetTags(Context context, int errorCode, List<String> successTags, List<String> failTags,
            String requestId);

    public abstract void onDelTags(Context context, int errorCode, List<String> successTags, List<String> failTags,
            String requestId);

    public abstract void onMessage(Context context, String message, String customContentString);

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (ACTION_MESSAGE.equals(intent.getAction())) {
            onMessage(context, intent.getStringExtra(EXTRA_MESSAGE), intent.getStringExtra(EXTRA_CUSTOM_CONTENT));
            return;
        }
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return;
        }
        String method = intent.getStringExtra(EXTRA_METHOD);
        int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
        List<String> tags = intent.getStringArrayListExtra(EXTRA_TAGS);
        if (tags == null) {
            tags = new ArrayList<String>();
        }
        if (METHOD_BIND.equals(method)) {
            // The request id handed to every callback here is always an empty string, while
            // Baidu's SDK passes the id of the request that produced the result.
            onBind(context, errorCode, intent.getStringExtra(EXTRA_APP_ID), intent.getStringExtra(EXTRA_USER_ID),
                    intent.getStringExtra(EXTRA_CHANNEL_ID), "");
        } else if (METHOD_UNBIND.equals(method)) {
            onUnbind(context, errorCode, "");
        } else if (METHOD_SET_TAGS.equals(method)) {
            // All tags in the broadcast are reported as succeeded and the failed list is always
            // empty, whereas Baidu's SDK lists the tags that failed separately.
            onSetTags(context, errorCode, tags, new ArrayList<String>(), "");
        } else if (METHOD_DEL_TAGS.equals(method)) {
            onDelTags(context, errorCode, tags, new ArrayList<String>(), "");
        }
    }
}
