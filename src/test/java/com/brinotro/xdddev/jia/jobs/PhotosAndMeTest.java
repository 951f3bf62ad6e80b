/*
 * Robolectric tests drive the me tab of the home screen and the screens reached from it: profile
 * editing, the icon gallery, notification settings, contact links, credits and medals. Each test
 * signs in through the Screens helpers, often seeds server state with Screens.call or a direct
 * OkHttp request, opens HomeActivity with the me tab selected, and taps views found by id or by
 * the start of their text. It follows each started screen with Screens.next or Screens.start. It
 * then asserts on view text, the latest dialog or toast that the Robolectric shadows record, the
 * profile stored through ProfileDao, and stored pushes. The static helpers walk view trees and
 * dialogs, and teacherIssues posts medals as a second account. Screens.settle runs after every
 * test.
 */
package com.brinotro.xdddev.jia.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.Screens;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.dao.PushDao;
import com.brinotro.xdddev.jia.entity.Area;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.newadd.activity.ImageLookActivity;
import com.brinotro.xdddev.jia.newadd.activity.MeBabylistActivity;
import com.brinotro.xdddev.jia.newadd.activity.MyCommunitionActivity;
import com.brinotro.xdddev.jia.protocol.CoverIconProtocol;
import com.brinotro.xdddev.jia.system.DownloadedImageManager;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.activity.GalleryImageActivity;
import com.brinotro.xdddev.jia.ui.activity.HomeActivity;
import com.brinotro.xdddev.jia.ui.activity.MedalGridActivity;
import com.brinotro.xdddev.jia.ui.activity.PhotoGridActivity;
import com.brinotro.xdddev.jia.ui.activity.PhotoShowActivity;
import com.brinotro.xdddev.jia.ui.activity.PhotoViewActivity;
import com.brinotro.xdddev.jia.ui.activity.ProfileEditActivity;
import com.brinotro.xdddev.jia.ui.activity.SignInActivity;
import com.brinotro.xdddev.jia.ui.activity.UserProfileActivity;
import com.brinotro.xdddev.jia.ui.adapter.MedalGridAdapter;
import com.brinotro.xdddev.jia.ui.adapter.MedalingAdapter;
import com.brinotro.xdddev.jia.ui.adapter.PhotoGridAdapter;
import com.brinotro.xdddev.jia.util.StorageUtil;
import com.brinotro.xdddev.jia.views.TitleActionBar;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Robolectric runner supplies the framework shadows that shadowOf, ShadowAlertDialog,
 * ShadowDialog and ShadowToast read from.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotosAndMeTest {

    /**
     * Runs after each test, including one whose assertion threw, so Screens.settle always has its
     * turn between tests.
     */
    @After
    public void settle() {
        Screens.settle();
    }

    /** Home with the me tab showing. */
    private static Activity meTab() {
        // setup() takes the activity through creation and resume and makes it visible, so
        // findViewById finds inflated views and isShown can be true.
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_tab_me).performClick();
        // The wait's result is not asserted here, so a caller that then looks up
        // cover_menu_container fails on its own lookup if the view never appeared.
        Screens.waitFor(() -> home.findViewById(R.id.cover_menu_container) != null, 3000);
        return home;
    }

    /** Clicks the first view under root whose text starts with the prefix. */
    private static boolean click(View root, String prefix) {
        // Only a shown TextView, or a subclass such as a Button, can match. isShown also needs
        // every ancestor visible, so a label in a hidden popup is skipped even if its text fits. A
        // null root is not a TextView or ViewGroup, so it falls through to false.
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix) && root.isShown()) {
            View v = root;
            // Climbs to the nearest clickable ancestor, since a row's listener often sits on its
            // container rather than on the label. The climb stops once the parent is no longer a
            // View, and then the topmost view is clicked.
            while (!v.isClickable() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            // performClick is true only when a listener ran, so assertTrue(click(...)) fails both
            // when no text matches and when the match has no listener.
            return v.performClick();
        }
        // Depth first, children in index order; the first match ends the search, even if a later
        // view also fits.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (click(((ViewGroup) root).getChildAt(i), prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Picks the area of that name in the latest area dialog. */
    private static void pick(String text) {
        // The latest alert dialog is the one opened most recently, so a second pick after a
        // province sees the city dialog that the first pick opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every item in the dialog's adapter is cast to Area, and the name must match exactly,
            // not by prefix.
            if (((Area) list.getAdapter().getItem(i)).name.equals(text)) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        // An AssertionError makes a missing area a test failure that names the area asked for.
        throw new AssertionError("no item " + text);
    }

    private static View latestDialog() {
        // ShadowDialog covers any Dialog, not only AlertDialog; the decor view lets click and
        // findViewById search the whole dialog. With no dialog yet this returns null, which click
        // turns into false.
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null ? null : d.getWindow().getDecorView();
    }

    @Test
    public void g1_meTabShowsProfilePointsAndKids() throws Exception {
        // Screens.signedIn takes the nickname that the me tab is then expected to show.
        Screens.signedIn("豆豆妈妈");
        // The check-in is posted before the tab opens, so the points shown already include it.
        Screens.call("POST", "s/me/checkin", new FormBody.Builder().build());
        Activity home = meTab();
        assertTrue(Screens.texts(home).contains("豆豆妈妈"));

        // Without a bound school the credits entry shows the points in a dialog.
        assertTrue(click(home.findViewById(R.id.cover_menu_container), "我的积分"));
        // Both checks are needed: latestDialog may still be null, or may be another dialog without
        // tv_points.
        Screens.waitFor(() -> latestDialog() != null && latestDialog().findViewById(R.id.tv_points) != null, 5000);
        assertEquals("10积分", ((TextView) latestDialog().findViewById(R.id.tv_points)).getText().toString());

        assertTrue(click(home.findViewById(R.id.cover_menu_container), "宝宝资料"));
        // getNextStartedActivity takes the intent the shadow recorded, so the baby entry opens a
        // screen rather than a dialog.
        assertTrue(shadowOf(home).getNextStartedActivity().getComponent().getClassName().equals(MeBabylistActivity.class.getName()));
    }

    @Test
    public void g5_notificationSettingsSentOnlyWhenChangedAndCacheCleaned() throws Exception {
        Screens.signedIn("乐乐爸爸");
        // Friends' notes also come by mail, which this screen does not show.
        Screens.call("PUT", "s/me/profile", new FormBody.Builder().add("notification", "{\"note\":3}").build());
        Activity home = meTab();
        home.findViewById(R.id.iv_setting).performClick();
        // The settings screen is the activity started by the gear icon on the me tab.
        Activity settings = Screens.next(3000);

        settings.findViewById(R.id.settings_label_push_setting).performClick();
        Activity notify = Screens.next(3000);
        // Waiting for the chat box to be checked means the screen has loaded the server's settings
        // before back is pressed.
        Screens.waitFor(() -> ((CheckBox) notify.findViewById(R.id.settings_notif_chat).findViewById(R.id.setting_chkbox_value_push)).isChecked(), 5000);
        // The profile version marks each saved change; it is compared after each visit.
        int version = ProfileDao.getCurrent().version;
        notify.onBackPressed();
        assertTrue(notify.isFinishing());
        // Backing out with nothing changed leaves the version as it was, so no update was sent.
        assertEquals(version, ProfileDao.getCurrent().version);

        settings.findViewById(R.id.settings_label_push_setting).performClick();
        // A second, fresh instance of the screen loads the settings again.
        Activity notify2 = Screens.next(3000);
        CheckBox comment = (CheckBox) notify2.findViewById(R.id.settings_notif_comment).findViewById(R.id.setting_chkbox_value_push);
        Screens.waitFor(comment::isChecked, 5000);
        // Clicking the checked comment box unchecks it, the one change made on this visit.
        comment.performClick();
        notify2.onBackPressed();
        Screens.waitFor(notify2::isFinishing, 5000);
        // The comment setting becomes 0 while the note setting keeps the 3 put earlier. The save
        // sends the value this screen does not show unchanged, and the version rises by exactly
        // one.
        assertEquals(0, ProfileDao.getCurrent().notificationComment);
        assertEquals(3, ProfileDao.getCurrent().notificationNote);
        assertEquals(version + 1, ProfileDao.getCurrent().version);

        // A comment is not pushed any more, while a chat message still is.
        assertTrue(Screens.receivePushes());
        String[] other = Screens.otherUser("乐乐妈妈");
        // Posts a note as the signed-in user and reads its id from data.id in the JSON reply, so
        // the other user can comment on it.
        String note = JsonParser.parseString(Screens.call("POST", "s/note", new FormBody.Builder().add("type", "1").add("text", "下次一起骑").build()))
                .getAsJsonObject().getAsJsonObject("data").get("id").getAsString();
        // The other user's comment on the note is the event whose push is now turned off.
        Screens.api(other, "POST", "s/note/" + note + "/comment", "type", "0", "text", "好呀");
        // A chat entry to this user, which should still be pushed.
        Screens.api(other, "POST", "s/user/" + ProfileDao.getCurrent().id + "/entry", "type", "1", "content", "你好");
        // The alert joins the sender's name and the text with a full-width colon.
        assertTrue(Screens.waitFor(() -> PushDao.getAll(10).stream().anyMatch(p -> "乐乐妈妈：你好".equals(p.alert)), 10000));
        // Exactly one stored push, so the comment produced none.
        assertEquals(1, PushDao.getAll(10).size());

        // Cleaning the image cache removes the downloaded pictures.
        File dir = new File(DownloadedImageManager.getInstance().getCacheDirectory());
        // mkdirs makes sure the cache directory exists, since nothing may have been downloaded
        // yet.
        dir.mkdirs();
        File cached = new File(dir, "cached.jpg");
        // An empty file is enough; the test checks only that it gets deleted.
        new FileOutputStream(cached).close();
        settings.findViewById(R.id.settings_label_clear_cache).performClick();
        // Clearing the cache opens a popup within the same activity, not a new screen.
        assertTrue(settings.findViewById(R.id.clean_cache_popup_container).isShown());
        ((CheckBox) settings.findViewById(R.id.clean_cache_checkbox_image)).setChecked(true);
        settings.findViewById(R.id.clean_cache_button_clean).performClick();
        // The wait ends once the file is gone.
        assertTrue(Screens.waitFor(() -> !cached.exists(), 5000));
        // After cleaning, the popup is hidden again.
        assertFalse(settings.findViewById(R.id.clean_cache_popup).isShown());

        // The update check offers the server's newer version, with its notes.
        settings.findViewById(R.id.settings_label_update).performClick();
        // The title must match exactly, with the version number the server reports.
        assertTrue(Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "发现新版本：1.1".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 5000));
        // Only part of the message is checked, so other release notes may surround it.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("入园、晨检提醒"));
    }

    @Test
    public void g6_contactUsFromSignIn() {
        // The sign-in screen is built directly; no account is needed to reach the contact page.
        Activity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.tv_communition).performClick();
        Activity contact = Screens.next(3000);
        assertTrue(contact instanceof MyCommunitionActivity);

        contact.findViewById(R.id.ll_qq).performClick();
        // Tapping the QQ row opens a dialog; its copy button puts the number on the clipboard.
        assertTrue(click(latestDialog(), "复制"));
        ClipboardManager cm = (ClipboardManager) contact.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold exactly the number the row shows.
        assertEquals(((TextView) contact.findViewById(R.id.tv_qq)).getText().toString(), cm.getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());

        // A condition that never holds makes waitFor use its whole limit, so this works as a
        // pause.
        Screens.waitFor(() -> false, 1000); // the rows take one tap at a time
        contact.findViewById(R.id.ll_phone).performClick();
        assertTrue(click(latestDialog(), "拨打"));
        // ACTION_DIAL only opens the dialer with the number; the intent is read from the shadow,
        // not run.
        Intent dial = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The data is the tel: scheme followed by the number shown on the row.
        assertEquals("tel:" + ((TextView) contact.findViewById(R.id.tv_phone)).getText(), dial.getDataString());
    }

    /**
     * Image bytes decoded once and shared: written to a file for icon uploads and sent as note
     * photos.
     */
    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    /** Sets pictures as the user's icon one after another, as the me tab's icon picker does. */
    private static void uploadIcons(int count) throws Exception {
        // CoverIconProtocol takes a file path, so the bytes go into a temp file with a .png name.
        File picture = File.createTempFile("icon", ".png");
        Files.write(picture.toPath(), PNG);
        for (int i = 0; i < count; i++) {
            // A one-element array lets the callback lambda write the code; -1 means no callback
            // yet.
            final int[] result = {-1};
            // The protocol reports back through the callback, where code 0 is success.
            TaskUtil.executeProtocol(new CoverIconProtocol(1, picture.getPath()), (code, e) -> result[0] = code);
            // Each upload finishes before the next starts, so the server receives icons in loop
            // order and the last one is the newest.
            Screens.waitFor(() -> result[0] != -1, 5000);
            assertEquals(0, result[0]);
        }
    }

    @Test
    public void g2_editProfileGenderAreaBirthdayThenView() throws Exception {
        Screens.signedIn("糖糖妈妈");
        Activity home = meTab();
        // A tap on the user's photo opens the profile edit screen.
        home.findViewById(R.id.cover_user_photo).performClick();
        Activity edit = Screens.next(3000);
        View gender = edit.findViewById(R.id.settings_text_gender);
        // Waiting for the loaded gender first keeps a late load from overwriting the edits made
        // next.
        Screens.waitFor(() -> "女".equals(((TextView) gender.findViewById(R.id.setting_text_value)).getText().toString()), 5000);

        gender.performClick();
        // Item 0 of the gender dialog shows as male and is saved as gender 2, as checked below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        edit.findViewById(R.id.settings_edit_location).findViewById(R.id.setting_text_value).performClick();
        // Picking a province opens its city dialog, which the next pick answers.
        pick("广东");
        pick("广州市");
        edit.findViewById(R.id.settings_edit_birthday).findViewById(R.id.setting_text_value).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The custom view's first child holds the year, month and day wheels in that order.
        ViewGroup wheels = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0);
        ((NumberPicker) wheels.getChildAt(0)).setValue(2016);
        ((NumberPicker) wheels.getChildAt(1)).setValue(5);
        ((NumberPicker) wheels.getChildAt(2)).setValue(1);
        // The positive button applies the wheels' values to the birthday row.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // All three edits must show before saving, so the save sends the new values.
        assertTrue(Screens.waitFor(() -> Screens.texts(edit).containsAll(Arrays.asList("男", "广东广州市", "2016-06-01")), 2000));

        // The title bar's done action saves and finishes the screen.
        assertTrue(click(edit.findViewById(R.id.profile_edit_title), "完成"));
        assertTrue(Screens.waitFor(edit::isFinishing, 5000));
        Profile saved = ProfileDao.getCurrent();
        assertEquals(2, saved.gender);
        // The area is stored as the city's code, not its name; the name shows as province plus
        // city.
        assertEquals("440100", saved.area);
        assertEquals(2016, saved.birthDay.get(Calendar.YEAR));

        // Opened as a tap on one's own icon in a note opens it.
        Intent view = new Intent(home, UserProfileActivity.class).putExtra("com.brinotro.xdddev.jia.String", saved.id);
        // The extra holds the user id; the profile screen shows the region from the saved area
        // code.
        Activity profile = Screens.start(view);
        assertEquals("广东广州市", ((TextView) profile.findViewById(R.id.user_profile_display_region)).getText().toString());
    }

    @Test
    public void g2_descriptionKeptWhenTheEditScreenIsTurned() throws Exception {
        Screens.signedIn("朵朵妈妈");
        // The description is set on the server before the edit screen loads it.
        Screens.call("PUT", "s/me/profile", new FormBody.Builder().add("desc", "爱笑").build());
        Activity home = meTab();
        home.findViewById(R.id.cover_user_photo).performClick();
        // The screen is built from the intent the home screen sent, so the test holds its
        // controller and can recreate it.
        ActivityController<ProfileEditActivity> edit = Robolectric.buildActivity(ProfileEditActivity.class, Screens.nextIntent(3000)).setup();
        TextView desc = (TextView) edit.get().findViewById(R.id.settings_edit_information).findViewById(R.id.setting_text_value);
        assertTrue(Screens.waitFor(() -> "爱笑".equals(desc.getText().toString()), 5000));
        // Turning the device rebuilds the screen from its saved state.
        Activity turned = edit.recreate().get();
        assertTrue(click(turned.findViewById(R.id.profile_edit_title), "完成"));
        assertTrue(Screens.waitFor(turned::isFinishing, 5000));
        // Checked in the stored profile: if the rebuilt screen had lost the description, the save
        // would have cleared it.
        assertEquals("爱笑", ProfileDao.getCurrent().desc);
    }

    @Test
    public void f1_iconGridPagedBy32() throws Exception {
        Screens.signedIn("果果爸爸");
        // 33 icons, one more than a page of 32.
        uploadIcons(33);
        Activity home = meTab();
        home.findViewById(R.id.cover_user_photo).performClick();
        Activity edit = Screens.next(3000);
        edit.findViewById(R.id.settings_click_icon).performClick();
        PhotoGridActivity grid = (PhotoGridActivity) Screens.next(3000);
        GridView cells = (GridView) grid.findViewById(R.id.photo_list);
        Screens.waitFor(() -> cells.getAdapter().getCount() >= 32, 5000);
        // The first load shows exactly one page of 32.
        assertEquals(32, cells.getAdapter().getCount());

        // loadMorePicture is called directly instead of scrolling to the end.
        grid.loadMorePicture();
        Screens.waitFor(() -> cells.getAdapter().getCount() > 32, 5000);
        Set<String> urls = new HashSet<String>(((PhotoGridAdapter) cells.getAdapter()).getUrlArray());
        assertEquals(33, cells.getAdapter().getCount());
        // A set of 33 distinct URLs shows that the second page added only the one remaining icon
        // and repeated none from the first.
        assertEquals(33, urls.size());
    }

    /** The first shown view under root whose click listener is of the named class. */
    private static View withListener(View root, String listenerClass) {
        // Robolectric records the listener set on each view, which is read back here.
        View.OnClickListener l = shadowOf(root).getOnClickListener();
        // The match is on the simple class name, which is empty for an anonymous class, so only
        // named listener classes can be found.
        if (root.isShown() && l != null && l.getClass().getSimpleName().equals(listenerClass)) {
            return root;
        }
        // Depth first, a parent before its children; the first shown match is returned.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withListener(((ViewGroup) root).getChildAt(i), listenerClass);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void f1_photoShowLeadsToRecommendedPhotos() throws Exception {
        Screens.signedIn("贝贝妈妈");
        uploadIcons(2);
        Activity home = meTab();
        home.findViewById(R.id.cover_user_photo).performClick();
        Screens.next(3000).findViewById(R.id.settings_click_icon).performClick();
        GridView cells = (GridView) Screens.next(3000).findViewById(R.id.photo_list);
        // Both uploaded icons must be in the grid before the test moves on to the discovery tab.
        Screens.waitFor(() -> cells.getAdapter().getCount() == 2, 5000);

        // The photo show, from the discovery tab's second grid.
        Activity show = Screens.discoveryEntry(home, R.id.gridview2, 3);
        assertTrue(show instanceof PhotoShowActivity);
        ListView rows = (ListView) show.findViewById(R.id.lv_photo);
        // getView builds a fresh row for position 1, and clicking its find area opens the
        // recommended photos.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.rl_photo_find).performClick();
        Activity recommend = Screens.next(3000);
        ListView photos = (ListView) recommend.findViewById(R.id.lv_photo_recommend);
        // The two uploaded icons are the recommended photos.
        assertEquals(2, photos.getAdapter().getCount());
        View first = photos.getAdapter().getView(0, null, photos);
        assertEquals("贝贝妈妈", ((TextView) first.findViewById(R.id.photo_recommend_item_owner)).getText().toString());
        first.findViewById(R.id.photo_recommend_item_image).performClick();
        Activity look = Screens.next(3000);
        assertTrue(look instanceof ImageLookActivity);
        // Tapping one photo opens a pager holding both.
        assertEquals(2, ((ViewPager) look.findViewById(R.id.view_pager)).getAdapter().getCount());
    }

    @Test
    public void f2_coverIconGalleryUsesAndDeletesPhotos() throws Exception {
        Screens.signedIn("朵朵爸爸");
        uploadIcons(3);
        Activity home = meTab();
        home.findViewById(R.id.cover_user_photo).performClick();
        Activity edit = Screens.next(3000);
        edit.findViewById(R.id.settings_click_icon).performClick();
        Activity grid = Screens.next(3000);
        GridView cells = (GridView) grid.findViewById(R.id.photo_list);
        Screens.waitFor(() -> cells.getAdapter().getCount() == 3, 5000);
        // The grid's URLs at the start are kept to follow each icon after the grid changes.
        List<String> urls = ((PhotoGridAdapter) cells.getAdapter()).getUrlArray();

        // The newest is the icon in use and cannot go; the oldest can.
        cells.performItemClick(null, 2, 2);
        Activity gallery = Screens.next(3000);
        TitleActionBar bar = (TitleActionBar) gallery.findViewById(R.id.title_bar);
        assertTrue(Screens.texts(gallery).contains("3/3"));
        // The title bar's second child is the delete action, which asks for confirmation.
        bar.getChildAt(1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Screens.waitFor(() -> "照片已删除".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // After deleting, the counter drops to two photos.
        assertTrue(Screens.texts(gallery).contains("2/2"));
        gallery.onBackPressed();
        // Screens.returnTo leaves the gallery and brings back the grid, which now holds two cells.
        Screens.returnTo(grid, gallery);
        assertEquals(2, cells.getAdapter().getCount());

        // Using the other one makes it the icon; the grid fetches the change.
        cells.performItemClick(null, 1, 1);
        Activity other = Screens.next(3000);
        other.findViewById(R.id.set_photo).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Screens.waitFor(other::isFinishing, 5000));
        // The server's profile now names that photo as the icon.
        assertTrue(Screens.call("GET", "s/me/profile", null).contains(urls.get(1)));
        Screens.returnTo(grid, other);
        // The grid refetches and puts the icon in use first.
        assertTrue(Screens.waitFor(() -> urls.get(1).equals(((PhotoGridAdapter) cells.getAdapter()).getUrlArray().get(0)), 5000));

        // The stored profile has the new icon, which a save keeps, and both photos left stay
        // among the recommended ones.
        grid.onBackPressed();
        Screens.returnTo(edit, grid);
        // The locally stored profile picked up the new icon while the edit screen stayed open.
        assertEquals(urls.get(1), ProfileDao.getCurrent().icon);
        // Saving from the edit screen must keep the new icon rather than the one the screen loaded
        // at first.
        assertTrue(click(edit.findViewById(R.id.profile_edit_title), "完成"));
        assertTrue(Screens.waitFor(edit::isFinishing, 5000));
        assertTrue(Screens.call("GET", "s/me/profile", null).contains(urls.get(1)));
        ListView rows = (ListView) Screens.discoveryEntry(home, R.id.gridview2, 3).findViewById(R.id.lv_photo);
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.rl_photo_find).performClick();
        // Both photos left stay among the recommended ones.
        assertEquals(2, ((ListView) Screens.next(3000).findViewById(R.id.lv_photo_recommend)).getAdapter().getCount());
    }

    @Test
    public void f2_iconInPhotoViewAndNotePhotosInGallery() throws Exception {
        Screens.signedIn("小雨妈妈");
        uploadIcons(1);
        Activity home = meTab();
        // A long press on the photo, unlike a tap, opens the photo viewer.
        home.findViewById(R.id.cover_user_photo).performLongClick();
        Activity photo = Screens.next(3000);
        assertTrue(photo instanceof PhotoViewActivity);
        // One uploaded icon gives a pager of one page.
        assertEquals(1, ((ViewPager) photo.findViewById(R.id.photo_view_pager)).getAdapter().getCount());

        // A private photo note with two images, posted straight to the server.
        String note = Screens.call("POST", "s/note", new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("type", "2").addFormDataPart("secret", "true").addFormDataPart("text", "周末去公园")
                .addFormDataPart("image0", "a.png", RequestBody.create(MediaType.parse("image/png"), PNG))
                .addFormDataPart("image1", "b.png", RequestBody.create(MediaType.parse("image/png"), PNG)).build());
        ArrayList<String> urls = new ArrayList<String>();
        // The image URLs come from data.images in the reply, in upload order.
        for (JsonElement image : JsonParser.parseString(note).getAsJsonObject().getAsJsonObject("data").getAsJsonArray("images")) {
            urls.add(image.getAsJsonObject().get("url").getAsString());
        }
        // What a tap on the note's second photo in the timeline sends.
        Activity gallery = Screens.start(new Intent(RuntimeEnvironment.getApplication(), GalleryImageActivity.class)
                .putExtra("photos", urls).putExtra("index", 1));
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.gallery_image_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(Screens.texts(gallery).contains("2/2"));
        // Moving the pager updates the counter.
        pager.setCurrentItem(0);
        assertTrue(Screens.texts(gallery).contains("1/2"));

        // A long press saves the original, under the photo's own name, to the storage card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StorageUtil.setExtMediaMounted(true);
        try {
            ((ViewGroup) pager.getChildAt(0)).getChildAt(0).performLongClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // String.valueOf turns a missing toast into "null", so the check fails instead of
            // throwing.
            assertTrue(Screens.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("图片已保存"), 5000));
            // The name is what follows the last slash; for a URL ending in "/a1.png" the file
            // would be DEFAULT_a1.png.
            String name = urls.get(0).substring(urls.get(0).lastIndexOf('/') + 1);
            assertTrue(new File(StorageUtil.getOriginalMediaPath(), "DEFAULT_" + name).isFile());
        } finally {
            StorageUtil.setExtMediaMounted(false);
        }

    }

    /** The seeded class: 小明 (300002) with mom 13700000001, dad and teacher 王老师 13700000002. */
    private static final String KID = "300002";
    /**
     * Passed as the class user id extra to every medal grid, while KID names the student that
     * medals go to.
     */
    private static final String CLASS = "300001";

    @Test
    public void g3_creditsDetailsAndClassRanking() throws Exception {
        // Signs in with phone and password as the class's parent, unlike signedIn; for this
        // account the credits entry opens a details screen, not the points dialog.
        Screens.signIn("13700000001", "secret123");
        Screens.call("POST", "s/me/checkin", new FormBody.Builder().build());
        Activity home = meTab();
        assertTrue(click(home.findViewById(R.id.cover_menu_container), "我的积分"));
        Activity details = Screens.next(5000);
        ListView rows = (ListView) details.findViewById(R.id.point_details_list);
        // The list has a header and a footer of its own: the wait is for the rows themselves.
        assertTrue(Screens.waitFor(() -> ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getCount() > 0, 5000));
        // Position 1 of the outer adapter is the first real row, because the header takes position
        // 0.
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("签到", ((TextView) row.findViewById(R.id.tv_points_name)).getText().toString());
        // The mom column shows the 10 points from today's check-in.
        assertEquals("10", ((TextView) row.findViewById(R.id.tv_points_point_detail_mom)).getText().toString());
        assertTrue(Screens.texts(details).containsAll(Arrays.asList("小明爸爸", "小明妈妈", "10")));

        assertTrue(click(details.findViewById(R.id.point_details_title), "积分排行"));
        Activity ranking = Screens.next(3000);
        ListView kids = (ListView) ranking.findViewById(R.id.lv_credits);
        Screens.waitFor(() -> kids.getAdapter().getCount() > 0, 5000);
        View first = kids.getAdapter().getView(0, null, kids);
        // The ranking lists the child first, with the same 10 points.
        assertEquals("1", ((TextView) first.findViewById(R.id.credits_tv_rank)).getText().toString());
        assertEquals("小明", ((TextView) first.findViewById(R.id.credits_tv_user_name)).getText().toString());
        assertEquals("10", ((TextView) first.findViewById(R.id.credits_tv_score)).getText().toString());
    }

    /**
     * Opens the medal grid with the given mode, student and medal, and the fixed class; a null
     * extra is passed as it is.
     */
    private static Activity medalGrid(int type, String student, String medal) {
        return Screens.start(new Intent(RuntimeEnvironment.getApplication(), MedalGridActivity.class).putExtra("com.brinotro.xdddev.jia.Type", type)
                .putExtra("com.brinotro.xdd.medal_grid.student_id", student).putExtra("com.brinotro.xdd.medal_grid.medal_id", medal)
                .putExtra("com.brinotro.xdd.medal_grid.class_user_id", CLASS));
    }

    private static View cell(Activity grid, int position) {
        GridView cells = (GridView) grid.findViewById(R.id.medal_issuing_list);
        // The wait is not asserted, so if the position never loads, getView throws instead.
        Screens.waitFor(() -> cells.getAdapter().getCount() > position, 5000);
        // getView builds a new view for the cell; clicking it runs the listener the adapter set.
        return cells.getAdapter().getView(position, null, cells);
    }

    private static MedalingAdapter medalings(Activity list) {
        // Unwraps the header adapter, so counts and items exclude the list's header and footer.
        return (MedalingAdapter) ((HeaderViewListAdapter) ((ListView) list.findViewById(R.id.medaling_list)).getAdapter()).getWrappedAdapter();
    }

    /** The teacher issues a medal to 小明 from her own phone. */
    private static void teacherIssues(String medal, int times) throws IOException {
        // A separate client with its own credentials, so the teacher's issuing leaves the app's
        // signed-in session alone.
        OkHttpClient http = new OkHttpClient();
        // The xdd.server property is the server base URL; paths are appended to it directly, so it
        // must end with a slash.
        String host = System.getProperty("xdd.server");
        Response signIn = http.newCall(new Request.Builder().url(host + "signin")
                .post(new FormBody.Builder().add("loginName", "13700000002").add("passwd", "secret123").build()).build()).execute();
        JsonObject data = JsonParser.parseString(signIn.body().string()).getAsJsonObject().getAsJsonObject("data");
        // Basic authorization from userId and token joined by a colon, then Base64 encoded.
        String auth = "Basic " + java.util.Base64.getEncoder().encodeToString(
                (data.get("userId").getAsString() + ":" + data.get("token").getAsString()).getBytes());
        // Each pass posts one issuing of the medal to the student; each response is closed.
        for (int i = 0; i < times; i++) {
            http.newCall(new Request.Builder().url(host + "s/user/" + KID + "/medalings").header("Authorization", auth)
                    .post(new FormBody.Builder().add("medalIds", medal).build()).build()).execute().close();
        }
    }

    @Test
    public void g4_teacherIssuesMedalsParentViewsThem() throws Exception {
        // The teacher's issuing screens belong to the school's side; they are opened as it does.
        Screens.signIn("13700000002", "secret123");
        // Issue mode for one student: several medals can be selected.
        Activity issue = medalGrid(MedalGridActivity.TYPE_ISSUE_MULTIPLE_MEDALS, KID, null);
        cell(issue, 0).performClick();
        cell(issue, 1).performClick();
        assertTrue(click(issue.findViewById(R.id.title_bar), "完成"));
        assertTrue(Screens.waitFor(issue::isFinishing, 5000));
        // The toast confirms that the two selected medals were issued.
        assertEquals("奖章已颁发", ShadowToast.getTextOfLatestToast());

        // Class view; its first cell is checked for a count shown with a leading x.
        Activity cls = medalGrid(MedalGridActivity.TYPE_VIEW_CLASS, null, null);
        View mostGiven = cell(cls, 0);
        assertTrue(((TextView) mostGiven.findViewById(R.id.medal_grid_item_count)).getText().toString().startsWith("x"));
        mostGiven.performClick();
        // Tapping a medal lists the students who got it; the child is first.
        Activity students = Screens.next(3000);
        View kid = cell(students, 0);
        assertEquals("小明", ((TextView) kid.findViewById(R.id.medal_grid_item_name)).getText().toString());
        kid.performClick();
        Activity medalings = Screens.next(3000);
        assertTrue(Screens.waitFor(() -> medalings(medalings).getCount() > 0, 5000));

        // Same test, now as the parent, to see the medals the teacher just issued.
        Screens.signIn("13700000001", "secret123");
        Activity home = meTab();
        assertTrue(click(home.findViewById(R.id.cover_menu_container), "奖章"));
        Activity mine = Screens.next(5000);
        View got = cell(mine, 0);
        // The title names the child whose medals are shown.
        assertTrue(Screens.texts(mine).contains("小明的奖章"));
        assertTrue(((TextView) got.findViewById(R.id.medal_grid_item_count)).getText().toString().startsWith("x"));
        got.performClick();
        Activity ofMedal = Screens.next(3000);
        assertTrue(Screens.waitFor(() -> medalings(ofMedal).getCount() > 0, 5000));
    }

    @Test
    public void g4_medalingListPagedBothWays() throws Exception {
        // 51 issuings, one more than the first page of 50.
        teacherIssues("m6", 51);
        Screens.signIn("13700000001", "secret123");
        Activity home = meTab();
        assertTrue(click(home.findViewById(R.id.cover_menu_container), "奖章"));
        cell(Screens.next(5000), 0).performClick();
        Activity list = Screens.next(3000);
        MedalingAdapter shown = medalings(list);
        assertTrue(Screens.waitFor(() -> shown.getCount() == 50, 5000));

        // The footer loads the older ones, a pull from the top the newer ones.
        ListView view = (ListView) list.findViewById(R.id.medaling_list);
        // The footer sits at the last position of the outer adapter.
        int footer = view.getAdapter().getCount() - 1;
        // A click on the footer loads the older page, which brings the total to 51.
        view.performItemClick(view.getAdapter().getView(footer, null, view), footer, 0);
        assertTrue(Screens.waitFor(() -> shown.getCount() == 51, 5000));

        // The newest item's id is kept to detect the refresh.
        String newest = shown.getItem(0).id;
        teacherIssues("m6", 1);
        long t = SystemClock.uptimeMillis();
        // A synthetic drag down the list: press at y 10, moves in steps of 100 up to 900, then
        // release, spread over 1000 ms of event time.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int y = 100; y <= 900; y += 100) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, 900, 0));
        // After the pull, the top item is the newly issued one.
        assertTrue(Screens.waitFor(() -> !shown.getItem(0).id.equals(newest), 5000));
    }

    @Test
    public void profileEditRefusesBadHomePageAndListsOnlyTheProvincesCities() throws Exception {
        Screens.signedIn("安安妈妈");
        Activity home = meTab();
        home.findViewById(R.id.cover_user_photo).performClick();
        Activity edit = Screens.next(3000);
        Screens.waitFor(() -> Screens.texts(edit).contains("安安妈妈"), 5000);

        edit.findViewById(R.id.settings_edit_location).findViewById(R.id.setting_text_value).performClick();
        pick("江苏");
        ListView cities = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The city dialog holds only that province's two cities, the second of which is checked by
        // name.
        assertEquals(2, cities.getAdapter().getCount());
        assertEquals("苏州市", ((Area) cities.getAdapter().getItem(1)).name);
        // Dismissed without a pick, so the location stays unchanged.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        int version = ProfileDao.getCurrent().version;
        ((EditText) edit.findViewById(R.id.settings_edit_person_url).findViewById(R.id.setting_edit_value)).setText("不是网址");
        assertTrue(click(edit.findViewById(R.id.profile_edit_title), "完成"));
        // The refusal is an alert carrying the url_invalid string.
        assertEquals(edit.getString(R.string.url_invalid), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A pause, so that a late finish or save would show in the checks that follow.
        Screens.waitFor(() -> false, 500);
        assertFalse(edit.isFinishing());
        // An unchanged version means nothing was sent.
        assertEquals(version, ProfileDao.getCurrent().version);
    }

    @Test
    public void medalIssuingNeedsAMedalAndIssuingToTheClassTicksOne() throws Exception {
        Screens.signIn("13700000002", "secret123");
        Activity issue = medalGrid(MedalGridActivity.TYPE_ISSUE_MULTIPLE_MEDALS, KID, null);
        // Only waits for the grid to load; no medal is selected.
        cell(issue, 0);
        assertTrue(click(issue.findViewById(R.id.title_bar), "完成"));
        // Done with nothing selected is refused with a message, and the screen stays open.
        assertEquals(issue.getString(R.string.medal_issuing_no_medal_selected),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(issue.isFinishing());

        // Issue mode for the whole class: one medal to several students.
        Activity toClass = medalGrid(MedalGridActivity.TYPE_ISSUE_MULTIPLE_STUDENTS, null, null);
        cell(toClass, 0).performClick();
        cell(toClass, 1).performClick();
        // After two cells are clicked only one medal stays selected, so a new choice replaces the
        // last.
        assertEquals(1, ((MedalGridAdapter) ((GridView) toClass.findViewById(R.id.medal_issuing_list)).getAdapter()).getSelectMedalIds().size());
    }
}
