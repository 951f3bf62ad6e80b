/*
 * Robolectric tests that drive the app's publishing screens end to end. Each test signs a user in
 * and opens Home, then walks the composer and the screens it starts (range, people, place,
 * gallery, camera, covers) through the shared Screens helpers. Saving queues a draft in NoteDao;
 * PublishService is then built and started by hand so the draft uploads and appears on the home
 * timeline. Before each test, external storage is mounted and MediaStoreStandIn is registered
 * under the media store authority, so gallery queries and camera output go to an in-memory SQLite
 * table. A save must come before upload, because upload first waits for a draft to exist.
 */
package com.brinotro.xdddev.jia.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.Screens;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.NoteDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.entity.Account;
import com.brinotro.xdddev.jia.entity.Note;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.services.PublishService;
import com.brinotro.xdddev.jia.system.AudioManager;
import com.brinotro.xdddev.jia.ui.activity.HomeActivity;
import com.brinotro.xdddev.jia.ui.activity.MultilineEditorActivity;
import com.brinotro.xdddev.jia.ui.activity.PhotoGridActivity;
import com.brinotro.xdddev.jia.ui.widget.ExpressionLayout;
import com.brinotro.xdddev.jia.util.StorageUtil;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PublishingTest {

    @After
    public void settle() {
        Screens.settle();
    }

    /** The device has its card in, where photos and recordings go. */
    @Before
    public void mountCard() {
        // The shadow state answers Environment.getExternalStorageState, while StorageUtil keeps a
        // flag of its own, so both are set before any screen checks for the card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StorageUtil.setExtMediaMounted(true);
        // Every resolver call on a MediaStore URI now reaches a fresh MediaStoreStandIn, whose
        // onCreate builds an empty images table, so photos added in one test never show up in
        // another.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @Test
    public void c1_publishNoteWithEmotionRangePeopleAndPlace() throws Exception {
        // homeOf also binds a school, because the composer refuses to open without one (see
        // c1_composerNeedsASchoolAndTheNoteSomethingToSay).
        Activity home = homeOf("小红妈妈");
        // befriend talks to the server over HTTP, so this test needs the xdd.server system
        // property to be set.
        befriend("小明爸爸");
        Activity publish = compose(home, 3);
        EditText text = (EditText) publish.findViewById(R.id.note_edit);
        text.setText("今天去公园");
        // The cursor goes to the end so that the expression is inserted after the typed text,
        // which the assertion below depends on.
        text.setSelection(text.length());
        publish.findViewById(R.id.expression_button).performClick();
        // The expression panel is only built after the button is clicked, so the test waits until
        // an ExpressionLayout exists somewhere inside the detail area.
        Screens.waitFor(() -> find(publish.findViewById(R.id.Publish_Action_Detail), ExpressionLayout.class) != null, 2000);
        ((ViewGroup) find(publish.findViewById(R.id.Publish_Action_Detail), ExpressionLayout.class)).getChildAt(0).performClick();
        // The character from the panel's first child was inserted at the cursor, right after the
        // typed text.
        assertEquals("今天去公园\uD83D\uDE00", text.getText().toString());
        publish.findViewById(R.id.expression_button).performClick();

        Screens.clickText(publish, "谁可以看");
        Activity range = Screens.next(5000);
        // The range list's first row is picked; the publisher then shows "@好友", which ties that
        // row to the friends range.
        shadowOf((ListView) range.findViewById(R.id.range_list)).performItemClick(0);
        Screens.clickText(range, "确定");
        Screens.returnTo(publish, range);
        assertTrue(Screens.texts(publish).contains("@好友"));

        Screens.clickText(publish, "和谁在一起");
        Activity people = Screens.next(5000);
        ListView friends = (ListView) people.findViewById(R.id.publish_people_list);
        // The friend list loads asynchronously; exactly one row is expected, the one friend that
        // befriend connected.
        assertTrue(Screens.waitFor(() -> friends.getAdapter().getCount() == 1, 5000));
        shadowOf(friends).performItemClick(0);
        Screens.clickText(people, "确定");
        Screens.returnTo(publish, people);
        assertTrue(Screens.texts(publish).contains("小明爸爸"));

        // The place screen lists nearby places, so coarse location is granted before it opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Screens.clickText(publish, "所在位置");
        Activity place = Screens.next(5000);
        ListView places = (ListView) place.findViewById(R.id.place_list);
        // Places arrive asynchronously, and lookups can be slow, so the wait allows up to 8
        // seconds for more than one row.
        assertTrue(Screens.waitFor(() -> places.getAdapter().getCount() > 1, 8000));
        // The nearest place, at the top, is looked at on the map and confirmed there.
        places.setSelection(0);
        // setSelection scrolls later, not at once; waiting until row 0 is the first visible one
        // makes getChildAt(0) the top place.
        Screens.waitFor(() -> places.getFirstVisiblePosition() == 0, 1000);
        places.getChildAt(0).findViewById(R.id.iv_map_indicate).performClick();
        Activity map = Screens.next(5000);
        assertTrue(Screens.texts(map).contains("小橡树幼儿园"));
        Screens.clickText(map, "确定");
        Screens.returnTo(place, map);
        Screens.returnTo(publish, place);
        // The publisher shows the confirmed place with the "在 " prefix.
        assertTrue(Screens.texts(publish).contains("在 小橡树幼儿园"));

        Screens.clickText(publish, "保存");
        upload();
        // The timeline joins the note text and its people as "text - 和name", so this match also
        // covers the emoji and the friend.
        assertTrue(Screens.waitFor(() -> Screens.texts(home).contains("今天去公园\uD83D\uDE00 - 和小明爸爸"), 5000));
        assertTrue(Screens.texts(home).contains("小橡树幼儿园"));
    }

    @Test
    public void c1_publishVoiceNote() throws Exception {
        Activity home = homeOf("小红妈妈");
        // Recording needs RECORD_AUDIO, and it is granted before the voice composer opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity publish = compose(home, 2);
        View record = publish.findViewById(R.id.press_to_record);
        // In this test an ACTION_UP event alone switches the button into recording, as its "松开 结束"
        // label shows.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(Screens.texts(publish).contains("松开 结束"));
        long start = System.currentTimeMillis();
        // The wait ignores its result: the condition only turns true once 2.3 seconds of wall time
        // have passed, which gives the recording a length to show.
        Screens.waitFor(() -> System.currentTimeMillis() - start > 2300, 5000);
        // The microphone's sound, in the file the recorder was given.
        Files.write(Paths.get(AudioManager.getInstance().getTempFilePath(null)), new byte[] { '#', '!', 'A', 'M', 'R', '\n', 1, 2, 3 });
        // A second ACTION_UP ends the recording, and the label goes back to "按住 说话".
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The length is read before saving, because the home timeline is expected to show exactly
        // the same text.
        String length = ((TextView) publish.findViewById(R.id.voice_time)).getText().toString();
        assertTrue(Screens.texts(publish).contains("按住 说话"));
        Screens.clickText(publish, "保存");
        upload();
        assertTrue(Screens.waitFor(() -> Screens.texts(home).contains(length), 5000));
    }

    @Test
    public void c2_failedUploadWaitsInQueueAndIsResent() throws Exception {
        Activity home = homeOf("小红妈妈");
        Activity publish = photoFromCamera(home);
        // The grid holds one camera photo and the add tile, which makes two.
        assertEquals(2, ((GridView) publish.findViewById(R.id.publish_image_grid)).getAdapter().getCount());
        ((EditText) publish.findViewById(R.id.note_edit)).setText("去动物园");
        Screens.clickText(publish, "保存");
        // Saving only queues the note in NoteDao; nothing is uploaded until runUploadService runs.
        assertTrue(Screens.waitFor(() -> !NoteDao.getDrafts().isEmpty(), 5000));
        // The card holding the photo is out while the upload runs.
        Note draft = NoteDao.getDrafts().get(0);
        File photo = new File(draft.images.get(0).url);
        File away = new File(photo.getPath() + ".out");
        // With the file renamed away, the upload cannot read the photo and marks the draft as
        // failed.
        assertTrue(photo.renameTo(away));
        runUploadService();
        // Failure is read back through PublishService.isError for this draft's id; the draft
        // itself stays queued.
        assertTrue(Screens.waitFor(() -> PublishService.isError(draft.id), 10000));

        View indicator = home.findViewById(R.id.home_timeline_publish_progress);
        // Home keeps its publish indicator visible while a draft is waiting, and tapping it opens
        // the queue.
        assertEquals(View.VISIBLE, indicator.getVisibility());
        indicator.performClick();
        Activity queue = Screens.next(5000);
        assertTrue(Screens.texts(queue).contains("去动物园"));
        // The bar is captured now, so the later check on its progress reads this row's bar after
        // the resend.
        ProgressBar progress = (ProgressBar) queue.findViewById(R.id.item_draft_progressbar);
        // The photo goes back before the resend, so the second upload can succeed.
        assertTrue(away.renameTo(photo));
        Screens.clickText(queue, "重新发送");
        assertTrue(Screens.texts(queue).contains("等待发送"));
        // The resend started the service again; runUploadService takes the last start intent
        // recorded.
        runUploadService();
        assertTrue(Screens.waitFor(() -> NoteDao.getDrafts().isEmpty(), 10000));
        assertTrue(Screens.waitFor(() -> progress.getProgress() > 0, 5000));
        assertTrue(Screens.waitFor(() -> !Screens.texts(queue).contains("去动物园"), 5000));
        assertTrue(Screens.waitFor(() -> Screens.texts(home).contains("去动物园"), 5000));
        // The uploaded note shows its single photo on the timeline.
        assertEquals(1, ((GridView) home.findViewById(R.id.note_item_content_image)).getAdapter().getCount());
        assertTrue(Screens.waitFor(() -> indicator.getVisibility() == View.GONE, 5000));
    }

    @Test
    public void c3_galleryPhotosFromTwoAlbums() throws Exception {
        // Three photos are inserted in order, so the WeiXin one has the largest DATE_ADDED, which
        // makes WeiXin the newest album.
        MediaStoreStandIn.photo("Camera", 640, 480);
        MediaStoreStandIn.photo("Camera", 480, 640);
        MediaStoreStandIn.photo("WeiXin", 800, 600);
        Activity home = homeOf("小红妈妈");
        Activity publish = compose(home, 3);
        publish.findViewById(R.id.picture_button).performClick();
        Activity select = Screens.next(5000);
        GridView grid = (GridView) select.findViewById(R.id.gv_camera_albums);
        // The newest album first; the camera tile leads the grid.
        assertTrue(Screens.waitFor(() -> grid.getAdapter().getCount() == 2, 5000));
        // Position 1 is the first photo after the camera tile, here the only WeiXin photo.
        shadowOf(grid).performItemClick(1);
        Screens.clickText(select, "相册");
        Activity albums = Screens.next(5000);
        ListView list = (ListView) albums.findViewById(R.id.lv_albums);
        // Two albums are listed, Camera and WeiXin; row 1 is Camera.
        assertTrue(Screens.waitFor(() -> list.getAdapter().getCount() == 2, 5000));
        shadowOf(list).performItemClick(1);
        Screens.returnTo(select, albums);
        // Camera's two photos plus the camera tile make three entries.
        assertTrue(Screens.waitFor(() -> grid.getAdapter().getCount() == 3, 5000));
        shadowOf(grid).performItemClick(1);
        shadowOf(grid).performItemClick(2);
        // The confirm label counts the selection: one WeiXin photo and two Camera photos, so
        // "确定（3）".
        Screens.clickText(select, "确定（3）");
        Activity filter = Screens.next(5000);
        Screens.clickText(filter, "完成");
        assertTrue(Screens.waitFor(filter::isFinishing, 5000));
        Screens.returnTo(select, filter);
        Screens.returnTo(publish, select);
        // Three photos and the add tile.
        assertEquals(4, ((GridView) publish.findViewById(R.id.publish_image_grid)).getAdapter().getCount());
        ((EditText) publish.findViewById(R.id.note_edit)).setText("周末的照片");
        Screens.clickText(publish, "保存");
        upload();
        assertTrue(Screens.waitFor(() -> Screens.texts(home).contains("周末的照片"), 5000));
        // The timeline item shows all three uploaded photos.
        assertEquals(3, ((GridView) home.findViewById(R.id.note_item_content_image)).getAdapter().getCount());
    }

    @Test
    public void c3_recordedVideoIsPublished() throws Exception {
        Activity home = homeOf("小红妈妈");
        Activity publish = videoFromCamera(home);
        // Recorded video shows as a preview on the publisher instead of in the photo grid.
        assertEquals(View.VISIBLE, publish.findViewById(R.id.publish_video_preview_container).getVisibility());
        ((EditText) publish.findViewById(R.id.note_edit)).setText("宝宝学走路");
        Screens.clickText(publish, "保存");
        upload();
        assertTrue(Screens.waitFor(() -> Screens.texts(home).contains("宝宝学走路"), 5000));
        // The published video takes one cell in the timeline's image grid.
        assertEquals(1, ((GridView) home.findViewById(R.id.note_item_content_image)).getAdapter().getCount());
    }

    @Test
    public void c3_coversFromSystemCoversAndCroppedGalleryPhoto() throws Exception {
        // The gallery photo is added now, because the second half of the test picks it through
        // ACTION_GET_CONTENT.
        Uri picture = MediaStoreStandIn.photo("Camera", 800, 600);
        Screens.signedIn("小红妈妈");
        // The covers grid, as the user's home page and profile open it.
        Activity grid = Screens.start(new Intent(RuntimeEnvironment.getApplication(), PhotoGridActivity.class)
                .putExtra("com.brinotro.xdddev.jia.Type", 1).putExtra("com.brinotro.xdd.medal_grid.student_id", AccountDao.getCurrentUserId()));
        GridView photos = (GridView) grid.findViewById(R.id.photo_list);
        ((ViewGroup) grid.findViewById(R.id.title_bar)).getChildAt(1).performClick();
        Activity choose = Screens.next(5000);
        // Dialog item 2 leads to the system covers screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Activity covers = Screens.next(5000);
        GridView offered = (GridView) covers.findViewById(R.id.system_covers_grid);
        assertTrue(Screens.waitFor(() -> offered.getAdapter().getCount() == 8, 5000));
        // Positions count from zero, so position 1 is the second cover, stored as
        // "covers/cover_2.png".
        shadowOf(offered).performItemClick(1);
        // Picking a cover asks for confirmation; the positive button applies it and closes the
        // covers screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Screens.waitFor(covers::isFinishing, 5000));
        Screens.returnTo(choose, covers);
        Screens.returnTo(grid, choose);
        assertTrue(ProfileDao.getCurrent().cover.equals("covers/cover_2.png"));
        // The grid shows the applied cover as its one photo.
        assertTrue(Screens.waitFor(() -> photos.getAdapter().getCount() == 1, 5000));

        ((ViewGroup) grid.findViewById(R.id.title_bar)).getChildAt(1).performClick();
        choose = Screens.next(5000);
        // Dialog item 1 asks the system for content; Robolectric only records that intent, so the
        // test answers it itself.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The answer carries the gallery URI, which MediaStoreStandIn resolves to the JPEG on
        // external storage by its row id.
        shadowOf(choose).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        Activity crop = Screens.next(5000);
        Screens.clickText(crop, "确定");
        Screens.returnTo(choose, crop);
        Screens.returnTo(grid, choose);
        assertTrue(Screens.waitFor(() -> photos.getAdapter().getCount() == 2, 5000));
        // The cropped picture becomes the new cover, saved with a .jpg name.
        assertTrue(ProfileDao.getCurrent().cover.endsWith(".jpg"));
    }

    @Test
    public void c4_editorCapsTheTextAndReturnsIt() {
        Activity editor = descriptionEditor("爱笑");
        EditText text = (EditText) editor.findViewById(R.id.multiline_editor);
        // 520 characters are set at once; the editor keeps the first 500 and shows the limit
        // toast.
        text.setText(repeat("好", 520));
        assertEquals(500, text.length());
        assertEquals("输入的文字已达上限", ShadowToast.getTextOfLatestToast());
        Screens.clickText(editor, "保存");
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Saving returns the capped text under the String extra.
        assertEquals(repeat("好", 500), shadowOf(editor).getResultIntent().getStringExtra("com.brinotro.xdddev.jia.String"));
    }

    @Test
    public void c1_composerNeedsASchoolAndTheNoteSomethingToSay() throws Exception {
        Screens.signedIn("小红妈妈");
        // Home is built directly here, without homeOf, so no school is bound yet.
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewGroup) home.findViewById(R.id.home_composer_container)).getChildAt(0).performClick();
        assertTrue(Screens.waitFor(() -> "需要绑定学校才可以发哦~".equals(ShadowToast.getTextOfLatestToast()), 2000));
        // Without a school, the composer menu never opens.
        assertEquals(View.GONE, home.findViewById(R.id.home_composer_menu).getVisibility());

        Profile p = ProfileDao.getCurrent();
        p.hasBindedSchool = true;
        // The flag is saved back through insert, in the same way homeOf does it.
        ProfileDao.insert(p);
        Activity publish = compose(home, 3);
        ((EditText) publish.findViewById(R.id.note_edit)).setText("   ");
        Screens.clickText(publish, "保存");
        // The condition never holds, so this call simply lets 500 ms pass for any save to happen.
        Screens.waitFor(() -> false, 500);
        assertTrue(NoteDao.getDrafts().isEmpty());
        // Nothing was queued and the publisher stayed open.
        assertTrue(!publish.isFinishing());
    }

    @Test
    public void c3_pickerStopsAtNinePhotos() throws Exception {
        for (int i = 0; i < 10; i++) {
            // Ten photos give the picker more than its limit of nine.
            MediaStoreStandIn.photo("Camera", 640, 480);
        }
        Activity home = homeOf("小红妈妈");
        Activity publish = compose(home, 3);
        publish.findViewById(R.id.picture_button).performClick();
        Activity select = Screens.next(5000);
        GridView grid = (GridView) select.findViewById(R.id.gv_camera_albums);
        // The camera tile plus ten photos make eleven entries.
        assertTrue(Screens.waitFor(() -> grid.getAdapter().getCount() == 11, 5000));
        for (int i = 1; i <= 10; i++) {
            // Clicks on positions 1 to 10 select photos; the tenth is refused, which brings the
            // toast and a count of nine.
            shadowOf(grid).performItemClick(i);
        }
        assertEquals("最多只能选择9张图片", ShadowToast.getTextOfLatestToast());
        assertTrue(Screens.texts(select).contains("确定（9）"));
    }

    @Test
    public void c3_deletedVideoLeavesNothingToSave() throws Exception {
        Activity home = homeOf("小红妈妈");
        Activity publish = videoFromCamera(home);
        // Tapping the preview opens a screen where the video can be deleted.
        publish.findViewById(R.id.publish_video_preview).performClick();
        Activity preview = Screens.next(5000);
        Screens.clickText(preview, "删除");
        Screens.returnTo(publish, preview);
        assertEquals(View.GONE, publish.findViewById(R.id.publish_video_preview_container).getVisibility());
        Screens.clickText(publish, "保存");
        Screens.waitFor(() -> false, 500);
        // With the video removed and no text, saving queues nothing.
        assertTrue(NoteDao.getDrafts().isEmpty());
    }

    @Test
    public void c4_leavingWithChangesAsksFirst() {
        Activity editor = descriptionEditor("爱笑");
        ((EditText) editor.findViewById(R.id.multiline_editor)).setText("爱笑爱唱歌");
        // With changed text, going back shows a dialog instead of finishing the editor.
        editor.onBackPressed();
        assertTrue(!editor.isFinishing());
        // The positive button leaves without saving, so the result is RESULT_CANCELED.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Screens.waitFor(editor::isFinishing, 1000));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }

    /** Signed in, with a school bound (the composer asks for one), on Home. */
    private static Activity homeOf(String nickname) throws Exception {
        Screens.signedIn(nickname);
        Profile p = ProfileDao.getCurrent();
        p.hasBindedSchool = true;
        ProfileDao.insert(p);
        // setup runs create, start and resume, so Home is showing when it is returned.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Another parent who is the signed-in user's friend. */
    private static void befriend(String nickname) throws Exception {
        // A fresh mobile number keeps the registration from clashing with earlier runs against the
        // same server.
        String mobile = Screens.newMobile();
        Screens.register(mobile, "secret123", nickname);
        OkHttpClient http = new OkHttpClient();
        String host = System.getProperty("xdd.server");
        // Signing in as the new user returns a "data" object with userId and token, which are
        // needed to act as the friend.
        String body = http.newCall(new Request.Builder().url(host + "signin").post(new FormBody.Builder()
                .add("loginName", mobile).add("passwd", "secret123").build()).build()).execute().body().string();
        com.google.gson.JsonObject d = com.google.gson.JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data");
        String friendId = d.get("userId").getAsString();
        Account me = AccountDao.getCurrent();
        // Each side posts a connection to the other, using its own id and token as Basic
        // credentials; the people list then holds this one friend.
        http.newCall(new Request.Builder().url(host + "s/connection/" + me.userid).post(new FormBody.Builder().build())
                .header("Authorization", okhttp3.Credentials.basic(friendId, d.get("token").getAsString())).build()).execute().close();
        http.newCall(new Request.Builder().url(host + "s/connection/" + friendId).post(new FormBody.Builder().build())
                .header("Authorization", okhttp3.Credentials.basic(me.userid, me.token)).build()).execute().close();
    }

    /** Opens the composer and taps its item (0 video, 1 photo, 2 voice, 3 text). */
    static Activity compose(Activity home, int item) {
        ((ViewGroup) home.findViewById(R.id.home_composer_container)).getChildAt(0).performClick();
        // The menu grid only appears after the composer is tapped, so the test waits for it before
        // clicking an item.
        Screens.waitFor(() -> find(home.findViewById(R.id.home_composer_menu), GridView.class) != null, 2000);
        shadowOf(find(home.findViewById(R.id.home_composer_menu), GridView.class)).performItemClick(item);
        return Screens.next(5000);
    }

    /**
     * From the composer's photo entry: the device's camera takes the picture, the filter screen
     * keeps it, and the publisher opens with it.
     */
    private static Activity photoFromCamera(Activity home) throws Exception {
        // The photo entry opens a chooser screen, which in turn starts the camera screen.
        Activity choose = compose(home, 1);
        Activity camera = Screens.next(5000);
        camera.findViewById(R.id.camera_take_photo).performClick();
        // Robolectric does not launch the device camera; the capture intent is only recorded, and
        // the test plays the camera's part.
        Intent capture = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera writes the picture into the gallery entry it was given.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 640×480 JPEG is served for the output URI, so the app can read back what the camera
        // "took".
        shadowOf(camera.getContentResolver()).registerInputStream(output, new ByteArrayInputStream(jpeg(640, 480)));
        // The result intent is empty, because the picture is found through EXTRA_OUTPUT.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent());
        Screens.returnTo(choose, camera);
        Activity filter = Screens.next(5000);
        Screens.clickText(filter, "完成");
        // The filter screen finishes when it is done, and the publisher is the next activity
        // started.
        assertTrue(Screens.waitFor(filter::isFinishing, 5000));
        Screens.returnTo(choose, filter);
        return Screens.next(5000);
    }

    /**
     * From the composer's video entry: the device's camera records, and the publisher opens with
     * the video.
     */
    private static Activity videoFromCamera(Activity home) {
        Activity choose = compose(home, 0);
        Activity camera = Screens.next(5000);
        camera.findViewById(R.id.camera_record_video).performClick();
        Intent capture = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        // The camera hands back the gallery entry it recorded into.
        Uri video = Uri.parse("content://media/external/video/media/7");
        // The recording's content is 4096 zero bytes, served for the returned URI.
        shadowOf(camera.getContentResolver()).registerInputStream(video, new ByteArrayInputStream(new byte[4096]));
        // Unlike the photo case, the video's location comes back as the result's data.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(video));
        Screens.returnTo(choose, camera);
        return Screens.next(5000);
    }

    /** Runs the upload service that the app started, until the queue is empty. */
    static void upload() {
        // Waiting for a draft first ensures the save has run and the app has asked for the
        // service.
        assertTrue(Screens.waitFor(() -> !NoteDao.getDrafts().isEmpty(), 5000));
        runUploadService();
        // The queue is drained once every draft has uploaded.
        assertTrue(Screens.waitFor(() -> NoteDao.getDrafts().isEmpty(), 10000));
    }

    /** Starts the upload service as the system does when the app asked for it. */
    private static void runUploadService() {
        Intent started = null;
        Intent i;
        // Every recorded service start is drained, and only the last intent is kept.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            started = i;
        }
        // This fails if the app asked for no service at all.
        assertTrue(started != null);
        // Robolectric never runs services by itself; the service is built with the app's own
        // intent and given one start command (flags 0, startId 1).
        Robolectric.buildService(PublishService.class, started).create().startCommand(0, 1);
    }

    /** The editor as the profile screen opens it for the description (500 characters at most). */
    private static Activity descriptionEditor(String description) {
        // The title, brief and hint all use the profile's description label; the limit is 500.
        return Screens.start(new Intent(RuntimeEnvironment.getApplication(), MultilineEditorActivity.class)
                .putExtra(MultilineEditorActivity.EXTRA_MULTI_EDITOR_TITLE_TEXT, "个人简介")
                .putExtra(MultilineEditorActivity.EXTRA_MULTI_EDITOR_BRIEF_TEXT, "个人简介")
                .putExtra(MultilineEditorActivity.EXTRA_MULTI_EDITOR_HINT_TEXT, "个人简介")
                .putExtra(MultilineEditorActivity.EXTRA_MULTI_EDITOR_INPUT_TEXT, description)
                .putExtra(MultilineEditorActivity.EXTRA_MULTI_EDITOR_TEXT_MAX_LENGTH, 500));
    }

    /**
     * Builds s repeated n times; an n of 0 or less yields an empty string.
     */
    private static String repeat(String s, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(s);
        }
        return b.toString();
    }

    /**
     * Depth-first pre-order search that returns the first view of type c, including v itself; it
     * returns null when nothing matches or v is null.
     */
    private static <T> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), c);
                if (t != null) return t;
            }
        }
        return null;
    }

    static byte[] jpeg(int width, int height) throws IOException {
        // TYPE_INT_RGB starts out black; only the size matters, because the gallery and camera
        // code read the picture's width and height.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * The device's media store of pictures, as the system's provider answers: a table of files
     * with their album (bucket), newest added last.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static so that photo(), which goes through the resolver, and the provider instance both
         * use the table made by the latest onCreate.
         */
        private static SQLiteDatabase db;

        /**
         * Writes a real JPEG under DCIM/<album> and inserts its row. Photos with the same album
         * name share bucket_id (the name's hashCode). The increasing nanoTime makes each later
         * photo the newer one. It returns the row's content URI.
         */
        static Uri photo(String album, int width, int height) throws IOException {
            File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/" + album);
            dir.mkdirs();
            File file = new File(dir, "IMG_" + System.nanoTime() + ".jpg");
            Files.write(file.toPath(), jpeg(width, height));
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            v.put(MediaStore.Images.Media.BUCKET_ID, album.hashCode());
            v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, album);
            v.put(MediaStore.Images.Media.DATE_ADDED, System.nanoTime());
            return RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        }

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, which is gone once the test ends.
            db = SQLiteDatabase.create(null);
            // The column names match the MediaStore constants that photo() fills and that the app
            // queries.
            db.execSQL("create table images (_id integer primary key autoincrement, _data text, bucket_id integer,"
                    + " bucket_display_name text, date_added integer, _display_name text, mime_type text)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A URI for a single item, such as ".../images/media/5", carries no selection, so it
            // is turned into "_id=5".
            if (selection == null && uri.getLastPathSegment().matches("\\d+")) {
                selection = "_id=?";
                args = new String[] { uri.getLastPathSegment() };
            }
            return db.query("images", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the URI it was inserted at; a failed insert gives an
            // id of -1.
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // The selection is ignored; the row named by the URI's last segment is deleted.
            return db.delete("images", "_id=?", new String[] { uri.getLastPathSegment() });
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports image/jpeg, including video ones.
            return "image/jpeg";
        }
    }
}
