package com.brinotro.xdddev.jia.jobs;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.Screens;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.PushDao;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.AccountProtocol;
import com.brinotro.xdddev.jia.receivers.GuideNotCompletedReceiver;
import com.brinotro.xdddev.jia.services.PublishService;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.activity.ActivityActivity;
import com.brinotro.xdddev.jia.ui.activity.HomeActivity;
import com.brinotro.xdddev.jia.ui.activity.NotificationCenterActivity;
import com.brinotro.xdddev.jia.util.NotificationUtil;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    @After
    public void settle() {
        Screens.settle();
    }

    private static final OkHttpClient HTTP = new OkHttpClient();

    @Test
    public void l1_pushRegistersThenShowsAndOpensAMessage() throws Exception {
        Screens.signedIn("小明妈妈");
        Robolectric.buildActivity(HomeActivity.class).setup();
        firePushAlarm();
        final String me = AccountDao.getCurrentUserId();
        assertTrue(Screens.waitFor(() -> push(me, message(me, "宝宝已入园")) == 200, 10000));

        Notification n = nextNotification();
        assertEquals("宝宝已入园", shadowOf(n).getContentText());
        assertEquals(1, PushDao.countUnread());

        Screens.start(shadowOf(n.contentIntent).getSavedIntent());
        Activity center = Screens.next(5000);
        assertTrue(center instanceof NotificationCenterActivity);
        assertTrue(Screens.texts(center).contains("宝宝已入园"));
        shadowOf((ListView) center.findViewById(R.id.push_list)).performItemClick(0);
        assertEquals(ActivityActivity.class.getName(), app().getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, PushDao.countUnread());
    }

    @Test
    public void l2_networkLossStopsBackgroundWorkAndItsReturnRestartsIt() throws Exception {
        Screens.signedIn("小明爸爸");
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertNotNull(pushAlarm());

        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        Screens.waitFor(() -> true, 0);
        assertNull(pushAlarm());
        assertEquals(PublishService.class.getName(), app().getNextStoppedService().getComponent().getClassName());

        // The next screen opened says that the network is gone; the empty message center says so too.
        ((ViewGroup) home.findViewById(R.id.home_timeline_title)).getChildAt(0).performClick();
        Activity center = Screens.next(5000);
        assertTrue(center instanceof NotificationCenterActivity);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().contains("网络未连接"));
        assertTrue(Screens.texts(center).contains("暂无消息"));

        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        app().clearStartedServices();
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Screens.waitFor(() -> true, 0);
        assertNotNull(pushAlarm());
        assertEquals(PublishService.class.getName(), app().getNextStartedService().getComponent().getClassName());

        // A parent without a kid profile has no guide to finish: the reminder's broadcast shows nothing.
        context().sendBroadcast(new Intent(GuideNotCompletedReceiver.ACTION_GUIDE_NOT_COMPLETED));
        Screens.waitFor(() -> true, 0);
        assertEquals(0, notifications().size());
    }

    @Test
    public void pushForAnotherUserIsDroppedAndSigningOutUnbinds() throws Exception {
        Screens.signedIn("小红妈妈");
        Robolectric.buildActivity(HomeActivity.class).setup();
        firePushAlarm();
        final String me = AccountDao.getCurrentUserId();
        assertTrue(Screens.waitFor(() -> push(me, message("100000", "别人的消息")) == 200, 10000));
        push(me, message(me, "新评论"));
        assertEquals("新评论", shadowOf(nextNotification()).getContentText());
        assertEquals(1, PushDao.countUnread());

        final int[] result = {-1};
        TaskUtil.executeProtocol(AccountProtocol.signOut(), new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, XddException e) {
                result[0] = code;
            }
        });
        Screens.waitFor(() -> result[0] != -1, 10000);
        assertEquals(0, result[0]);
        assertTrue(Screens.waitFor(() -> push(me, message(me, "x")) == 404, 10000));
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The repeating alarm that starts the push service, or null. */
    private static ShadowAlarmManager.ScheduledAlarm pushAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            if (NotificationUtil.INTENT_ACTION_NOTIFICATION_ALARM.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }

    /** Fires the push alarm set at sign-in, as the system does when its time comes. */
    private static void firePushAlarm() {
        alarms().fireAlarm(pushAlarm());
    }

    private static Notification nextNotification() {
        assertTrue(Screens.waitFor(() -> notifications().size() > 0, 10000));
        return notifications().getAllNotifications().get(0);
    }

    /** A push the server sends: a kindergarten check-in notice for the user. */
    private static String message(String user, String alert) {
        return "{\"aps\":{\"notify\":true,\"alert\":\"" + alert + "\",\"payload\":{\"u\":\"" + user
                + "\",\"t\":0,\"a\":\"a1\",\"check\":0}}}";
    }

    /** Has the server push a message to the user; its status (404 while the user is not bound). */
    private static int push(String user, String msg) throws IOException {
        try (Response r = HTTP.newCall(new Request.Builder().url(System.getProperty("xdd.server") + "push/send")
                .post(new FormBody.Builder().add("u", user).add("msg", msg).build()).build()).execute()) {
            return r.code();
        }
    }
}
