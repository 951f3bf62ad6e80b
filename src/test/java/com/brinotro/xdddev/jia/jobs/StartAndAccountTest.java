/*
 * Robolectric tests that drive the app's launch, sign-in, registration, third-party binding,
 * account switching and account-security screens by setting text and clicking real views. The
 * Screens helper hands back each newly started activity, polls a condition up to a millisecond
 * budget, and calls the test server by path, which lets the assertions check server state as well
 * as the UI. The tests share the DAOs' stored account, profile and dictionary values and one
 * server. Most of them register a fresh mobile so their accounts don't collide, and the sleep test
 * deletes the notes it creates. The two private helpers walk from a freshly built Home to the
 * account-management and security screens.
 */
package com.brinotro.xdddev.jia.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.protocol.ProfileProtocol;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.receivers.GuideNotCompletedReceiver;
import com.brinotro.xdddev.jia.ui.activity.GuideFirstSignInActivity;
import com.brinotro.xdddev.jia.ui.activity.ImageChooseActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import java.io.File;
import java.nio.file.Files;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.Screens;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.DictionaryDao;
import com.brinotro.xdddev.jia.newadd.activity.AccountBindActivity;
import com.brinotro.xdddev.jia.newadd.activity.NoPhoneAndLoginLoginActivity;
import com.brinotro.xdddev.jia.ui.RootActivity;
import com.brinotro.xdddev.jia.ui.activity.HomeActivity;
import com.brinotro.xdddev.jia.ui.activity.IntroductionActivity;
import com.brinotro.xdddev.jia.ui.activity.SignInActivity;
import com.brinotro.xdddev.jia.ui.activity.SleepActivity;
import com.brinotro.xdddev.jia.ui.activity.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartAndAccountTest {

    /**
     * Runs after every test, pass or fail, so that one test's leftover screens and state do not
     * reach the next test.
     */
    @After
    public void settle() {
        Screens.settle();
    }

    @Test
    public void a1_a2_launchShowsIntroOnceThenSignIn() {
        // Building RootActivity starts the launch chain: Splash first, then the intro, because
        // nothing has recorded that the intro was already seen.
        Robolectric.buildActivity(RootActivity.class).setup();
        assertTrue(Screens.next(5000) instanceof SplashActivity);
        Activity intro = Screens.next(5000);
        assertTrue(intro instanceof IntroductionActivity);
        // Tapping start on the intro is what records it as seen, which the second launch below
        // relies on.
        intro.findViewById(R.id.intro_start).performClick();
        assertTrue(Screens.next(5000) instanceof SignInActivity);

        // The intro is shown once: the next launch goes to sign-in.
        Robolectric.buildActivity(RootActivity.class).setup();
        // The first screen of the second launch is Splash again; it is taken and discarded so the
        // next call sees what follows it.
        Screens.next(5000);
        assertTrue(Screens.next(5000) instanceof SignInActivity);
    }

    @Test
    public void a3_signInWithPasswordOpensHome() throws Exception {
        String mobile = Screens.newMobile();
        Screens.register(mobile, "secret123", "小明妈妈");
        // The account exists on the server but is not signed in, so the sign-in screen starts
        // empty.
        Activity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();

        ((EditText) signIn.findViewById(R.id.login_name)).setText(mobile);
        ((EditText) signIn.findViewById(R.id.edit_passwd)).setText("wrong-pass");
        signIn.findViewById(R.id.btn_submit).performClick();
        // A wrong password gives an alert dialog rather than a screen change, so the test polls
        // for a dialog for up to 10 s.
        assertTrue(Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000));
        assertEquals("账号" + mobile + "的密码不正确",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // A refused sign-in must leave no current account stored.
        assertNull(AccountDao.getCurrent());

        ((EditText) signIn.findViewById(R.id.edit_passwd)).setText("secret123");
        signIn.findViewById(R.id.btn_submit).performClick();
        Activity home = Screens.next(10000);
        assertTrue(home instanceof HomeActivity);
        // A successful sign-in stores the current account with a non-empty token.
        assertNotNull(AccountDao.getCurrent());
        assertEquals(AccountDao.getCurrent().token.isEmpty(), false);
        assertEquals(XddApp.preferences != null, true);
    }

    @Test
    public void a1_signedInLaunchShowsAdThenHome() throws Exception {
        // A stored signed-in account is what makes Splash go to Home instead of sign-in.
        Screens.signedIn("小红妈妈");
        Robolectric.buildActivity(RootActivity.class).setup();
        Activity splash = Screens.next(5000);
        assertTrue(splash instanceof SplashActivity);
        // The ad comes in: its picture is shown, and a tap on it leads on.
        ImageView ad = (ImageView) splash.findViewById(R.id.iv_ad);
        // The ad picture loads asynchronously, so the test waits until the image view has a
        // drawable.
        assertTrue(Screens.waitFor(() -> ad.getDrawable() != null, 10000));
        assertNotNull(shadowOf((View) splash.findViewById(R.id.ll_wel)).getOnClickListener());
        // The budget is 15 s here, against 5 s elsewhere, because Splash stays on the ad before
        // moving on to Home.
        assertTrue(Screens.next(15000) instanceof HomeActivity);
    }

    @Test
    public void a8_sleepFromHomeShowsClockAndWakesUp() throws Exception {
        Screens.signedIn("小兰妈妈");
        // The app's clock is Robolectric's, which starts at 0: it is put three hours on first.
        ShadowSystemClock.advanceBy(Duration.ofHours(3));
        // The sleep screen counts from a stored start, else from the host's time: one is stored.
        DictionaryDao.setSleepStartTime(ShadowSystem.currentTimeMillis() - 2 * 3600 * 1000L - 60000L);
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Screens.clickTitleRight(home, R.id.home_timeline_title);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity sleep = Screens.next(10000);
        assertTrue(sleep instanceof SleepActivity);
        // Entering sleep sets the stored sleep flag, and waking clears it again further down.
        assertTrue(DictionaryDao.getSleepStatus());
        // The sleep note is posted and Home's timeline inserts it.
        assertTrue(Screens.waitFor(() -> Screens.texts(home).contains("宝宝睡觉了"), 5000));
        TextView duration = sleep.findViewById(R.id.sleep_sleep_duration);
        TextView clock = sleep.findViewById(R.id.sleep_current_time);
        assertTrue(Screens.waitFor(() -> "已睡2小时".equals(duration.getText().toString()), 5000));
        // The clock label is a morning or afternoon marker, a space, then hours and two-digit
        // minutes; anything may follow.
        assertTrue(clock.getText().toString().matches("(上午|下午) \\d+:\\d\\d.*"));

        sleep.findViewById(R.id.sleep_wake_button).performClick();
        // Waking returns to Home and finishes the sleep screen.
        assertTrue(Screens.next(10000) instanceof HomeActivity);
        assertTrue(sleep.isFinishing());
        assertFalse(DictionaryDao.getSleepStatus());
        // Reads the user's own timeline from the server, up to five notes starting at the first.
        String mine = Screens.get("s/notes/timeline?from=0&count=5&userId=" + AccountDao.getCurrentUserId());
        // Captures each note's id and its type, but only for notes sent by this user whose type is
        // 3 or 4.
        Matcher notes = Pattern.compile("\\{\"id\":\"([^\"]+)\",\"sender\":\"" + AccountDao.getCurrentUserId() + "\",\"type\":([34]),").matcher(mine);
        String types = "";
        // Every user's home timeline shows them: they go, so that the other tests' homes stay as they were.
        while (notes.find()) {
            types += notes.group(2);
            // Each matched note is deleted on the server, while its type digit is appended to the
            // string.
            Screens.call("DELETE", "s/note/" + notes.group(1));
        }
        // Exactly two such notes must exist, type 4 found first and then type 3. The raw response
        // is the failure message.
        assertEquals(mine, "43", types);
    }

    @Test
    public void a4_a9_registerWithCodeOpensHomeThenSetSecurityQuestions() throws Exception {
        Activity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // The register link on the sign-in screen opens the phone registration screen.
        signIn.findViewById(R.id.register_account).performClick();
        Activity reg = Screens.next(5000);
        assertTrue(reg instanceof NoPhoneAndLoginLoginActivity);
        String mobile = Screens.newMobile();
        ((EditText) reg.findViewById(R.id.cet_name)).setText("小芳妈妈");
        ((EditText) reg.findViewById(R.id.cet_phone)).setText(mobile);
        // Toggles password visibility; the fields are filled either way.
        reg.findViewById(R.id.iv_show_pwd).performClick();
        ((EditText) reg.findViewById(R.id.cet_vcode)).setText(Screens.smsCode(mobile));
        ((EditText) reg.findViewById(R.id.cet_pwd)).setText("secret123");
        ((EditText) reg.findViewById(R.id.cet_pwd_again)).setText("secret123");
        reg.findViewById(R.id.tv_done).performClick();
        Activity home = Screens.next(10000);
        assertTrue(home instanceof HomeActivity);
        String profile = Screens.get("s/me/profile");
        // The server profile must hold both the entered name and the mobile. The profile text is
        // the failure message.
        assertTrue(profile, profile.contains("小芳妈妈") && profile.contains(mobile));

        // The new account has its profile: the me tab shows the name, and account security opens.
        assertTrue(Screens.waitFor(() -> ProfileDao.getCurrent() != null, 10000));
        home.findViewById(R.id.home_tab_me).performClick();
        assertTrue(Screens.waitFor(() -> Screens.texts(home).contains("小芳妈妈"), 5000));
        Activity security = security();
        security.findViewById(R.id.modify_se_item).performClick();
        // Opening security-question editing first asks for the current password in a dialog.
        Screens.typeInDialog("secret123");
        assertTrue(Screens.waitFor(() -> security.findViewById(R.id.se_selection_container).getVisibility() == View.VISIBLE, 10000));
        for (int id : new int[] { R.id.se_qu_1, R.id.se_qu_2, R.id.se_qu_3 }) {
            ((EditText) security.findViewById(id).findViewById(R.id.et_ans)).setText("答案" + id);
        }
        Screens.clickTitleRight(security, R.id.pwd_confirm_qa_bar);
        // After saving, the item reads as modifying the questions, and no "not set" label remains.
        assertTrue(Screens.waitFor(() -> Screens.withText(security, "修改密保问题") != null, 10000));
        assertNull(Screens.withText(security, "未设置"));
        // The server profile reports the questions as enabled with the value 1.
        assertTrue(Screens.get("s/me/profile").contains("\"questionsEnabled\":1"));
    }

    @Test
    public void a4_firstSignInGuideFromTheReminder() throws Exception {
        // The seeded mom's kid 小明 has neither icon nor birthday: the daily reminder shows.
        Screens.signIn("13700000001", "secret123");
        // The kid's profile as Home's timeline fetches it when it refreshes the profile.
        TaskUtil.executeProtocol(ProfileProtocol.getXrepProtocol("300002"), (code, e) -> { });
        assertTrue(Screens.waitFor(() -> ProfileDao.getKidProfile() != null, 10000));
        // Sends the reminder broadcast explicitly to its receiver class, which checks the kid
        // profile and posts the notification.
        XddApp.context.sendBroadcast(new Intent(GuideNotCompletedReceiver.ACTION_GUIDE_NOT_COMPLETED)
                .setClass(XddApp.context, GuideNotCompletedReceiver.class));
        // A zero-time wait whose condition already holds, placed between the broadcast and reading
        // the notification.
        Screens.waitFor(() -> true, 0);
        NotificationManager notifications = (NotificationManager) XddApp.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the reminder notification by the app's own notification id.
        Notification shown = shadowOf(notifications).getNotification(R.id.noti_guide_not_completed);
        assertEquals("完善宝宝资料", shadowOf(shown).getContentText().toString());

        // Starts the intent saved in the notification's pending intent, as a tap on the
        // notification would.
        Screens.start(shadowOf(shown.contentIntent).getSavedIntent());
        Activity guide = Screens.next(5000);
        assertTrue(guide instanceof GuideFirstSignInActivity);
        // Opening the guide removes the reminder notification.
        assertNull(shadowOf(notifications).getNotification(R.id.noti_guide_not_completed));
        View gender = guide.findViewById(R.id.settings_text_gender);
        gender.performClick();
        // Picks the first gender item; the server later reports that choice as gender 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        guide.findViewById(R.id.settings_edit_birthday).findViewById(R.id.setting_text_value).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The picker's custom view holds a row of wheels, and the first wheel is the year one,
        // since 2019 set here is read back as the birthday's year.
        ViewGroup wheels = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0);
        ((NumberPicker) wheels.getChildAt(0)).setValue(2019);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        guide.findViewById(R.id.settings_click_icon).performClick();
        // Writes the fixed Base64 bytes to a temporary .png file, to serve as the chosen picture.
        File picture = File.createTempFile("kid", ".png");
        Files.write(picture.toPath(), java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="));
        // Feeds the guide the result the image chooser would return: type 1 and the picture's file
        // path.
        Screens.answer(guide, ImageChooseActivity.class, new Intent().putExtra("com.brinotro.xdddev.jia.Type", 1)
                .putExtra("com.brinotro.xdddev.jia.String", picture.getPath()));
        // The upload is done once the server profile's icon is no longer an empty string.
        assertTrue(Screens.waitFor(() -> !Screens.get("s/user/300002/profile").contains("\"icon\":\"\""), 10000));
        // This condition never holds, so the wait runs its whole 300 ms before saving.
        Screens.waitFor(() -> false, 300);

        // Saved through the kid's profile; the mom already has a mobile, so the guide ends.
        Screens.clickTitleRight(guide, R.id.title_bar);
        // The guide finishes on save because the mom already has a mobile; the checks below then
        // read both server and local profiles.
        assertTrue(Screens.waitFor(guide::isFinishing, 10000));
        assertTrue(Screens.get("s/user/300002/profile").contains("\"gender\":2"));
        // The year 2019 comes from the wheel set above.
        assertEquals(2019, ProfileDao.getKidProfile().birthDay.get(java.util.Calendar.YEAR));
        assertTrue(ProfileDao.getKidProfile().icon.length() > 0);
    }

    @Test
    public void a5_weixinSignInBindsExistingAccount() throws Exception {
        String mobile = Screens.newMobile();
        Screens.register(mobile, "secret123", "小静妈妈");
        // The sign-in code reads the third-party identity from these system properties; the
        // finally block clears them so later tests see none.
        System.setProperty("xdd.umeng.openid", "wx-" + mobile);
        System.setProperty("xdd.umeng.nickname", "静静");
        try {
            Activity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
            signIn.findViewById(R.id.iv_weixin).performClick();
            Activity choose = Screens.next(10000);
            // An identity that isn't linked to an account yet leads to the bind-or-register
            // choice.
            assertTrue(choose instanceof AccountBindActivity);
            choose.findViewById(R.id.tv_bind_haveaccout).performClick();
            Activity bind = Screens.next(5000);
            ((EditText) bind.findViewById(R.id.cet_name)).setText(mobile);
            ((EditText) bind.findViewById(R.id.cet_pwd)).setText("secret123");
            bind.findViewById(R.id.tv_bind).performClick();
            assertTrue(Screens.next(10000) instanceof HomeActivity);
            // Binding stores the openid on the account, so the server profile now contains it.
            assertTrue(Screens.get("s/me/profile").contains("wx-" + mobile));

            // Bound now: WeChat sign-in goes straight home.
            signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
            // The same identity is now linked, so sign-in skips the binding screens.
            signIn.findViewById(R.id.iv_weixin).performClick();
            assertTrue(Screens.next(10000) instanceof HomeActivity);
        } finally {
            System.clearProperty("xdd.umeng.openid");
            System.clearProperty("xdd.umeng.nickname");
        }
    }

    @Test
    public void registrationNeedsCodeAndThirdPartyNeedsIdentity() {
        Activity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        assertTrue(Screens.texts(signIn).containsAll(java.util.Arrays.asList("微信", "QQ")));
        // No identity properties are set here, so this third-party sign-in fails with a toast.
        signIn.findViewById(R.id.iv_qq).performClick();
        assertTrue(Screens.waitFor(() -> "授权失败".equals(ShadowToast.getTextOfLatestToast()), 5000));

        signIn.findViewById(R.id.register_account).performClick();
        Activity reg = Screens.next(5000);
        ((EditText) reg.findViewById(R.id.cet_phone)).setText(Screens.newMobile());
        // Submitting with a mobile but no code is refused locally, with a toast asserted right
        // away.
        reg.findViewById(R.id.tv_done).performClick();
        assertEquals("验证码为空,请输入", ShadowToast.getTextOfLatestToast());
        assertNull(AccountDao.getCurrent());
    }

    @Test
    public void a6_switchAccountsThenSignOut() throws Exception {
        // The first account is signed in, while the second exists only on the server until added
        // below.
        String first = Screens.signedIn("大明爸爸");
        String second = Screens.newMobile();
        Screens.register(second, "secret123", "二明爸爸");
        // Marks the intro as seen, so that the launch after sign-out goes Splash then sign-in, not
        // to the intro that the first test shows on a fresh launch.
        XddApp.preferences.edit().putBoolean("com.brinotro.zella.show_intro", false).apply();

        Screens.clickText(accountManage(), "添加账号");
        Activity signIn = Screens.next(5000);
        ((EditText) signIn.findViewById(R.id.login_name)).setText(second);
        ((EditText) signIn.findViewById(R.id.edit_passwd)).setText("secret123");
        signIn.findViewById(R.id.btn_submit).performClick();
        assertTrue(Screens.next(10000) instanceof HomeActivity);
        // Adding an account signs it in and makes it current.
        assertEquals(second, AccountDao.getCurrent().accountString);

        // Tapping the first account's name in the list switches back to it.
        Screens.clickText(accountManage(), "大明爸爸");
        assertTrue(Screens.next(5000) instanceof HomeActivity);
        assertEquals(first, AccountDao.getCurrent().accountString);

        accountManage().findViewById(R.id.account_manage_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(Screens.next(10000) instanceof SplashActivity);
        Activity again = Screens.next(5000);
        assertTrue(again instanceof SignInActivity);
        // Sign-in is prefilled with the account that was current at sign-out.
        assertEquals(first, ((EditText) again.findViewById(R.id.login_name)).getText().toString());
        assertNull(AccountDao.getCurrent());
        // Sign-out clears the current account but keeps both stored accounts.
        assertEquals(2, AccountDao.getAccounts().size());
    }

    /** Home, the me tab, then its account entry. */
    private static Activity accountManage() {
        // A new Home is built for each call, so each caller gets a fresh me tab.
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_tab_me).performClick();
        // The entry text appears only after the me tab has loaded, hence the wait; its result is
        // not checked.
        Screens.waitFor(() -> Screens.texts(home).contains("账号管理"), 5000);
        Screens.clickText(home, "账号管理");
        return Screens.next(5000);
    }

    @Test
    public void a7_changePasswordInSecurity() throws Exception {
        String mobile = Screens.signedIn("小刚爸爸");
        Activity security = security();
        // Changing the password first asks for the current one in a dialog, as question editing
        // does.
        security.findViewById(R.id.reset_pwd_item).performClick();
        Screens.typeInDialog("secret123");
        assertTrue(Screens.waitFor(() -> security.findViewById(R.id.change_pwd_ll).getVisibility() == View.VISIBLE, 10000));
        ((EditText) security.findViewById(R.id.pwd_input_et_origin)).setText("newpass456");
        ((EditText) security.findViewById(R.id.pwd_input_et_new)).setText("newpass456");
        Screens.clickTitleRight(security, R.id.pwd_confirm_qa_bar);
        assertTrue(Screens.waitFor(() -> "密码修改成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Direct sign-in calls on the server: the old password now gets 401 and the new one 200.
        assertEquals(401, Screens.post("signin", "loginName", mobile, "passwd", "secret123"));
        assertEquals(200, Screens.post("signin", "loginName", mobile, "passwd", "newpass456"));
    }

    @Test
    public void a7_unbindAndBindMobileWithCodesThenBindEmail() throws Exception {
        String mobile = Screens.signedIn("小强爸爸");
        Activity security = security();
        View row = security.findViewById(R.id.settings_text_mobile);
        TextView state = row.findViewById(R.id.extra_tv);
        // The mobile row's extra label shows its bound state.
        assertEquals("已绑定", state.getText().toString());

        row.performClick();
        AlertDialog unbind = (AlertDialog) ShadowDialog.getLatestDialog();
        // Asks the server to send an unbind code, and success is reported by a toast.
        unbind.findViewById(R.id.tv_show_code).performClick();
        assertTrue(Screens.waitFor(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        ((EditText) unbind.findViewById(R.id.cet_code)).setText(Screens.smsCode(mobile));
        unbind.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Unbinding flips the label to unbound; tapping the row again then opens a bind dialog
        // instead.
        assertTrue(Screens.waitFor(() -> "未绑定".equals(state.getText().toString()), 10000));

        String other = Screens.newMobile();
        row.performClick();
        AlertDialog bind = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) bind.findViewById(R.id.cet_phone)).setText(other);
        bind.findViewById(R.id.tv_show_code).performClick();
        ((EditText) bind.findViewById(R.id.cet_code)).setText(Screens.smsCode(other));
        bind.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Screens.waitFor(() -> "已绑定".equals(state.getText().toString()), 10000));
        // Digits 0–2 and 7 onward stay and the four between are masked, which for an 11-digit
        // number keeps the first three and last four.
        assertEquals(other.substring(0, 3) + "****" + other.substring(7),
                ((TextView) row.findViewById(R.id.kv_name)).getText().toString());

        security.findViewById(R.id.settings_text_email).performClick();
        Activity email = Screens.next(5000);
        ((EditText) email.findViewById(R.id.bind_email_editor)).setText("xiaoqiang@163.com");
        // Saving the address finishes the email screen once the server accepts it.
        Screens.clickTitleRight(email, R.id.title_bar);
        assertTrue(Screens.waitFor(email::isFinishing, 10000));
        // Hands the email screen's result back to security by hand, which is what refreshes its
        // email row.
        shadowOf(security).receiveResult(email.getIntent(), Activity.RESULT_OK, new Intent());
        assertEquals("xiaoqiang@163.com", ((TextView) security.findViewById(R.id.settings_text_email)
                .findViewById(R.id.kv_name)).getText().toString());
        assertTrue(Screens.get("s/me/profile").contains("xiaoqiang@163.com"));
    }

    @Test
    public void a7_forgottenPasswordResetWithMobileCode() throws Exception {
        String mobile = Screens.newMobile();
        Screens.register(mobile, "secret123", "小丽妈妈");
        Activity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.reset_password).performClick();
        // The first screen lists ways to reset; the phone item leads to the reset screen.
        Screens.next(5000).findViewById(R.id.ll_phone_item).performClick();
        Activity reset = Screens.next(5000);
        ((EditText) reset.findViewById(R.id.account_se_qu_et)).setText(mobile);
        // The same title action advances each step: first it sends the code and shows the code
        // field, then it checks the code, and then it saves the password.
        Screens.clickTitleRight(reset, R.id.pwd_confirm_qa_bar);
        View code = reset.findViewById(R.id.bind_code_editor);
        assertTrue(Screens.waitFor(() -> code.getVisibility() == View.VISIBLE, 10000));
        ((EditText) code).setText(Screens.smsCode(mobile));
        Screens.clickTitleRight(reset, R.id.pwd_confirm_qa_bar);
        assertTrue(Screens.waitFor(() -> reset.findViewById(R.id.change_pwd_ll).getVisibility() == View.VISIBLE, 10000));
        ((EditText) reset.findViewById(R.id.pwd_input_et_origin)).setText("newpass789");
        ((EditText) reset.findViewById(R.id.pwd_input_et_new)).setText("newpass789");
        Screens.clickTitleRight(reset, R.id.pwd_confirm_qa_bar);
        Activity home = Screens.next(10000);
        assertTrue(home instanceof HomeActivity);
        // Signed in by the reset, so Home stays.
        assertFalse(home.isFinishing());
        assertEquals(mobile, AccountDao.getCurrent().accountString);
        assertEquals(200, Screens.post("signin", "loginName", mobile, "passwd", "newpass789"));
    }

    @Test
    public void passwordChangeRefusesWrongPasswordAndMismatchedConfirmation() throws Exception {
        Screens.signedIn("小军爸爸");
        Activity security = security();
        security.findViewById(R.id.reset_pwd_item).performClick();
        android.app.Dialog ask = ShadowDialog.getLatestDialog();
        Screens.typeInDialog("wrongpass1");
        // Waits for a dialog that is neither the password prompt nor a progress dialog, which is
        // the server's answer.
        assertTrue(Screens.waitFor(() -> ShadowDialog.getLatestDialog() != ask
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog), 10000));
        // The title must be the app's retry message for a wrong password.
        assertEquals(security.getString(R.string.wrong_pwd_request_retry), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

        // The retry dialog takes the right password, and the change form then appears.
        Screens.typeInDialog("secret123");
        assertTrue(Screens.waitFor(() -> security.findViewById(R.id.change_pwd_ll).getVisibility() == View.VISIBLE, 10000));
        ((EditText) security.findViewById(R.id.pwd_input_et_origin)).setText("newpass456");
        ((EditText) security.findViewById(R.id.pwd_input_et_new)).setText("newpass457");
        Screens.clickTitleRight(security, R.id.pwd_confirm_qa_bar);
        // Mismatched new passwords are caught before any request, so the message is checked
        // without waiting.
        assertEquals("两次输入的新密码不一致", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    /** Home, the me tab, settings, then its security entry. */
    private static Activity security() {
        // Builds a fresh Home each call, as accountManage does.
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_tab_me).performClick();
        // The settings icon exists only after the me tab loads; this wait's result is not checked.
        Screens.waitFor(() -> home.findViewById(R.id.iv_setting) != null, 5000);
        home.findViewById(R.id.iv_setting).performClick();
        // Settings opens next, and its security label leads to the screen returned here.
        Screens.next(5000).findViewById(R.id.settings_label_security).performClick();
        return Screens.next(5000);
    }
}
