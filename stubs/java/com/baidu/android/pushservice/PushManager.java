// Stand-in for Baidu push's PushManager: no push cloud exists in this build. startWork binds a
// locally generated, persisted channel and tells the app's PushMessageReceiver as the push service
// would; the channel's messages come from the app's server (the "xdd.server" setting), which
// queues them at GET push/messages?channelId=..., and are handed to the receiver the same way.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class PushManager {

    private static final String TAG = "PushManager";
    private static final String PREFS = "baidu_pushservice_stand_in";
    private static final String KEY_CHANNEL_ID = "channel_id";
    private static final String KEY_USER_ID = "user_id";
    private static final long RETRY_DELAY = 5000;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static volatile Thread poller;
    private static volatile String pollerChannel;

    /**
     * Binds this device: the app's receiver gets onBind with the channel id and push user id, and
     * the channel's messages are fetched from then on until stopWork.
     */
    public static void startWork(Context context, int loginType, String apiKey) {
        // loginType is unused here, and apiKey comes back to onBind as the app id, where the push
        // service would use both to log in.
        final Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String channelId = prefs.getString(KEY_CHANNEL_ID, null);
        String userId = prefs.getString(KEY_USER_ID, null);
        // The ids are random and kept in shared preferences rather than assigned by the push
        // service, so clearing app data gives this device new ids.
        if (channelId == null || userId == null) {
            SecureRandom random = new SecureRandom();
            channelId = Long.toString(random.nextLong() & Long.MAX_VALUE);
            userId = Long.toString(random.nextLong() & Long.MAX_VALUE);
            prefs.edit().putString(KEY_CHANNEL_ID, channelId).putString(KEY_USER_ID, userId).apply();
        }
        log("startWork: channel " + channelId + ", user " + userId);
        send(app, receive(app, PushMessageReceiver.METHOD_BIND)
                .putExtra(PushMessageReceiver.EXTRA_APP_ID, apiKey)
                .putExtra(PushMessageReceiver.EXTRA_CHANNEL_ID, channelId)
                .putExtra(PushMessageReceiver.EXTRA_USER_ID, userId));
        startPolling(app, channelId);
    }

    /**
     * Unbinding here asks no service and always reports code 0; the stored ids stay, so a later
     * startWork binds the same channel again.
     */
    public static void stopWork(Context context) {
        log("stopWork");
        Thread t = poller;
        poller = null;
        if (t != null) {
            t.interrupt();
        }
        Context app = context.getApplicationContext();
        send(app, receive(app, PushMessageReceiver.METHOD_UNBIND));
    }

    /**
     * Tags are neither stored nor sent anywhere here, and each one is reported as set with code 0,
     * while the push service records them and may report some as failed.
     */
    public static void setTags(Context context, List<String> tags) {
        log("setTags " + tags);
        Context app = context.getApplicationContext();
        send(app, receive(app, PushMessageReceiver.METHOD_SET_TAGS)
                .putStringArrayListExtra(PushMessageReceiver.EXTRA_TAGS, new ArrayList<String>(tags)));
    }

    public static void delTags(Context context, List<String> tags) {
        log("delTags " + tags);
        Context app = context.getApplicationContext();
        send(app, receive(app, PushMessageReceiver.METHOD_DEL_TAGS)
                .putStringArrayListExtra(PushMessageReceiver.EXTRA_TAGS, new ArrayList<String>(tags)));
    }

    private static Intent receive(Context app, String method) {
        return new Intent(PushMessageReceiver.ACTION_RECEIVE).setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_METHOD, method)
                .putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, 0);
    }

    /** Broadcasts on the main thread, as the push service's results arrive. */
    private static void send(final Context app, final Intent intent) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                app.sendBroadcast(intent);
            }
        });
    }

    private static synchronized void startPolling(final Context app, final String channelId) {
        Thread t = poller;
        if (t != null && t.isAlive() && channelId.equals(pollerChannel)) {
            return;
        }
        if (t != null) {
            t.interrupt();
        }
        t = new Thread(new Runnable() {
            @Override
            public void run() {
                poll(app, channelId);
            }
        }, "PushService-" + channelId);
        t.setDaemon(true);
        poller = t;
        pollerChannel = channelId;
        t.start();
    }

    /**
     * Long-polls the server for the channel's messages. What one request brings is delivered even
     * when the poller has been replaced meanwhile, so no message is lost.
     */
    private static void poll(Context app, String channelId) {
        while (poller == Thread.currentThread()) {
            try {
                String url = System.getProperty("xdd.server", "http://127.0.0.1:18080/") + "push/messages?channelId="
                        + URLEncoder.encode(channelId, "UTF-8");
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(5000);
                c.setReadTimeout(60000);
                try {
                    if (c.getResponseCode() != 200) {
                        throw new IOException("HTTP " + c.getResponseCode());
                    }
                    JSONArray messages = new JSONObject(read(c.getInputStream())).optJSONArray("messages");
                    for (int i = 0; messages != null && i < messages.length(); i++) {
                        log("message " + messages.getString(i));
                        send(app, new Intent(PushMessageReceiver.ACTION_MESSAGE).setPackage(app.getPackageName())
                                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, messages.getString(i)));
                    }
                } finally {
                    c.disconnect();
                }
            } catch (IOException | JSONException e) {
                Log.w(TAG, "push channel " + channelId + ": " + e);
                try {
                    Thread.sleep(RETRY_DELAY);
                } catch (InterruptedException stopped) {
                    return;
                }
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static void log(String msg) {
        if (PushSettings.isDebugMode()) {
            Log.d(TAG, msg);
        }
    }
}
