/*
 * Robolectric tests of the communicate tab. They cover the chat list, a conversation sending text,
 * a photo and voice, group chats and their settings, contacts, connection requests, SMS
 * invitations and forum topics. Each test signs one new account into the app and creates others
 * straight on the server. Those accounts act through api, which sends form requests with OkHttp to
 * the server named by the xdd.server property, authenticated by Basic id:token. The app is driven
 * through its views and Screens helpers. Results are checked on screen, mostly with timed
 * Screens.waitFor polls, and by reading the server's JSON back.
 */
package com.brinotro.xdddev.jia.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.Screens;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.entity.ImageEntry;
import com.brinotro.xdddev.jia.system.AudioManager;
import com.brinotro.xdddev.jia.ui.activity.ConnectionActivity;
import com.brinotro.xdddev.jia.ui.activity.HomeActivity;
import com.brinotro.xdddev.jia.util.StorageUtil;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommunicateTest {

    @After
    public void settle() {
        // Runs after every test, whatever its result, so each test hands back the shared Screens
        // helper.
        Screens.settle();
    }

    @Test
    public void d1_chatListShowsUnreadRefreshesAndSearches() throws Exception {
        // Index 0 of the {id, token} pair is the signed-in account's id.
        String me = signedIn("小明妈妈")[0];
        String[] doudou = account("豆豆爸爸");
        String[] lanlan = account("兰兰妈妈");
        // A text entry (type 1) from another parent creates the chat that the list must show with
        // an unread badge of 1.
        api(doudou, "POST", "s/user/" + me + "/entry", "type", "1", "content", "明天一起去公园吗");
        HomeActivity home = communicate();
        // Name, last message and unread count "1" must all appear on the home screen within 10 s.
        assertTrue(Screens.waitFor(() -> Screens.texts(home).containsAll(Arrays.asList("豆豆爸爸", "明天一起去公园吗", "1")), 10000));

        // A new chat shows after pulling the list down.
        api(lanlan, "POST", "s/user/" + me + "/entry", "type", "1", "content", "周六的亲子活动报名了吗");
        // The second chat was posted after the list loaded, so it shows only after this refresh.
        Screens.pullDown(home.findViewById(R.id.chat_list_listView));
        assertTrue(Screens.waitFor(() -> Screens.texts(home).contains("周六的亲子活动报名了吗"), 10000));

        // The search keeps the chats whose names match.
        ((EditText) home.findViewById(R.id.search_box)).setText("兰兰");
        // The list is empty for a moment while it reloads: the wait is for the result itself.
        assertTrue(Screens.waitFor(() -> !Screens.texts(home).contains("豆豆爸爸") && Screens.texts(home).contains("兰兰妈妈"), 10000));
        ((EditText) home.findViewById(R.id.search_box)).setText("");
        // With the search text cleared, both chats come back.
        assertTrue(Screens.waitFor(() -> Screens.texts(home).containsAll(Arrays.asList("豆豆爸爸", "兰兰妈妈")), 10000));
    }

    @Test
    public void d2_conversationReceivesAndSendsTextImageVoice() throws Exception {
        String me = signedIn("小明妈妈")[0];
        String[] doudou = account("豆豆爸爸");
        api(doudou, "POST", "s/user/" + me + "/entry", "type", "1", "content", "今天幼儿园有活动");
        // Opens the newest chat, here the only one, which holds the message just posted.
        Activity chat = openFirstChat();
        assertTrue(Screens.waitFor(() -> Screens.texts(chat).contains("今天幼儿园有活动"), 10000));

        ((EditText) chat.findViewById(R.id.message_reply_text_input)).setText("好的，我们准时到");
        // The reply shows on screen; the server copy is checked at the end of the test.
        chat.findViewById(R.id.message_reply_send_button).performClick();
        assertTrue(Screens.waitFor(() -> Screens.texts(chat).contains("好的，我们准时到"), 10000));

        // A photo from the camera screen.
        chat.findViewById(R.id.input_exp_btn).performClick();
        // The camera entry sits in the extra panel that input_exp_btn opened.
        chat.findViewById(R.id.rl_chat_camera).performClick();
        // The camera screen itself is not run. Its request intent is captured so a result can be
        // handed back for it.
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        File photo = File.createTempFile("photo", ".png");
        // A decodable 40×30 PNG is written to a temp file, so the app has a real image to send.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(photo));
        ImageEntry ie = new ImageEntry();
        ie.actualPath = photo.getPath();
        // The result returns the photo's ImageEntry as JSON and type 40 under the app's String and
        // Type extras.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("com.brinotro.xdddev.jia.String", ie.toJson())
                .putExtra("com.brinotro.xdddev.jia.Type", 40));

        // A voice held for two seconds (the microphone's bytes written meanwhile); recording needs
        // the device's storage card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // StorageUtil keeps its own mounted flag apart from the shadow environment. It is set here
        // and reset in finally, so later tests do not inherit it.
        StorageUtil.setExtMediaMounted(true);
        // Read from the other parent's side: the first chat of their list is this conversation.
        String chatId = new JSONObject(api(doudou, "GET", "s/home/chat")).getJSONArray("data").getJSONObject(0).getString("id");
        try {
            chat.findViewById(R.id.text_voice_switch).performClick();
            View record = chat.findViewById(R.id.voice_reply);
            // The press starts at time 0.
            record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            // Robolectric records no sound, so bytes beginning with the AMR header are written to
            // the recorder's temp file while the button is held.
            Files.write(Paths.get(AudioManager.getInstance().getTempFilePath(null)), "#!AMR\n0123456789".getBytes("UTF-8"));
            // Advancing the main looper 2100 ms makes the hold last just over two seconds, which
            // the check below expects as len 2.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
            // Released at 2100 ms, matching the idle above.
            record.dispatchTouchEvent(MotionEvent.obtain(0, 2100, MotionEvent.ACTION_UP, 10, 10, 0));
            chat.findViewById(R.id.voice_record_play_send_button).performClick();
            // Polls the server until the voice entry with a length of 2 is stored.
            assertTrue(Screens.waitFor(() -> api(doudou, "GET", "s/chat/" + chatId + "/entry").contains("\"len\":2"), 10000));
        } finally {
            StorageUtil.setExtMediaMounted(false);
        }
        JSONArray entries = new JSONObject(api(doudou, "GET", "s/chat/" + chatId + "/entry")).getJSONArray("data");
        // Four entries in order: the other parent's text, the reply, the photo (type 3, with a URL
        // on the local server) and the voice (type 2).
        assertEquals(4, entries.length());
        assertEquals("好的，我们准时到", entries.getJSONObject(1).getString("content"));
        assertEquals(3, entries.getJSONObject(2).getInt("type"));
        assertTrue(entries.getJSONObject(2).getString("content").startsWith("http://127.0.0.1"));
        assertEquals(2, entries.getJSONObject(3).getInt("type"));
    }

    @Test
    public void d3_startsAGroupAndAddsPeople() throws Exception {
        String[] me = signedIn("小明妈妈");
        String[] doudou = account("豆豆爸爸");
        String[] lanlan = account("兰兰妈妈");
        String[] tongtong = account("彤彤妈妈");
        // Three accepted friendships give the group picker three friends.
        befriend(me, doudou);
        befriend(me, lanlan);
        befriend(me, tongtong);
        HomeActivity home = communicate();
        home.findViewById(R.id.chat_add).performClick();
        Activity chatWith = Screens.next(5000);
        ListView list = chatWith.findViewById(R.id.lv_contact_list);
        // Letter rows D, L and T, each with its friend.
        assertTrue(Screens.waitFor(() -> list.getAdapter().getCount() == 6, 10000));
        Button sure = chatWith.findViewById(R.id.btn_sure);
        // The confirm button stays disabled until someone is picked.
        assertTrue(!sure.isEnabled());
        // Position 0 is letter row D and 1 its friend; position 2 is letter row L and 3 its
        // friend. Two friends are picked, and 彤彤妈妈 stays out.
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 3, 3);
        // The button text counts the picks.
        assertEquals("确定(2)", sure.getText().toString());
        sure.performClick();
        Activity group = Screens.next(10000);
        // Texts are joined with toString because the invitation line is searched as part of a
        // longer string.
        assertTrue(Screens.waitFor(() -> Screens.texts(group).toString().contains("你邀请豆豆爸爸，兰兰妈妈加入了群聊"), 10000));

        // Settings, "+": only the friend not yet in the group is offered.
        ((ViewGroup) group.findViewById(R.id.chat_entry_qa_bar)).getChildAt(1).performClick();
        Activity settings = Screens.next(5000);
        ViewGroup members = settings.findViewById(R.id.rl_members);
        // Five children: the three members, the add button at index 3 and, at index 4, the control
        // that shows delete marks, as d4 uses it.
        assertTrue(Screens.waitFor(() -> members.getChildCount() == 5, 10000));
        members.getChildAt(3).findViewById(R.id.ibtn_edit_item).performClick();
        Activity add = Screens.next(5000);
        ListView offered = add.findViewById(R.id.lv_contact_list);
        // Two rows: one letter row and 彤彤妈妈, the only friend not yet in the group.
        assertTrue(Screens.waitFor(() -> offered.getAdapter().getCount() == 2, 10000));
        offered.performItemClick(null, 1, 1);
        add.findViewById(R.id.btn_sure).performClick();
        // The add screen finishes once the server has taken the new member.
        assertTrue(Screens.waitFor(add::isFinishing, 10000));
        String chatId = new JSONObject(api(tongtong, "GET", "s/home/chat")).getJSONArray("data").getJSONObject(0).getString("id");
        // Read as the added friend: the group is their newest chat and now has four members.
        assertEquals(4, new JSONObject(api(tongtong, "GET", "s/chat/" + chatId)).getJSONObject("data").getJSONArray("members").length());
    }

    @Test
    public void d4_settingsRenameRemoveAndQuit() throws Exception {
        String[] me = signedIn("小明妈妈");
        String[] doudou = account("豆豆爸爸");
        String[] lanlan = account("兰兰妈妈");
        // The group is created on the server. The member ids go as a JSON array inside one form
        // field.
        api(me, "POST", "s/chat", "id", "[\"" + doudou[0] + "\",\"" + lanlan[0] + "\"]");
        Activity chat = openFirstChat();
        // The result is not asserted; the wait only lets the chat load its first entries.
        Screens.waitFor(() -> Screens.texts(chat).toString().contains("加入了群聊"), 10000);

        ((ViewGroup) chat.findViewById(R.id.chat_entry_qa_bar)).getChildAt(1).performClick();
        Activity settings = Screens.next(5000);
        assertTrue(Screens.waitFor(() -> Screens.texts(settings).containsAll(Arrays.asList("豆豆爸爸", "兰兰妈妈", "小明妈妈")), 10000));
        ((EditText) settings.findViewById(R.id.setting_edit_value)).setText("周末爬山群");
        // Back saves the typed name and finishes the screen once the rename is through.
        settings.onBackPressed();
        assertTrue(Screens.waitFor(settings::isFinishing, 10000));
        String chatId = new JSONObject(api(doudou, "GET", "s/home/chat")).getJSONArray("data").getJSONObject(0).getString("id");
        assertEquals("周末爬山群", new JSONObject(api(doudou, "GET", "s/chat/" + chatId)).getJSONObject("data").getString("name"));

        // The owner takes 兰兰妈妈 out, then quits.
        ((ViewGroup) chat.findViewById(R.id.chat_entry_qa_bar)).getChildAt(1).performClick();
        Activity again = Screens.next(5000);
        ViewGroup members = again.findViewById(R.id.rl_members);
        assertTrue(Screens.waitFor(() -> members.getChildCount() == 5, 10000));
        // Index 4 toggles the delete marks on member rows. The short idle lets them appear before
        // the rows are searched.
        members.getChildAt(4).findViewById(R.id.ibtn_edit_item).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Only children 0 to 2 are member rows; the one named 兰兰妈妈 gets its delete tapped.
        for (int i = 0; i < 3; i++) {
            if (((TextView) members.getChildAt(i).findViewById(R.id.tv_user_name)).getText().toString().equals("兰兰妈妈")) {
                members.getChildAt(i).findViewById(R.id.iv_user_delete).performClick();
            }
        }
        assertTrue(Screens.waitFor(() -> !Screens.texts(again).contains("兰兰妈妈"), 10000));
        again.findViewById(R.id.btn_delete_chat).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(Screens.waitFor(again::isFinishing, 10000));
        // The settings screen returns "close" under the String extra to the chat that opened it.
        assertEquals("close", shadowOf(again).getResultIntent().getStringExtra("com.brinotro.xdddev.jia.String"));
        JSONObject left = new JSONObject(api(doudou, "GET", "s/chat/" + chatId)).getJSONObject("data");
        // Once 兰兰妈妈 is removed and the owner has quit, only 豆豆爸爸 remains.
        assertEquals("[\"" + doudou[0] + "\"]", left.getJSONArray("members").toString());
    }

    @Test
    public void d5_contactsConnectionsAndInvite() throws Exception {
        String[] me = signedIn("小明妈妈");
        String[] doudou = account("豆豆爸爸");
        String[] lanlan = account("兰兰妈妈");
        befriend(me, doudou);
        // A request that is never accepted, so it stays pending.
        api(lanlan, "POST", "s/connection/" + me[0]);

        // Contacts: the friends group lists the friend, not the one still asking.
        HomeActivity home = communicate();
        ExpandableListView contacts = friendsGroup(home);
        assertTrue(Screens.waitFor(() -> Screens.texts(home).contains("豆豆爸爸"), 10000));
        // A pending request is not a friend and must not be listed.
        assertTrue(!Screens.texts(home).contains("兰兰妈妈"));

        // Invite: an empty number is asked for, a number goes to the SMS app with the invitation.
        home.findViewById(R.id.label_contact_add).performClick();
        Activity invite = Screens.next(5000);
        invite.findViewById(R.id.invite_sms).performClick();
        // With no number typed, the app asks for one in an alert instead of opening the SMS app.
        assertEquals("请输入正确的手机号", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ((EditText) invite.findViewById(R.id.invite_mobile)).setText("13800001111");
        invite.findViewById(R.id.invite_sms).performClick();
        Intent sms = shadowOf(invite).getNextStartedActivity();
        // The number is carried in an smsto URI.
        assertEquals("smsto:13800001111", sms.getDataString());
        // The invitation text names the inviting parent.
        assertTrue(sms.getStringExtra("sms_body").contains("小明妈妈"));

        // My connections, from the me tab and my page: the request is accepted there.
        home.findViewById(R.id.home_tab_me).performClick();
        assertTrue(Screens.waitFor(() -> Screens.texts(home).contains("个人资料"), 5000));
        Screens.click(home, "个人资料");
        Activity timeline = Screens.next(5000);
        assertTrue(Screens.waitFor(() -> Screens.texts(timeline).contains("联系人"), 10000));
        Screens.click(timeline, "联系人");
        Activity connections = Screens.next(5000);
        // The friend and the pending request both show, the request with its accept button.
        assertTrue(Screens.waitFor(() -> Screens.texts(connections).containsAll(Arrays.asList("豆豆爸爸", "兰兰妈妈", "接受")), 10000));
        Screens.click(connections, "接受");
        // Checked on the server from the asker's side: pending turns false once accepted.
        boolean accepted = Screens.waitFor(() -> api(lanlan, "GET", "s/connection/" + me[0]).contains("\"pending\":false"), 10000);
        // On failure the message shows both the screen's texts and the server's reply.
        assertTrue(Screens.texts(connections) + " " + api(lanlan, "GET", "s/connection/" + me[0]), accepted);
        assertTrue(Screens.waitFor(() -> !Screens.texts(connections).contains("接受"), 10000));
    }

    @Test
    public void d6_forumTopicCommentsRepliesInfoAndMembers() throws Exception {
        signedIn("小明妈妈");
        String[] doudou = account("豆豆爸爸");
        HomeActivity home = communicate();
        ExpandableListView forums = forums(home);
        assertTrue(Screens.texts(home).contains("育儿交流"));

        // The forum's topics, newest first; one opens with its comments, another parent's among them.
        api(doudou, "POST", "s/topic/ft2/comment", "text", "谢谢，明天就去买");
        // With group 0 collapsed, flat position 0 is the first forum's row, and the click unfolds
        // its topics.
        forums.performItemClick(null, 0, 0);
        assertTrue(Screens.waitFor(() -> Screens.texts(home).contains("睡前读绘本的小习惯"), 10000));
        // With group 0 unfolded, flat position 1 is its first topic.
        forums.performItemClick(null, 1, 0);
        Activity topic = Screens.next(5000);
        // Both the seeded comment and the one the other parent posted before opening must show.
        assertTrue(Screens.waitFor(() -> Screens.texts(topic).containsAll(Arrays.asList("求书单！我家宝宝也特别喜欢听故事。", "谢谢，明天就去买")), 10000));
        ((EditText) topic.findViewById(R.id.comment_dialog_text_input)).setText("推荐《猜猜我有多爱你》");
        topic.findViewById(R.id.comment_dialog_send_button).performClick();
        assertTrue(Screens.waitFor(() -> Screens.texts(topic).contains("推荐《猜猜我有多爱你》"), 10000));
        // The comment can show before the send has ended; the input is cleared when it has.
        assertTrue(Screens.waitFor(() -> ((EditText) topic.findViewById(R.id.comment_dialog_text_input)).length() == 0, 10000));

        // A tap on the other parent's comment replies to its author.
        Screens.click(topic, "谢谢，明天就去买");
        // A tap on another parent's comment sets the reply target shown above the input.
        assertEquals("回复豆豆爸爸", ((TextView) topic.findViewById(R.id.comment_reply_user_name)).getText().toString());
        ((EditText) topic.findViewById(R.id.comment_dialog_text_input)).setText("不客气");
        topic.findViewById(R.id.comment_dialog_send_button).performClick();
        // Checked on the server: a comment of ft2 now carries the other parent's id as
        // replyUserId.
        assertTrue(Screens.waitFor(() -> api(doudou, "GET", "s/topic/ft2/comments").contains("\"replyUserId\":\"" + doudou[0] + "\""), 10000));

        // The forum's info and its members.
        home.findViewById(R.id.forum_item_info).performClick();
        Activity info = Screens.next(5000);
        assertTrue(Screens.texts(info).contains("爸爸妈妈们交流育儿经验的地方"));
        info.findViewById(R.id.forum_member_count).performClick();
        Activity members = Screens.next(5000);
        // The editors opened the forum; everyone who visits joins it.
        assertTrue(Screens.waitFor(() -> Screens.texts(members).contains("小豆豆编辑部"), 10000));
        // The count comes from the server because every visitor joins. The header lists at most 25
        // members, so a count of 30 reads 成员（25/30）.
        int count = new JSONObject(api(doudou, "GET", "s/forum/f1/members")).getJSONObject("data").getInt("count");
        assertTrue(Screens.texts(members).contains("成员（" + Math.min(count, 25) + "/" + count + "）"));
    }

    @Test
    public void chatHistoryComesThirtyAtATimeAndReadingClearsUnread() throws Exception {
        String[] me = signedIn("小明妈妈");
        String[] doudou = account("豆豆爸爸");
        // 31 messages, one more than the first page of 30.
        for (int i = 1; i <= 31; i++) {
            api(doudou, "POST", "s/user/" + me[0] + "/entry", "type", "1", "content", "消息" + i);
        }
        assertTrue(api(me, "GET", "s/home/unread").contains("\"count\":31"));
        Activity chat = openFirstChat();
        ListView list = chat.findViewById(R.id.chat_entry_list);
        // The first page shows 30 rows, headers and footers excluded.
        assertTrue(Screens.waitFor(() -> rows(list) == 30, 10000));
        // Opening the chat clears the unread count from 31 to 0.
        assertTrue(api(me, "GET", "s/home/unread").contains("\"count\":0"));
        Screens.pullDown(list);
        // Pulling the list down loads the one older message.
        assertTrue(Screens.waitFor(() -> rows(list) == 31, 10000));
    }

    @Test
    public void chatSendsNoBlankTextAndNothingOnceTakenOut() throws Exception {
        String[] me = signedIn("小明妈妈");
        String[] doudou = account("豆豆爸爸");
        String[] lanlan = account("兰兰妈妈");
        // The group is made by 豆豆爸爸, and its id is read from the first item of the response's
        // data.
        String chatId = new JSONObject(api(doudou, "POST", "s/chat", "id", "[\"" + me[0] + "\",\"" + lanlan[0] + "\"]"))
                .getJSONArray("data").getJSONObject(0).getString("id");
        Activity chat = openFirstChat();
        assertTrue(Screens.waitFor(() -> Screens.texts(chat).toString().contains("豆豆爸爸邀请你，兰兰妈妈加入了群聊"), 10000));
        EditText input = chat.findViewById(R.id.message_reply_text_input);
        input.setText("   ");
        chat.findViewById(R.id.message_reply_send_button).performClick();
        // A one-second idle gives a send of the blank text time to happen, if it were made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One entry, the join notice, so nothing was sent for the spaces.
        assertEquals(1, new JSONObject(api(doudou, "GET", "s/chat/" + chatId + "/entry")).getJSONArray("data").length());

        // The signed-in parent is taken out of the chat on the server, while the open chat screen
        // still shows the input.
        api(doudou, "DELETE", "s/chat/" + chatId + "/user/" + me[0]);
        input.setText("还在吗");
        chat.findViewById(R.id.message_reply_send_button).performClick();
        assertTrue(Screens.waitFor(() -> "你已不在该聊天中，无法发送消息".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    /** Opens the contacts page from the popup and unfolds its first group, the friends. */
    private static ExpandableListView friendsGroup(HomeActivity home) {
        home.findViewById(R.id.ib_popup).performClick();
        popupItem("联系人").performClick();
        ExpandableListView contacts = home.findViewById(R.id.contacts_list);
        // The adapter is null until the contacts load, hence the null check before counting its
        // two groups.
        assertTrue(Screens.waitFor(() -> contacts.getExpandableListAdapter() != null && contacts.getExpandableListAdapter().getGroupCount() == 2, 10000));
        // Flat position 0 with all groups collapsed is the friends group, and the click unfolds
        // it.
        contacts.performItemClick(null, 0, 0);
        return contacts;
    }

    @Test
    public void aFriendsPageOpensTheirConversationWithItsMessages() throws Exception {
        String[] me = signedIn("小明妈妈");
        String[] doudou = account("豆豆爸爸");
        befriend(me, doudou);
        api(doudou, "POST", "s/user/" + me[0] + "/entry", "type", "1", "content", "周末去哪玩");
        HomeActivity home = communicate();
        ExpandableListView contacts = friendsGroup(home);
        assertTrue(Screens.waitFor(() -> Screens.texts(contacts).contains("豆豆爸爸"), 10000));
        // With the friends group unfolded, flat position 1 is its first friend.
        contacts.performItemClick(null, 1, 1);
        Activity profile = Screens.next(5000);
        View send = profile.findViewById(R.id.send_message_container);
        // The send button shows only once the profile has loaded.
        assertTrue(Screens.waitFor(send::isShown, 10000));
        send.performClick();
        Activity chat = Screens.next(5000);
        // The conversation is found as it opens, and its messages come with the poll 15 s on.
        assertTrue(Screens.waitFor(() -> Screens.texts(chat).contains("周末去哪玩"), 30000));
    }

    @Test
    public void connectionsRejectARequestAndRemoveAFriend() throws Exception {
        String[] me = signedIn("小明妈妈");
        String[] doudou = account("豆豆爸爸");
        String[] lanlan = account("兰兰妈妈");
        befriend(me, doudou);
        api(lanlan, "POST", "s/connection/" + me[0]);
        // Opened directly rather than through the me tab as in d5.
        Activity connections = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        assertTrue(Screens.waitFor(() -> Screens.texts(connections).contains("拒绝"), 10000));
        Screens.click(connections, "拒绝");
        assertTrue(Screens.waitFor(() -> !Screens.texts(connections).contains("兰兰妈妈"), 10000));
        // Once rejected, the request no longer exists on the server.
        assertEquals(404, status(lanlan, "GET", "s/connection/" + me[0]));

        ListView list = connections.findViewById(R.id.connection_list);
        // Taps every visible remove button among the drawn rows. The confirm dialog tapped below
        // is the latest one shown.
        for (int i = 0; i < list.getChildCount(); i++) {
            View remove = list.getChildAt(i).findViewById(R.id.btn_remove_friend);
            if (remove.getVisibility() == View.VISIBLE) {
                remove.performClick();
            }
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Screens.waitFor(() -> !Screens.texts(connections).contains("豆豆爸爸"), 10000));
        // Removing the friend deletes the connection on the server as well.
        assertEquals(404, status(doudou, "GET", "s/connection/" + me[0]));
    }

    @Test
    public void forumRefusesAnEmptyComment() throws Exception {
        signedIn("小明妈妈");
        HomeActivity home = communicate();
        ExpandableListView forums = forums(home);
        forums.performItemClick(null, 0, 0);
        assertTrue(Screens.waitFor(() -> Screens.texts(home).contains("睡前读绘本的小习惯"), 10000));
        forums.performItemClick(null, 1, 0);
        Activity topic = Screens.next(5000);
        ((EditText) topic.findViewById(R.id.comment_dialog_text_input)).setText("  ");
        topic.findViewById(R.id.comment_dialog_send_button).performClick();
        // A blank comment is refused with a toast and the input is emptied.
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) topic.findViewById(R.id.comment_dialog_text_input)).getText().toString());
    }

    /** The forum page of the communicate tab, once its two forums are listed. */
    private static ExpandableListView forums(HomeActivity home) {
        home.findViewById(R.id.ib_popup).performClick();
        popupItem("话题讨论").performClick();
        ExpandableListView forums = home.findViewById(R.id.forum_list);
        // The forum list is ready once its adapter has both forum groups.
        assertTrue(Screens.waitFor(() -> forums.getExpandableListAdapter().getGroupCount() == 2, 10000));
        return forums;
    }

    /** The rows a list holds besides its header and footer. */
    private static int rows(ListView list) {
        // For example, 32 adapter items with one header and one footer give 30 rows.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The row of the title popup shown last. */
    private static View popupItem(String text) {
        // The content view of the latest popup is searched for a TextView row with exactly this
        // text.
        ViewGroup rows = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row instanceof TextView && ((TextView) row).getText().toString().equals(text)) {
                return row;
            }
        }
        throw new AssertionError("no popup item " + text);
    }

    /** Home with the communicate tab shown. */
    private static HomeActivity communicate() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_tab_communicate).performClick();
        // The result is not asserted; this only waits for the chat list view to exist.
        Screens.waitFor(() -> home.findViewById(R.id.chat_list_listView) != null, 5000);
        return home;
    }

    /** A new account, signed in in the app: {id, token}. */
    private static String[] signedIn(String nickname) throws Exception {
        Screens.signedIn(nickname);
        // Reads the id and token of the account Screens just signed in.
        return new String[] { AccountDao.getCurrentUserId(), AccountDao.getCurrent().token };
    }

    /** b asks a to be friends and a accepts, each through the server as their own app would. */
    private static void befriend(String[] a, String[] b) throws Exception {
        api(b, "POST", "s/connection/" + a[0]);
        // The accept goes to the asker's id, sent as the asked account.
        api(a, "POST", "s/connection/" + b[0] + "/accept");
    }

    /** Home, the communicate tab, and the newest chat of the list. */
    private static Activity openFirstChat() {
        ListView list = communicate().findViewById(R.id.chat_list_listView);
        assertTrue(Screens.waitFor(() -> rows(list) > 0, 10000));
        // The first row comes right after the headers.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        return Screens.next(5000);
    }

    /** A second account of the server: {id, token}. */
    private static String[] account(String nickname) throws Exception {
        String mobile = Screens.newMobile();
        Screens.register(mobile, "secret123", nickname);
        // Signs in without an Authorization header to get the new account's id and token.
        JSONObject o = new JSONObject(call(null, "POST", "signin", "loginName", mobile, "passwd", "secret123"));
        JSONObject data = o.getJSONObject("data");
        return new String[] { data.getString("userId"), data.getString("token") };
    }

    /** A request of that account to the server, as its own app would send it; returns the body. */
    private static String api(String[] who, String method, String path, String... form) throws Exception {
        // Basic credentials are the account's id and token joined by a colon and encoded in
        // Base64.
        return call("Basic " + Base64.getEncoder().encodeToString((who[0] + ":" + who[1]).getBytes("UTF-8")), method,
                path, form);
    }

    /** The HTTP status of a request of that account. */
    private static int status(String[] who, String method, String path) throws Exception {
        try {
            api(who, method, path);
            return 200;
        } catch (IllegalStateException e) {
            // A failed api call throws an IllegalStateException with the message "METHOD path code
            // body", so the third space-separated field is the status. Any successful call is
            // reported as 200.
            return Integer.parseInt(e.getMessage().split(" ")[2]);
        }
    }

    private static String call(String auth, String method, String path, String... form) throws Exception {
        FormBody.Builder body = new FormBody.Builder();
        // form is read as alternating name, value pairs.
        for (int i = 0; i < form.length; i += 2) {
            body.add(form[i], form[i + 1]);
        }
        // The base URL comes from the xdd.server system property, with path appended to it.
        Request.Builder r = new Request.Builder().url(System.getProperty("xdd.server") + path)
                .header("X-Kmx-Appname", "jia");
        if (auth != null) {
            r.header("Authorization", auth);
        }
        // GET is sent without a body, because OkHttp refuses a request body on GET.
        r.method(method, method.equals("GET") ? null : body.build());
        // try-with-resources closes the response after its body is read.
        try (Response response = new OkHttpClient().newCall(r.build()).execute()) {
            String text = response.body().string();
            if (!response.isSuccessful()) {
                // A non-2xx status becomes an exception carrying the method, path, code and body.
                throw new IllegalStateException(method + " " + path + " " + response.code() + " " + text);
            }
            return text;
        }
    }
}
