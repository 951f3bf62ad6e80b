/*
 * Robolectric tests of the recruitment section that Home's discovery grid opens. Tests log in with
 * a phone code as "interview" (a seeker) or "employ" (an employer), then check the section's
 * lists, detail pages, resume and position forms, and the 我的 tab. Other users act straight on the
 * server through board, publish, writeResume and list, all of which go through call. call adds
 * userID/token headers and requires flag "success". Screen helpers answer the map picker, fill
 * template forms row by row, and read RecyclerView rows by binding every adapter item. openLogin
 * must run first in each test, since it sets home.
 */
package com.brinotro.xdddev.jia.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.Screens;
import com.brinotro.xdddev.jia.newadd.activity.GetlocationActivity;
import com.brinotro.xdddev.jia.newadd.view.recycleview.RefreshRecyclerView;
import com.brinotro.xdddev.jia.recruitment.activity.FamilyRecruitmentActivity;
import com.brinotro.xdddev.jia.recruitment.activity.RecruitmentLoginActivity;
import com.brinotro.xdddev.jia.recruitment.constants;
import com.brinotro.xdddev.jia.recruitment.utils.saveUtils;
import com.brinotro.xdddev.jia.ui.activity.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecruitmentTest {

    @After
    public void settle() {
        Screens.settle();
    }

    /**
     * Set by openLogin; k1 uses it to come back in through Home's grid.
     */
    private Activity home;

    @Test
    public void k1_loginWithPhoneCodeAndRoleOpensTheSectionWithItsTabs() throws Exception {
        Activity section = enter("interview");
        // saveUtils keeps the role picked at login.
        assertEquals("interview", saveUtils.getUserType());
        section.findViewById(R.id.family_recruitment_tab_me).performClick();
        assertTrue(Screens.waitFor(() -> Screens.texts(section).containsAll(List.of("我的简历", "投递记录", "我的收藏", "切换账号")), 3000));

        // Once logged in, the discovery entry opens the section itself.
        ((GridView) home.findViewById(R.id.gridview2)).performItemClick(null, 2, 2);
        assertTrue(Screens.next(3000) instanceof FamilyRecruitmentActivity);
        ((GridView) Screens.shown(section, R.id.nearKinder_gridview)).performItemClick(null, 3, 3);
        assertTrue(Screens.next(3000) instanceof RecruitmentLoginActivity);
        assertTrue(section.isFinishing());
    }

    @Test
    public void k2_positionsNearThePlaceNearestFirstTwentyAtATime() throws Exception {
        String[] employer = board("employ");
        for (int i = 1; i <= 45; i++) {
            // Each position lies 0.005° of latitude further north, so number 1 is nearest to the
            // picked place and number 45 farthest.
            publish(employer, "成都第" + i + "幼儿园", 30.66 + i * 0.005, 104.06);
        }
        // This position is in another city and must never appear on the list.
        publish(employer, "上海幼儿园", 31.23, 121.47);
        Activity section = enter("interview");
        pick(section, 30.66, 104.06, "天府广场");
        // The first page holds 20 rows.
        assertTrue(Screens.waitFor(() -> rows(section, R.id.recycler_view).size() == 20, 5000));
        assertEquals("天府广场", text(Screens.shown(section, R.id.tv_res_location)));
        assertTrue(rows(section, R.id.recycler_view).get(0).contains("成都第1幼儿园"));

        RefreshRecyclerView list = Screens.shown(section, R.id.recycler_view);
        // Each scroll to the end loads the next page: with 20 shown, 40 are expected; with 40
        // shown, min(45, 60) = 45; at 60 the loop stops.
        for (int shown = 20; shown < 45; shown += 20) {
            list.mRecyclerView.scrollToPosition(shown);
            int more = Math.min(45, shown + 20);
            assertTrue(Screens.waitFor(() -> rows(section, R.id.recycler_view).size() == more, 5000));
        }
        list.mRecyclerView.scrollToPosition(45);
        // With all 45 rows loaded, scrolling to the end shows the no-more view.
        assertTrue(Screens.waitFor(() -> list.getNoMoreView().getVisibility() == View.VISIBLE, 5000));
        assertTrue(rows(section, R.id.recycler_view).get(44).contains("成都第45幼儿园"));
        assertFalse(rows(section, R.id.recycler_view).toString().contains("上海幼儿园"));
    }

    @Test
    public void k3_positionDetailCollectedAndAppliedShowsInMyLists() throws Exception {
        publish(board("employ"), "西湖幼儿园", 30.27, 120.15);
        Activity section = enter("interview");
        pick(section, 30.27, 120.15, "西湖");
        assertTrue(Screens.waitFor(() -> rows(section, R.id.recycler_view).toString().contains("西湖幼儿园"), 5000));
        Activity detail = openRow(section, R.id.recycler_view, 0);
        assertTrue(Screens.waitFor(() -> Screens.texts(detail).containsAll(List.of("西湖幼儿园", "招聘职位", "幼儿教师", "收藏", "投递")), 5000));
        detail.findViewById(R.id.tv_collect).performClick();
        assertTrue(Screens.waitFor(() -> text(detail.findViewById(R.id.tv_collect)).equals("已收藏"), 5000));

        // Applying needs a resume, so one is written on the server with the logged-in seeker's id
        // and token from saveUtils.
        writeResume(new String[] { saveUtils.getUserId(), saveUtils.getToken() }, "周老师");
        detail.findViewById(R.id.tv_send).performClick();
        assertTrue(Screens.waitFor(() -> text(detail.findViewById(R.id.tv_send)).equals("已投递"), 5000));
        detail.findViewById(R.id.tv_send).performClick();
        // A second apply is refused with a toast.
        assertEquals("不能重复投递哦~", ShadowToast.getTextOfLatestToast());

        // In the seeker's 我的 grid, entry 1 is 投递记录 and entry 2 is 我的收藏.
        Activity applied = openMine(section, 1);
        assertTrue(Screens.waitFor(() -> rows(applied, R.id.recycleview).toString().contains("西湖幼儿园"), 5000));
        Activity collected = openMine(section, 2);
        assertTrue(Screens.waitFor(() -> rows(collected, R.id.recycleview).toString().contains("西湖幼儿园"), 5000));
    }

    @Test
    public void k4_positionPostedFromTheTemplateShowsToSeekersNearIt() throws Exception {
        Activity section = enter("employ");
        section.findViewById(R.id.family_recruitment_tab_me).performClick();
        assertTrue(Screens.waitFor(() -> Screens.texts(section).containsAll(List.of("发布职位", "已发布职位", "已收到的简历", "我的收藏", "切换账号")), 3000));
        Activity form = openMine(section, 0);
        // The employer template has seven rows, which the fill below covers in order.
        assertTrue(Screens.waitFor(() -> ((ViewGroup) form.findViewById(R.id.ll_upload_contaion)).getChildCount() == 7, 5000));
        fill(form, "江汉幼儿园", "保育员", "5000-8000", "大专", "江汉路1号", "13900001111", "照顾小班");
        form.findViewById(R.id.tv_select).performClick();
        // Tapping select opens GetlocationActivity; answer returns the picked place to the form.
        Screens.answer(form, GetlocationActivity.class, place(30.59, 114.30, "江汉路"));
        assertEquals("江汉路", text(form.findViewById(R.id.tv_address)));
        form.findViewById(R.id.tv_send_position).performClick();
        assertTrue(Screens.waitFor(form::isFinishing, 5000));
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());

        // In the employer's 我的 grid, entry 1 is 已发布职位.
        Activity mine = openMine(section, 1);
        assertTrue(Screens.waitFor(() -> rows(mine, R.id.recycleview).toString().contains("江汉幼儿园"), 5000));
        ((GridView) Screens.shown(section, R.id.nearKinder_gridview)).performItemClick(null, 4, 4);
        Activity seeker = login(Screens.next(3000), "interview");
        pick(seeker, 30.6, 114.3, "武汉");
        // A seeker row joins its texts as position, salary, school and address.
        assertTrue(Screens.waitFor(() -> rows(seeker, R.id.recycler_view).toString().contains("保育员 | 5000-8000 | 江汉幼儿园 | 江汉路1号"), 5000));
    }

    @Test
    public void k5_myResumeWrittenThenChanged() throws Exception {
        Activity section = enter("interview");
        // Entry 0 is 我的简历; an empty resume shows only its labels and the write button.
        Activity resume = openMine(section, 0);
        assertTrue(Screens.waitFor(() -> Screens.texts(resume).containsAll(List.of("姓名", "出生日期", "自我评价", "编写简历")), 5000));
        resume.findViewById(R.id.tv_send_position).performClick();
        Activity edit = Screens.next(3000);
        // Nine values, one per row; the date row is set through its wheels by fill.
        fill(edit, "王小花", "1995-03-08", "湖北武汉", "本科", "1-3年", "幼儿教师", "5000-8000", "13900002222", "热爱孩子");
        edit.findViewById(R.id.tv_send_position).performClick();
        assertTrue(Screens.waitFor(edit::isFinishing, 5000));
        // returnResult passes the editor's result back to the resume screen, which then reloads.
        Screens.returnResult(resume, edit);
        assertTrue(Screens.waitFor(() -> Screens.texts(resume).containsAll(List.of("王小花", "1995-03-08", "本科", "热爱孩子")), 5000));

        // The form opens with the resume in it; a changed name replaces the old one.
        resume.findViewById(R.id.tv_send_position).performClick();
        Activity change = Screens.next(3000);
        // The first row holds the name, read from its input field.
        EditText name = (EditText) ((ViewGroup) change.findViewById(R.id.ll_upload_contaion)).getChildAt(0).findViewById(R.id.et_input);
        assertEquals("王小花", name.getText().toString());
        name.setText("王小红");
        change.findViewById(R.id.tv_send_position).performClick();
        assertTrue(Screens.waitFor(change::isFinishing, 5000));
        Screens.returnResult(resume, change);
        assertTrue(Screens.waitFor(() -> Screens.texts(resume).contains("王小红") && !Screens.texts(resume).contains("王小花"), 5000));
    }

    @Test
    public void employersSeeSeekersNearTheirPlaceAndTheResumesSentToThem() throws Exception {
        String[] near = board("interview");
        writeResume(near, "张老师");
        // Listing from a place records where the seeker is, so that employers can find them
        // nearby.
        list(near, 32.06, 118.79);
        String[] far = board("interview");
        writeResume(far, "李老师");
        list(far, 31.23, 121.47);
        Activity section = enter("employ");
        pick(section, 32.07, 118.78, "新街口");
        assertTrue(Screens.waitFor(() -> rows(section, R.id.recycler_view).toString().contains("张老师"), 5000));
        // filledTemplate answers salary items with 面议, which the list shows as 薪资面议.
        assertTrue(rows(section, R.id.recycler_view).get(0).contains("薪资面议"));
        assertTrue(rows(section, R.id.recycler_view).get(0).contains("在找 幼儿教师"));
        assertFalse(rows(section, R.id.recycler_view).toString().contains("李老师"));

        Activity detail = openRow(section, R.id.recycler_view, 0);
        assertTrue(Screens.waitFor(() -> Screens.texts(detail).containsAll(List.of("张老师", "期望职位", "幼儿教师")), 5000));
        // An employer cannot apply to a resume, so the apply button is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.tv_send).getVisibility());
        detail.findViewById(R.id.tv_collect).performClick();
        assertTrue(Screens.waitFor(() -> text(detail.findViewById(R.id.tv_collect)).equals("已收藏"), 5000));

        // The employer's own position, published with the credentials saved at login, gives the
        // near seeker something to apply to.
        String position = publish(new String[] { saveUtils.getUserId(), saveUtils.getToken() }, "鼓楼幼儿园", 32.06, 118.79);
        // The near seeker applies through the collection call, with controlType "apply".
        call(new Request.Builder().url(constants.HttpUrl.interviewCollection)
                .post(new FormBody.Builder().add("ID", position).add("controlType", "apply").build()), near);
        // Entry 2 is 已收到的简历 and entry 3 is 我的收藏.
        Activity received = openMine(section, 2);
        assertTrue(Screens.waitFor(() -> rows(received, R.id.recycleview).toString().contains("张老师"), 5000));
        Activity collected = openMine(section, 3);
        assertTrue(Screens.waitFor(() -> rows(collected, R.id.recycleview).toString().contains("张老师"), 5000));
    }

    @Test
    public void loginNeedsAPhoneACodeAndTheCodeSent() throws Exception {
        Activity login = openLogin();
        ((EditText) login.findViewById(R.id.cet_phones)).setText("1234");
        login.findViewById(R.id.send_codes).performClick();
        assertEquals("亲,请输入正确的手机号码哦~", ShadowToast.getTextOfLatestToast());

        String phone = Screens.newMobile();
        ((EditText) login.findViewById(R.id.cet_phones)).setText(phone);
        login.findViewById(R.id.send_codes).performClick();
        // A valid phone brings up the role dialog; the teacher choice makes this login "employ".
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_teacher_done).performClick();
        login.findViewById(R.id.btn_dones).performClick();
        assertEquals("亲,验证码不能为空哦~", ShadowToast.getTextOfLatestToast());

        // A wrong code does not log in; the code sent still does, once.
        String code = Screens.smsCode(phone);
        EditText codeField = login.findViewById(R.id.cet_vcodes);
        // Only the sixth character changes, to a different digit: "123450" becomes "123451", and
        // any other last digit becomes '0'.
        codeField.setText(code.substring(0, 5) + (code.charAt(5) == '0' ? '1' : '0'));
        login.findViewById(R.id.btn_dones).performClick();
        codeField.setText(code);
        login.findViewById(R.id.btn_dones).performClick();
        assertTrue(Screens.next(5000) instanceof FamilyRecruitmentActivity);
        // No second activity is started: the wrong code opened nothing, and the right one opened
        // exactly one screen.
        assertNull(Screens.next(1000));
        assertEquals("employ", saveUtils.getUserType());
    }

    @Test
    public void aPositionNeedsEveryItemAndAPlace() throws Exception {
        Activity section = enter("employ");
        Activity form = openMine(section, 0);
        assertTrue(Screens.waitFor(() -> ((ViewGroup) form.findViewById(R.id.ll_upload_contaion)).getChildCount() == 7, 5000));
        // The address and description rows are left empty, so the form refuses to send.
        fill(form, "江岸幼儿园", "保育员", "面议", "不限", "", "13900003333", "");
        form.findViewById(R.id.tv_send_position).performClick();
        assertEquals("请将信息填写完整~", ShadowToast.getTextOfLatestToast());

        fill(form, "江岸幼儿园", "保育员", "面议", "不限", "解放大道2号", "13900003333", "带大班");
        // Idling the main looper runs pending work first, so the toast checked next comes from
        // this send.
        shadowOf(Looper.getMainLooper()).idle();
        form.findViewById(R.id.tv_send_position).performClick();
        // Every item is now filled but no place was picked, and the upload fails while the form
        // stays open.
        assertTrue(Screens.waitFor(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(form.isFinishing());
    }

    // ---------------------------------------------------------------- the way in

    private Activity openLogin() throws Exception {
        Screens.signedIn("招聘妈妈");
        // The section lists what is near the phone, so fine location is granted before it opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Grid position 2 in discovery opens recruitment; before login this is the login screen.
        Activity login = Screens.discoveryEntry(home, R.id.gridview2, 2);
        assertTrue(login instanceof RecruitmentLoginActivity);
        return login;
    }

    /** Logs in on the login screen with a new phone as "interview" or "employ"; returns the section. */
    private static Activity login(Activity login, String role) {
        String phone = Screens.newMobile();
        ((EditText) login.findViewById(R.id.cet_phones)).setText(phone);
        login.findViewById(R.id.send_codes).performClick();
        Dialog roles = ShadowDialog.getLatestDialog();
        // The role dialog appears after the code is sent: parent stands for interview, teacher for
        // employ.
        roles.findViewById(role.equals("interview") ? R.id.tv_parent_done : R.id.tv_teacher_done).performClick();
        ((EditText) login.findViewById(R.id.cet_vcodes)).setText(Screens.smsCode(phone));
        login.findViewById(R.id.btn_dones).performClick();
        // Logging in waits on the server, so up to 10 seconds are allowed.
        Activity section = Screens.next(10000);
        assertTrue(section instanceof FamilyRecruitmentActivity);
        return section;
    }

    private Activity enter(String role) throws Exception {
        return login(openLogin(), role);
    }

    /** 我的 tab, then one of its grid entries: the screen it opens. */
    private static Activity openMine(Activity section, int entry) {
        section.findViewById(R.id.family_recruitment_tab_me).performClick();
        // The grid is only shown once the 我的 tab is active.
        Screens.waitFor(() -> Screens.shown(section, R.id.nearKinder_gridview) != null, 3000);
        ((GridView) Screens.shown(section, R.id.nearKinder_gridview)).performItemClick(null, entry, entry);
        return Screens.next(3000);
    }

    /** The list tab's place, changed to the one picked on the map once the list near the phone has come. */
    private static void pick(Activity section, double lat, double lng, String des) {
        // The map is used only after the phone-location list has loaded, either as rows or as an
        // empty list with its no-more view. The wait's result is ignored, so after 5 seconds the
        // pick goes ahead anyway.
        Screens.waitFor(() -> {
            RefreshRecyclerView list = Screens.shown(section, R.id.recycler_view);
            return list.getNoMoreView() != null && (list.getNoMoreView().isShown() || rows(section, R.id.recycler_view).size() > 0);
        }, 5000);
        Screens.shown(section, R.id.iv_get_location).performClick();
        // answer ends the map screen with lat, lng and des extras, as a real pick would.
        Screens.answer(section, GetlocationActivity.class, place(lat, lng, des));
    }

    private static Intent place(double lat, double lng, String des) {
        return new Intent().putExtra("lat", lat).putExtra("lng", lng).putExtra("des", des);
    }

    private static Activity openRow(Activity screen, int listId, int position) {
        Screens.waitFor(() -> Screens.shown(screen, listId) != null, 3000);
        RecyclerView list = ((RefreshRecyclerView) Screens.shown(screen, listId)).mRecyclerView;
        // A holder exists only once that row has been laid out.
        Screens.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null, 5000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return Screens.next(3000);
    }

    /**
     * Fills a template form row by row, as the user does: types into a text row, picks the value
     * from a choice row's sheet, and sets a date row's wheels.
     */
    private static void fill(Activity form, String... values) {
        ViewGroup rows = form.findViewById(R.id.ll_upload_contaion);
        for (int i = 0; i < values.length; i++) {
            View row = rows.getChildAt(i);
            // A visible text field marks a text row; other rows open a picker from iv_collect.
            if (row.findViewById(R.id.et_input).getVisibility() == View.VISIBLE) {
                ((EditText) row.findViewById(R.id.et_input)).setText(values[i]);
                continue;
            }
            row.findViewById(R.id.iv_collect).performClick();
            // The latest popup may be left over from an earlier row, so it counts as a date picker
            // only while it is showing.
            PopupWindow dates = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            if (dates != null && dates.isShowing()) {
                List<View> wheels = new ArrayList<>();
                views(dates.getContentView(), wheels);
                // "1995-03-08" splits into 1995, 3 and 8, which go to the NumberPickers in tree
                // order; more pickers than parts would overrun the array.
                String[] ymd = values[i].split("-");
                for (int w = 0, n = 0; w < wheels.size(); w++) {
                    if (wheels.get(w) instanceof NumberPicker) {
                        ((NumberPicker) wheels.get(w)).setValue(Integer.parseInt(ymd[n++]));
                    }
                }
                for (View v : wheels) {
                    // Every TextView reading 确定 is clicked, which confirms the picked date.
                    if (v instanceof TextView && "确定".equals(text(v))) {
                        v.performClick();
                    }
                }
                continue;
            }
            List<View> items = new ArrayList<>();
            // A choice row shows a dialog, and every TextView whose text equals the value gets
            // clicked.
            views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), items);
            for (View v : items) {
                if (v instanceof TextView && values[i].equals(text(v))) {
                    v.performClick();
                }
            }
        }
    }

    /**
     * Pre-order: v comes first, then each child's subtree, so list order follows the view tree.
     */
    private static void views(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                views(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    // ---------------------------------------------------------------- other users, straight to the server

    /** A new board user of the role: {userID, token}. */
    private static String[] board(String role) throws IOException {
        String phone = Screens.newMobile();
        // The code is sent for the role first, so that the login below can use the code the server
        // issued.
        call(new Request.Builder().url(constants.HttpUrl.sendVcode)
                .post(new FormBody.Builder().add("telephone", phone).add("userType", role).build()), null);
        JsonObject o = call(new Request.Builder().url(constants.HttpUrl.login).post(new FormBody.Builder()
                .add("telephone", phone).add("validCode", Screens.smsCode(phone)).add("userType", role).build()), null);
        // The login response carries userID and token, which call later sends as headers.
        return new String[] { o.get("userID").getAsString(), o.get("token").getAsString() };
    }

    /** Publishes the template with this school name (the other items filled in) at a place; returns its id. */
    private static String publish(String[] employer, String school, double lat, double lng) throws IOException {
        JsonObject form = filledTemplate(employer, "employ", school);
        // The place goes in the longitude and latitude headers; the body is the filled template as
        // JSON. The new position's ID is returned.
        return call(new Request.Builder().url(constants.HttpUrl.sendPositions).header("longitude", "" + lng).header("latitude", "" + lat)
                .post(RequestBody.create(MediaType.parse("application/json"), form.toString())), employer).get("ID").getAsString();
    }

    /** Writes the seeker's first resume under this name, the other items filled in. */
    private static void writeResume(String[] seeker, String name) throws IOException {
        JsonObject form = filledTemplate(seeker, "interview", name);
        call(new Request.Builder().url(constants.HttpUrl.sendUploadResume)
                .post(RequestBody.create(MediaType.parse("application/json"), form.toString())), seeker);
    }

    /** The seeker looks at the list from a place, which becomes where the seeker is. */
    private static void list(String[] seeker, double lat, double lng) throws IOException {
        // One first page of 20 from this place; the response is checked but not used.
        call(new Request.Builder().url(constants.HttpUrl.getEmployList + "?start=0&count=20&longitude=" + lng + "&latitude=" + lat), seeker);
    }

    private static JsonObject filledTemplate(String[] who, String role, String first) throws IOException {
        JsonObject form = call(new Request.Builder().url(constants.HttpUrl.getTemlate + "?userType=" + role), who);
        for (JsonElement e : form.getAsJsonArray("info")) {
            JsonObject item = e.getAsJsonObject();
            JsonArray choices = item.getAsJsonArray("lists");
            // Items without choices get 略; salary titles get 面议; any other item gets its first
            // choice.
            String text = choices.size() == 0 ? "略" : item.get("title").getAsString().contains("薪资") ? "面议" : choices.get(0).getAsString();
            // The first info item gets first, and date items get 1990-01-01. The identity check
            // works because get(0) returns the same element the loop holds.
            item.addProperty("text", item == form.getAsJsonArray("info").get(0) ? first
                    : item.get("pagestyle").getAsString().equals("datapick") ? "1990-01-01" : text);
        }
        return form;
    }

    private static JsonObject call(Request.Builder request, String[] who) throws IOException {
        if (who != null) {
            // With no user, the request goes without userID/token headers.
            request.header("userID", who[0]).header("token", who[1]);
        }
        // try-with-resources closes the response even when the assertion fails.
        try (Response r = new OkHttpClient().newCall(request.build()).execute()) {
            JsonObject o = JsonParser.parseString(r.body().string()).getAsJsonObject();
            // On failure, the message is the whole JSON reply.
            assertEquals(o.toString(), "success", o.get("flag").getAsString());
            return o;
        }
    }

    // ---------------------------------------------------------------- reading the screens

    /** Each row of a list as its texts joined by " | "; the list's own status row left out. */
    private static List<String> rows(Activity activity, int listId) {
        List<String> out = new ArrayList<>();
        RefreshRecyclerView list = Screens.shown(activity, listId);
        RecyclerView.Adapter adapter = list == null ? null : list.mRecyclerView.getAdapter();
        // The last adapter item is the list's status row, so 21 items give 20 rows; a missing list
        // or adapter gives an empty list.
        for (int i = 0; adapter != null && i < adapter.getItemCount() - 1; i++) {
            // A fresh holder is bound for each position, so rows that are off screen are read too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list.mRecyclerView, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            out.add(String.join(" | ", Screens.texts(holder.itemView)));
        }
        return out;
    }

    private static String text(View v) {
        // A missing view reads as an empty string.
        return v == null ? "" : ((TextView) v).getText().toString();
    }
}
