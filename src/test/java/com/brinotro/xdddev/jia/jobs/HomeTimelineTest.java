/*
 * Robolectric tests that drive the Home screen and the screens opened from it against a live
 * server, whose base address is the system property xdd.server. Each test signs a user in through
 * Screens and seeds server data through its API, acting as that user or as others. It then builds
 * HomeActivity, uses Screens.waitFor to let asynchronous loads finish, and asserts on shown texts,
 * adapter contents, toasts, dialogs or the next activity started. A user is passed around as a
 * two-element array of user id and token, and me() builds one from the current account. Local
 * state in NoteDao, PushDao and AccountDao is read and changed directly where a test needs it.
 */
package com.brinotro.xdddev.jia.jobs;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.Screens;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.NoteDao;
import com.brinotro.xdddev.jia.dao.PushDao;
import com.brinotro.xdddev.jia.entity.Note;
import com.brinotro.xdddev.jia.newadd.fragment.MePlusFragment;
import com.brinotro.xdddev.jia.protocol.SubmitNoteProtocol;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.activity.ActivityActivity;
import com.brinotro.xdddev.jia.ui.activity.ChildGrowthTimelineActivity;
import com.brinotro.xdddev.jia.ui.activity.HealthCheckDetailActivity;
import com.brinotro.xdddev.jia.ui.activity.HomeActivity;
import com.brinotro.xdddev.jia.ui.activity.NoteDetailsActivity;
import com.brinotro.xdddev.jia.ui.activity.NotificationCenterActivity;
import com.brinotro.xdddev.jia.ui.activity.SurveyContentActivity;
import com.brinotro.xdddev.jia.ui.activity.UserTimelineActivity;
import com.brinotro.xdddev.jia.ui.activity.VisitorActivity;
import com.brinotro.xdddev.jia.ui.adapter.TimelineAdapter;
import com.brinotro.xdddev.jia.ui.fragment.CommunicateFragment;
import com.brinotro.xdddev.jia.ui.fragment.DiscoveryFragment;
import com.brinotro.xdddev.jia.util.MiscUtils;
import com.brinotro.xdddev.jia.views.TitleActionBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTimelineTest {

    /**
     * Runs after every test method, including one that fails an assertion, so Screens.settle
     * always gets its turn before the next test starts.
     */
    @After
    public void settle() {
        Screens.settle();
    }

    private static String[] me() {
        // Gives the same user-id/token pair that Screens.otherUser hands back, so every helper
        // taking a String[] user accepts either one. It only means something after a Screens
        // sign-in has set the current account.
        return new String[] { AccountDao.getCurrent().userid, AccountDao.getCurrent().token };
    }

    /** A new signed-in user with a friend; returns the friend. */
    private static String[] signedInWithFriend() throws Exception {
        // The friend sends a connection request to the signed-in user, who then accepts it. The
        // accept call names the request's sender, so the two calls must run in this order. b2
        // relies on the connection: the friend's notes reach Home, while a stranger's do not.
        Screens.signedIn("小明妈妈");
        String[] friend = Screens.otherUser("小红爸爸");
        Screens.api(friend, "POST", "s/connection/" + me()[0]);
        Screens.api(me(), "POST", "s/connection/" + friend[0] + "/accept");
        return friend;
    }

    private static void post(String[] user, String text) throws Exception {
        // Posts straight through the API with the form fields type 1 and entry 4. This skips the
        // app's own publishing code, unlike publish() below.
        Screens.api(user, "POST", "s/note", "type", "1", "entry", "4", "text", text);
    }

    private static ListView timeline(Activity home) {
        return (ListView) home.findViewById(R.id.home_timeline_list);
    }

    /** Taps one of Home's pending bars once it shows; the list it opens, once it holds the title. */
    private static Activity pending(Activity home, int barId, String title) {
        // The bar is only shown once Home's own data has loaded, so the test waits up to 8 s for
        // it to be visible before clicking. The assertion makes the test fail there rather than
        // click a hidden view.
        TextView bar = (TextView) home.findViewById(barId);
        assertTrue(Screens.waitFor(() -> bar.getVisibility() == View.VISIBLE, 8000));
        bar.performClick();
        Activity pending = Screens.next(3000);
        // The opened list fills asynchronously, so the test waits until the expected title is
        // among its texts before handing the activity back.
        assertTrue(Screens.waitFor(() -> Screens.texts(pending).contains(title), 5000));
        return pending;
    }

    private static List<String> shownTexts(ListView list) {
        // The timeline list carries header views, so its adapter is a HeaderViewListAdapter.
        // Unwrapping it gives the TimelineAdapter, whose count and positions cover notes only.
        TimelineAdapter adapter = (TimelineAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Note n = adapter.getItem(i);
            // A null item is kept as a null entry rather than skipped, so indexes in the returned
            // list match adapter positions.
            out.add(n == null ? null : n.text);
        }
        return out;
    }

    @Test
    public void b1_homeTabsAndComposer() throws Exception {
        Screens.signedIn("小明妈妈");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A freshly signed-in user sees all four bottom tab labels.
        assertTrue(Screens.texts(home).containsAll(java.util.Arrays.asList("首页", "交流", "发现", "我")));

        home.findViewById(R.id.home_tab_communicate).performClick();
        // The condition is already true, so this call serves only as a short pass after the click
        // before the fragment is looked up by its tag; its result is ignored.
        Screens.waitFor(() -> true, 300);
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("communicate") instanceof CommunicateFragment);
        home.findViewById(R.id.home_tab_discovery).performClick();
        Screens.waitFor(() -> true, 300);
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("discovery") instanceof DiscoveryFragment);
        home.findViewById(R.id.home_tab_me).performClick();
        Screens.waitFor(() -> true, 300);
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("me") instanceof MePlusFragment);
        // Switching tabs hides the timeline fragment instead of removing it, which is why it can
        // still be found by its tag.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("timeline").isHidden());

        // The composer publishes into the school: without one bound it says so.
        View composer = ((android.view.ViewGroup) home.findViewById(R.id.home_composer_container)).getChildAt(0);
        // The composer is the first child of its container. The new user has no school bound, so
        // the click must end in the toast and not open the composer menu.
        composer.performClick();
        // The toast is checked by its exact text, and the menu must stay closed after it.
        Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 3000);
        assertEquals("需要绑定学校才可以发哦~", ShadowToast.getTextOfLatestToast());
        assertFalse(((com.brinotro.xdddev.jia.ui.composer.ComposerMenu) home.findViewById(R.id.home_composer_menu)).isShowing());
    }

    @Test
    public void b2_timelineNewestFirstPullAndLoadOlder() throws Exception {
        String[] friend = signedInWithFriend();
        // The stranger is never connected to the signed-in user; the assertion below checks that
        // the stranger's note stays off Home.
        String[] stranger = Screens.otherUser("陌生人");
        post(stranger, "不相干的记录");
        // 22 friend notes give one page more than a page holds. With 20 per page, the first load
        // shows 记录22 down to 记录3, and 22 − 19 = 3 at index 19.
        for (int i = 1; i <= 22; i++) {
            post(friend, "记录" + i);
        }
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = timeline(home);
        Screens.waitFor(() -> shownTexts(list).size() == 20, 8000);
        List<String> shown = shownTexts(list);
        assertEquals("记录22", shown.get(0));
        assertEquals("记录3", shown.get(19));
        assertFalse(shown.contains("不相干的记录"));

        // Pulling the cover down asks for the newest notes.
        post(friend, "新的记录");
        // Dragging from y = 100 to y = 400 moves the finger downwards at the top of the list,
        // which triggers the pull-to-refresh.
        drag(list, 100, 400);
        Screens.waitFor(() -> "新的记录".equals(shownTexts(list).get(0)), 8000);
        assertEquals("新的记录", shownTexts(list).get(0));

        // Pulling up at the end loads the older ones.
        list.setSelection(list.getCount() - 1);
        Screens.waitFor(() -> true, 300);
        // Dragging from y = 600 to y = 300 moves the finger upwards. The older page adds 记录2 and
        // 记录1, giving 21 + 2 = 23 notes with 记录1 at index 22.
        drag(list, 600, 300);
        Screens.waitFor(() -> shownTexts(list).size() == 23, 8000);
        assertEquals("记录1", shownTexts(list).get(22));

        // A row on screen whose copy is over a minute old is fetched again once scrolling stops.
        list.setSelection(0);
        Screens.waitFor(() -> true, 300);
        Note shownNote = ((TimelineAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getItem(0);
        // The comment exists only on the server; the local copy of the note does not have it yet.
        Screens.api(friend, "POST", "s/note/" + shownNote.id + "/comment", "type", "0", "text", "真有意思");
        // Moving the stored updateTime back two minutes makes the local copy older than the
        // one-minute limit. Saving it through NoteDao lets the adapter's staleness check see the
        // older time.
        shownNote.updateTime.add(java.util.Calendar.MINUTE, -2);
        NoteDao.update(shownNote);
        // Calls the list's scroll listener with the idle state directly, as if scrolling had just
        // stopped. This avoids a real fling.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The refetched note shows the comment as the commenter's name, a full-width colon and the
        // text.
        assertTrue(Screens.waitFor(() -> Screens.texts(home).contains("小红爸爸：真有意思"), 8000));

        // A note of a type this version doesn't show is drawn as a prompt to update.
        Screens.api(friend, "POST", "s/note", "type", "20", "entry", "4", "text", "新版本的内容");
        // A downward pull fetches the type-20 note, which the adapter then draws as the update
        // prompt.
        drag(list, 100, 400);
        assertTrue(Screens.waitFor(() -> Screens.texts(home).contains("当前版本无法显示此内容，请升级到最新版本"), 8000));
    }

    /** A finger moving on the list from y0 to y1. */
    private static void drag(ListView list, float y0, float y1) {
        // All four touch times share t as the down time, and each later event is 10 ms after the
        // one before it, so the list sees one gesture in order.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
        // The move event starts at the midpoint between y0 and y1, and addBatch appends a second
        // sample at y1. The list therefore sees the finger travel the whole distance before the up
        // event. x stays at 100 throughout.
        MotionEvent move = MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, y0 + (y1 - y0) / 2, 0);
        move.addBatch(t + 20, 100, y1, 1, 1, 0);
        list.dispatchTouchEvent(move);
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, y1, 0));
    }

    /** A photo note of the user, sent as the app's publisher sends one (multipart, file image0). */
    private static void postPhoto(String[] user, String text) throws Exception {
        // These decoded bytes are sent as the content of the image0 part under the image/png media
        // type.
        byte[] png = java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");
        // The form mirrors the app's photo upload: type 2, entry 4, the text, an images field
        // giving a width and height of 1, and the file part named image0.
        okhttp3.RequestBody body = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("type", "2").addFormDataPart("entry", "4").addFormDataPart("text", text)
                .addFormDataPart("images", "[{\"width\":1,\"height\":1}]")
                .addFormDataPart("image0", "a.png", okhttp3.RequestBody.create(okhttp3.MediaType.parse("image/png"), png)).build();
        sendNote(user, body);
    }

    /** A voice note of the user (file voice, as the app's publisher sends one); returns its recording's path. */
    private static String postVoice(String[] user) throws Exception {
        // The voice upload uses type 17, entry 4 and len 2, plus a small byte body under the voice
        // part labelled audio/amr.
        okhttp3.RequestBody body = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("type", "17").addFormDataPart("entry", "4").addFormDataPart("len", "2")
                .addFormDataPart("voice", "v.amr", okhttp3.RequestBody.create(okhttp3.MediaType.parse("audio/amr"), "#!AMR\n0123".getBytes("UTF-8"))).build();
        // The server answers with JSON whose data.text is the stored recording's path. b3 joins
        // that path to the server address to predict what the player gets.
        return com.google.gson.JsonParser.parseString(sendNote(user, body)).getAsJsonObject().getAsJsonObject("data").get("text").getAsString();
    }

    private static String sendNote(String[] user, okhttp3.RequestBody body) throws Exception {
        // Multipart bodies do not go through Screens.api, so the call is made with OkHttp
        // directly. It posts to the server's s/note and authenticates with HTTP Basic credentials
        // built from the user id and token.
        okhttp3.Response r = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(System.getProperty("xdd.server") + "s/note").header("Authorization", okhttp3.Credentials.basic(user[0], user[1]))
                .post(body).build()).execute();
        // A non-2xx answer fails the test here, before the body is read.
        assertTrue(r.isSuccessful());
        // The body is read fully into a string before the response is closed, and that string is
        // returned to the caller.
        String answer = r.body().string();
        r.close();
        return answer;
    }

    /** Opens the details of the first note on Home. */
    private static NoteDetailsActivity openFirstNote() {
        // Each call builds a new HomeActivity, which loads the timeline itself.
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = timeline(home);
        // The wait needs both a note in the adapter and more than one child in the list. Child 0
        // is the header, so the first note's row is child 1, and that is the row clicked.
        Screens.waitFor(() -> shownTexts(list).size() > 0 && list.getChildCount() > 1, 8000);
        list.getChildAt(1).findViewById(R.id.note_item_content_text).performClick();
        // The click on the row's content text is expected to start NoteDetailsActivity within 3 s;
        // a different activity would fail the cast.
        return (NoteDetailsActivity) Screens.next(3000);
    }

    @Test
    public void b3_noteDetailsCommentLikeFavoriteShare() throws Exception {
        String[] friend = signedInWithFriend();
        postPhoto(friend, "春游照片");
        NoteDetailsActivity details = openFirstNote();
        assertTrue(Screens.texts(details).containsAll(java.util.Arrays.asList("小红爸爸", "春游照片")));
        GridView photos = (GridView) details.findViewById(R.id.note_item_content_image);
        assertEquals(View.VISIBLE, photos.getVisibility());
        // One uploaded image gives one cell in the photo grid.
        assertEquals(1, photos.getAdapter().getCount());

        // An empty comment is refused on the screen.
        details.findViewById(R.id.reply_bar_button_send).performClick();
        // The toast is read right after the click, with no wait, so the refusal has to happen
        // synchronously on the screen.
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());

        ((EditText) details.findViewById(R.id.reply_bar_text_editor)).setText("拍得真好");
        details.findViewById(R.id.reply_bar_button_send).performClick();
        // Up to 20 s is allowed because sending the comment goes to the server and reloads the
        // note before the text shows.
        Screens.waitFor(() -> Screens.texts(details).contains("拍得真好"), 20000);
        assertTrue(Screens.texts(details).contains("拍得真好"));
        // The comment reloads the note; the like waits until that is done.
        Screens.waitFor(() -> false, 2000);

        // The liked label only appears once the server has accepted the like.
        details.findViewById(R.id.note_item_op_like_icon).performClick();
        Screens.waitFor(() -> Screens.texts(details).contains("已赞"), 20000);
        assertTrue(Screens.texts(details).contains("已赞"));

        details.findViewById(R.id.note_item_op_more_container).performClick();
        // Item 0 of the more menu is the favorite action, and the confirmation comes back as a
        // toast.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Screens.waitFor(() -> "已收藏".equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
        // Checked on the server: the from=12 query returns an empty notes array for the author and
        // the favorited note for the user who favorited it.
        assertTrue(Screens.api(friend, "GET", "s/notes/timeline?from=12").contains("\"notes\":[]"));
        assertTrue(Screens.api(me(), "GET", "s/notes/timeline?from=12").contains("春游照片"));

        // Share: the share service is a stand-in that answers it is not there.
        details.findViewById(R.id.note_item_op_more_container).performClick();
        // Item 1 of the more menu opens the share popup. Its platform grid is found through the
        // latest popup window Robolectric recorded.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        GridView platforms = (GridView) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.share_platform);
        // Clicking position 0 picks the first platform; the failure toast must carry the reason
        // text.
        platforms.performItemClick(null, 0, 0);
        Screens.waitFor(() -> ShadowToast.getTextOfLatestToast().contains("分享失败"), 3000);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("此版本没有分享服务"));

        // A voice note is handed to the player with the server's address.
        List<org.robolectric.shadows.util.DataSource> played = new ArrayList<>();
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        String voice = postVoice(friend);
        // A new Home is built so that its first load includes the voice note just posted.
        ListView list = timeline(Robolectric.buildActivity(HomeActivity.class).setup().get());
        // A voice note's text is its recording path, so the path among the adapter texts shows
        // that the note has loaded.
        Screens.waitFor(() -> shownTexts(list).contains(voice) && list.getChildCount() > 1, 8000);
        list.getChildAt(1).findViewById(R.id.note_item_content_voice).findViewById(R.id.voice_icon).performClick();
        // Exactly one source must be played, built from the server base address followed by the
        // returned path.
        assertEquals(java.util.Arrays.asList(org.robolectric.shadows.util.DataSource.toDataSource(System.getProperty("xdd.server") + voice)), played);
    }

    /** A text note of the signed-in user, sent by the app's publishing code as a draft. */
    private static void publish(String text) throws Exception {
        // A draft is found by its time: made in the millisecond of a note posted just before, it
        // would be taken for that note's draft and overwritten by it.
        Thread.sleep(2);
        // A text draft with entry 4 and the current time is built through the Note constructor and
        // stored with NoteDao, then submitted from storage.
        Note draft = new Note(Note.TYPE_TEXT, 4, new ArrayList<String>(), text, new ArrayList<String>(), null, 0,
                new ArrayList<String>(), null, 0f, 0f, false, java.util.Calendar.getInstance(), true, 0);
        NoteDao.insert(draft);
        // The one-element array lets the callback lambda write the result code. A value of -1
        // means not finished yet.
        final int[] code = { -1 };
        // The progress callback ignores every update; only the final code is kept.
        TaskUtil.executeProtocol(SubmitNoteProtocol.submitDraft(draft, p -> { }), (c, e) -> code[0] = c);
        Screens.waitFor(() -> code[0] != -1, 10000);
        // A code of 0 is required once submitting ends within the 10 s wait. A timeout leaves -1
        // and fails here.
        assertEquals(0, code[0]);
    }

    private static Activity meTab() {
        // Opens the me tab of a new Home and waits for its profile entry, so the caller can click
        // items on that tab.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_tab_me).performClick();
        Screens.waitFor(() -> Screens.texts(home).contains("个人资料"), 5000);
        return home;
    }

    @Test
    public void b4_userPageAndChildGrowth() throws Exception {
        Screens.signedIn("小明妈妈");
        // The note is published through the app's own code, so it also counts towards the
        // profile's note total.
        publish("我的第一条记录");
        Activity home = meTab();
        Screens.clickText(home, "个人资料");
        Activity page = Screens.next(3000);
        assertTrue(page instanceof UserTimelineActivity);
        ListView notes = (ListView) page.findViewById(R.id.timeline_list_view);
        Screens.waitFor(() -> shownTexts(notes).contains("我的第一条记录"), 8000);
        // The user page lists only this user's notes, so the new account shows exactly one.
        assertEquals(java.util.Arrays.asList("我的第一条记录"), shownTexts(notes));
        // The page header shows the user's name and a summary ending with a count of one note.
        assertTrue(Screens.texts(page).containsAll(java.util.Arrays.asList("小明妈妈", "刚刚加入, 1条记录")));

        // The click goes to the me tab still held by home, which the new user timeline page sits
        // on top of.
        Screens.clickText(home, "成长记录");
        Activity growth = Screens.next(3000);
        assertTrue(growth instanceof ChildGrowthTimelineActivity);
        // The new account has no kid, so the growth record shows the empty message.
        assertTrue(Screens.texts(growth).contains("还没有添加孩子"));

        // A parent with no note yet picks the kid in the composer: the note is in the kid's growth record.
        Screens.signIn("13700000003", "secret123");
        // PublishingTest.compose opens the composer from a new Home with argument 3 and returns
        // the publishing activity.
        Activity publish = PublishingTest.compose(Robolectric.buildActivity(HomeActivity.class).setup().get(), 3);
        ((EditText) publish.findViewById(R.id.note_edit)).setText("小明会自己穿衣服了");
        Screens.clickText(publish, "和谁在一起");
        Activity people = Screens.next(5000);
        assertTrue(Screens.waitFor(() -> Screens.texts(people).contains("小明"), 5000));
        // Row 0 of the people picker is picked as the kid, then confirmed.
        shadowOf((ListView) people.findViewById(R.id.publish_people_list)).performItemClick(0);
        Screens.clickText(people, "确定");
        // Screens.returnTo brings the test back to the composer before it saves.
        // PublishingTest.upload then sends the saved note.
        Screens.returnTo(publish, people);
        Screens.clickText(publish, "保存");
        PublishingTest.upload();
        Activity dad = meTab();
        // A timeline starts no fetch while another one is fetching: Home's first page comes first.
        Screens.waitFor(() -> !com.brinotro.xdddev.jia.util.NotesUpdater.gUpdating, 8000);
        Screens.clickText(dad, "成长记录");
        Activity kidGrowth = Screens.next(3000);
        // The kid's growth timeline uses the same list id as Home's timeline, so timeline() finds
        // it too.
        assertTrue(Screens.waitFor(() -> shownTexts(timeline(kidGrowth)).contains("小明会自己穿衣服了"), 8000));
    }

    @Test
    public void b11_assistantNotes() throws Exception {
        Screens.signedIn("小明妈妈");
        Activity home = meTab();
        // The assistant entry on the me tab opens the same user timeline page as a profile does.
        Screens.clickText(home, "家小秘书");
        Activity assistant = Screens.next(3000);
        assertTrue(assistant instanceof UserTimelineActivity);
        ListView notes = (ListView) assistant.findViewById(R.id.timeline_list_view);
        // The assistant's timeline shows exactly three notes.
        assertTrue(Screens.waitFor(() -> shownTexts(notes).size() == 3, 8000));
        assertTrue(shownTexts(notes).get(0).startsWith("新学期开始啦"));
        // Dated from the assistant's creation (2016-09-01), not from 1970.
        assertTrue(Screens.texts(assistant).toString(), Screens.texts(assistant).stream().anyMatch(t -> t.startsWith("09-01 ")));
    }

    @Test
    public void b5_visitorsAndLikers() throws Exception {
        String[] friend = signedInWithFriend();
        publish("周末去爬山");
        // Takes the id of the first note in the data.notes array returned by the timeline query
        // with from=1, which here is the note just published.
        String id = com.google.gson.JsonParser.parseString(Screens.api(me(), "GET", "s/notes/timeline?from=1"))
                .getAsJsonObject().getAsJsonObject("data").getAsJsonArray("notes").get(0).getAsJsonObject().get("id").getAsString();
        // The friend marks the note seen through the see call, which takes a JSON array of ids,
        // then sets emotion 4 on it. These two calls feed the view count and the likers list.
        Screens.api(friend, "POST", "s/notes/see", "ids", "[\"" + id + "\"]");
        Screens.api(friend, "PUT", "s/note/" + id + "/emotion", "emotion", "4");

        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = timeline(home);
        // The view count shows once the timeline has loaded; clicking it opens the visitors list.
        Screens.waitFor(() -> Screens.texts(home).contains("浏览1次"), 8000);
        Screens.clickText(home, "浏览1次");
        Activity visitors = Screens.next(3000);
        assertTrue(visitors instanceof VisitorActivity);
        Screens.waitFor(() -> Screens.texts(visitors).contains("小红爸爸"), 8000);
        assertTrue(Screens.texts(visitors).contains("小红爸爸"));

        // Child 1 is the first note's row, under the header. Its liked panel opens the same
        // VisitorActivity, this time listing likers.
        list.getChildAt(1).findViewById(R.id.note_item_panel_liked).performClick();
        Activity likers = Screens.next(3000);
        assertTrue(likers instanceof VisitorActivity);
        Screens.waitFor(() -> Screens.texts(likers).contains("小红爸爸"), 8000);
        assertTrue(Screens.texts(likers).contains("小红爸爸"));
    }

    @Test
    public void b6_notificationCenter() throws Exception {
        String[] friend = signedInWithFriend();
        // The note is posted as the current user, so the friend's comment below is on the user's
        // own note.
        post(me(), "宝宝会走路了");
        String id = com.google.gson.JsonParser.parseString(Screens.api(me(), "GET", "s/notes/timeline?from=1"))
                .getAsJsonObject().getAsJsonObject("data").getAsJsonArray("notes").get(0).getAsJsonObject().get("id").getAsString();
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Screens.waitFor(() -> Screens.texts(home).contains("宝宝会走路了"), 8000);

        // The friend's comment reaches the user as a push.
        assertTrue(Screens.receivePushes());
        Screens.api(friend, "POST", "s/note/" + id + "/comment", "type", "0", "text", "真棒");
        // The wait ends once PushDao holds exactly one push.
        Screens.waitFor(() -> PushDao.getAll(10).size() == 1, 10000);

        // The bell on the left of the title.
        ((TitleActionBar) home.findViewById(R.id.home_timeline_title)).getChildAt(0).performClick();
        Activity center = Screens.next(3000);
        assertTrue(center instanceof NotificationCenterActivity);
        assertTrue(Screens.texts(center).contains("小红爸爸评论了你的日志：真棒"));
        ListView pushes = (ListView) center.findViewById(R.id.push_list);
        // Clicking push row 0 opens the commented note and marks that push read in PushDao.
        pushes.performItemClick(pushes.getChildAt(0), 0, 0);
        assertTrue(Screens.next(3000) instanceof NoteDetailsActivity);
        assertTrue(PushDao.getAll(10).get(0).isRead);
    }

    /** The seeded mom of 小明 (class 300001), signed in; returns the seeded teacher 王老师. */
    private static String[] seededMomAndTeacher() throws Exception {
        // Signs in a seeded parent account and returns the credentials of a seeded teacher
        // account, for calls made as the teacher.
        Screens.signIn("13700000001", "secret123");
        return Screens.seeded("13700000002");
    }

    @Test
    public void b7_answerASurveyAsAParent() throws Exception {
        String[] teacher = seededMomAndTeacher();
        // The teacher posts entry 14 with an event time one day ahead (86,400,000 ms = 24 h),
        // participant id 300002 and one question with two options.
        Screens.api(teacher, "POST", "s/note", "type", "1", "entry", "14", "text", "春游调查",
                "eventTime", String.valueOf(System.currentTimeMillis() + 86400000L), "participants", "[\"300002\"]",
                "questions", "[{\"question\":\"去哪里春游？\",\"options\":[\"公园\",\"动物园\"]}]");
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The wait for the question-count label shows that the survey has reached Home's timeline.
        Screens.waitFor(() -> Screens.texts(home).contains("题目数"), 8000);
        // The survey waits for an answer: Home lists it as it lists the meetings.
        Activity pending = pending(home, R.id.home_timeline_survey_pending, "春游调查");
        ListView list = (ListView) pending.findViewById(R.id.meeting_pending_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity survey = Screens.next(3000);
        assertTrue(survey instanceof SurveyContentActivity);
        // Each option is shown with its answer count in parentheses, starting at 0.
        Screens.waitFor(() -> Screens.texts(survey).contains("动物园（0人）"), 8000);
        assertTrue(((TextView) survey.findViewById(R.id.survey_status)).getText().toString().endsWith("已回答 0 / 共 1"));
        // Picking an option and submitting raises that option's count to 1, hides the submit
        // button and moves the status to 1 of 1.
        Screens.clickText(survey, "动物园（0人）");
        survey.findViewById(R.id.survey_submit).performClick();
        Screens.waitFor(() -> Screens.texts(survey).contains("动物园（1人）"), 8000);
        assertTrue(Screens.texts(survey).containsAll(java.util.Arrays.asList("公园（0人）", "动物园（1人）")));
        assertEquals(View.GONE, survey.findViewById(R.id.survey_submit).getVisibility());
        assertTrue(((TextView) survey.findViewById(R.id.survey_status)).getText().toString().endsWith("已回答 1 / 共 1"));
        Screens.returnTo(pending, survey);
        // Once answered, the survey leaves the pending list after the test returns to it.
        assertTrue(Screens.waitFor(() -> !Screens.texts(pending).contains("春游调查"), 5000));
    }

    @Test
    public void b7_pendingMeetingsListedUntilAnswered() throws Exception {
        String[] teacher = seededMomAndTeacher();
        // A meeting is posted like the survey, with entry 13, the same one-day-ahead event time
        // and participant, and no questions.
        Screens.api(teacher, "POST", "s/note", "type", "1", "entry", "13", "text", "周五家长会",
                "eventTime", String.valueOf(System.currentTimeMillis() + 86400000L), "participants", "[\"300002\"]");
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Activity pending = pending(home, R.id.home_timeline_meeting_pending, "周五家长会");
        ListView list = (ListView) pending.findViewById(R.id.meeting_pending_list);
        int row = 0;
        // The pending list may hold other meetings, so the rows are scanned until one shows this
        // title. pending() has already waited for that title to be in the list.
        while (!Screens.texts(list.getChildAt(row)).contains("周五家长会")) {
            row++;
        }
        list.performItemClick(list.getChildAt(row), row, row);
        Activity details = Screens.next(3000);
        assertTrue(details instanceof NoteDetailsActivity);
        // The accept control is looked up only once the details view has it.
        Screens.waitFor(() -> details.findViewById(R.id.note_item_meeting_op_accept) != null, 5000);
        details.findViewById(R.id.note_item_meeting_op_accept).performClick();
        // The note id comes from the extra the list put on the intent, and is used to watch
        // MiscUtils' pending ids.
        String noteId = details.getIntent().getStringExtra("com.brinotro.xdddev.jia.noteid");
        assertTrue(Screens.waitFor(() -> !MiscUtils.getMeetingPendingIds().contains(noteId), 8000));
        Screens.returnTo(pending, details);
        assertTrue(Screens.waitFor(() -> !Screens.texts(pending).contains("周五家长会"), 5000));
    }

    @Test
    public void b8_activitiesFromAPush() throws Exception {
        String[] teacher = seededMomAndTeacher();
        // Home is built before pushes are switched on, and its title bar is used later to open the
        // notification center.
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(Screens.receivePushes());
        publish("学会骑自行车了");
        String id = com.google.gson.JsonParser.parseString(Screens.api(me(), "GET", "s/notes/timeline?from=1"))
                .getAsJsonObject().getAsJsonObject("data").getAsJsonArray("notes").get(0).getAsJsonObject().get("id").getAsString();
        Screens.api(teacher, "POST", "s/note/" + id + "/comment", "type", "0", "text", "真棒");
        Screens.waitFor(() -> PushDao.getAll(10).size() == 1, 10000);

        // The teacher's check-in of 小明 reaches the mom as a push, which opens the activities.
        Screens.api(teacher, "POST", "s/kids/300002/dailychecks", "checkIn", "1");
        Screens.waitFor(() -> PushDao.getAll(10).size() == 2, 10000);
        ((TitleActionBar) home.findViewById(R.id.home_timeline_title)).getChildAt(0).performClick();
        Activity center = Screens.next(3000);
        // The center shows both pushes: the check-in one and the comment one.
        assertTrue(Screens.texts(center).containsAll(java.util.Arrays.asList("小明已入园", "王老师评论了你的日志：真棒")));
        ListView pushes = (ListView) center.findViewById(R.id.push_list);
        Screens.waitFor(() -> pushes.getChildCount() > 0, 3000);
        // Row 0 is the check-in push, whose click opens ActivityActivity instead of a note.
        pushes.performItemClick(pushes.getChildAt(0), 0, 0);
        Activity activities = Screens.next(3000);
        assertTrue(activities instanceof ActivityActivity);
        Screens.waitFor(() -> Screens.texts(activities).contains("评论了你的日志：真棒"), 8000);
        assertTrue(Screens.texts(activities).containsAll(java.util.Arrays.asList("王老师", "评论了你的日志：真棒")));
        ListView list = (ListView) activities.findViewById(R.id.activity_list);
        // Child 1 of the activity list is the comment entry, and it opens the note.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(Screens.next(3000) instanceof NoteDetailsActivity);

        // Back on the list, its refresh brings the teacher's new comment, even when the next page
        // is asked for before that refresh has ended.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activities);
        Screens.api(teacher, "POST", "s/note/" + id + "/comment", "type", "0", "text", "加油");
        Screens.waitFor(() -> PushDao.getAll(10).size() == 3, 10000);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activities);
        // Clicking the last position with no view asks for the next page at once, while the
        // refresh is still running. The new comment must still show.
        list.performItemClick(null, list.getCount() - 1, 0);
        assertTrue(Screens.waitFor(() -> Screens.texts(activities).contains("评论了你的日志：加油"), 10000));
    }

    @Test
    public void b8_healthCheckDetails() throws Exception {
        String[] teacher = seededMomAndTeacher();
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(Screens.receivePushes());
        // A daily check that carries only a health status and a description produces one push.
        Screens.api(teacher, "POST", "s/kids/300002/dailychecks", "healthStatus", "观察", "healthDesc", "有点咳嗽");

        // The health check's push opens the activities.
        Screens.waitFor(() -> PushDao.getAll(10).size() == 1, 10000);
        ((TitleActionBar) home.findViewById(R.id.home_timeline_title)).getChildAt(0).performClick();
        Activity center = Screens.next(3000);
        // The push text gives the kid's name and the health status.
        assertTrue(Screens.texts(center).contains("小明晨检：观察"));
        ListView pushes = (ListView) center.findViewById(R.id.push_list);
        Screens.waitFor(() -> pushes.getChildCount() > 0, 3000);
        pushes.performItemClick(pushes.getChildAt(0), 0, 0);
        Activity activities = Screens.next(3000);
        Screens.waitFor(() -> Screens.texts(activities).contains("晨检：观察"), 8000);
        ListView list = (ListView) activities.findViewById(R.id.activity_list);
        // Child 1 is the health-check entry; it opens HealthCheckDetailActivity with the status
        // and the description.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Activity details = Screens.next(3000);
        assertTrue(details instanceof HealthCheckDetailActivity);
        assertTrue(Screens.texts(details).containsAll(java.util.Arrays.asList("小明", "身体状况：观察", "有点咳嗽")));
    }

    @Test
    public void b9_dailyCheckHistory() throws Exception {
        String[] teacher = seededMomAndTeacher();
        // The check is dated three days back (3 × 86,400,000 ms) and carries check-in, check-out
        // and a health status.
        Screens.api(teacher, "POST", "s/kids/300002/dailychecks", "date", String.valueOf(System.currentTimeMillis() - 3 * 86400000L),
                "checkIn", "1", "checkOut", "1", "healthStatus", "服药");
        Activity home = meTab();
        Screens.clickText(home, "考勤晨检");
        Activity history = Screens.next(3000);
        assertTrue(history instanceof com.brinotro.xdddev.jia.ui.activity.DailyCheckHistoryActivity);
        Screens.waitFor(() -> Screens.texts(history).contains("服药"), 8000);
        // The expected date is formatted as yyyy-MM-dd in the default time zone from the same
        // three-days-back time.
        assertTrue(Screens.texts(history).containsAll(java.util.Arrays.asList(
                new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() - 3 * 86400000L)), "服药")));
    }

    @Test
    public void deleteOwnNoteButNotAFriends() throws Exception {
        String[] friend = signedInWithFriend();
        // The friend posts first, so the user's own note, published after it, is the newest and
        // sits at index 0.
        post(friend, "朋友的记录");
        publish("我要删掉的记录");
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = timeline(home);
        assertTrue(shownTexts(list).toString(), Screens.waitFor(() -> shownTexts(list).size() == 2, 15000));
        assertEquals("我要删掉的记录", shownTexts(list).get(0));

        // Child 1 is the user's own note, and its menu must offer the delete item.
        list.getChildAt(1).findViewById(R.id.note_item_op_more_container).performClick();
        assertTrue(menu().contains("删除"));
        // The delete item is clicked at whatever position the menu lists it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(menu().indexOf("删除"));
        Screens.waitFor(() -> shownTexts(list).size() == 1, 8000);
        assertEquals(java.util.Arrays.asList("朋友的记录"), shownTexts(list));
        // The server's from=0 timeline no longer returns the deleted note.
        assertFalse(Screens.api(me(), "GET", "s/notes/timeline?from=0").contains("我要删掉的记录"));

        // A friend's note offers no delete, and the server refuses it too.
        list.getChildAt(1).findViewById(R.id.note_item_op_more_container).performClick();
        assertFalse(menu().contains("删除"));
        // After the deletion, the friend's note is item 0 in the adapter.
        String id = ((TimelineAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getItem(0).id;
        // Screens.api is expected to throw IOException on a refused call. The AssertionError is
        // thrown only if the delete succeeds, and this catch does not catch it.
        try {
            Screens.api(me(), "DELETE", "s/note/" + id);
            throw new AssertionError("deleted a friend's note");
        } catch (java.io.IOException e) {
            assertTrue(e.getMessage().contains("403"));
        }
    }

    /** The items of the menu dialog showing. */
    private static List<String> menu() {
        // Reads the adapter of the latest AlertDialog's list. String.valueOf turns every item into
        // text, a null item included.
        android.widget.ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < items.getCount(); i++) {
            out.add(String.valueOf(items.getItem(i)));
        }
        return out;
    }
}
