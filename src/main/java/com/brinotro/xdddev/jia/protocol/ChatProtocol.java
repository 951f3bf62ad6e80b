/*
 * Builds chat REST requests (listing, creating, reading and deleting chats, managing members,
 * renaming, and listing, sending and deleting entries) and writes the server's replies into the
 * local chat tables. Each static factory calls a private constructor that records the request kind
 * in mType, the HTTP method and the arguments. The overrides getURL, getParams and handleJson each
 * branch on mType to pick the path, the body fields and the response parser. execute first uploads
 * any attached file and keeps the upload result as the attachment, then runs the request, then
 * deletes temporary media. Parsers write chats, entries and per-chat extras through the DAOs, and
 * request profiles for every user ID they find; several also overwrite mChatId, which callers read
 * back through getChatId.
 */
package com.brinotro.xdddev.jia.protocol;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.ChatDao;
import com.brinotro.xdddev.jia.dao.ChatEntryDao;
import com.brinotro.xdddev.jia.dao.ChatExtraDao;
import com.brinotro.xdddev.jia.entity.Chat;
import com.brinotro.xdddev.jia.entity.ChatEntry;
import com.brinotro.xdddev.jia.entity.ChatExtra;
import com.brinotro.xdddev.jia.system.ImageManager;
import com.brinotro.xdddev.jia.system.VideoManager;
import com.brinotro.xdddev.jia.util.NotificationUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatProtocol extends JSONProtocol {
    public static final int PER_FETCH_CHAT_ENTRY_COUNT_MAX = 30;

    /**
     * Paths are relative to XddApp.SYSTEM_HOST and their %s slots are filled by getURL with
     * String.format; for example CHAT_MEMBER_DEL_URL with "c1" and "u9" gives "s/chat/c1/user/u9".
     * Entry listing and entry sending share one path and differ only by GET versus POST.
     */
    public static final String CHAT_LIST_GET_URL = "s/home/chat";
    public static final String CHAT_NEW_URL = "s/chat";
    public static final String CHAT_GET_URL = "s/chat/%s";
    public static final String CHAT_GET_SINGLE_URL = "s/user/%s/chat";
    public static final String CHAT_DEL_URL = "s/chat/%s";
    public static final String CHAT_MEMBER_ADD_URL = "s/chat/%s/user";
    public static final String CHAT_MEMBER_DEL_URL = "s/chat/%s/user/%s";
    public static final String CHAT_MEMBER_GET_URL = "s/chat/%s/members";
    public static final String CHAT_NAME_MODIFY_URL = "s/chat/%s/name";
    public static final String CHAT_ENTRY_LIST_GET_URL = "s/chat/%s/entry";
    public static final String CHAT_ENTRY_SEND_URL = "s/chat/%s/entry";
    public static final String CHAT_ENTRY_SEND_SINGLE_URL = "s/user/%s/entry";
    public static final String CHAT_ENTRY_DEL_URL = "s/chat/%s/entry/%s";

    /**
     * Request kinds stored in mType; the value chooses the constructor branch, the URL case, the
     * getParams branch and the response parser, so a new kind must be added to all four.
     */
    private static final int TYPE_CHAT_LIST_GET = 1;
    private static final int TYPE_CHAT_NEW = 2;
    private static final int TYPE_CHAT_GET = 3;
    private static final int TYPE_CHAT_GET_SINGLE = 4;
    private static final int TYPE_CHAT_DEL = 5;
    private static final int TYPE_CHAT_MEMBER_ADD = 6;
    private static final int TYPE_CHAT_MEMBER_DEL = 7;
    private static final int TYPE_CHAT_MEMBER_GET = 8;
    private static final int TYPE_CHAT_NAME_MODIFY = 9;
    private static final int TYPE_CHAT_ENTRY_LIST_GET = 10;
    private static final int TYPE_CHAT_ENTRY_SEND = 11;
    private static final int TYPE_CHAT_ENTRY_SEND_SINGLE = 12;
    private static final int TYPE_CHAT_ENTRY_DEL = 13;

    private int mType;

    /**
     * Chat IDs for a partial list refresh; null or empty means a full refresh, which also prunes
     * type-2 extras for chats the server no longer returns.
     */
    private List<String> mChatIds;
    /**
     * Supplied by the caller for most requests, but the response parsers overwrite it with the
     * server's chat ID so getChatId reflects the stored chat.
     */
    private String mChatId;
    private List<String> mMemberIds;
    private String mMemberId;
    private String mUserId;
    private String mChatName;
    /**
     * Null bounds are left out of the entry-list query; when set they are sent as epoch
     * milliseconds.
     */
    private Calendar mSince;
    private Calendar mUntil;
    /**
     * Zero means no count parameter is sent.
     */
    private int mCount;
    /**
     * A value of 1 selects the group send path; any other value selects the single-user path, and
     * only 0 also lets chatId be sent in the body.
     */
    private int mChatType;
    private int mChatEntryType;
    private String mContent;
    /**
     * Filled by execute from the upload result; stays null when there is no file or the entry type
     * has no upload mapping.
     */
    private String mAttachment;
    private String mLoc;
    private String mChatEntryId;
    private boolean mIsFirstLoad;
    private String mFilePath;
    /**
     * Used only as the upload width, and only for entry type 2.
     */
    private int mLen;

    private ChatProtocol(List<String> chatIds) {
        mType = TYPE_CHAT_LIST_GET;
        this.method = Method.GET;
        mChatIds = chatIds;
    }

    /**
     * Only the four listed kinds set a method and an ID; any other kind passed here leaves the
     * inherited method untouched and stores no ID.
     */
    private ChatProtocol(int type, String id) {
        mType = type;
        if (mType == TYPE_CHAT_GET) {
            this.method = Method.GET;
            mChatId = id;
        } else if (mType == TYPE_CHAT_GET_SINGLE) {
            this.method = Method.GET;
            mUserId = id;
        } else if (mType == TYPE_CHAT_DEL) {
            this.method = Method.DELETE;
            mChatId = id;
        } else if (mType == TYPE_CHAT_MEMBER_GET) {
            this.method = Method.GET;
            mChatId = id;
        }
    }

    /**
     * The third string means something different per kind: a member ID to remove, an entry ID to
     * remove, or the new chat name.
     */
    private ChatProtocol(int type, String id, String idToDel) {
        mType = type;
        if (mType == TYPE_CHAT_MEMBER_DEL) {
            this.method = Method.DELETE;
            mChatId = id;
            mMemberId = idToDel;
        } else if (mType == TYPE_CHAT_ENTRY_DEL) {
            this.method = Method.DELETE;
            mChatId = id;
            mChatEntryId = idToDel;
        } else if (mType == TYPE_CHAT_NAME_MODIFY) {
            this.method = Method.POST;
            mChatId = id;
            mChatName = idToDel;
        }
    }

    private ChatProtocol(int type, List<String> memberIds) {
        mType = type;
        mMemberIds = memberIds;
        this.method = Method.POST;
    }

    private ChatProtocol(int type, String id, List<String> memberIds) {
        mType = type;
        mMemberIds = memberIds;
        this.method = Method.POST;
        mChatId = id;
    }

    private ChatProtocol(String chatId, int count, Calendar since, Calendar until, boolean isFirstLoad) {
        mChatId = chatId;
        mCount = count;
        mSince = since;
        mUntil = until;
        mIsFirstLoad = isFirstLoad;
        this.method = Method.GET;
        mType = TYPE_CHAT_ENTRY_LIST_GET;
    }

    /**
     * With chatType 1 the request posts to s/chat/{chatId}/entry; with chatType 0 it posts to
     * s/user/{userId}/entry and may carry chatId in the body.
     */
    private ChatProtocol(int chatType, int chatEntryType, String chatId, String content, String filePath, String loc, int len, String userId) {
        if (chatType == 1) {
            mType = TYPE_CHAT_ENTRY_SEND;
        } else {
            mType = TYPE_CHAT_ENTRY_SEND_SINGLE;
        }
        mChatType = chatType;
        mChatEntryType = chatEntryType;
        mChatId = chatId;
        mFilePath = filePath;
        mContent = content;
        mLoc = loc;
        mLen = len;
        mUserId = userId;
        this.method = Method.POST;
    }

    public static ChatProtocol getChatList(Collection<String> needUpchatIds) {
        // The collection is copied into a new list, so later changes to the caller's collection do
        // not alter the query.
        return new ChatProtocol(needUpchatIds == null ? null : new ArrayList<String>(needUpchatIds));
    }

    public static ChatProtocol newChat(List<String> memberIds) {
         return new ChatProtocol(TYPE_CHAT_NEW, memberIds);
    }

    public static ChatProtocol getChatDetail(String chatId) {
        return new ChatProtocol(TYPE_CHAT_GET, chatId);
    }
    
    public static ChatProtocol getChatSingleDetail(String userId) {
        return new ChatProtocol(TYPE_CHAT_GET_SINGLE, userId);
    }

    public static ChatProtocol addChatMember(String chatId, List<String> memberIds) {
        return new ChatProtocol(TYPE_CHAT_MEMBER_ADD, chatId, memberIds);
    }

    public static ChatProtocol deleteChatMember(String chatId, String userId) {
        return new ChatProtocol(TYPE_CHAT_MEMBER_DEL, chatId, userId);
    }

    public static ChatProtocol getChatMember(String chatId) {
        return new ChatProtocol(TYPE_CHAT_MEMBER_GET, chatId);
    }

    public static ChatProtocol modifyChatName(String chatId, String chatName) {
        return new ChatProtocol(TYPE_CHAT_NAME_MODIFY, chatId, chatName);
    }

    public static ChatProtocol deleteChat(String chatId) {
        return new ChatProtocol(TYPE_CHAT_DEL, chatId);
    }

    /**
     * Passing count 0 and null since and until produces the bare entry path with no query string.
     */
    public static ChatProtocol getChatEntryList(String chatId, int count, Calendar since, Calendar until, boolean isFirstLoad) {
        return new ChatProtocol(chatId, count, since, until, isFirstLoad);
    }

    public static ChatProtocol sendChatEntry(int chatType, int chatEntryType, String chatId, String content, String filePath, String loc, int len, String userId) {
        return new ChatProtocol(chatType, chatEntryType, chatId, content, filePath, loc, len, userId);
    }

    public static ChatProtocol deleteChatEntry(String chatId, String chatEntryId) {
        return new ChatProtocol(TYPE_CHAT_ENTRY_DEL, chatId, chatEntryId);
    }

    @Override
    protected void handleJson(JSONObject retObj) throws Exception {
        // The notification is cleared on every response before dispatch, whatever the request
        // kind.
        NotificationUtil.clearNotification(10);
        // Kinds with no branch here (chat delete, entry delete, group entry send) make no local
        // writes from the response.
        if (mType == TYPE_CHAT_LIST_GET) {
            handlePaserChatList(retObj);
        } else if (mType == TYPE_CHAT_ENTRY_LIST_GET) {
            handlePaserChatEntryList(retObj);
        } else if (mType == TYPE_CHAT_NEW) {
            handleParserChatNew(retObj);
        } else if (mType == TYPE_CHAT_MEMBER_ADD || mType == TYPE_CHAT_NAME_MODIFY || mType == TYPE_CHAT_MEMBER_DEL) {
            handlePaserChat(retObj);
        } else if (mType == TYPE_CHAT_GET || mType == TYPE_CHAT_GET_SINGLE) {
            handlePaserChatGet(retObj);
        } else if (mType == TYPE_CHAT_MEMBER_GET) {
            handlePaserChatMemberGet(retObj);
        } else if (mType == TYPE_CHAT_ENTRY_SEND_SINGLE) {
            handlePaserSendSingleChatEntry(retObj);
        }
    }

    @Override
    protected String getURL() {
        String subUrl = null;
        switch (mType) {
        case TYPE_CHAT_LIST_GET:
            subUrl = CHAT_LIST_GET_URL;
            // The multiple-ID suffix is appended only for a non-empty list; a null or empty list
            // requests the whole chat list.
            if (mChatIds != null && mChatIds.size() > 0) {
                subUrl = subUrl + genMultipleParams("id", mChatIds);
            }
            break;
        case TYPE_CHAT_NEW:
            subUrl = CHAT_NEW_URL;
            break;
        case TYPE_CHAT_GET:
            subUrl = String.format(CHAT_GET_URL, mChatId);
            break;
        case TYPE_CHAT_GET_SINGLE:
            subUrl = String.format(CHAT_GET_SINGLE_URL, mUserId);
            break;
        case TYPE_CHAT_DEL:
            subUrl = String.format(CHAT_DEL_URL, mChatId);
            break;
        case TYPE_CHAT_MEMBER_ADD:
            subUrl = String.format(CHAT_MEMBER_ADD_URL, mChatId);
            break;
        case TYPE_CHAT_MEMBER_DEL:
            subUrl = String.format(CHAT_MEMBER_DEL_URL, mChatId, mMemberId);
            break;
        case TYPE_CHAT_MEMBER_GET:
            subUrl = String.format(CHAT_MEMBER_GET_URL, mChatId);
            break;
        case TYPE_CHAT_NAME_MODIFY:
            subUrl = String.format(CHAT_NAME_MODIFY_URL, mChatId);
            break;
        case TYPE_CHAT_ENTRY_LIST_GET:
            StringBuffer sbuf = new StringBuffer();
            // Each present value is written with a trailing ampersand and the last one is stripped
            // afterwards; for chat "abc", since at 1000 ms and count 30 the result is
            // "s/chat/abc/entry?since=1000&count=30".
            if (mSince != null || mUntil != null || mCount != 0) {
                sbuf.append("?");
                if (mSince != null) {
                    sbuf.append("since=").append(String.valueOf(mSince.getTimeInMillis())).append("&");
                }
                if (mUntil != null) {
                    sbuf.append("until=").append(String.valueOf(mUntil.getTimeInMillis())).append("&");
                }
                if (mCount != 0) {
                    sbuf.append("count=").append(String.valueOf(mCount)).append("&");
                }
                // Reached only after at least one parameter was appended, so the removed character
                // is always an ampersand.
                sbuf.deleteCharAt(sbuf.length() - 1);
            }
            subUrl = String.format(CHAT_ENTRY_LIST_GET_URL, mChatId) + sbuf.toString();
            break;
        case TYPE_CHAT_ENTRY_SEND:
            subUrl = String.format(CHAT_ENTRY_SEND_URL, mChatId);
            break;
        case TYPE_CHAT_ENTRY_SEND_SINGLE:
            subUrl = String.format(CHAT_ENTRY_SEND_SINGLE_URL, mUserId);
            break;
        case TYPE_CHAT_ENTRY_DEL:
            subUrl = String.format(CHAT_ENTRY_DEL_URL, mChatId, mChatEntryId);
            break;
        default:
            return null;
        }

        return XddApp.SYSTEM_HOST + subUrl;
    }

    @Override
    public void execute() throws Exception {
        // An empty or null path skips the upload entirely, leaving mAttachment null.
        if (mFilePath != null && mFilePath.length() > 0) {
            int type = -1;
            int width = -1;
            int height = -1;
            // Entry types 2, 3 and 4 map to upload types; only type 2 passes a width, taken from
            // mLen, and height stays -1 for all.
            if (mChatEntryType == 2) {
                type = 97;
                width = mLen;
            } else if (mChatEntryType == 3) {
                type = 105;
            } else if (mChatEntryType == 4) {
                type = 118;
            }
            // Other entry types have no upload type, so nothing is uploaded and getParams sends no
            // attachment.
            if (type != -1) {
                // The last upload argument is 52428800 for upload type 118 and 512000 for the
                // other two.
                long l = (type == 118 ? 52428800L : 512000L);
                FileUploadTask fileTask = new FileUploadTask(type, mFilePath, width, height, null, l);
                fileTask.execute();
                // The upload result object's string form becomes the attachment field sent with
                // the entry.
                mAttachment = fileTask.getResultObj().toString();
            }
        }
        
        // getParams reads mAttachment, so the upload has to finish before the request itself runs.
        super.execute();
        
        // Cleanup runs only when the upload and request both returned normally; an exception from
        // either propagates and the file stays on disk.
        if(mFilePath != null) {
            try {
                // delete temporary files once they have been uploaded
                if ((mChatEntryType == 4 
                        && VideoManager.getInstance().isTempFile(mFilePath))
                        || (mChatEntryType == 2)
                        || mFilePath.contains(ImageManager.getTempDirectory())) {
                    // Type-2 files are always deleted, type-4 files only when the video manager
                    // marks them temporary, and any file under the image temp directory;
                    // File.delete reports failure by returning false, and a SecurityException is
                    // swallowed.
                    new File(mFilePath).delete();
                }
            } catch (SecurityException e) {
            }
        }
    }

    @Override
    protected void getParams(Map<String, Object> mParams) {
        // A new chat sends its members under "id", while adding members sends them under "userId".
        if (mType == TYPE_CHAT_NEW) {
            mParams.put("id", mMemberIds);
        } else if (mType == TYPE_CHAT_ENTRY_SEND || mType == TYPE_CHAT_ENTRY_SEND_SINGLE) {

            mParams.put("type", mChatEntryType);
            if (mContent != null) {
                mParams.put("content", mContent);
            }
            // chatId is sent only for chatType 0 with a non-empty ID; a group send already carries
            // the chat ID in its URL.
            if (mChatType == 0 && mChatId != null && mChatId.length() > 0) {
                mParams.put("chatId", mChatId);
            }
            // The attachment is added only for entry types 2, 3 and 4 and only after a successful
            // upload set it.
            if ((mChatEntryType == 4 || mChatEntryType == 3 || mChatEntryType == 2) && mAttachment != null) {
                mParams.put("attachment", mAttachment);
            }
            if (mLoc != null) {
                mParams.put("loc", mLoc);
            }
        } else if (mType == TYPE_CHAT_NAME_MODIFY) {
            mParams.put("name", mChatName);
        } else if (mType == TYPE_CHAT_MEMBER_ADD) {
            mParams.put("userId", mMemberIds);
        }
    }

    private void handlePaserChatList(JSONObject retObj) throws Exception {
        if (retObj == null)
            return;
        // optJSONArray gives null when "data" is absent, which routes to the else branch below.
        JSONArray data_array = retObj.optJSONArray("data");

        // One set gathers user IDs across every chat so profiles are requested in a single fetch
        // after the loop.
        Set<String> userIds = new HashSet<String>();
        // All chat, entry and extra writes share one transaction; if an exception skips
        // setTransactionSuccessful, endTransaction does not commit them.
        try {
            XddApp.database.beginTransaction();
            if (data_array != null) {
                List<String> needDelChatIds = new ArrayList<String>();
                // On a full refresh every cached type-2 chat ID starts on the prune list and is
                // removed as the server returns it; local a, b, c against returned a, c leaves b
                // to be pruned.
                if (mChatIds == null || mChatIds.size() == 0) {
                    List<ChatExtra> chatExtras_old = ChatExtraDao.getAllChatExtra(2);
                    if (chatExtras_old != null && chatExtras_old.size() > 0) {
                        for (ChatExtra chatExtra : chatExtras_old) {
                            needDelChatIds.add(chatExtra.chatId);
                        }
                    }
                }

                for (int i = 0; i < data_array.length(); i++) {
                    JSONObject tmpObj = data_array.optJSONObject(i);
                    JSONArray membArray = tmpObj.optJSONArray("members");
                    if (membArray != null) {
                        List<String> userIds_tmp = parseStringArray(membArray);
                        if (userIds_tmp != null && userIds_tmp.size() > 0) {
                            // j and k advance together, so only the first four member IDs of each
                            // chat are collected.
                            for (int j = 0, k = 0; k < 4 && j < userIds_tmp.size(); j++, k++) {
                                String ownerId = userIds_tmp.get(j);
                                userIds.add(ownerId);
                            }
                        }
                    }
                    // optString returns an empty string for a missing key, so the length checks
                    // skip absent owner, school and class user IDs.
                    String ownerIds = tmpObj.optString("owner");
                    if (ownerIds.length() > 0) {
                        userIds.add(ownerIds);
                    }
                    ownerIds = tmpObj.optString("schoolUserId");
                    if (ownerIds.length() > 0) {
                        userIds.add(ownerIds);
                    }
                    ownerIds = tmpObj.optString("clsUserId");
                    if (ownerIds.length() > 0) {
                        userIds.add(ownerIds);
                    }
                    // The chat is saved before its last entry so the entry is stored under the
                    // parsed chat ID.
                    Chat chat = parseChat(tmpObj);
                    if (chat != null) {
                        ChatDao.updateChat(chat);
                        if (needDelChatIds.contains(chat.id)) {
                            needDelChatIds.remove(chat.id);
                        }

                        // The optional last entry is saved and its author and extUser IDs join the
                        // profile fetch.
                        JSONObject chat_entry_obj = tmpObj.optJSONObject("last_ce");
                        if (chat_entry_obj != null) {
                            String userId = chat_entry_obj.optString("user");
                            if (userId != null) {
                                userIds.add(userId);
                            }
                            JSONArray extUsers = chat_entry_obj.optJSONArray("extUser");
                            if (extUsers != null) {
                                List<String> tmpExtUsers = parseStringArray(extUsers);
                                if (tmpExtUsers != null && tmpExtUsers.size() > 0) {
                                    userIds.addAll(tmpExtUsers);
                                }
                            }
                            ChatEntry chatEntry = parseChatEntry(chat_entry_obj, chat.id);
                            ChatEntryDao.updateChatEntry(chatEntry);
                        }

                        // Unread is carried over from the chat's type-1 extra when one exists,
                        // otherwise -1, and the type-2 extra is rewritten with the chat version
                        // and account.
                        int unread = -1;
                        ChatExtra unreadChatExtra = ChatExtraDao.getChatExtraByChatId(chat.id, 1);
                        if (unreadChatExtra != null) {
                            unread = unreadChatExtra.unread;
                        }
                        ChatExtra chatExtra = new ChatExtra();
                        chatExtra.chatId = chat.id;
                        chatExtra.type = 2;
                        chatExtra.unread = unread;
                        chatExtra.version = chat.version;
                        chatExtra.accountId = mAccountId;
                        ChatExtraDao.updateChatExtra(chatExtra);
                    }
                }
                if (userIds.size() > 0) {
                    UserProtocol.fetchUsers(new HashSet<String>(userIds), false);
                }

                // Chats still on the list were not in the response, so their type-2 extras are
                // removed.
                for (String chatId : needDelChatIds) {
                    ChatExtraDao.removeByChatId(chatId, 2);
                }
            } else {
                // A missing data array on a full refresh clears all type-2 extras; a partial
                // refresh leaves them.
                if (mChatIds == null || mChatIds.size() == 0) {
                    ChatExtraDao.removeAllChatExtra(2);
                }
            }

            XddApp.database.setTransactionSuccessful();
        } finally {
            XddApp.database.endTransaction();
        }
    }

    private void handlePaserChatEntryList(JSONObject retObj) throws Exception {
        if (retObj == null)
            return;
        // getJSONArray throws when "data" is missing, so the exception leaves before the
        // transaction starts.
        JSONArray data_array = retObj.getJSONArray("data");
        try {
            XddApp.database.beginTransaction();
            // A first load wipes cached entries for this chat inside the transaction, so the wipe
            // and the reinsert commit together.
            if (mIsFirstLoad) {
                ChatEntryDao.deleteChatEntryByChatId(mChatId);
            }

            // With a since bound, cached entries are trimmed unless some returned entry has
            // exactly that creation time; since 5000 with entries at 6000 and 7000 triggers
            // deleteChatEntryBySince(chatId, 5000), while one at 5000 keeps the cache.
            Boolean deleteDb = false;
            if (mSince != null) {
                deleteDb = true;
            }

            Set<String> userIds = new HashSet<String>();
            if (data_array != null && data_array.length() > 0) {
                for (int i = 0; i < data_array.length(); i++) {
                    JSONObject tmpObj = data_array.optJSONObject(i);
                    String userId = tmpObj.optString("user");
                    if (userId != null) {
                        userIds.add(userId);
                    }
                    JSONArray extUsers = tmpObj.optJSONArray("extUser");
                    if (extUsers != null) {
                        List<String> tmpExtUsers = parseStringArray(extUsers);
                        if (tmpExtUsers != null && tmpExtUsers.size() > 0) {
                            userIds.addAll(tmpExtUsers);
                        }
                    }
                    ChatEntry chatEntry = parseChatEntry(tmpObj, mChatId);
                    ChatEntryDao.updateChatEntry(chatEntry);
                    if (mSince != null && mSince.getTimeInMillis() == chatEntry.createAt.getTimeInMillis()) {
                        deleteDb = false;
                    }
                }
            }

            if (deleteDb) {
                ChatEntryDao.deleteChatEntryBySince(mChatId, mSince.getTimeInMillis());
            }

            if (userIds.size() > 0) {
                // Profiles for authors and extUser IDs are requested once after all entries are
                // stored.
                UserProtocol.fetchUsers(userIds, false);
            }

            XddApp.database.setTransactionSuccessful();
        } finally {
            XddApp.database.endTransaction();
        }
    }

    private void handleParserChatNew(JSONObject retObj) throws Exception {
        if (retObj == null)
            return;
        // A new chat's response carries an array and only its first element is parsed.
        JSONArray data_array = retObj.optJSONArray("data");

        if (data_array != null && data_array.length() != 0) {
            JSONObject obj = data_array.optJSONObject(0);
            if (obj != null && obj.length() > 0) {
                Chat chat = parseChat(obj);
                if (chat != null) {
                    // mChatId takes the server-assigned ID so the caller can read the created chat
                    // through getChatId.
                    mChatId = chat.id;
                    ChatDao.updateChat(chat);
                }
            }
        }
    }

    private void handlePaserChat(JSONObject retObj) throws Exception {
        if (retObj == null)
            return;
        // Member add, member delete and rename responses carry one chat object, stored the same
        // way.
        JSONObject data_obj = retObj.optJSONObject("data");
        if (data_obj != null && data_obj.length() > 0) {
            Chat chat = parseChat(data_obj);
            if (chat != null) {
                mChatId = chat.id;
                ChatDao.updateChat(chat);
            }
        }
    }

    private void handlePaserChatGet(JSONObject retObj) throws Exception {
        if (retObj == null)
            return;
        JSONObject data_obj = retObj.optJSONObject("data");
        if (data_obj != null && data_obj.length() > 0) {
            // Member profiles are requested before the chat record is stored.
            Set<String> userIds = new HashSet<String>();
            JSONArray membArray = data_obj.optJSONArray("members");
            if (membArray != null) {
                List<String> userIds_tmp = parseStringArray(membArray);
                if (userIds_tmp != null && userIds_tmp.size() > 0) {
                    userIds.addAll(userIds_tmp);
                }
            }
            if (userIds.size() > 0) {
                UserProtocol.fetchUsers(userIds, false);
            }
            Chat chat = parseChat(data_obj);
            if (chat != null) {
                mChatId = chat.id;
                ChatDao.updateChat(chat);
            }
        }
    }

    private void handlePaserChatMemberGet(JSONObject retObj) throws Exception {
        if (retObj == null)
            return;
        JSONArray data_array = retObj.optJSONArray("data");

        if (data_array != null && data_array.length() != 0) {
            // The data array is a list of member IDs; the set removes duplicates but loses the
            // server's order, which carries into the stored member list.
            Set<String> userIds = new HashSet<String>();
            List<String> userIds_tmp = parseStringArray(data_array);
            if (userIds_tmp != null && userIds_tmp.size() > 0) {
                userIds.addAll(userIds_tmp);
            }
            // An empty member list leaves the stored chat unchanged.
            if (userIds.size() > 0) {
                UserProtocol.fetchUsers(userIds, false);
                List<String> memberIds = new ArrayList<String>(userIds);
                ChatDao.updateChatWithMembers(mChatId, memberIds);
            }
        }
    }

    private void handlePaserSendSingleChatEntry(JSONObject retObj) throws Exception {
        if (retObj == null)
            return;
        // The response data holds the entry fields plus a nested "chat" object; nothing is stored
        // when that object is missing or fails to parse.
        JSONObject data_obj = retObj.optJSONObject("data");
        if (data_obj != null && data_obj.length() > 0) {
            JSONObject chatobj = data_obj.optJSONObject("chat");
            if (chatobj != null) {
                Chat chat = parseChat(chatobj);
                if (chat != null) {
                    mChatId = chat.id;
                    ChatDao.updateChat(chat);
                    // The entry is parsed from the outer data object and filed under the chat ID
                    // just read from the nested chat.
                    ChatEntry chat_entry = parseChatEntry(data_obj, mChatId);
                    ChatEntryDao.updateChatEntry(chat_entry);

                    // The type-2 extra is written with unread 0 and the chat's version.
                    ChatExtra chatExtra = new ChatExtra();
                    chatExtra.chatId = mChatId;
                    chatExtra.unread = 0;
                    chatExtra.version = chat.version;
                    chatExtra.type = 2;
                    chatExtra.accountId = mAccountId;
                    ChatExtraDao.updateChatExtra(chatExtra);
                }
            }
        }
    }

    /**
     * Returns the caller's chat ID, or the server's ID when a parser overwrote it.
     */
    public String getChatId() {
        return mChatId;
    }
}
