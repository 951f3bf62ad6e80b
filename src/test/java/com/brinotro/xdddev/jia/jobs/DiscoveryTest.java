/*
 * Robolectric tests that drive the discovery tab of the home screen against a running server, then
 * check both what the screens show and what the server reports afterwards. Each test signs a user
 * in, opens the tab or one of its grid entries, and walks the screens that follow with the Screens
 * helper. Navigation helpers (discovery, entry, readingList, titleButton, controls, playable)
 * reach a screen by clicking. Server helpers (get, fetch, visitsOf, postVideoNote) call the API
 * directly with the signed-in user's auth header. The only shared state is the external-media
 * mounted flag, saved when the test instance is built and restored after every test because some
 * tests force it on.
 */
package com.brinotro.xdddev.jia.jobs;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.VideoView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.Screens;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.newadd.activity.ArchWebActivity;
import com.brinotro.xdddev.jia.newadd.view.recycleview.RefreshRecyclerView;
import com.brinotro.xdddev.jia.services.AudioPlayingService;
import com.brinotro.xdddev.jia.system.FamilyReadingManager;
import com.brinotro.xdddev.jia.system.VideoManager;
import com.brinotro.xdddev.jia.ui.activity.AdXingQingActivity;
import com.brinotro.xdddev.jia.ui.activity.FamilyGameDetailActivity;
import com.brinotro.xdddev.jia.ui.activity.HomeActivity;
import com.brinotro.xdddev.jia.ui.activity.StreamingMediaPlayActivity;
import com.brinotro.xdddev.jia.ui.activity.WebViewActivity;
import com.brinotro.xdddev.jia.ui.activity.WebViewLiuActivity;
import com.brinotro.xdddev.jia.util.StorageUtil;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The discovery tab and what it opens: reading, parenting articles, games, web pages, video. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    /**
     * Read when the instance is constructed, before any test body runs; JUnit builds a new
     * instance for each test method, so this is the flag as each test found it.
     */
    private final boolean mounted = StorageUtil.isExtMediaMounted();

    /**
     * Runs after every test, passed or failed, so a test that forces the media mounted flag to
     * true does not leave it set for the tests that follow.
     */
    @After
    public void unmount() {
        Screens.settle();
        // Restored only after Screens.settle() has returned.
        StorageUtil.setExtMediaMounted(mounted);
    }

    @Test
    public void e1_discoveryTabShowsEntriesAndChecksInOncePerDay() throws Exception {
        // Grid entries as these tests use them: 0 opens parenting articles, 1 the reading menu, 2
        // family games, 3 evaluations, 4 the shop.
        Activity home = discovery("签到妈妈");
        for (String entry : new String[] { "小雨滴", "亲子阅读", "亲子游戏", "亲子测评", "附近幼儿园", "淘玩具", "教师招聘宝" }) {
            assertNotNull(entry, Screens.withText(home, entry));
        }
        // Screens.waitFor returns whether the condition came true within the limit, so wrapping it
        // in assertTrue fails the test on a timeout; here it waits up to ten seconds for three
        // children under ll_points.
        assertTrue(Screens.waitFor(() -> ((ViewGroup) home.findViewById(R.id.ll_points)).getChildCount() == 3, 10000));

        // The tab asks the server whether today's check-in is open; until it has answered, the
        // button takes the day as checked in.
        assertTrue(Screens.waitFor(() -> home.getSharedPreferences("data", 0).getBoolean("CHECKINSTATES", false), 10000));
        // The check-in button is the title bar's right-hand child; a successful check-in shows a
        // dialog.
        titleButton(home, R.id.school_manage_title).performClick();
        assertTrue(Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        // One check-in brings the total to 10, the same amount the points rule page in e5 is
        // expected to state.
        assertEquals(10, get("s/me/points").getInt("totalPoints"));
        // The server now reports that today's check-in is used up.
        assertFalse(get("s/me/checkin").getBoolean("canCheckIn"));

        // Once checked in, the button only says so; the server is not asked a second time.
        ShadowDialog.getLatestDialog().dismiss();
        Screens.waitFor(() -> true, 1000);
        titleButton(home, R.id.school_manage_title).performClick();
        // This toast comes from the app's own state, with no new request.
        assertEquals("亲,已经签过到了哦~", ShadowToast.getTextOfLatestToast());
        // The total is still 10, so the second tap awarded nothing.
        assertEquals(10, get("s/me/points").getInt("totalPoints"));
    }

    @Test
    public void e2_familyReadingPlaysTheArticlesOfACategory() throws Exception {
        // Set up before any screen opens, so the service can be bound and the shadow media player
        // already knows the audio's length when the player prepares it.
        AudioPlayingService service = playable();
        Activity home = discovery("阅读妈妈");
        Activity list = readingList(home, R.id.iv_tonghua);
        // The menu's entry picks its category: only its two articles (rows besides the list's
        // header and footer), newest first.
        assertTrue(Screens.waitFor(() -> ((ListView) list.findViewById(R.id.family_read_list)).getAdapter().getCount() == 4, 10000));
        List<String> texts = Screens.texts(list);
        // Newest first means the first title's index must be lower than the second's.
        assertTrue(texts.toString(), texts.indexOf("小猪盖房子") < texts.indexOf("小熊的月亮"));
        assertFalse(texts.contains("守株待兔"));

        ((ListView) list.findViewById(R.id.family_read_list)).performItemClick(null, 1, 1);
        Activity player = Screens.next(5000);
        // The test calls onBind itself to get the binder, so it reads the playing title and
        // duration from the service rather than from the screen.
        AudioPlayingService.AudioPlayingServiceBinder binder = (AudioPlayingService.AudioPlayingServiceBinder) service.onBind(null);
        // 8000 ms is the length that playable() gave every audio source.
        assertTrue(Screens.waitFor(() -> "小猪盖房子".equals(binder.getTitle()) && binder.getDuration() == 8000, 10000));
        assertTrue(Screens.texts(player).toString().contains("小猪想盖一座结实的房子。"));

        // Child 4 of the control row is "next" (0 previous, 1 rewind, 2 play/pause, 3 forward, 4
        // next).
        controls(player).getChildAt(4).performClick();
        assertTrue(Screens.waitFor(() -> "小熊的月亮".equals(binder.getTitle()), 5000));
        assertNotNull(Screens.withText(player, "小熊的月亮"));
        controls(player).getChildAt(4).performClick();
        // On the last article "next" only shows a toast, and the title stays the same.
        assertEquals("已经是最后一篇了", ShadowToast.getTextOfLatestToast());
        assertEquals("小熊的月亮", binder.getTitle());
    }

    @Test
    public void e2_listeningCountsAVisitAndADownloadIsListed() throws Exception {
        // Downloads need mounted external media, and the file is deleted first so the download
        // below starts with no local copy.
        StorageUtil.setExtMediaMounted(true);
        new File(FamilyReadingManager.getInstance().getFilePath("files/pc/story6.wav")).delete();
        playable();
        Activity home = discovery("下载妈妈");
        Activity list = readingList(home, R.id.iv_ysyy);
        assertTrue(Screens.waitFor(() -> ((ListView) list.findViewById(R.id.family_read_list)).getAdapter().getCount() == 4, 10000));
        // The count is read before listening, so the check below can expect exactly one more.
        int visits = visitsOf("狐狸和葡萄");
        ((ListView) list.findViewById(R.id.family_read_list)).performItemClick(null, 1, 1);
        Activity player = Screens.next(5000);

        titleButton(player, R.id.title_bar).performClick();
        assertTrue(Screens.waitFor(() -> Screens.withText(player, "已下载") != null, 10000));
        assertNotNull(FamilyReadingManager.getInstance().getFilePathIfExist("files/pc/story6.wav"));
        // Five seconds or more of listening are reported when the player is left.
        Thread.sleep(5000);
        player.onBackPressed();
        // The server's count for the article rises by one after the player is left.
        assertTrue(Screens.waitFor(() -> visitsOf("狐狸和葡萄") == visits + 1, 10000));

        // Goes through the grid entry and the reading menu again to reach a fresh list screen.
        Activity again = readingList(home, R.id.iv_ysyy);
        titleButton(again, R.id.read_title_bar).performClick();
        Activity downloaded = Screens.next(5000);
        assertTrue(Screens.waitFor(() -> Screens.withText(downloaded, "狐狸和葡萄") != null, 5000));
        // Only downloaded articles are listed, so an article that was not downloaded is absent.
        assertNull(Screens.withText(downloaded, "龟兔赛跑"));
    }

    @Test
    public void e3_parentingArticlesComeTenAtATimeAndOpenAsAPage() throws Exception {
        Activity home = discovery("文章妈妈");
        entry(home, R.id.gridview, 0);
        Activity list = Screens.next(5000);
        // The inner RecyclerView is reached through the wrapper's mRecyclerView field.
        RecyclerView rows = ((RefreshRecyclerView) list.findViewById(R.id.recycler_view)).mRecyclerView;
        // Ten articles and the row that loads more.
        assertTrue(Screens.waitFor(() -> rows.getAdapter().getItemCount() == 11, 10000));
        assertNotNull(Screens.withText(list, "给孩子立规矩"));

        // Position 10 is the load-more row; scrolling to it loads the next page.
        rows.scrollToPosition(10);
        // 13 rows are twelve articles and the load-more row, so the second page brought two more.
        assertTrue(Screens.waitFor(() -> rows.getAdapter().getItemCount() == 13, 10000));
        rows.scrollToPosition(12);
        // With no further page, the wrapper shows its no-more view.
        assertTrue(Screens.waitFor(() -> ((RefreshRecyclerView) list.findViewById(R.id.recycler_view)).getNoMoreView()
                .getVisibility() == View.VISIBLE, 5000));

        rows.scrollToPosition(0);
        // A view holder only exists once the first row is laid out again after scrolling back; the
        // wait's result is not checked.
        Screens.waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null, 5000);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity page = Screens.next(5000);
        assertTrue(page instanceof ArchWebActivity);
        String url = shadowOf((WebView) page.findViewById(R.id.arch_webview)).getLastLoadedUrl();
        // The article page is loaded from the server host with mode=app added.
        assertEquals(XddApp.SYSTEM_HOST + "wenzhang/12?mode=app", url);
        // fetch requests the same URL with the user's auth header and checks that it serves the
        // article's heading.
        assertTrue(fetch(url).contains("<h2>给孩子立规矩</h2>"));
    }

    @Test
    public void e4_familyGamesByCategoryAndAGamesPage() throws Exception {
        Activity home = discovery("游戏妈妈");
        entry(home, R.id.gridview, 2);
        Activity games = Screens.next(5000);
        ListView list = (ListView) games.findViewById(R.id.family_game_list);
        // Six games, with the list's header and footer; the categories come with a second load.
        assertTrue(Screens.waitFor(() -> list.getAdapter().getCount() == 8 && Screens.withText(games, "户外") != null, 10000));
        // The condition never holds, so this call is used only for its one-second limit.
        Screens.waitFor(() -> false, 1000);

        ((View) Screens.withText(games, "户外").getParent()).performClick();
        // Four rows are the category's two games plus the header and footer.
        assertTrue(Screens.waitFor(() -> list.getAdapter().getCount() == 4, 10000));
        assertNotNull(Screens.withText(games, "跳房子"));
        assertNotNull(Screens.withText(games, "找影子"));
        assertNull(Screens.withText(games, "纸杯叠高高"));

        // Position 1 skips the header and opens the first game of the category.
        list.performItemClick(null, 1, 1);
        Activity game = Screens.next(5000);
        assertTrue(game instanceof FamilyGameDetailActivity);
        assertTrue(Screens.waitFor(() -> Screens.withText(game,
                "用粉笔在地上画好格子，写上一到八。\n把小石子扔进格子里，单脚跳过去再跳回来，中间捡起石子。\n跳的时候不能踩线。") != null, 10000));
        // The page counts the visit.
        assertTrue(Screens.texts(game).toString(), Screens.texts(game).get(3).endsWith("202人玩过"));
    }

    @Test
    public void e5_shopAdsAndAboutOpenTheirPages() throws Exception {
        Activity home = discovery("广告妈妈");
        // The shop, the grid's last entry.
        entry(home, R.id.gridview, 4);
        Activity shop = Screens.next(5000);
        assertTrue(Screens.texts(shop).contains("豆豆商城"));
        String shopUrl = shadowOf((WebView) shop.findViewById(R.id.web_page)).getLastLoadedUrl();
        assertEquals(XddApp.SYSTEM_HOST + "app/shop.htm", shopUrl);
        assertTrue(fetch(shopUrl).contains("<h2>豆豆商城</h2>"));

        ViewPager ads = (ViewPager) home.findViewById(R.id.single_viewpage);
        // At least two ad pages are needed so both kinds of ad, the web page and the text, can be
        // seen below.
        assertTrue(Screens.waitFor(() -> ads.getChildCount() >= 2, 10000));
        // Each tap is counted on the server before the ad opens: its page, or its text.
        List<Activity> opened = new ArrayList<Activity>();
        for (int i = 0; i < ads.getChildCount(); i++) {
            ads.getChildAt(i).performClick();
            // Each tap must open a new screen within five seconds, or Screens.next fails.
            opened.add(Screens.next(5000));
        }
        boolean page = false;
        boolean text = false;
        for (Activity a : opened) {
            if (a instanceof WebViewLiuActivity) {
                String url = shadowOf((WebView) a.findViewById(R.id.web_page)).getLastLoadedUrl();
                assertTrue(url, url.startsWith(XddApp.SYSTEM_HOST + "app/ad-"));
                assertTrue(fetch(url).contains("<h2>亲子"));
                page = true;
            } else if (a instanceof AdXingQingActivity) {
                assertNotNull(Screens.withText(a, "亲子阅读月：每天陪孩子读一个故事，坚持二十一天，就能在“我”页面领取阅读小奖章。"));
                text = true;
            }
        }
        // Both kinds of ad must have appeared among the opened screens.
        assertTrue(page && text);

        // The about entry of the settings.
        Intent intent = new Intent(home, WebViewActivity.class);
        // Type 0 selects the about page.
        intent.putExtra("com.brinotro.xdddev.jia.Type", 0);
        Activity about = Screens.start(intent);
        assertTrue(about instanceof WebViewActivity);
        String url = shadowOf((WebView) about.findViewById(R.id.web_page)).getLastLoadedUrl();
        assertEquals(XddApp.SYSTEM_HOST + "app/about.htm", url);
        assertTrue(fetch(url).contains("<h2>关于家</h2>"));

        // The points rule, as the credits screens open it.
        intent = new Intent(home, WebViewActivity.class);
        // The credits flag makes the same activity load the points rule page instead.
        intent.putExtra("com.brinotro.xdddev.jia.flag", WebViewActivity.FLAG_CREDITS);
        url = shadowOf((WebView) Screens.start(intent).findViewById(R.id.web_page)).getLastLoadedUrl();
        assertEquals(XddApp.SYSTEM_HOST + "app/parents-points-rule.htm", url);
        assertTrue(fetch(url).contains("每天签到得 10 积分"));
    }

    @Test
    public void e6_evaluationsOfTheKid() throws Exception {
        // The teacher account's credentials let the test post through the API as the teacher
        // before the parent signs in.
        String[] teacher = Screens.seeded("13700000002");
        // Four stars are expected to show as four filled stars and one empty one.
        Screens.api(teacher, "POST", "s/kids/300002/evaluations", "content", "小明这周主动帮同学收拾玩具", "stars", "4", "category", "社会交往");
        Screens.signIn("13700000001", "secret123");
        // The parent's home screen is built only after the parent has signed in.
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Activity list = Screens.discoveryEntry(home, R.id.gridview, 3);
        assertTrue(list instanceof com.brinotro.xdddev.jia.ui.activity.EvaluationActivity);
        // The wait's result is not checked; the assertion below fails if the text never appeared.
        Screens.waitFor(() -> Screens.texts(list).contains("小明这周主动帮同学收拾玩具"), 8000);
        // Joining the texts with "|" lets one contains() check that the header line and the
        // content line appear as neighbours.
        String shown = String.join("|", Screens.texts(list));
        // The evaluation was posted during this test, so its date is today's date in yyyy-MM-dd
        // form.
        assertTrue(shown.contains("[社会交往] 王老师  " + new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()) + "  ★★★★☆|小明这周主动帮同学收拾玩具"));
    }

    @Test
    public void e7_aNotesVideoStreamsFromTheServer() throws Exception {
        StorageUtil.setExtMediaMounted(true);
        Screens.signedIn("视频妈妈");
        // The uploaded body; the test only needs the server to store it and serve it back.
        byte[] video = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0, 'v', 'i', 'd', 'e', 'o' };
        // The returned url is relative to the server host, as the player's URI below shows.
        String url = postVideoNote(video);
        // The device keeps downloads between runs, and the server names files anew on each start.
        new File(VideoManager.getInstance().getFilePath(url)).delete();

        // The play button of a note's video, as NoteItemPhotoAdapter starts the player.
        Intent play = new Intent(RuntimeEnvironment.getApplication(), StreamingMediaPlayActivity.class);
        // The extras set here are the ones the player activity reads for the video, its preview
        // image, autoplay and whether to use a local file.
        play.putExtra("com.brinotro.xdddev.streaming_activity.video_url", url);
        play.putExtra("com.brinotro.xdddev.streaming_activity.video_pic_url", url + "/i");
        play.putExtra("com.brinotro.xdddev.streaming_activity.play_immediately", true);
        play.putExtra("com.brinotro.xdddev.streaming_activity.use_local_file", false);
        VideoView streaming = (VideoView) Screens.start(play).findViewById(R.id.streaming_video);
        // The player streams from the server host joined with the relative url.
        assertEquals(XddApp.SYSTEM_HOST + url, shadowOf(streaming).getVideoURIString());
        assertTrue(streaming.isPlaying());

        // A long press saves it to the phone under the name it has on the server.
        streaming.performLongClick();
        Screens.clickText(Screens.dialog(), "确定");
        // The saved file is named "DEFAULT_" followed by the last path segment of the server url.
        File saved = new File(StorageUtil.getOriginalMediaPath(), "DEFAULT_" + new File(url).getName());
        // The name check runs first, so the wait only starts if the name ends in "mp4".
        assertTrue(saved.getName().endsWith("mp4") && Screens.waitFor(saved::exists, 10000));
    }

    // ---------------------------------------------------------------- the way there

    private static Activity discovery(String nickname) throws IOException {
        // Signs in under the given nickname before the home screen is built, so the tab loads as
        // that user.
        Screens.signedIn(nickname);
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_tab_discovery).performClick();
        // Waits for the tab's grid to exist; the result is not checked, so later lookups fail
        // instead if it never appeared.
        Screens.waitFor(() -> home.findViewById(R.id.gridview) != null, 5000);
        return home;
    }

    /**
     * Clicks an item with no view, using the position as the row id too.
     */
    private static void entry(Activity home, int grid, int position) {
        ((GridView) home.findViewById(grid)).performItemClick(null, position, position);
    }

    /**
     * Opens the reading menu (grid entry 1), taps one of its category images and returns the list
     * screen that opens.
     */
    private static Activity readingList(Activity home, int menuEntry) {
        entry(home, R.id.gridview, 1);
        Activity menu = Screens.next(5000);
        menu.findViewById(menuEntry).performClick();
        return Screens.next(5000);
    }

    /** The title bar's right button. */
    private static View titleButton(Activity screen, int titleBar) {
        // Child 1 of the title bar layout is the right-hand button.
        return ((ViewGroup) screen.findViewById(titleBar)).getChildAt(1);
    }

    /** The player's row of buttons: previous, rewind, play/pause, forward, next. */
    private static ViewGroup controls(Activity player) {
        // Child 1 of the media controller is the row of buttons.
        return (ViewGroup) ((ViewGroup) player.findViewById(R.id.media_controller)).getChildAt(1);
    }

    /** The reading service, ready for the player to bind, with the host's media player knowing any audio as 8 s long. */
    private static AudioPlayingService playable() {
        // MediaInfo(8000, 100) gives every source an 8000 ms duration and a 100 ms preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 100));
        return Screens.bindable(AudioPlayingService.class);
    }

    // ---------------------------------------------------------------- the server, as another device of the user

    private static JSONObject get(String path) throws Exception {
        // Parses the body of an authorised GET on a path relative to the server host.
        return new JSONObject(fetch(XddApp.SYSTEM_HOST + path));
    }

    private static String fetch(String url) throws IOException {
        // A new client for each call; try-with-resources closes the response after the body is
        // read.
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url)
                .header("Authorization", AccountDao.getAuthHeader()).build()).execute()) {
            // Any status other than 200 fails the test, with the URL as the message.
            assertEquals(url, 200, r.code());
            return r.body().string();
        }
    }

    private static int visitsOf(String title) throws Exception {
        // Asks for up to 100 articles, so a title beyond the first 100 is not found.
        org.json.JSONArray data = get("s/articles?count=100").getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            if (title.equals(data.getJSONObject(i).getString("title"))) {
                return data.getJSONObject(i).getInt("visit");
            }
        }
        // Reaching this line means no article carries the title, so the test fails with it.
        throw new AssertionError(title);
    }

    /** Sends a video note as the phone's publisher does and returns the video's url. */
    private static String postVideoNote(byte[] video) throws Exception {
        // Multipart form fields in the order the publisher sends them, with the video as a file
        // part named v.mp4.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("type", "10").addFormDataPart("text", "宝宝的第一段视频").addFormDataPart("secret", "true")
                .addFormDataPart("video", "v.mp4", RequestBody.create(MediaType.parse("video/mp4"), video)).build();
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(XddApp.SYSTEM_HOST + "s/note")
                .header("Authorization", AccountDao.getAuthHeader()).post(body).build()).execute()) {
            // The video's url is taken from the first entry of data.images in the server's reply.
            return new JSONObject(r.body().string()).getJSONObject("data").getJSONArray("images").getJSONObject(0).getString("url");
        }
    }
}
