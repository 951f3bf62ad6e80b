/*
 * Drives the toy-and-book section of the app through its real screens under Robolectric: logging
 * in with an SMS code, browsing listings by place, paging, the detail screen in each mode,
 * publishing, editing and the user's own lists. Each test starts from enterSection, which calls
 * openLogin and then logs in, leaving the section's FamilyToyActivity with its first rows loaded.
 * openRow and openMine walk from there to detail and list screens. rows reads a list as text by
 * binding every row through its own adapter. publish, takeDown and call seed listings over HTTP
 * with the toy user's id and token that the login saved, so they only work after enterSection.
 */
package com.brinotro.xdddev.jia.jobs;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.xdddev.jia.NearKindergarten.activity.GridPhonePhotoActivity;
import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.Screens;
import com.brinotro.xdddev.jia.newadd.activity.GetlocationActivity;
import com.brinotro.xdddev.jia.newadd.view.recycleview.RefreshRecyclerView;
import com.brinotro.xdddev.jia.recruitment.constants;
import com.brinotro.xdddev.jia.recruitment.utils.saveUtils;
import com.brinotro.xdddev.jia.toy.activity.FamilyToyActivity;
import com.brinotro.xdddev.jia.toy.activity.ToyAndBookDetailActivity;
import com.brinotro.xdddev.jia.toy.activity.ToyAndBookuploadActivity;
import com.brinotro.xdddev.jia.toy.activity.ToyCommentListActivity;
import com.brinotro.xdddev.jia.toy.activity.ToyLoginActivity;
import com.brinotro.xdddev.jia.ui.activity.HomeActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ToysAndBooksTest {

    @After
    public void settle() {
        Screens.settle();
    }

    /**
     * Base64 image bytes written into cache files, so that a picked-photo answer points at a file
     * that really exists.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    /**
     * Set by openLogin and kept so that a test can tap the discovery grid again once the section
     * is open.
     */
    private Activity home;

    @Test
    public void j1_loginWithCodeOpensTheSectionWithItsTabs() throws Exception {
        Activity section = enterSection();
        // The section's login flag is already saved by the time the section screen is shown.
        assertTrue(saveUtils.getToyIsLogin());
        section.findViewById(R.id.family_toy_tab_book).performClick();
        assertTrue(Screens.waitFor(() -> text(Screens.shown(section, R.id.tv_title)).equals("淘绘本"), 3000));
        section.findViewById(R.id.family_toy_tab_me).performClick();
        assertTrue(Screens.waitFor(() -> Screens.texts(section).containsAll(List.of("我发布的", "我下架的", "我沟通的", "我收藏的", "切换账号")), 3000));

        // Once logged in, the discovery entry opens the section itself.
        ((GridView) home.findViewById(R.id.gridview2)).performItemClick(null, 1, 1);
        // Once logged in, the same grid cell that first led to ToyLoginActivity now opens
        // FamilyToyActivity directly.
        assertTrue(Screens.next(3000) instanceof FamilyToyActivity);
        Screens.shown(section, R.id.toy_me_shezhi).performClick();
        assertTrue(Screens.next(3000) instanceof ToyLoginActivity);
        // Going to the login screen from the 我的 tab finishes the section rather than leaving it
        // underneath.
        assertTrue(section.isFinishing());
    }

    @Test
    public void j2_listsNearThePlaceNearestFirst() throws Exception {
        Activity section = enterSection();
        // Before any place is picked, the list is built around the phone's granted location, and
        // the seeded listings are expected in this order.
        List<String> toys = rows(section, R.id.recycler_view);
        assertTrue(toys.get(0).contains("乐高得宝大颗粒积木"));
        assertTrue(toys.get(1).contains("儿童滑板车"));

        section.findViewById(R.id.family_toy_tab_book).performClick();
        assertTrue(Screens.waitFor(() -> rows(section, R.id.recycler_view).toString().contains("猜猜我有多爱你"), 10000));
        assertFalse(rows(section, R.id.recycler_view).toString().contains("好饿的毛毛虫"));

        Screens.shown(section, R.id.iv_get_location).performClick();
        // Screens.answer hands this intent back as the place picker's result, and the section
        // reloads around the new coordinates.
        Screens.answer(section, GetlocationActivity.class, place(31.2310, 121.4740, "人民广场"));
        assertTrue(Screens.waitFor(() -> rows(section, R.id.recycler_view).toString().contains("好饿的毛毛虫"), 10000));
        // The book near the default place drops out, so the new list replaces the old one rather
        // than adding to it.
        assertFalse(rows(section, R.id.recycler_view).toString().contains("猜猜我有多爱你"));
        // The location label shows the picked place's des extra as it is.
        assertEquals("人民广场", text(Screens.shown(section, R.id.tv_toy_location)));
    }

    @Test
    public void listsPageTwentyAtATime() throws Exception {
        Activity section = enterSection();
        // All 45 listings are at one point, so the paging is checked without distance changing the
        // order.
        for (int i = 1; i <= 45; i++) {
            publish("积木" + i, 30.5, 104.0);
        }
        Screens.shown(section, R.id.iv_get_location).performClick();
        Screens.answer(section, GetlocationActivity.class, place(30.5, 104.0, "天府广场"));
        // The first page holds 20 rows; rows leaves out the trailing status row, so the count is
        // listings only.
        assertTrue(Screens.waitFor(() -> rows(section, R.id.recycler_view).size() == 20, 5000));

        RefreshRecyclerView list = Screens.shown(section, R.id.recycler_view);
        // Position 20 is the status row after the first page, and scrolling to it asks for the
        // next page.
        list.mRecyclerView.scrollToPosition(20);
        assertTrue(Screens.waitFor(() -> rows(section, R.id.recycler_view).size() == 40, 5000));
        list.mRecyclerView.scrollToPosition(40);
        assertTrue(Screens.waitFor(() -> rows(section, R.id.recycler_view).size() == 45, 5000));
        list.mRecyclerView.scrollToPosition(45);
        // After the third, short page of 5, one more scroll shows the no-more view instead of
        // loading again.
        assertTrue(Screens.waitFor(() -> list.getNoMoreView().getVisibility() == View.VISIBLE, 5000));
        // The first published of the 45 ends up last, at index 44.
        assertTrue(rows(section, R.id.recycler_view).get(44).contains("积木1"));
    }

    @Test
    public void j3_detailInEachMode() throws Exception {
        Activity section = enterSection();
        // Published before opening 我发布的, so the user's own list has this listing at row 0.
        publish("木质火车轨道", 25.0, 110.3);

        // From the list: collecting and taking the collection back.
        Activity detail = openRow(section, R.id.recycler_view, 0, "乐高得宝大颗粒积木");
        assertTrue(Screens.waitFor(() -> text(detail.findViewById(R.id.tv_toy_title)).equals("乐高得宝大颗粒积木"), 5000));
        assertEquals("¥120", text(detail.findViewById(R.id.tv_toy_maijia)));
        // This seeded listing fills ll_containers with two child views.
        assertEquals(2, ((ViewGroup) detail.findViewById(R.id.ll_containers)).getChildCount());
        ImageView collect = detail.findViewById(R.id.iv_collection);
        collect.performClick();
        // The icon is checked by the drawable resource it was made from, since the click is
        // answered asynchronously.
        assertTrue(Screens.waitFor(() -> icon(collect) == R.drawable.toy_detail_collection_pressed1, 5000));
        collect.performClick();
        assertTrue(Screens.waitFor(() -> icon(collect) == R.drawable.toy_detail_collection_normal1, 5000));
        detail.findViewById(R.id.tv_button1).performClick();
        // On someone else's listing, tv_button1 only shows this toast.
        assertEquals("该功能暂时未开放", ShadowToast.getTextOfLatestToast());

        // The user's own listing: taken down, then put on sale again.
        Activity mine = openMine(section, R.id.toy_me_fabu);
        Activity own = openRow(mine, R.id.comment_recycler_view, 0, "木质火车轨道");
        // On the user's own listing, tv_button1 reads 下架 and the collect icon is hidden.
        assertTrue(Screens.waitFor(() -> text(own.findViewById(R.id.tv_button1)).equals("下架"), 5000));
        assertEquals(View.GONE, own.findViewById(R.id.iv_collection).getVisibility());
        own.findViewById(R.id.tv_button1).performClick();
        Activity off = Screens.next(5000);
        // Taking the listing down opens the 下架 list and finishes both the 我发布的 list and the detail
        // behind it.
        assertTrue(off instanceof ToyCommentListActivity && mine.isFinishing() && own.isFinishing());
        assertTrue(Screens.waitFor(() -> rows(off, R.id.comment_recycler_view).toString().contains("木质火车轨道"), 5000));

        Activity offDetail = openRow(off, R.id.comment_recycler_view, 0, "木质火车轨道");
        assertTrue(Screens.waitFor(() -> text(offDetail.findViewById(R.id.tv_title)).equals("木质火车轨道"), 5000));
        // A listing that was taken down offers 上架 on tv_button2 instead.
        assertEquals("上架", text(offDetail.findViewById(R.id.tv_button2)));
        offDetail.findViewById(R.id.tv_button2).performClick();
        Activity on = Screens.next(5000);
        assertEquals("我发布的", text(on.findViewById(R.id.tv_comment_title)));
        // Putting it back on sale opens the 我发布的 list and finishes the 下架 list.
        assertTrue(off.isFinishing());
    }

    @Test
    public void j4_publishedBookWithPhotoShowsInTheList() throws Exception {
        Activity section = enterSection();
        section.findViewById(R.id.family_toy_tab_book).performClick();
        // This wait is not asserted; it only gives the book tab time to show its add button and
        // location icon.
        Screens.waitFor(() -> Screens.shown(section, R.id.flab) != null && Screens.shown(section, R.id.iv_get_location) != null, 3000);
        Screens.shown(section, R.id.iv_get_location).performClick();
        Screens.answer(section, GetlocationActivity.class, place(36.0600, 120.3800, "五四广场"));

        Screens.shown(section, R.id.flab).performClick();
        Activity upload = Screens.next(3000);
        assertTrue(upload instanceof ToyAndBookuploadActivity);
        GridView grid = upload.findViewById(R.id.gv_toy_image);
        // The first grid cell is the add cell, and tapping it asks GridPhonePhotoActivity for
        // photos.
        grid.getChildAt(0).performClick();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "book.png");
        Files.write(photo.toPath(), Base64.decode(PNG, Base64.DEFAULT));
        Screens.answer(upload, GridPhonePhotoActivity.class,
                new Intent().putStringArrayListExtra("photos", new ArrayList<>(List.of(photo.getPath()))));
        // One picked photo plus the add cell makes 2.
        assertTrue(Screens.waitFor(() -> grid.getAdapter().getCount() == 2, 5000));

        ((EditText) upload.findViewById(R.id.et_title)).setText("《小熊很忙》全套");
        ((EditText) upload.findViewById(R.id.et_content)).setText("12本一套，送给爱读书的小朋友");
        upload.findViewById(R.id.ll_location).performClick();
        Screens.answer(upload, GetlocationActivity.class, place(36.0620, 120.3840, "五四广场东侧"));
        // iv_book marks the listing as a book rather than a toy.
        upload.findViewById(R.id.iv_book).performClick();
        upload.findViewById(R.id.tv_xinjiuchengdu).performClick();
        // The condition dialog lists its choices as text, and the one showing 9 is picked.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "9");
        ((EditText) upload.findViewById(R.id.et_maijia)).setText("50");
        ((EditText) upload.findViewById(R.id.et_mairujia)).setText("200");
        ((EditText) upload.findViewById(R.id.et_phone)).setText("13912345678");
        upload.findViewById(R.id.tv_send_toy).performClick();
        assertTrue(Screens.waitFor(upload::isFinishing, 5000));

        // The upload screen's result is passed back to the section, which then shows the new
        // listing first.
        Screens.returnResult(section, upload);
        assertTrue(Screens.waitFor(() -> rows(section, R.id.recycler_view).toString().contains("《小熊很忙》全套"), 5000));
        String row = rows(section, R.id.recycler_view).get(0);
        // Row texts join the sale price, the original price, the picked place and the seller name
        // given to Screens.signedIn.
        assertTrue(row, row.contains("¥50") && row.contains("¥200") && row.contains("五四广场东侧") && row.contains("玩具妈妈"));
    }

    @Test
    public void j4_editedListingIsBackOnSaleWithItsNewTitle() throws Exception {
        Activity section = enterSection();
        publish("儿童画板", 23.13, 113.26);
        Activity mine = openMine(section, R.id.toy_me_fabu);
        Activity detail = openRow(mine, R.id.comment_recycler_view, 0, "儿童画板");
        assertTrue(Screens.waitFor(() -> text(detail.findViewById(R.id.tv_title)).equals("儿童画板"), 5000));
        // On the user's own listing, tv_button2 opens the edit form filled with the listing's
        // fields.
        detail.findViewById(R.id.tv_button2).performClick();
        Activity edit = Screens.next(3000);
        assertEquals("儿童画板", text(edit.findViewById(R.id.et_title)));

        ((EditText) edit.findViewById(R.id.et_title)).setText("磁性儿童画板");
        ((EditText) edit.findViewById(R.id.et_maijia)).setText("35");
        edit.findViewById(R.id.tv_send_toy).performClick();
        assertTrue(Screens.waitFor(edit::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Screens.returnResult(detail, edit);
        // The detail screen finishes as soon as it gets the edit form's OK result.
        assertTrue(detail.isFinishing());

        ((RefreshRecyclerView) mine.findViewById(R.id.comment_recycler_view)).onRefresh();
        // The row texts are joined by " | ", so this checks that the title and the new price come
        // next to each other.
        assertTrue(Screens.waitFor(() -> rows(mine, R.id.comment_recycler_view).get(0).contains("磁性儿童画板 | ¥35"), 5000));
    }

    @Test
    public void j5_myListsHoldWhatTheUserDid() throws Exception {
        Activity section = enterSection();
        publish("拼图", 28.2, 112.9);
        // publish returns the new listing's ID, which takeDown needs.
        takeDown(publish("摇摇马", 28.2, 112.9));

        Activity detail = openRow(section, R.id.recycler_view, 0, "乐高得宝大颗粒积木");
        ImageView collect = detail.findViewById(R.id.iv_collection);
        // The detail must load before collecting, or the click could act on an empty listing.
        Screens.waitFor(() -> text(detail.findViewById(R.id.tv_title)).length() > 0, 5000);
        collect.performClick();
        assertTrue(Screens.waitFor(() -> icon(collect) == R.drawable.toy_detail_collection_pressed1, 5000));
        detail.findViewById(R.id.tv_button2).performClick();
        // On someone else's listing, tv_button2 dials the seller instead of opening a screen.
        Intent dial = Screens.nextIntent(5000);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000901", dial.getDataString());

        Activity collected = openMine(section, R.id.toy_me_shoucang);
        assertTrue(Screens.waitFor(() -> rows(collected, R.id.comment_recycler_view).toString().contains("乐高得宝大颗粒积木"), 5000));
        Activity talked = openMine(section, R.id.toy_me_goutong);
        assertTrue(Screens.waitFor(() -> rows(talked, R.id.comment_recycler_view).toString().contains("乐高得宝大颗粒积木"), 5000));
        // Rows in 我沟通的 carry no 编辑 text, unlike the user's own listings.
        assertFalse(rows(talked, R.id.comment_recycler_view).get(0).contains("编辑"));
        Activity published = openMine(section, R.id.toy_me_fabu);
        // The newer listing comes first, and a taken-down listing still counts among 我发布的, which
        // is why that list holds 2.
        assertTrue(Screens.waitFor(() -> rows(published, R.id.comment_recycler_view).toString().matches(".*摇摇马.*拼图.*"), 5000));
        assertEquals(2, rows(published, R.id.comment_recycler_view).size());
        Activity off = openMine(section, R.id.toy_me_xiajia);
        assertTrue(Screens.waitFor(() -> rows(off, R.id.comment_recycler_view).toString().contains("摇摇马"), 5000));
        assertEquals(1, rows(off, R.id.comment_recycler_view).size());
    }

    @Test
    public void loginChecksTheNumberAndTheCode() throws Exception {
        Activity login = openLogin();
        EditText phone = login.findViewById(R.id.cet_phones);
        // Seven digits are not a valid mobile number, so the number is refused before the code is
        // checked.
        phone.setText("1234567");
        login.findViewById(R.id.btn_dones).performClick();
        assertEquals("亲,请输入正确的手机号码哦~", ShadowToast.getTextOfLatestToast());
        phone.setText(Screens.newMobile());
        login.findViewById(R.id.btn_dones).performClick();
        assertEquals("亲,验证码不能为空哦~", ShadowToast.getTextOfLatestToast());

        login.findViewById(R.id.send_codes).performClick();
        // A real code is requested, but the wrong one, 000000, is entered.
        Screens.smsCode(text(phone));
        ((EditText) login.findViewById(R.id.cet_vcodes)).setText("000000");
        login.findViewById(R.id.btn_dones).performClick();
        // A condition that never holds makes this wait the full 1.5 seconds, so the login answer
        // arrives before the checks below.
        Screens.waitFor(() -> false, 1500);
        assertFalse(saveUtils.getToyIsLogin());
        assertFalse(login.isFinishing());
    }

    @Test
    public void publishingChecksTheFormBeforeSending() throws Exception {
        Activity section = enterSection();
        Screens.shown(section, R.id.flab).performClick();
        Activity upload = Screens.next(3000);
        upload.findViewById(R.id.tv_send_toy).performClick();
        // The title is checked first, so an empty form only reports the title.
        assertEquals("宝贝标题不能为空哦~", ShadowToast.getTextOfLatestToast());
        ((EditText) upload.findViewById(R.id.et_title)).setText("遥控汽车");
        ((EditText) upload.findViewById(R.id.et_content)).setText("电池另配");
        upload.findViewById(R.id.tv_send_toy).performClick();
        // With a title and description but no photo, the form asks for images and stays open.
        assertEquals("请上传图片哦~", ShadowToast.getTextOfLatestToast());
        assertFalse(upload.isFinishing());
    }

    @Test
    public void deletingAPhotoInTheViewerCountsThePhotoShownNext() throws Exception {
        Activity section = enterSection();
        Screens.shown(section, R.id.flab).performClick();
        Activity upload = Screens.next(3000);
        GridView grid = upload.findViewById(R.id.gv_toy_image);
        grid.getChildAt(0).performClick();
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "toy" + i + ".png");
            Files.write(photo.toPath(), Base64.decode(PNG, Base64.DEFAULT));
            paths.add(photo.getPath());
        }
        Screens.answer(upload, GridPhonePhotoActivity.class, new Intent().putStringArrayListExtra("photos", paths));
        // Three photos plus the add cell make 4.
        assertTrue(Screens.waitFor(() -> grid.getAdapter().getCount() == 4, 5000));

        // The middle one of three goes; the viewer then shows the last, the second of two.
        grid.performItemClick(null, 1, 1);
        Activity viewer = Screens.next(3000);
        assertEquals("2/3", text(viewer.findViewById(R.id.tv_number)));
        viewer.findViewById(R.id.iv_delete).performClick();
        Screens.clickText(Screens.dialog(), "删除");
        // After the delete, the photo that was third becomes the second of two, giving 2/2.
        assertEquals("2/2", text(viewer.findViewById(R.id.tv_number)));
    }

    // ---------------------------------------------------------------- the way there

    /** Signed in, Home, the discovery tab, 淘玩具: the section's login the first time. */
    private Activity openLogin() throws Exception {
        // The app user is signed in first, and their name shows up as the seller of listings made
        // later.
        Screens.signedIn("玩具妈妈");
        // The user lets the app locate the phone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // setup() takes HomeActivity through create, start and resume, as a launch would.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Cell 1 of the discovery grid is the toy section's entry; before the section login it
        // opens ToyLoginActivity.
        Activity login = Screens.discoveryEntry(home, R.id.gridview2, 1);
        assertTrue(login instanceof ToyLoginActivity);
        return login;
    }

    /** Logs in to the section with a code and waits for the toys near the phone's place. */
    private Activity enterSection() throws Exception {
        Activity login = openLogin();
        // A fresh number each time, so each test logs in as a new toy user with empty lists of its
        // own.
        String phone = Screens.newMobile();
        ((EditText) login.findViewById(R.id.cet_phones)).setText(phone);
        login.findViewById(R.id.send_codes).performClick();
        ((EditText) login.findViewById(R.id.cet_vcodes)).setText(Screens.smsCode(phone));
        login.findViewById(R.id.btn_dones).performClick();
        Activity section = Screens.next(10000);
        assertTrue(section instanceof FamilyToyActivity);
        // At least two rows must load, because the tests read rows 0 and 1 of the seeded list.
        assertTrue(Screens.waitFor(() -> rows(section, R.id.recycler_view).size() >= 2, 5000));
        return section;
    }

    /** 我的 tab, then one of its rows: the list screen it opens. */
    private static Activity openMine(Activity section, int row) {
        section.findViewById(R.id.family_toy_tab_me).performClick();
        // Tapping a tab's row only works once the 我的 tab has been built.
        Screens.waitFor(() -> Screens.shown(section, row) != null, 3000);
        Screens.shown(section, row).performClick();
        Activity list = Screens.next(3000);
        assertTrue(list instanceof ToyCommentListActivity);
        return list;
    }

    /** Taps the row once it shows the listing: a list may first show what its cache held. */
    private static Activity openRow(Activity screen, int listId, int position, String title) {
        RecyclerView list = ((RefreshRecyclerView) Screens.shown(screen, listId)).mRecyclerView;
        // A row counts as ready only when the list holds it, its text matches, and the
        // RecyclerView has laid out a holder for it; the holder is null until then.
        assertTrue(Screens.waitFor(() -> rows(screen, listId).size() > position
                && rows(screen, listId).get(position).contains(title)
                && list.findViewHolderForAdapterPosition(position) != null, 5000));
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Activity detail = Screens.next(3000);
        assertTrue(detail instanceof ToyAndBookDetailActivity);
        return detail;
    }

    // ---------------------------------------------------------------- reading the screens

    /** The rows the shown list holds, as its own adapter binds them: each row's texts joined by " | ". */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static List<String> rows(Activity activity, int listId) {
        // Rows are bound into new holders instead of reading views on screen, so rows scrolled out
        // of sight are counted too; with no list or adapter yet, the result is empty.
        List<String> out = new ArrayList<>();
        RefreshRecyclerView list = Screens.shown(activity, listId);
        RecyclerView.Adapter adapter = list == null ? null : list.mRecyclerView.getAdapter();
        // The last row is the list's status row (loading / no more).
        for (int i = 0; adapter != null && i < adapter.getItemCount() - 1; i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list.mRecyclerView, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            out.add(String.join(" | ", Screens.texts(holder.itemView)));
        }
        return out;
    }

    /**
     * findViewsWithText matches any text containing the given string, ignoring case, and the first
     * match is clicked; get(0) throws if nothing matches.
     */
    private static void clickText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static String text(View v) {
        // A missing view reads as "", so a wait can poll before the screen exists. EditText views
        // read the same way, since they are TextViews.
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    private static int icon(ImageView v) {
        // Robolectric records which resource a drawable was loaded from, and that id is compared
        // with R.drawable values.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /** What the place picker hands back. */
    private static Intent place(double lat, double lng, String des) {
        // The lat, lng and des extras are the keys the screens read from the place picker's
        // result.
        return new Intent().putExtra("lat", lat).putExtra("lng", lng).putExtra("des", des);
    }

    // ---------------------------------------------------------------- listings made beforehand

    /** Publishes a toy of the logged-in toy user the way the form sends it; returns its id. */
    private static String publish(String title, double lat, double lng) throws IOException {
        // The JSON has the shape the upload form sends, with a fixed cover image, prices,
        // condition and phone; coordinates go in as strings.
        String body = "{\"twjInfo\":{\"twjTitle\":\"" + title + "\",\"twjDesc\":\"八成新\",\"proType\":\"twj\","
                + "\"twjImage\":[\"covers/cover_2.png\"],\"salePrice\":\"20\",\"origPrice\":\"80\",\"newOldFlag\":\"8\","
                + "\"telephone\":\"13900000000\",\"name\":\"玩具妈妈\"},\"location\":{\"longitude\":\"" + lng
                + "\",\"latitude\":\"" + lat + "\",\"address\":\"楼下\"}}";
        // The server's answer carries the new listing's id under "ID".
        return call(constants.HttpUrl.publishTwjInfo, RequestBody.create(MediaType.parse("application/json"), body))
                .get("ID").getAsString();
    }

    private static void takeDown(String id) throws IOException {
        // The same form call the app uses to take a listing off sale, with controlType Off.
        call(constants.HttpUrl.twjUserHandle, new FormBody.Builder().add("ID", id).add("controlType", "Off").build());
    }

    private static JsonObject call(String url, RequestBody body) throws IOException {
        // The headers come from the toy login saved in saveUtils, so these calls only work after
        // enterSection.
        Request request = new Request.Builder().url(url).header("userID", saveUtils.getToyUserId())
                .header("token", saveUtils.getToyToken()).post(body).build();
        // The response is closed by try-with-resources after its body has been read.
        try (Response r = new OkHttpClient().newCall(request).execute()) {
            JsonObject answer = JsonParser.parseString(r.body().string()).getAsJsonObject();
            // Any answer whose flag is not success fails the test here, so a seed that did not
            // work is not left to show up later.
            assertEquals("success", answer.get("flag").getAsString());
            return answer;
        }
    }
}
