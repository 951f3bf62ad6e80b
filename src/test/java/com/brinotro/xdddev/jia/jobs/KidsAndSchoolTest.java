/*
 * Robolectric tests that drive the kid-profile and school-binding screens through their views,
 * checking what each screen shows after server round trips. Each test signs in a parent with
 * Screens.signedIn, reaches a screen from Home's me tab through fromMeTab, and moves between
 * activities with Screens.next, which waits for the activity a click started. Screens.returnResult
 * hands a finished child screen's result back to the screen that opened it. That handoff has to
 * happen before waiting on the opener's refreshed text. addKid bundles the edit-screen steps that
 * several tests share.
 */
package com.brinotro.xdddev.jia.jobs;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.Screens;
import com.brinotro.xdddev.jia.newadd.activity.ApplayBindSchoolActivity;
import com.brinotro.xdddev.jia.newadd.activity.BabyEditActivity;
import com.brinotro.xdddev.jia.newadd.activity.ClassListActivity;
import com.brinotro.xdddev.jia.newadd.activity.DeeteBabyActivity;
import com.brinotro.xdddev.jia.newadd.activity.MeBabylistActivity;
import com.brinotro.xdddev.jia.newadd.activity.MeSchoolActivity;
import com.brinotro.xdddev.jia.newadd.activity.SchoolBindActivity;
import com.brinotro.xdddev.jia.ui.activity.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KidsAndSchoolTest {

    @After
    public void settle() {
        // JUnit runs @After methods even when the test fails, so Screens.settle is reached after
        // every test.
        Screens.settle();
    }

    /** Home, the me tab, then the entry with this label. */
    private static Activity fromMeTab(String label) {
        // setup() takes Home through its full lifecycle; the label only appears once the me tab's
        // content exists, so clickText is retried until it returns true or 5000 ms pass.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_tab_me).performClick();
        assertTrue(Screens.waitFor(() -> Screens.clickText(home.getWindow().getDecorView(), label), 5000));
        return Screens.next(5000);
    }

    private static boolean shows(Activity a, String text) {
        // contains on the text list compares whole strings, so "豆豆" does not match a view showing
        // "小豆豆".
        return Screens.texts(a).contains(text);
    }

    /** Adds a kid on the edit screen the list opens: name, gender 女, relation 妈妈, birthday today. */
    private static void addKid(Activity list, String name) {
        // The add button may get its listener only after the list has loaded; clicking before that
        // would start nothing and Screens.next would time out.
        Screens.waitFor(() -> list.findViewById(R.id.ib_add_baby).hasOnClickListeners(), 5000);
        list.findViewById(R.id.ib_add_baby).performClick();
        Activity edit = Screens.next(5000);
        assertTrue(edit instanceof BabyEditActivity);
        edit.findViewById(R.id.baby_edit_name).performClick();
        Screens.typeInDialog(name);
        edit.findViewById(R.id.baby_edit_sex).performClick();
        Screens.clickText(Screens.dialog(), "女");
        edit.findViewById(R.id.baby_edit_real).performClick();
        Screens.clickText(Screens.dialog(), "妈妈");
        edit.findViewById(R.id.baby_edit_bir).performClick();
        // The birthday picker is a popup window rather than a dialog, so it is reached through the
        // application shadow's latest popup; confirming without scrolling keeps today's date,
        // which h1 then expects in yyyy-MM-dd form.
        Screens.clickText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "确定");
        edit.findViewById(R.id.baby_edit_done).performClick();
        // The result must reach the list before it can show the new kid; this wait is not
        // asserted, so callers check the row themselves.
        Screens.returnResult(list, edit);
        Screens.waitFor(() -> shows(list, name), 5000);
    }

    @Test
    public void h1_addEditAndDeleteAKid() throws Exception {
        String mobile = Screens.signedIn("豆豆妈妈");
        Activity list = fromMeTab("宝宝资料");
        assertTrue(list instanceof MeBabylistActivity);
        // A freshly signed-in parent has no kids, so the empty-state layout is visible before the
        // first add.
        assertTrue(Screens.waitFor(() -> list.findViewById(R.id.rl_null_baby).getVisibility() == View.VISIBLE, 5000));

        addKid(list, "小豆豆");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // One row carries the name, gender, relation, birthday, the unbound label and both action
        // buttons.
        assertTrue(Screens.texts(list).containsAll(Arrays.asList("小豆豆", "女", "妈妈", today, "未绑定(点击绑定)", "编辑", "删除")));

        // Edit: the screen opens with the kid's values; a new name is saved with a PUT.
        list.findViewById(R.id.ib_deal).performClick();
        Activity edit = Screens.next(5000);
        // The edit screen opens prefilled with the saved name and birthday.
        assertTrue(shows(edit, "小豆豆") && shows(edit, today));
        edit.findViewById(R.id.baby_edit_name).performClick();
        Screens.typeInDialog("豆豆");
        edit.findViewById(R.id.baby_edit_done).performClick();
        Screens.returnResult(list, edit);
        // Exact whole-string matching lets this tell the renamed "豆豆" apart from the old "小豆豆".
        assertTrue(Screens.waitFor(() -> shows(list, "豆豆") && !shows(list, "小豆豆"), 5000));

        // Delete with the code sent to the parent's mobile.
        list.findViewById(R.id.ib_delete).performClick();
        Activity delete = Screens.next(5000);
        assertTrue(delete instanceof DeeteBabyActivity);
        delete.findViewById(R.id.tv_show_code).performClick();
        // Waiting for the success toast means the code has been issued before Screens.smsCode
        // reads it for this parent's mobile.
        Screens.waitFor(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()), 5000);
        ((EditText) delete.findViewById(R.id.cet_code)).setText(Screens.smsCode(mobile));
        delete.findViewById(R.id.tv_delete).performClick();
        Screens.returnResult(list, delete);
        // Deleting the only kid brings the empty-state layout back.
        assertTrue(Screens.waitFor(() -> list.findViewById(R.id.rl_null_baby).getVisibility() == View.VISIBLE, 5000));
        assertFalse(shows(list, "豆豆"));
    }

    @Test
    public void h2_applyToAClassThenWithdrawTheRequest() throws Exception {
        Screens.signedIn("果果爸爸");
        Activity list = fromMeTab("宝宝资料");
        addKid(list, "果果");

        // Apply: the master's number lists the school's classes; one is picked and the request sent.
        assertTrue(Screens.clickText(list.getWindow().getDecorView(), "未绑定(点击绑定)"));
        Activity apply = Screens.next(5000);
        assertTrue(apply instanceof ApplayBindSchoolActivity);
        apply.findViewById(R.id.school_num).performClick();
        Screens.typeInDialog("8800001");
        apply.findViewById(R.id.school_class).performClick();
        Activity classes = Screens.next(5000);
        assertTrue(classes instanceof ClassListActivity);
        // Two classes are awaited as a sign the list has loaded; "中一班" is then picked from the
        // same list.
        assertTrue(Screens.waitFor(() -> shows(classes, "小一班") && shows(classes, "大一班"), 5000));
        Screens.clickText(classes.getWindow().getDecorView(), "中一班");
        Screens.returnResult(apply, classes);
        // The chosen class comes back into the apply form.
        assertTrue(shows(apply, "中一班"));
        apply.findViewById(R.id.school_apply_done).performClick();
        Screens.returnResult(list, apply);
        // The kid's row now shows school and class with the pending status instead of the unbound
        // label.
        assertTrue(Screens.waitFor(() -> shows(list, "阳光幼儿园-中一班(待审核)"), 5000));

        // The bound school, where the waiting request is withdrawn.
        Screens.clickText(list.getWindow().getDecorView(), "阳光幼儿园-中一班(待审核)");
        Activity bind = Screens.next(5000);
        assertTrue(bind instanceof SchoolBindActivity && shows(bind, "阳光幼儿园") && shows(bind, "中一班"));
        bind.findViewById(R.id.school_apply_delete).performClick();
        Screens.returnResult(list, bind);
        // Withdrawing the pending request returns the row to unbound.
        assertTrue(Screens.waitFor(() -> shows(list, "未绑定(点击绑定)"), 5000));

        // The join requests keep it, withdrawn.
        Activity requests = fromMeTab("我的学校");
        assertTrue(requests instanceof MeSchoolActivity);
        // The request stays on record for the kid, shown with the "已删除" status.
        assertTrue(Screens.waitFor(() -> shows(requests, "果果") && shows(requests, "已删除"), 5000));
    }

    @Test
    public void kidNeedsANameAndARelation() throws Exception {
        Screens.signedIn("妞妞妈妈");
        // Built with no intent, the edit screen starts as a new, empty kid.
        Activity edit = Robolectric.buildActivity(BabyEditActivity.class).setup().get();
        edit.findViewById(R.id.baby_edit_done).performClick();
        // The name is checked first; only after a name is set does the relation check speak.
        assertTrue(Screens.waitFor(() -> "请填写宝宝姓名哦~".equals(ShadowToast.getTextOfLatestToast()), 5000));
        edit.findViewById(R.id.baby_edit_name).performClick();
        Screens.typeInDialog("妞妞");
        edit.findViewById(R.id.baby_edit_done).performClick();
        assertTrue(Screens.waitFor(() -> "请确认与宝宝的关系哦~".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Both refusals leave the form open.
        assertFalse(edit.isFinishing());
    }

    @Test
    public void aKidIsDeletedOnlyWithTheCodeAndOnlyItsParentSeesIt() throws Exception {
        Screens.signedIn("乐乐妈妈");
        Activity list = fromMeTab("宝宝资料");
        addKid(list, "乐乐");
        list.findViewById(R.id.ib_delete).performClick();
        Activity delete = Screens.next(5000);
        ((EditText) delete.findViewById(R.id.cet_code)).setText("000000");
        delete.findViewById(R.id.tv_delete).performClick();
        // waitFor returning false after 2000 ms means the screen never finished, so the delete was
        // refused.
        assertFalse(Screens.waitFor(delete::isFinishing, 2000));

        Screens.signedIn("别家妈妈");
        Activity other = fromMeTab("宝宝资料");
        // A second parent signed in on the same device sees an empty list, not the first parent's
        // kid.
        assertTrue(Screens.waitFor(() -> other.findViewById(R.id.rl_null_baby).getVisibility() == View.VISIBLE, 5000));
        assertFalse(shows(other, "乐乐"));
    }

    @Test
    public void classesComeFromTheStaffNumberGiven() throws Exception {
        Screens.signedIn("安安爸爸");
        Activity apply = Robolectric.buildActivity(ApplayBindSchoolActivity.class).setup().get();
        apply.findViewById(R.id.school_class).performClick();
        // Asserted without waiting: with no number entered, the class picker only raises this
        // toast.
        assertEquals("请输入豆豆号或者手机号~", ShadowToast.getTextOfLatestToast());

        // An admin's number lists only the classes in that admin's charge.
        apply.findViewById(R.id.school_num).performClick();
        // A mobile number is accepted where the master's number was used in h2.
        Screens.typeInDialog("13800000002");
        apply.findViewById(R.id.school_class).performClick();
        Activity classes = Screens.next(5000);
        assertTrue(Screens.waitFor(() -> shows(classes, "中一班"), 5000));
        // Classes outside that admin's charge are left out.
        assertFalse(shows(classes, "小一班"));

        // A number that is no staff member's lists nothing, and the list says it failed.
        apply.findViewById(R.id.school_num).performClick();
        Screens.typeInDialog("8809999");
        apply.findViewById(R.id.school_class).performClick();
        Activity none = Screens.next(5000);
        assertTrue(Screens.waitFor(() -> "加载失败".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The refresh spinner, the first child of the list container, has stopped, so a failed
        // load ends the loading state.
        assertFalse(((SwipeRefreshLayout) ((ViewGroup) none.findViewById(R.id.recycler_view)).getChildAt(0)).isRefreshing());
    }
}
