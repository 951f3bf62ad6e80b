package com.brinotro.xdddev.jia.dao;

import com.brinotro.xdddev.jia.entity.Chat;

import java.util.List;

import org.json.JSONArray;

public class ChatDao extends AbstractDao {

    /**
     * Only chats stored for the current account are found. A null id gives null.
     */
    public static Chat getChatByID(String chatId) {
        if (chatId == null) {
            return null;
        }
        return getObject(Chat.class, "id=? and account_id=?", new String[] { chatId, AccountDao.getCurrentUserId() });
    }

    /**
     * The current account's single chat with userId, or null when there is none yet.
     */
    public static Chat getChatByUserId(String userId) {
        if (userId == null) {
            return null;
        }
        List<Chat> chats = getAll(Chat.class, false, "type=? and account_id=?", new String[] {
                String.valueOf(Chat.CHAT_TYPE_SINGLE), AccountDao.getCurrentUserId() }, null, null, "create_at desc", null);
        for (Chat chat : chats) {
            if (chat.members != null && chat.members.contains(userId)) {
                return chat;
            }
        }
        return null;
    }

    /**
     * Deletes the chat row only; its entries and extras are removed by their own DAOs.
     */
    public static void deleteChatById(String chatId) {
        if (chatId != null) {
            deleteAll(Chat.class, "id=? and account_id=?", new String[] { chatId, AccountDao.getCurrentUserId() });
        }
    }

    /**
     * Inserts the chat, or overwrites the stored one with the same id and keeps its row identity.
     * Staff and class chats come from the server without members; their stored member list is
     * kept then, since it is only filled by updateChatWithMembers.
     */
    public static void updateChat(Chat chat) {
        if (chat == null || chat.id == null) {
            return;
        }
        if (chat.accountId == null) {
            chat.accountId = AccountDao.getCurrentUserId();
        }
        Chat existing = getObject(Chat.class, "id=? and account_id=?", new String[] { chat.id, chat.accountId });
        if (existing == null) {
            insert(chat);
        } else {
            chat.identity = existing.identity;
            if (chat.membersString == null) {
                chat.membersString = existing.membersString;
                chat.members = existing.members;
            }
            update(chat);
        }
    }

    /**
     * Replaces the member list of a stored chat. An unknown chat is left alone, since a chat row
     * cannot be built from members only.
     */
    public static void updateChatWithMembers(String chatId, List<String> memberIds) {
        Chat chat = getChatByID(chatId);
        if (chat != null && memberIds != null) {
            chat.members = memberIds;
            chat.membersString = new JSONArray(memberIds).toString();
            update(chat);
        }
    }
}
