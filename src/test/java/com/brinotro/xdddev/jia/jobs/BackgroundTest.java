/*
 * Robolectric tests of the app's background work. They cover push messages that become
 * notifications and open the message center, a network loss and return that stop and restart the
 * push alarm and the publish service, and pushes addressed to another account or arriving after
 * sign-out. Each test signs in through Screens and opens HomeActivity before checking background
 * state. Other accounts act on the server through Screens.api. Checks read Robolectric shadows of
 * the alarm, notification, connectivity and application objects through the small helpers at the
 * end.
 */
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    @After
    public void settle() {
        // Runs after every test, whatever its result, because all tests share the one Screens
        // helper.
        Screens.settle();
    }

    @Test
    public void l1_pushRegistersThenShowsAndOpensAMessage() throws Exception {
        // The seeded mom of 小明 (class 300001); the teacher's check-in of 小明 reaches her as a push.
        Screens.signIn("13700000001", "secret123");
        // Credentials of the seeded teacher, handed to Screens.api so the check-in is sent as that
        // account.
        String[] teacher = Screens.seeded("13700000002");
        // Home is opened before receivePushes is asserted; the test expects the push registration
        // once home is up.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(Screens.receivePushes());
        // The check-in posted here produces the push that nextNotification waits for.
        Screens.api(teacher, "POST", "s/kids/300002/dailychecks", "checkIn", "1");

        // Waits up to 10 s and takes the first notification posted.
        Notification n = nextNotification();
        assertEquals("小明已入园", shadowOf(n).getContentText());
        // The push is stored as exactly one unread message before anything opens it.
        assertEquals(1, PushDao.countUnread());

        // Starts the intent saved in the notification's PendingIntent, as a tap on the
        // notification would.
        Screens.start(shadowOf(n.contentIntent).getSavedIntent());
        Activity center = Screens.next(5000);
        assertTrue(center instanceof NotificationCenterActivity);
        assertTrue(Screens.texts(center).contains("小明已入园"));
        // A click on row 0 must both open ActivityActivity and mark the stored push read, so the
        // unread count drops from 1 to 0.
        shadowOf((ListView) center.findViewById(R.id.push_list)).performItemClick(0);
        assertEquals(ActivityActivity.class.getName(), app().getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, PushDao.countUnread());
    }

    @Test
    public void l2_networkLossStopsBackgroundWorkAndItsReturnRestartsIt() throws Exception {
        Screens.signedIn("小明爸爸");
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Baseline: a signed-in home has the repeating push alarm. The network loss below must
        // remove it.
        assertNotNull(pushAlarm());

        // The shadow's active network is cleared as well as the broadcast sent. Code that asks the
        // connectivity manager on receipt then also sees no network.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        // Used only to step between the broadcast and the checks: the condition holds at once and
        // the timeout is zero.
        Screens.waitFor(() -> true, 0);
        assertNull(pushAlarm());
        // The oldest stop recorded since the test began must be PublishService's.
        assertEquals(PublishService.class.getName(), app().getNextStoppedService().getComponent().getClassName());

        // The next screen opened says that the network is gone; the empty message center says so too.
        ((ViewGroup) home.findViewById(R.id.home_timeline_title)).getChildAt(0).performClick();
        Activity center = Screens.next(5000);
        assertTrue(center instanceof NotificationCenterActivity);
        // The latest alert dialog at this point must be the no-network one that appeared as the
        // center opened.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().contains("网络未连接"));
        assertTrue(Screens.texts(center).contains("暂无消息"));

        // A connected Wi-Fi network is set before the broadcast. This broadcast has no
        // no-connectivity extra, so the receiver sees the network back.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        // Clears earlier starts from setup, so getNextStartedService below returns the start
        // caused by the reconnect.
        app().clearStartedServices();
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Screens.waitFor(() -> true, 0);
        assertNotNull(pushAlarm());
        assertEquals(PublishService.class.getName(), app().getNextStartedService().getComponent().getClassName());

        // A parent without a kid profile has no guide to finish: the reminder's broadcast shows nothing.
        context().sendBroadcast(new Intent(GuideNotCompletedReceiver.ACTION_GUIDE_NOT_COMPLETED));
        Screens.waitFor(() -> true, 0);
        // Zero notifications shown, counting any left from earlier steps of this test.
        assertEquals(0, notifications().size());
    }

    @Test
    public void pushForAnotherUserIsDroppedAndSigningOutUnbinds() throws Exception {
        Screens.signedIn("小红妈妈");
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(Screens.receivePushes());
        // The first account's id. Its push binding stays after the second account signs in.
        String before = AccountDao.getCurrentUserId();
        // Another account signs in on the phone without signing the first out, whose binding stays.
        Screens.signedIn("小红爸爸");
        assertTrue(Screens.receivePushes());
        String me = AccountDao.getCurrentUserId();
        // A third account that is never signed in on the phone.
        String[] friend = Screens.otherUser("豆豆");
        // This request goes to the first account, not the signed-in one. The unread count of 1
        // below shows that only the message to the signed-in account was kept.
        Screens.api(friend, "POST", "s/connection/" + before);
        Screens.api(friend, "POST", "s/user/" + me + "/entry", "type", "1", "content", "你好");
        assertTrue(Screens.waitFor(() -> "豆豆：你好".equals(shown()), 10000));
        assertEquals(1, PushDao.countUnread());

        // A one-element array, because the anonymous completion can only write through an
        // effectively final local; -1 means no result yet.
        final int[] result = {-1};
        TaskUtil.executeProtocol(AccountProtocol.signOut(), new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, XddException e) {
                result[0] = code;
            }
        });
        Screens.waitFor(() -> result[0] != -1, 10000);
        // Code 0 is taken as a successful sign-out.
        assertEquals(0, result[0]);
        Screens.api(friend, "POST", "s/user/" + me + "/entry", "type", "1", "content", "还在吗");
        // assertFalse relies on waitFor returning false once its 3 s pass without the text
        // appearing.
        assertFalse(Screens.waitFor(() -> "豆豆：还在吗".equals(shown()), 3000));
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
        // Matches on the action of the intent saved in each alarm's PendingIntent; the first match
        // is returned.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            if (NotificationUtil.INTENT_ACTION_NOTIFICATION_ALARM.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }

    private static Notification nextNotification() {
        assertTrue(Screens.waitFor(() -> notifications().size() > 0, 10000));
        return notifications().getAllNotifications().get(0);
    }

    /** The text of the push notification shown, or null. */
    private static String shown() {
        // String.valueOf turns a null content text into "null", which never equals an expected
        // message.
        return notifications().size() == 0 ? null : String.valueOf(shadowOf(notifications().getAllNotifications().get(0)).getContentText());
    }
}
