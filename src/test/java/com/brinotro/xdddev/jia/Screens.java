package com.brinotro.xdddev.jia;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.AbsListView;
import android.widget.TextView;

import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.AccountProtocol;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.util.NotificationUtil;
import com.brinotro.xdddev.jia.util.push.AbstractPushManager;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as the host does: runs the main looper while the server answers, and starts
 * the activities that the app asks for.
 */
public class Screens {

    /** Runs the main looper, moving its clock on, until the condition holds. */
    public static boolean waitFor(Callable<Boolean> condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                if (condition.call()) {
                    return true;
                }
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lets the app's running tasks end and their results land on the main thread, then takes every
     * screen down as the system does, so that nothing of one test reaches the screens of the next.
     */
    public static void settle() {
        // A channel left bound would bring the pushes of the next test's events to this test's app.
        if (AbstractPushManager.isStarted()) {
            AbstractPushManager.stop();
        }
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    if (t instanceof TaskUtil.TaskThread && t.isAlive()) {
                        return false;
                    }
                }
                return shadowOf(Looper.getMainLooper()).isIdle();
            }
        }, 10000);
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
        for (Stage stage : Stage.values()) {
            for (Activity a : monitor.getActivitiesInStage(stage)) {
                try {
                    if (stage == Stage.RESUMED) {
                        host.callActivityOnPause(a);
                    }
                    if (stage == Stage.RESUMED || stage == Stage.PAUSED || stage == Stage.STARTED || stage == Stage.RESTARTED) {
                        host.callActivityOnStop(a);
                    }
                    if (stage != Stage.DESTROYED && stage != Stage.PRE_ON_CREATE) {
                        host.callActivityOnDestroy(a);
                    }
                } catch (RuntimeException e) {
                    System.out.println("Taking down " + a + " failed: " + e);
                }
            }
        }
    }

    /**
     * Fires the push alarm set at sign-in, as the system does when its time comes, and waits until
     * the push service has bound its channel to the signed-in user on the server; false if it did not.
     */
    public static boolean receivePushes() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (NotificationUtil.INTENT_ACTION_NOTIFICATION_ALARM.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                alarms.fireAlarm(a);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    if (t.getClass().getName().endsWith("$EnsureSignInThread") && t.isAlive()) {
                        return false;
                    }
                }
                return true;
            }
        }, 10000);
    }

    /** Home's discovery tab: taps the entry at this position of one of its grids and starts what it opens. */
    public static Activity discoveryEntry(final Activity home, final int grid, int position) {
        home.findViewById(R.id.home_tab_discovery).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return home.findViewById(grid) != null;
            }
        }, 5000);
        ((GridView) home.findViewById(grid)).performItemClick(null, position, position);
        return next(5000);
    }

    /** Waits for the next activity that the app starts, and starts it. */
    public static Activity next(long timeoutMs) {
        final Intent[] started = new Intent[1];
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        if (!waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = app.getNextStartedActivity();
                return started[0] != null;
            }
        }, timeoutMs)) {
            return null;
        }
        return start(started[0]);
    }

    /** Starts the screen with a copy of the intent, as a device hands each screen its extras through a parcel. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        try {
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The last verification code that the server's SMS stand-in sent to this mobile, from its
     * outbox file.
     */
    public static String smsCode(final String mobile) {
        final String[] code = new String[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws IOException {
                for (String line : Files.readAllLines(Paths.get(System.getProperty("xdd.sms")), StandardCharsets.UTF_8)) {
                    if (line.startsWith(mobile + " ")) {
                        code[0] = line.substring(mobile.length() + 1).trim();
                    }
                }
                return code[0] != null;
            }
        }, 5000);
        return code[0];
    }

    /** A mobile number no other test has used in this server's life. */
    public static String newMobile() {
        return "139" + String.format("%08d", (System.nanoTime() / 1000) % 100000000L);
    }

    /**
     * Registers an account on the server the way the app's registration does (a code, then the
     * user), for tests whose job starts signed in.
     */
    public static void register(String mobile, String password, String nickname) throws IOException {
        OkHttpClient client = new OkHttpClient();
        String host = System.getProperty("xdd.server");
        client.newCall(new Request.Builder().url(host + "register/user/vcode")
                .post(new FormBody.Builder().add("mobile", mobile).build()).build()).execute().close();
        Response r = client.newCall(new Request.Builder().url(host + "register/user").header("X-Kmx-Appname", "jia")
                .post(new FormBody.Builder().add("nickname", nickname).add("userType", "mom").add("mobile", mobile)
                        .add("vcode", smsCode(mobile)).add("password", password).add("gender", "female").build())
                .build()).execute();
        if (!r.isSuccessful()) {
            throw new IOException("register " + r.code() + " " + r.body().string());
        }
        r.close();
    }

    /** Signs in through the app's own protocol, as the sign-in screen does. */
    public static void signIn(String name, String password) {
        final int[] result = {-1};
        TaskUtil.executeProtocol(AccountProtocol.signIn(name, password), new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, XddException e) {
                result[0] = code;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != -1;
            }
        }, 10000);
        if (result[0] != 0) {
            throw new IllegalStateException("sign-in failed: " + result[0]);
        }
    }

    /** A new account, signed in. Returns its mobile. */
    public static String signedIn(String nickname) throws IOException {
        String mobile = newMobile();
        register(mobile, "secret123", nickname);
        signIn(mobile, "secret123");
        return mobile;
    }

    /** The texts that a screen shows, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Clicks the first shown view under root whose text is the given one; false when there is none. */
    public static boolean clickText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            View v = root;
            while (!v.isClickable() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            v.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return true;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (clickText(g.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The content of the dialog shown last. */
    public static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Types into the text field of the alert dialog shown last and confirms it. */
    public static void typeInDialog(String text) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        List<View> fields = new ArrayList<View>();
        collectEditTexts(d.getWindow().getDecorView(), fields);
        ((EditText) fields.get(0)).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collectEditTexts(View v, List<View> out) {
        if (v instanceof EditText) {
            out.add(v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectEditTexts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Waits for a screen started for result to finish, and hands its result to the screen that started it. */
    public static void returnResult(Activity parent, final Activity child) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return child.isFinishing();
            }
        }, 10000);
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /**
     * Creates one of the app's services the way the system does when a screen binds to it, so
     * that bindService connects the screen to it. Returns the service.
     */
    public static <T extends android.app.Service> T bindable(Class<T> service) {
        T s = Robolectric.buildService(service).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(RuntimeEnvironment.getApplication(), service), s.onBind(null));
        return s;
    }

    /** The first shown TextView of the screen whose text is the given one, or null. */
    public static TextView withText(Activity activity, String text) {
        return withText(activity.getWindow().getDecorView(), text);
    }

    private static TextView withText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The body of an authenticated GET on the server, as the signed-in account. */
    public static String get(String path) throws IOException {
        return call("GET", path);
    }

    /** The body of an authenticated request without content (GET, DELETE) as the signed-in account. */
    public static String call(String method, String path) throws IOException {
        Request.Builder b = new Request.Builder().url(System.getProperty("xdd.server") + path).method(method, null);
        String auth = com.brinotro.xdddev.jia.dao.AccountDao.getAuthHeader();
        if (auth != null) {
            b.header("Authorization", auth);
        }
        try (Response r = new OkHttpClient().newCall(b.build()).execute()) {
            return r.body().string();
        }
    }

    /** Clicks the right button of a TitleActionBar (its second child). */
    public static void clickTitleRight(Activity activity, int barId) {
        ((ViewGroup) activity.findViewById(barId)).getChildAt(1).performClick();
    }

    /** Another account on the server, signed in over HTTP: {userId, token}, for a job's setup. */
    public static String[] otherUser(String nickname) throws IOException {
        String mobile = newMobile();
        register(mobile, "secret123", nickname);
        return seeded(mobile);
    }

    /** Calls the server as the user ({userId, token}) with form fields name, value, ...; returns the body. */
    public static String api(String[] user, String method, String path, String... fields) throws IOException {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i + 1 < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        Response r = new OkHttpClient().newCall(new Request.Builder().url(System.getProperty("xdd.server") + path)
                .header("Authorization", okhttp3.Credentials.basic(user[0], user[1]))
                .method(method, method.equals("GET") ? null : form.build()).build()).execute();
        String body = r.body().string();
        if (!r.isSuccessful()) {
            throw new IOException(method + " " + path + " " + r.code() + " " + body);
        }
        return body;
    }

    /** Clicks the shown view whose text is this, or the nearest clickable view holding it. */
    public static void clickText(Activity activity, String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("no view shows " + text + " in " + texts(activity));
        }
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** Clicks the view that shows this text, or the nearest view around it that handles clicks. */
    public static void click(Activity activity, String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("no view shows " + text);
        }
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** The status of a form POST to the server as the app sends it (fields as name, value, ...). */
    public static int post(String path, String... fields) throws IOException {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i + 1 < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        Request r = new Request.Builder().url(System.getProperty("xdd.server") + path).header("X-Kmx-Appname", "jia")
                .post(form.build()).build();
        try (Response response = new OkHttpClient().newCall(r).execute()) {
            return response.code();
        }
    }

    /**
     * Sends a request to the server as the signed-in account, for input a test makes the way
     * another device would (an upload, a check-in); returns the answer's body.
     */
    public static String call(String method, String path, okhttp3.RequestBody body) throws IOException {
        Response r = new OkHttpClient().newCall(new Request.Builder().url(System.getProperty("xdd.server") + path)
                .header("Authorization", com.brinotro.xdddev.jia.dao.AccountDao.getAuthHeader()).method(method, body).build()).execute();
        try {
            if (!r.isSuccessful()) {
                throw new IOException(method + " " + path + " " + r.code() + " " + r.body().string());
            }
            return r.body().string();
        } finally {
            r.close();
        }
    }

    /** The next activity the app asked for, not started; null when none came in time. */
    public static Intent nextIntent(long timeoutMs) {
        final Intent[] started = new Intent[1];
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = app.getNextStartedActivity();
                return started[0] != null;
            }
        }, timeoutMs);
        return started[0];
    }

    /**
     * Answers, as the user of that screen would, the screen the app has just started for a
     * result: the parent gets data back with RESULT_OK. The started screen itself is not run.
     */
    public static void answer(Activity parent, Class<? extends Activity> screen, Intent data) {
        Intent asked = nextIntent(5000);
        if (asked == null || !asked.getComponent().getClassName().equals(screen.getName())) {
            throw new AssertionError("expected " + screen.getSimpleName() + " to be started, got " + asked);
        }
        shadowOf(parent).receiveResult(asked, Activity.RESULT_OK, data);
    }

    /** The texts that a view shows, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<String>();
        collect(root, out);
        return out;
    }

    /** Scrolls a list to its top, pulls it down and lets go, as a finger does to refresh or load older rows. */
    public static void pullDown(final AbsListView list) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                list.scrollListBy(-list.getHeight());
                return list.getFirstVisiblePosition() == 0;
            }
        }, 5000);
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 10, 500, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10, 500, 0));
    }

    /**
     * Goes back from a finished screen to the one that started it for a result, as the system
     * does: the caller gets the result, then resumes.
     */
    public static void returnTo(Activity caller, Activity finished) {
        ShadowActivity done = shadowOf(finished);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(caller);
        shadowOf(caller).receiveResult(finished.getIntent(), done.getResultCode(), done.getResultIntent());
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(caller);
    }

    /** A seeded or registered account (password secret123) signed in over HTTP: {userId, token}. */
    public static String[] seeded(String mobile) throws IOException {
        Response r = new OkHttpClient().newCall(new Request.Builder().url(System.getProperty("xdd.server") + "signin")
                .post(new FormBody.Builder().add("loginName", mobile).add("passwd", "secret123").build()).build()).execute();
        com.google.gson.JsonObject d = com.google.gson.JsonParser.parseString(r.body().string()).getAsJsonObject()
                .getAsJsonObject("data");
        return new String[] { d.get("userId").getAsString(), d.get("token").getAsString() };
    }

    /** The view with this id that the user sees: the pages of hidden tabs keep their own. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T shown(Activity activity, int id) {
        List<View> found = new ArrayList<>();
        find(activity.getWindow().getDecorView(), id, found);
        return found.isEmpty() ? null : (T) found.get(0);
    }

    private static void find(View v, int id, List<View> found) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v.getId() == id) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                find(((ViewGroup) v).getChildAt(i), id, found);
            }
        }
    }
}
