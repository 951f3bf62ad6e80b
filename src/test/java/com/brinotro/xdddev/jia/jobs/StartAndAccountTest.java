package com.brinotro.xdddev.jia.jobs;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.Screens;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.DictionaryDao;
import com.brinotro.xdddev.jia.ui.RootActivity;
import com.brinotro.xdddev.jia.ui.activity.HomeActivity;
import com.brinotro.xdddev.jia.ui.activity.IntroductionActivity;
import com.brinotro.xdddev.jia.ui.activity.SignInActivity;
import com.brinotro.xdddev.jia.ui.activity.SleepActivity;
import com.brinotro.xdddev.jia.ui.activity.SplashActivity;

import org.junit.Test;

import java.time.Duration;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartAndAccountTest {

    @Test
    public void a1_a2_launchShowsIntroOnceThenSignIn() {
        Robolectric.buildActivity(RootActivity.class).setup();
        assertTrue(Screens.next(5000) instanceof SplashActivity);
        Activity intro = Screens.next(5000);
        assertTrue(intro instanceof IntroductionActivity);
        intro.findViewById(R.id.intro_start).performClick();
        assertTrue(Screens.next(5000) instanceof SignInActivity);

        // The intro is shown once: the next launch goes to sign-in.
        Robolectric.buildActivity(RootActivity.class).setup();
        Screens.next(5000);
        assertTrue(Screens.next(5000) instanceof SignInActivity);
    }

    @Test
    public void a3_signInWithPasswordOpensHome() throws Exception {
        String mobile = Screens.newMobile();
        Screens.register(mobile, "secret123", "小明妈妈");
        Activity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();

        ((EditText) signIn.findViewById(R.id.login_name)).setText(mobile);
        ((EditText) signIn.findViewById(R.id.edit_passwd)).setText("wrong-pass");
        signIn.findViewById(R.id.btn_submit).performClick();
        Screens.waitFor(() -> ShadowToast.getLatestToast() != null || ShadowToast.shownToastCount() > 0, 10000);
        assertNull(AccountDao.getCurrent());

        ((EditText) signIn.findViewById(R.id.edit_passwd)).setText("secret123");
        signIn.findViewById(R.id.btn_submit).performClick();
        Activity home = Screens.next(10000);
        assertTrue(home instanceof HomeActivity);
        assertNotNull(AccountDao.getCurrent());
        assertEquals(AccountDao.getCurrent().token.isEmpty(), false);
        assertEquals(XddApp.preferences != null, true);
    }

    @Test
    public void a1_signedInLaunchShowsAdThenHome() throws Exception {
        Screens.signedIn("小红妈妈");
        Robolectric.buildActivity(RootActivity.class).setup();
        Activity splash = Screens.next(5000);
        assertTrue(splash instanceof SplashActivity);
        assertTrue(Screens.waitFor(() -> splash.findViewById(R.id.ll_wel).getVisibility() == View.VISIBLE, 10000));
        assertTrue(Screens.next(15000) instanceof HomeActivity);
    }

    @Test
    public void a8_sleepModeShowsClockAndWakesUp() throws Exception {
        Screens.signedIn("小兰妈妈");
        DictionaryDao.setSleepStatus(true);
        // The app's clock is Robolectric's, which starts at 0: it is put three hours on first.
        ShadowSystemClock.advanceBy(Duration.ofHours(3));
        DictionaryDao.setSleepStartTime(ShadowSystem.currentTimeMillis() - 2 * 3600 * 1000L - 60000L);
        Robolectric.buildActivity(RootActivity.class).setup();
        Screens.next(5000);
        Activity sleep = Screens.next(5000);
        assertTrue(sleep instanceof SleepActivity);
        TextView duration = sleep.findViewById(R.id.sleep_sleep_duration);
        TextView clock = sleep.findViewById(R.id.sleep_current_time);
        assertTrue(Screens.waitFor(() -> duration.getText().length() > 0, 5000));
        assertEquals("已睡2小时", duration.getText().toString());
        assertTrue(clock.getText().toString().matches("(上午|下午) \\d+:\\d\\d.*"));

        sleep.findViewById(R.id.sleep_wake_button).performClick();
        assertTrue(Screens.waitFor(sleep::isFinishing, 10000));
        assertFalse(DictionaryDao.getSleepStatus());
        String mine = Screens.get("s/notes/timeline?from=0&count=5&userId=" + AccountDao.getCurrentUserId());
        assertTrue(mine, mine.contains("\"type\":4"));
    }
}
