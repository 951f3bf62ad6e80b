package com.brinotro.xdddev.jia.dao;

import com.brinotro.xdddev.jia.entity.ChatEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public class ChatEntryDao extends AbstractDao {

    /**
     * Page size of a backward load, the count ChatEntryActivity asks the server for.
     */
    private final static int PAGE_SIZE = 30;

    /**
     * Every stored entry of the chat, oldest first as the conversation is shown.
     */
    public static List<ChatEntry> getAllChatEntrys(String chatId) {
        return getAll(ChatEntry.class, false, "chat_id=? and account_id=?", new String[] { chatId,
                AccountDao.getCurrentUserId() }, null, null, "create_at asc", null);
    }

    /**
     * Entries strictly newer than since, oldest first, with no row cap.
     */
    public static List<ChatEntry> getChatEntrysBySince(String chatId, long since) {
        return getAll(ChatEntry.class, false, "chat_id=? and create_at>? and account_id=?", new String[] {
                chatId, String.valueOf(since), AccountDao.getCurrentUserId() }, null, null, "create_at asc", null);
    }

    /**
     * The PAGE_SIZE newest entries strictly older than until, returned oldest first so they can be
     * put in front of the shown list.
     */
    public static List<ChatEntry> getChatEntrysByUntil(String chatId, long until) {
        List<ChatEntry> list = getAll(ChatEntry.class, false, "chat_id=? and create_at<? and account_id=?",
                new String[] { chatId, String.valueOf(until), AccountDao.getCurrentUserId() }, null, null,
                "create_at desc", String.valueOf(PAGE_SIZE));
        Collections.reverse(list);
        return list;
    }

    public static ChatEntry getLastChatEntryByChatId(String chatId) {
        if (chatId == null) {
            return null;
        }
        List<ChatEntry> list = getAll(ChatEntry.class, false, "chat_id=? and account_id=?", new String[] { chatId,
                AccountDao.getCurrentUserId() }, null, null, "create_at desc", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Inserts the entry, or overwrites the stored one with the same id and keeps its row identity.
     */
    public static void updateChatEntry(ChatEntry chatEntry) {
        if (chatEntry == null || chatEntry.id == null) {
            return;
        }
        if (chatEntry.accountId == null) {
            chatEntry.accountId = AccountDao.getCurrentUserId();
        }
        ChatEntry existing = getObject(ChatEntry.class, "id=? and account_id=?", new String[] { chatEntry.id,
                chatEntry.accountId });
        if (existing == null) {
            insert(chatEntry);
        } else {
            chatEntry.identity = existing.identity;
            update(chatEntry);
        }
    }

    public static void deleteChatEntryById(String chatEntryId) {
        if (chatEntryId != null) {
            deleteAll(ChatEntry.class, "id=? and account_id=?", new String[] { chatEntryId,
                    AccountDao.getCurrentUserId() });
        }
    }

    public static void deleteChatEntryByChatId(String chatId) {
        if (chatId != null) {
            deleteAll(ChatEntry.class, "chat_id=? and account_id=?", new String[] { chatId,
                    AccountDao.getCurrentUserId() });
        }
    }

    /**
     * Deletes the chat's entries from since onward, since included. ChatProtocol calls this when
     * the server's answer no longer holds the entry at since, so the local tail is dropped and
     * fetched again by the next poll.
     */
    public static void deleteChatEntryBySince(String chatId, long since) {
        if (chatId != null) {
            deleteAll(ChatEntry.class, "chat_id=? and create_at>=? and account_id=?", new String[] { chatId,
                    String.valueOf(since), AccountDao.getCurrentUserId() });
        }
    }

    /**
     * Records locally that the owner removed the current account from the chat, after the server
     * refused it with 403. Nothing is added when the last entry already says so.
     */
    public static void insertKickedChatEntry(String chatId, String ownerId) {
        if (chatId == null) {
            return;
        }
        String accountId = AccountDao.getCurrentUserId();
        ChatEntry last = getLastChatEntryByChatId(chatId);
        if (last != null && last.type == ChatEntry.TYPE_KICKED && last.extUserId != null
                && last.extUserId.contains("\"" + accountId + "\"")) {
            return;
        }
        List<String> kicked = new ArrayList<String>();
        kicked.add(accountId);

        ChatEntry entry = new ChatEntry();
        entry.createAt = Calendar.getInstance();
        // The server never saw this entry, so it gets a local id that cannot clash with server ids.
        entry.id = "local_kicked_" + chatId + "_" + entry.createAt.getTimeInMillis();
        entry.chatId = chatId;
        entry.accountId = accountId;
        entry.userId = ownerId != null ? ownerId : "";
        entry.type = ChatEntry.TYPE_KICKED;
        entry.extUserIds = kicked;
        entry.extUserId = new JSONArray(kicked).toString();
        insert(entry);
    }
}
