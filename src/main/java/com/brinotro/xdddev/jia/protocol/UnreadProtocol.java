package com.brinotro.xdddev.jia.protocol;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AbstractDao;
import com.brinotro.xdddev.jia.dao.ChatExtraDao;
import com.brinotro.xdddev.jia.entity.ChatExtra;
import com.brinotro.xdddev.jia.entity.ForumExtra;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Unread counts of the current user's chats and forums. The counts are stored as TYPE_UNREAD
 * extras; chats whose version moved on since the list was stored are then fetched again through
 * ChatProtocol, and a chat that is gone from the answer makes the whole list be fetched again.
 */
public class UnreadProtocol extends JSONProtocol {

    private static final String URL_UNREAD = "s/home/unread";

    private final List<String> mChatsToUpdate = new ArrayList<String>();
    private boolean mFullRefresh = false;

    public UnreadProtocol() {
        this.method = Method.GET;
    }

    @Override
    protected String getURL() {
        return XddApp.SYSTEM_HOST + URL_UNREAD;
    }

    @Override
    public void execute() throws Exception {
        super.execute();
        checkCancel();
        if (mFullRefresh) {
            ChatProtocol.getChatList(null).execute();
        } else if (!mChatsToUpdate.isEmpty()) {
            ChatProtocol.getChatList(mChatsToUpdate).execute();
        }
    }

    @Override
    protected void handleJson(JSONObject object) throws Exception {
        JSONObject data = object.optJSONObject("data");
        if (data == null) {
            return;
        }
        XddApp.database.beginTransaction();
        try {
            JSONArray chats = data.optJSONArray("chats");
            if (chats != null) {
                handleChats(chats);
            } else {
                // No chat counts: the list itself is the only way to learn what changed.
                mFullRefresh = true;
            }
            JSONArray forums = data.optJSONArray("forums");
            if (forums != null) {
                handleForums(forums);
            }
            XddApp.database.setTransactionSuccessful();
        } finally {
            XddApp.database.endTransaction();
        }
    }

    private void handleChats(JSONArray chats) {
        Set<String> chatIds = new HashSet<String>();
        for (int i = 0; i < chats.length(); i++) {
            JSONObject obj = chats.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            ChatExtra unread = parseChatExtraFromUnread(obj);
            if (unread.chatId == null || unread.chatId.length() == 0) {
                continue;
            }
            chatIds.add(unread.chatId);
            ChatExtraDao.updateChatExtra(unread);
            ChatExtra stored = ChatExtraDao.getChatExtraByChatId(unread.chatId, ChatExtra.TYPE_CHAT);
            if (stored == null || stored.version != unread.version) {
                mChatsToUpdate.add(unread.chatId);
            } else if (stored.unread != unread.unread) {
                stored.unread = unread.unread;
                ChatExtraDao.updateChatExtra(stored);
            }
        }
        for (ChatExtra extra : ChatExtraDao.getAllChatExtra(ChatExtra.TYPE_UNREAD)) {
            if (!chatIds.contains(extra.chatId)) {
                ChatExtraDao.removeByChatId(extra.chatId, ChatExtra.TYPE_UNREAD);
            }
        }
        for (ChatExtra extra : ChatExtraDao.getAllChatExtra(ChatExtra.TYPE_CHAT)) {
            if (!chatIds.contains(extra.chatId)) {
                mFullRefresh = true;
            }
        }
    }

    /**
     * The forum counts replace the stored ones, so a forum read elsewhere drops to its new count.
     */
    private void handleForums(JSONArray forums) {
        AbstractDao.deleteAll(ForumExtra.class, "type=? and account_id=?",
                new String[] { String.valueOf(ForumExtra.TYPE_UNREAD), mAccountId });
        for (int i = 0; i < forums.length(); i++) {
            JSONObject obj = forums.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            ForumExtra extra = parseForumExtraFromUnread(obj);
            if (extra.forumId == null || extra.forumId.length() == 0) {
                continue;
            }
            extra.accountId = mAccountId;
            AbstractDao.insert(extra);
        }
    }
}
