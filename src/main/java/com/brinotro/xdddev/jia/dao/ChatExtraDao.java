/*
 * Holds per-chat extras, one row per chat, type and account, where the type is
 * ChatExtra.TYPE_UNREAD or TYPE_CHAT. Reads and deletes are limited to the current account, and
 * updateChatExtra inserts a new row or overwrites the stored one for that chat and type.
 */
package com.brinotro.xdddev.jia.dao;

import com.brinotro.xdddev.jia.entity.ChatExtra;

import java.util.List;

public class ChatExtraDao extends AbstractDao {

    /**
     * All extras of one type (ChatExtra.TYPE_UNREAD or TYPE_CHAT) for the current account.
     */
    public static List<ChatExtra> getAllChatExtra(int type) {
        // No ordering is passed, so the rows come back in whatever order the database returns
        // them.
        return getAll(ChatExtra.class, false, "type=? and account_id=?", new String[] { String.valueOf(type),
                AccountDao.getCurrentUserId() }, null, null, null, null);
    }

    public static ChatExtra getChatExtraByChatId(String chatId, int type) {
        if (chatId == null) {
            return null;
        }
        return getObject(ChatExtra.class, "chat_id=? and type=? and account_id=?", new String[] { chatId,
                String.valueOf(type), AccountDao.getCurrentUserId() });
    }

    /**
     * Inserts the extra, or overwrites the stored one of the same chat and type and keeps its row
     * identity.
     */
    public static void updateChatExtra(ChatExtra chatExtra) {
        if (chatExtra == null || chatExtra.chatId == null) {
            return;
        }
        // This match uses the extra's own accountId rather than the current account, so the caller
        // sets it before saving.
        ChatExtra existing = getObject(ChatExtra.class, "chat_id=? and type=? and account_id=?", new String[] {
                chatExtra.chatId, String.valueOf(chatExtra.type), chatExtra.accountId });
        if (existing == null) {
            insert(chatExtra);
        } else {
            // Copying the stored identity makes update overwrite that row instead of adding a
            // second row for the same chat and type.
            chatExtra.identity = existing.identity;
            update(chatExtra);
        }
    }

    public static void removeByChatId(String chatId, int type) {
        if (chatId != null) {
            deleteAll(ChatExtra.class, "chat_id=? and type=? and account_id=?", new String[] { chatId,
                    String.valueOf(type), AccountDao.getCurrentUserId() });
        }
    }

    /**
     * Clears this type for every chat of the current account; other accounts' rows stay.
     */
    public static void removeAllChatExtra(int type) {
        deleteAll(ChatExtra.class, "type=? and account_id=?", new String[] { String.valueOf(type),
                AccountDao.getCurrentUserId() });
    }
}
