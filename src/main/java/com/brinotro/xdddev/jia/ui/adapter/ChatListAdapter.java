package com.brinotro.xdddev.jia.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.ChatDao;
import com.brinotro.xdddev.jia.dao.ChatEntryDao;
import com.brinotro.xdddev.jia.dao.ChatExtraDao;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.Chat;
import com.brinotro.xdddev.jia.entity.ChatEntry;
import com.brinotro.xdddev.jia.entity.ChatExtra;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;
import com.brinotro.xdddev.jia.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The chat list: one row per chat of the current account, newest conversation first, with the
 * last entry and the unread count. In search mode it shows the search result instead.
 * <p>
 * Lists are built off the UI thread (buildChatItems, searchItems, setChatItems, setSearchResult);
 * the rows shown change only when setStatusNormal or setStatusSearching runs on the UI thread,
 * right before notifyDataSetChanged.
 */
public class ChatListAdapter extends BaseAdapter {

    private static final int TYPE_SINGLE = 1;
    private static final int TYPE_GROUP = 2;
    /** Chat of a class; the server keeps it, so it cannot be deleted from the list. */
    private static final int TYPE_CLASS = 3;
    /** Chat of a school's staff; like the class chat it cannot be deleted. */
    private static final int TYPE_STAFF = 4;

    /**
     * One row: the chat and what its row shows.
     */
    public static class ChatListItem {
        public String chatId;
        public int type;
        public String name;
        public String iconUrl;
        public int gender;
        public String lastContent;
        public Calendar lastTime;
        public int unread;
        /** Names of the members, matched by search besides the chat name. */
        public List<String> memberNames = new ArrayList<String>();
    }

    private Context mContext;
    private BaseActivity mActivity;

    private volatile List<ChatListItem> mChatItems = new ArrayList<ChatListItem>();
    private volatile List<ChatListItem> mSearchResult = new ArrayList<ChatListItem>();
    private List<ChatListItem> mShown = new ArrayList<ChatListItem>();

    public ChatListAdapter(Context context, BaseActivity activity) {
        mContext = context;
        mActivity = activity;
    }

    /**
     * Reads the current account's chats from the local store. The chat list is the set of type 2
     * (ChatExtra.TYPE_CHAT) extras the last chat list refresh left; rows are sorted by their last
     * entry, or by the chat's creation when it has none.
     */
    public static List<ChatListItem> buildChatItems() {
        List<ChatListItem> items = new ArrayList<ChatListItem>();
        List<ChatExtra> extras = ChatExtraDao.getAllChatExtra(ChatExtra.TYPE_CHAT);
        if (extras == null) {
            return items;
        }
        for (ChatExtra extra : extras) {
            Chat chat = ChatDao.getChatByID(extra.chatId);
            if (chat != null) {
                items.add(buildItem(chat, extra));
            }
        }
        Collections.sort(items, new Comparator<ChatListItem>() {
            @Override
            public int compare(ChatListItem lhs, ChatListItem rhs) {
                long l = lhs.lastTime != null ? lhs.lastTime.getTimeInMillis() : 0;
                long r = rhs.lastTime != null ? rhs.lastTime.getTimeInMillis() : 0;
                return l < r ? 1 : (l > r ? -1 : 0);
            }
        });
        return items;
    }

