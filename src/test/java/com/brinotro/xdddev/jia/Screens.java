package com.brinotro.xdddev.jia;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.AccountProtocol;
import com.brinotro.xdddev.jia.task.util.TaskUtil;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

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

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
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

    /** Hands the result that a finished screen set back to the screen that started it for one. */
    public static void returnResult(Activity child, Activity parent) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The texts that a view shows, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<String>();
        collect(root, out);
        return out;
    }
}
