/*
 * Robolectric tests for the nearby-kindergarten section: its own SMS login as parent or master,
 * the nearest-first school list, picking a place on a map, school details, favourites, browsing
 * history, and a master's upload, edit and delete of schools. Most tests start with enterSection.
 * It signs in to the app, opens the section's login from Home's discovery grid, sends a code and
 * picks an identity in the dialog, then logs in with the code Screens.smsCode reads back. Some
 * setup skips the UI: devicePhotos puts generated PNG files in the media store for the photo
 * picker, and addSchool posts a school straight to the server with the section login's user id and
 * token. Fine location is granted before every test.
 */
package com.brinotro.xdddev.jia.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.brinotro.xdddev.jia.NearKindergarten.activity.FamilyLocationActivity;
import com.brinotro.xdddev.jia.NearKindergarten.activity.GridPhonePhotoActivity;
import com.brinotro.xdddev.jia.NearKindergarten.activity.NearKinderCommentActivity;
import com.brinotro.xdddev.jia.NearKindergarten.activity.NearKinderLoginActivity;
import com.brinotro.xdddev.jia.NearKindergarten.activity.PhotoChooseSeeActivity;
import com.brinotro.xdddev.jia.NearKindergarten.activity.PoiKeywordSearchActivity;
import com.brinotro.xdddev.jia.NearKindergarten.activity.SchoolDetileActivity;
import com.brinotro.xdddev.jia.NearKindergarten.activity.UploadKindergartenActivity;
import com.brinotro.xdddev.jia.NearKindergarten.utils.SaveLoginUtils;
import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.Screens;
import com.brinotro.xdddev.jia.newadd.NewUrls;
import com.brinotro.xdddev.jia.newadd.activity.GetlocationActivity;
import com.brinotro.xdddev.jia.newadd.view.recycleview.RefreshRecyclerView;
import com.brinotro.xdddev.jia.ui.activity.HomeActivity;
import com.brinotro.xdddev.jia.util.SpUtils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NearbyKindergartenTest {

    @After
    public void settle() {
        Screens.settle();
    }

    @Before
    public void grantLocation() {
        // The nearby list and the map work from the device position, so fine location is granted
        // before each test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void i1_loginWithCodeAndIdentityOpensTheSectionTabs() throws Exception {
        Activity section = enterSection(false);
        assertTrue(section instanceof FamilyLocationActivity);
        // The first tab lists the schools near the device, nearest first.
        assertTrue(Screens.waitFor(() -> shows(section, "小橡树幼儿园"), 10000));
        List<String> texts = Screens.texts(section);
        // Nearest first: the closer school's text comes earlier in the view order.
        assertTrue(texts.indexOf("小橡树幼儿园") < texts.indexOf("阳光宝贝双语幼儿园"));
        assertTrue(texts.contains("100m"));
        // A parent login stores userType "mom" in SpUtils.
        assertEquals("mom", SpUtils.getString("userType"));

        myPage(section);
        assertTrue(shows(section, "浏览记录"));
        // The me tab replaces the school list rather than adding to it.
        assertFalse(shows(section, "小橡树幼儿园"));

        // Once logged in, the discovery entry opens the section straight away.
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // With the section login kept, the discovery entry skips NearKinderLoginActivity, which
        // openLogin otherwise expects there.
        assertTrue(Screens.discoveryEntry(home, R.id.gridview2, 0) instanceof FamilyLocationActivity);
    }

    @Test
    public void i2_pickAPlaceByKeywordListsTheSchoolsThere() throws Exception {
        Activity section = enterSection(false);
        Screens.waitFor(() -> shows(section, "小橡树幼儿园"), 10000);
        section.findViewById(R.id.btn_change_location).performClick();
        Activity map = Screens.next(5000);
        assertTrue(map instanceof GetlocationActivity);
        // The map centres on the device and lists the places around it.
        assertTrue(Screens.waitFor(() -> ((AdapterView<?>) map.findViewById(R.id.addresslistview)).getCount() > 0, 5000));

        map.findViewById(R.id.tv_search).performClick();
        Activity search = Screens.next(5000);
        assertTrue(search instanceof PoiKeywordSearchActivity);
        ((EditText) search.findViewById(R.id.poi_search_keyword)).setText("小海豚");
        AdapterView<?> found = (AdapterView<?>) search.findViewById(R.id.poi_search_list);
        // The keyword gives exactly one place; it is clicked with a null view, since only the
        // position is read here.
        assertTrue(Screens.waitFor(() -> found.getCount() == 1, 5000));
        found.performItemClick(null, 0, 0);
        // The place goes back to the map first, then the map's send button passes it on to the
        // section.
        Screens.returnResult(map, search);
        map.findViewById(R.id.btn_send).performClick();
        Screens.returnResult(section, map);

        // The place is the title at once; the list follows when the schools there arrive.
        assertEquals("浦江小海豚幼儿园", ((TextView) section.findViewById(R.id.tv_location_title)).getText().toString());
        // The place name shows twice, once as the title and once as the school row found there,
        // and the old nearest school is gone.
        assertTrue(Screens.waitFor(() -> java.util.Collections.frequency(Screens.texts(section), "浦江小海豚幼儿园") == 2
                && !shows(section, "小橡树幼儿园"), 10000));
    }

    @Test
    public void i3_schoolDetailFavouriteAndMyFavourites() throws Exception {
        Activity section = enterSection(false);
        Screens.waitFor(() -> shows(section, "小橡树幼儿园"), 10000);
        // Row 0 is the nearest school, which the detail below belongs to.
        clickRow(section, 0);
        Activity detail = Screens.next(5000);
        assertTrue(detail instanceof SchoolDetileActivity);
        assertTrue(Screens.waitFor(() -> shows(detail, "北京市东城区正义路甲12号"), 10000));
        assertTrue(shows(detail, "010-65120012"));
        assertTrue(shows(detail, "招收3-6岁幼儿，每年5月网上报名，6月面谈。"));
        // Two works pictures become two child views in the works container.
        assertEquals(2, ((ViewGroup) detail.findViewById(R.id.ll_works)).getChildCount());

        TextView collect = (TextView) detail.findViewById(R.id.btn_coll);
        assertEquals("收藏", collect.getText().toString());
        collect.performClick();
        // The label changes only after the server answers, hence the wait.
        assertTrue(Screens.waitFor(() -> "已收藏".equals(collect.getText().toString()), 5000));

        // For a parent, the first me-page entry opens the favourites list.
        myPage(section).performItemClick(null, 0, 0);
        Activity favourites = Screens.next(5000);
        assertTrue(favourites instanceof NearKinderCommentActivity);
        assertTrue(shows(favourites, "我的收藏"));
        assertTrue(Screens.waitFor(() -> shows(favourites, "小橡树幼儿园"), 10000));
    }

    @Test
    public void i4_masterAddsAKindergartenWithPhotosThenItIsNearby() throws Exception {
        // Three device photos give the picker a camera cell plus three photo cells.
        devicePhotos(3);
        Activity section = enterSection(true);
        Screens.waitFor(() -> shows(section, "小橡树幼儿园"), 10000);
        // For a master, the first me-page entry opens the upload form instead of favourites.
        myPage(section).performItemClick(null, 0, 0);
        Activity form = Screens.next(5000);
        assertTrue(form instanceof UploadKindergartenActivity);
        ((EditText) form.findViewById(R.id.cet_name)).setText("向日葵幼儿园");
        ((EditText) form.findViewById(R.id.cet_phone)).setText("010-88886666");
        ((EditText) form.findViewById(R.id.cet_introduce)).setText("小班制，重视户外活动。");
        ((EditText) form.findViewById(R.id.cet_information)).setText("9月招收小班。");

        // The place: the nearest one the map lists around the device.
        form.findViewById(R.id.tv_location).performClick();
        Activity map = Screens.next(5000);
        AdapterView<?> places = (AdapterView<?>) map.findViewById(R.id.addresslistview);
        Screens.waitFor(() -> places.getCount() > 0, 5000);
        places.performItemClick(null, 0, 0);
        map.findViewById(R.id.btn_send).performClick();
        Screens.returnResult(form, map);
        // The first place listed around the device is the nearest school, so the location field
        // takes its name.
        assertEquals("小橡树幼儿园", ((TextView) form.findViewById(R.id.tv_location)).getText().toString());

        // The cover: one photo looked at in the preview and chosen there.
        Activity picker = openPicker(form, R.id.gv_kinder_image);
        ((GridView) picker.findViewById(R.id.gv_img)).getChildAt(1).findViewById(R.id.item_img).performClick();
        Activity preview = Screens.next(5000);
        assertTrue(preview instanceof PhotoChooseSeeActivity);
        preview.findViewById(R.id.cb).performClick();
        preview.findViewById(R.id.ll_ok).performClick();
        Screens.returnResult(picker, preview);
        // Ticking in the preview and confirming there counts one picture.
        assertEquals("1", ((TextView) picker.findViewById(R.id.img_count)).getText().toString());
        // A photo taken then (with the device's storage card) is not ticked as well: the cover
        // is one photo.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ((GridView) picker.findViewById(R.id.gv_img)).getChildAt(0).findViewById(R.id.first_img).performClick();
        // The camera intent is answered with RESULT_OK and no data; the count stays at 1.
        shadowOf(picker).receiveResult(Screens.nextIntent(5000), Activity.RESULT_OK, null);
        assertEquals("1", ((TextView) picker.findViewById(R.id.img_count)).getText().toString());
        pickAndReturn(form, picker);
        // The banners and works: two photos each, ticked in the grid.
        for (int grid : new int[] { R.id.gv_kinder_image1, R.id.gv_kinder_image2 }) {
            Activity p = openPicker(form, grid);
            GridView cells = (GridView) p.findViewById(R.id.gv_img);
            cells.getChildAt(1).findViewById(R.id.cb).performClick();
            cells.getChildAt(2).findViewById(R.id.cb).performClick();
            pickAndReturn(form, p);
        }
        // Uploaded pictures show in their grids (the banner and works grids keep an add cell).
        assertTrue(Screens.waitFor(() -> gridCount(form, R.id.gv_kinder_image) == 1
                && gridCount(form, R.id.gv_kinder_image1) == 3 && gridCount(form, R.id.gv_kinder_image2) == 3, 10000));

        form.findViewById(R.id.tv_send).performClick();
        Activity detail = Screens.next(10000);
        assertTrue(detail instanceof SchoolDetileActivity);
        assertTrue(Screens.waitFor(() -> shows(detail, "小班制，重视户外活动。"), 10000));
        // The two works pictures sent appear as two children on the new school's detail.
        assertEquals(2, ((ViewGroup) detail.findViewById(R.id.ll_works)).getChildCount());

        section.findViewById(R.id.family_location_tab_location).performClick();
        ((RefreshRecyclerView) section.findViewById(R.id.recycler_view)).onRefresh();
        assertTrue(Screens.waitFor(() -> shows(section, "向日葵幼儿园"), 10000));
    }

    @Test
    public void i4_masterEditsAnUploadedSchoolFromTheRecords() throws Exception {
        devicePhotos(3);
        Activity section = enterSection(true);
        Screens.waitFor(() -> shows(section, "小橡树幼儿园"), 10000);
        // The school is posted with this master's login, so it shows in this master's upload
        // records.
        addSchool("蓝天幼儿园", 39.9100, 116.3975);
        // For a master, entry 1 opens the upload records.
        myPage(section).performItemClick(null, 1, 1);
        Activity records = Screens.next(5000);
        assertTrue(Screens.waitFor(() -> shows(records, "蓝天幼儿园"), 10000));
        assertTrue(shows(records, "上传记录"));
        clickRow(records, 0);
        Activity detail = Screens.next(5000);
        TextView change = (TextView) detail.findViewById(R.id.btn_coll);
        // On a school the signed-in master uploaded, the button becomes "修改" once the detail
        // loads.
        assertTrue(Screens.waitFor(() -> "修改".equals(change.getText().toString()), 10000));
        change.performClick();
        Activity form = Screens.next(5000);
        EditText name = (EditText) form.findViewById(R.id.cet_name);
        // The edit form opens filled with the saved school.
        assertEquals("蓝天幼儿园", name.getText().toString());
        name.setText("蓝天实验幼儿园");
        // Its only banner, deleted in the photo viewer, leaves the form without one, which it asks for.
        ((GridView) form.findViewById(R.id.gv_kinder_image1)).performItemClick(null, 0, 0);
        Activity viewer = Screens.next(5000);
        viewer.findViewById(R.id.iv_delete).performClick();
        // Deleting goes through a confirm dialog.
        Screens.clickText(Screens.dialog(), "删除");
        // A device lays the viewer out again once the sheet is gone.
        viewer.findViewById(R.id.view_pager).requestLayout();
        Screens.returnResult(form, viewer);
        // 1 is the add cell alone: the only banner is gone.
        assertEquals(1, gridCount(form, R.id.gv_kinder_image1));
        form.findViewById(R.id.tv_send).performClick();
        // Sending is refused at once while the banner grid has no picture.
        assertEquals("请上传学校风采哦~", ShadowToast.getTextOfLatestToast());
        Activity picker = openPicker(form, R.id.gv_kinder_image1);
        ((GridView) picker.findViewById(R.id.gv_img)).getChildAt(1).findViewById(R.id.cb).performClick();
        pickAndReturn(form, picker);
        // 2 is one picked banner plus the add cell; the wait covers the upload.
        assertTrue(Screens.waitFor(() -> gridCount(form, R.id.gv_kinder_image1) == 2, 10000));
        form.findViewById(R.id.tv_send).performClick();
        Activity changed = Screens.next(10000);
        assertTrue(Screens.waitFor(() -> shows(changed, "蓝天实验幼儿园"), 10000));
        // The school stays where it was: the form sends the place it was given.
        section.findViewById(R.id.family_location_tab_location).performClick();
        ((RefreshRecyclerView) section.findViewById(R.id.recycler_view)).onRefresh();
        assertTrue(Screens.waitFor(() -> shows(section, "蓝天实验幼儿园"), 10000));
    }

    @Test
    public void masterDeletesOwnSchoolFromTheRecordsWithALongPress() throws Exception {
        Activity section = enterSection(true);
        Screens.waitFor(() -> shows(section, "小橡树幼儿园"), 10000);
        addSchool("待删幼儿园", 39.9200, 116.3975);
        myPage(section).performItemClick(null, 1, 1);
        Activity records = Screens.next(5000);
        assertTrue(Screens.waitFor(() -> shows(records, "待删幼儿园"), 10000));
        // The rows live in the wrapper's inner mRecyclerView.
        RecyclerView rows = ((RefreshRecyclerView) records.findViewById(R.id.recycler_view)).mRecyclerView;
        // A long press asks for confirmation; the positive button confirms the delete.
        rows.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With the only upload removed, the list shows just its end-of-list text.
        assertTrue(Screens.waitFor(() -> !shows(records, "待删幼儿园") && shows(records, "没有更多了"), 10000));
    }

    @Test
    public void i5_myPageListsBrowsedSchoolsAndSwitchesAccount() throws Exception {
        Activity section = enterSection(false);
        Screens.waitFor(() -> shows(section, "阳光宝贝双语幼儿园"), 10000);
        // Row 1 is the second-nearest school, whose address the detail then shows.
        clickRow(section, 1);
        Activity detail = Screens.next(5000);
        Screens.waitFor(() -> shows(detail, "北京市西城区西交民巷27号"), 10000);

        GridView entries = myPage(section);
        assertTrue(shows(section, "收藏") && shows(section, "切换账号"));
        // For a parent, entry 1 opens browsing history.
        entries.performItemClick(null, 1, 1);
        Activity browsed = Screens.next(5000);
        assertTrue(shows(browsed, "我的浏览"));
        assertTrue(Screens.waitFor(() -> shows(browsed, "阳光宝贝双语幼儿园"), 10000));
        // Viewing counted once more than the seeded 88 views.
        assertTrue(shows(browsed, "89次浏览"));

        // Entry 2 switches account: the section login opens and the section finishes.
        entries.performItemClick(null, 2, 2);
        assertTrue(Screens.next(5000) instanceof NearKinderLoginActivity);
        assertTrue(section.isFinishing());
    }

    @Test
    public void loginRefusesABadNumberAnEmptyCodeAndAWrongCode() throws Exception {
        Activity login = openLogin();
        ((EditText) login.findViewById(R.id.cet_phone)).setText("12345");
        login.findViewById(R.id.send_code).performClick();
        // A five-digit number is refused before any code is sent.
        assertEquals("亲,请输入正确的手机号码哦~", ShadowToast.getTextOfLatestToast());

        String phone = Screens.newMobile();
        ((EditText) login.findViewById(R.id.cet_phone)).setText(phone);
        login.findViewById(R.id.btn_done).performClick();
        // Logging in with an empty code field is refused.
        assertEquals("亲,验证码不能为空哦~", ShadowToast.getTextOfLatestToast());

        login.findViewById(R.id.send_code).performClick();
        // Sending the code needs an identity chosen in the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_parent_done).performClick();
        String code = Screens.smsCode(phone);
        ((EditText) login.findViewById(R.id.cet_vcode)).setText(code.equals("000000") ? "111111" : "000000");
        login.findViewById(R.id.btn_done).performClick();
        // No activity starts within 3000 ms, and the section's login flag stays false.
        assertNull(Screens.next(3000));
        assertFalse(SpUtils.getBoolean("nearKinderIsLogin"));
    }

    @Test
    public void nearbyListPagesTwentyAtATimeNearestFirstWithDistances() throws Exception {
        // A place with no school yet; 23 are added 300 m apart going north.
        System.setProperty("xdd.location.lat", "30.2000");
        System.setProperty("xdd.location.lng", "120.1000");
        try {
            Activity section = enterSection(true);
            RecyclerView rows = ((RefreshRecyclerView) section.findViewById(R.id.recycler_view)).mRecyclerView;
            // The section shows the overridden position as coordinates with six decimals.
            Screens.waitFor(() -> rows.getAdapter() != null && shows(section, "30.200000,120.100000"), 10000);
            for (int i = 1; i <= 23; i++) {
                // 300 / 111195 degrees of latitude is about 300 m, so school i sits i × 300 m
                // north, e.g. school 23 at 6900 m.
                addSchool("西湖" + i + "号园", 30.2000 + i * 300 / 111195.0, 120.1000);
            }
            ((RefreshRecyclerView) section.findViewById(R.id.recycler_view)).onRefresh();
            // One page of 20 schools plus one extra row gives 21 items.
            assertTrue(Screens.waitFor(() -> rows.getAdapter().getItemCount() == 21, 10000));
            List<String> texts = Screens.texts(section);
            // The first row's name is followed directly by its distance, "300m".
            assertEquals(Arrays.asList("西湖1号园", "300m"), texts.subList(texts.indexOf("西湖1号园"), texts.indexOf("西湖1号园") + 2));
            assertTrue(texts.indexOf("西湖2号园") > texts.indexOf("西湖1号园"));

            rows.scrollToPosition(20);
            // Scrolling to the last row loads the next page: the remaining 3 schools bring it to
            // 24 items.
            assertTrue(Screens.waitFor(() -> rows.getAdapter().getItemCount() == 24, 10000));
            rows.scrollToPosition(23);
            assertTrue(Screens.waitFor(() -> shows(section, "没有更多了"), 10000));
            // The farthest school, 23 × 300 = 6900 m away, is shown as "6.900km".
            assertTrue(shows(section, "6.900km"));
        } finally {
            // Cleared in finally, so later tests keep the default position even when this one
            // fails.
            System.clearProperty("xdd.location.lat");
            System.clearProperty("xdd.location.lng");
        }
    }

    // ---------------------------------------------------------------- helpers

    private static Activity openLogin() throws Exception {
        Screens.signedIn("园园妈妈");
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Discovery grid position 0 is the nearby-kindergarten entry.
        Activity login = Screens.discoveryEntry(home, R.id.gridview2, 0);
        assertTrue(login instanceof NearKinderLoginActivity);
        return login;
    }

    /** Signed in, Home, discovery tab, "附近幼儿园", then the section's own login as parent or master. */
    private static Activity enterSection(boolean master) throws Exception {
        Activity login = openLogin();
        String phone = Screens.newMobile();
        ((EditText) login.findViewById(R.id.cet_phone)).setText(phone);
        login.findViewById(R.id.send_code).performClick();
        // The identity dialog has one button per role: teacher for a master, parent otherwise.
        ShadowDialog.getLatestDialog().findViewById(master ? R.id.tv_teacher_done : R.id.tv_parent_done).performClick();
        ((EditText) login.findViewById(R.id.cet_vcode)).setText(Screens.smsCode(phone));
        login.findViewById(R.id.btn_done).performClick();
        // Login is a server round trip, so up to 10000 ms is allowed for the section to open.
        return Screens.next(10000);
    }

    /** The section's "我的" tab, once its entries show. */
    private static GridView myPage(Activity section) {
        section.findViewById(R.id.family_location_tab_me).performClick();
        // The tab's grid is created only after the click, so it is awaited before being cast.
        Screens.waitFor(() -> section.findViewById(R.id.nearKinder_gridview) != null, 5000);
        return (GridView) section.findViewById(R.id.nearKinder_gridview);
    }

    private static boolean shows(Activity activity, String text) {
        return Screens.texts(activity).contains(text);
    }

    private static void clickRow(Activity activity, int position) {
        RecyclerView rows = ((RefreshRecyclerView) activity.findViewById(R.id.recycler_view)).mRecyclerView;
        // findViewHolderForAdapterPosition gives null for rows not laid out; callers wait for the
        // row's text first.
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Hands the result the child screen finished with to the screen that started it. */
    private static int gridCount(Activity activity, int gridId) {
        // The adapter count includes an add cell whenever the grid still shows one.
        return ((GridView) activity.findViewById(gridId)).getAdapter().getCount();
    }

    /** Taps the add cell (the last cell) of one of the form's image grids. */
    private static Activity openPicker(Activity form, int gridId) {
        GridView grid = (GridView) form.findViewById(gridId);
        // Waiting until every adapter item has a child view makes the last child the add cell.
        Screens.waitFor(() -> grid.getChildCount() == grid.getAdapter().getCount(), 5000);
        grid.getChildAt(grid.getChildCount() - 1).performClick();
        Activity picker = Screens.next(5000);
        assertTrue(picker instanceof GridPhonePhotoActivity);
        GridView cells = (GridView) picker.findViewById(R.id.gv_img);
        // Tests click cells 0 to 2, so at least three must be laid out.
        Screens.waitFor(() -> cells.getChildCount() >= 3, 5000);
        return picker;
    }

    private static void pickAndReturn(Activity form, Activity picker) {
        // The picker's next button confirms the selection, whose result then goes back to the
        // form.
        picker.findViewById(R.id.btn_next).performClick();
        Screens.returnResult(form, picker);
    }

    /** Pictures on the device: images put in the media store, with their files. */
    private static void devicePhotos(int n) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (int i = 0; i < n; i++) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo" + i + ".png");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // insert returns the new image's Uri; querying its DATA column gives the path the
            // media store assigned, where the file is then written.
            Cursor c = resolver.query(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values),
                    new String[] { MediaStore.Images.Media.DATA }, null, null, null);
            c.moveToFirst();
            File f = new File(c.getString(0));
            c.close();
            f.getParentFile().mkdirs();
            // Widths 40 + i make each image distinct: 40×30, 41×30, 42×30 for n = 3.
            ImageIO.write(new BufferedImage(40 + i, 30, BufferedImage.TYPE_INT_RGB), "png", f);
        }
    }

    /** Adds a school as the master signed in to the section, the way the upload form sends it. */
    private static void addSchool(String name, double lat, double lng) throws Exception {
        // The picture URL is built from the xdd.server system property.
        String picture = System.getProperty("xdd.server") + "files/pc/none.png";
        String json = "{\"school\":{\"name\":\"" + name + "\",\"telephone\":\"010-1234\",\"des\":\"简介\",\"enrollmentInfo\":\"招生\","
                + "\"cover\":\"" + picture + "\",\"banners\":[\"" + picture + "\"],\"works\":[\"" + picture + "\"]},"
                + "\"location\":{\"name\":\"" + name + "路1号\",\"latitude\":" + lat + ",\"longitude\":" + lng + "}}";
        // The user id and token come from the section login, so addSchool only works after
        // enterSection.
        Response r = new OkHttpClient().newCall(new Request.Builder().url(NewUrls.NEW_POST_ADD_SCHOOL)
                .header("userID", SaveLoginUtils.getUserId()).header("token", SaveLoginUtils.getToken())
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build()).execute();
        // Anything but HTTP 200 fails the test before the school is relied on.
        assertEquals(200, r.code());
        r.close();
    }
}