    private static ChatListItem buildItem(Chat chat, ChatExtra chatExtra) {
        ChatListItem item = new ChatListItem();
        item.chatId = chat.id;
        if (chat.isClassChat()) {
            item.type = TYPE_CLASS;
        } else if (chat.isStaffChat()) {
            item.type = TYPE_STAFF;
        } else if (chat.type == Chat.CHAT_TYPE_SINGLE) {
            item.type = TYPE_SINGLE;
        } else {
            item.type = TYPE_GROUP;
        }

        if (item.type == TYPE_SINGLE) {
            User other = chat.members != null ? chat.getOther() : null;
            if (other != null) {
                item.name = other.getFullName();
                item.iconUrl = other.icon;
                item.gender = other.gender;
            }
        } else {
            if (chat.name != null && chat.name.length() > 0) {
                item.name = chat.name;
            } else if (item.type == TYPE_CLASS || item.type == TYPE_STAFF) {
                // Class and staff chats carry no members; they go by their class or school.
                User org = UserDao.getUserByID(item.type == TYPE_CLASS ? chat.clsUserId : chat.schoolUserId);
                if (org != null) {
                    item.name = org.getFullName();
                    item.iconUrl = org.icon;
                }
            } else {
                item.name = chat.getChatDisplayName();
            }
            if (chat.icon != null && chat.icon.length() > 0) {
                item.iconUrl = chat.icon;
            }
        }
        if (item.name == null) {
            item.name = "";
        }
        if (chat.members != null) {
            for (User user : chat.getMembers()) {
                item.memberNames.add(user.getFullName());
            }
        }

        ChatEntry last = ChatEntryDao.getLastChatEntryByChatId(chat.id);
        if (last != null) {
            item.lastContent = last.getChatEntryContent();
            item.lastTime = last.createAt;
        } else {
            item.lastContent = "";
            item.lastTime = chat.createAt;
        }

        // The list refresh copies the count of the unread extra into the chat extra, or -1 when
        // it did not know it, so the unread extra is asked first.
        int unread = -1;
        ChatExtra unreadExtra = ChatExtraDao.getChatExtraByChatId(chat.id, ChatExtra.TYPE_UNREAD);
        if (unreadExtra != null) {
            unread = unreadExtra.unread;
        }
        if (unread < 0 && chatExtra != null) {
            unread = chatExtra.unread;
        }
        item.unread = Math.max(0, unread);
        return item;
    }

    /**
     * The chats whose name or member names contain text, ignoring case. An empty text matches
     * nothing.
     */
    public List<ChatListItem> searchItems(String text) {
        List<ChatListItem> result = new ArrayList<ChatListItem>();
        if (text == null || text.trim().length() == 0) {
            return result;
        }
        String key = text.trim().toLowerCase(Locale.getDefault());
        for (ChatListItem item : buildChatItems()) {
            if (item.name.toLowerCase(Locale.getDefault()).contains(key)) {
                result.add(item);
                continue;
            }
            for (String memberName : item.memberNames) {
                if (memberName != null && memberName.toLowerCase(Locale.getDefault()).contains(key)) {
                    result.add(item);
                    break;
                }
            }
        }
        return result;
    }

    public void setChatItems(List<ChatListItem> items) {
        mChatItems = items != null ? items : new ArrayList<ChatListItem>();
    }

    public void setSearchResult(List<ChatListItem> items) {
        mSearchResult = items != null ? items : new ArrayList<ChatListItem>();
    }

    /**
     * Shows the chat list set last. Must run on the UI thread.
     */
    public void setStatusNormal() {
        mShown = new ArrayList<ChatListItem>(mChatItems);
    }

    /**
     * Shows the search result set last. Must run on the UI thread.
     */
    public void setStatusSearching() {
        mShown = new ArrayList<ChatListItem>(mSearchResult);
    }

    @Override
    public int getCount() {
        return mShown.size();
    }

    @Override
    public ChatListItem getItem(int position) {
        return (position >= 0 && position < mShown.size()) ? mShown.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_chat_list, parent, false);
            holder = new Holder();
            holder.icon = (ImageView) convertView.findViewById(R.id.chat_item_icon);
            holder.unread = (TextView) convertView.findViewById(R.id.chat_item_unread);
            holder.name = (TextView) convertView.findViewById(R.id.chat_item_name);
            holder.time = (TextView) convertView.findViewById(R.id.chat_item_time);
            holder.content = (TextView) convertView.findViewById(R.id.chat_item_content);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        ChatListItem item = mShown.get(position);
        ImageLoader.loadUserIcon(holder.icon, mActivity, item.iconUrl, item.gender);
        EmotionManager.dealContent(holder.name, item.name);
        EmotionManager.dealContent(holder.content, item.lastContent != null ? item.lastContent : "");
        holder.time.setText(item.lastTime != null ? DateUtil.timeString(item.lastTime) : "");
        if (item.unread > 0) {
            holder.unread.setVisibility(View.VISIBLE);
            holder.unread.setText(item.unread > 99 ? "99+" : String.valueOf(item.unread));
        } else {
            holder.unread.setVisibility(View.GONE);
        }
        return convertView;
    }

    private static class Holder {
        ImageView icon;
        TextView unread;
        TextView name;
        TextView time;
        TextView content;
    }
}
