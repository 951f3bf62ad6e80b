package com.brinotro.xdddev.jia.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;
import com.brinotro.xdddev.jia.util.HanziToPinyin;
import com.brinotro.xdddev.jia.util.PinyinSortUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The people that can be picked for a chat, sorted by the pinyin of their names and grouped under
 * letter rows (a to z, then '#' for names that start otherwise). mCheckedMap holds the ticked
 * user ids.
 */
public class ChatWithAdapter extends BaseAdapter {

    private static final int DATA_TYPE_LETTER = 1;
    private static final int DATA_TYPE_USER = 2;

    /**
     * Chat members plus picked people may not reach this; the activity counts the same way.
     */
    private static final int MAX_MEMBERS = 100;

    /**
     * One row: a letter row (dataType 1, letter set) or a person (dataType 2).
     */
    public static class ChatWithData {
        public int dataType;
        public char letter;
        public String userId;
        public String userName;
        public String userIcnUrl;
        public int userGender;
    }

    /**
     * Ticked user ids. The activity removes an id here when the person is taken out of the picked
     * strip.
     */
    public Map<String, Boolean> mCheckedMap = new HashMap<String, Boolean>();

    private BaseActivity mActivity;
    private List<ChatWithData> mDataList = new ArrayList<ChatWithData>();
    private List<ChatWithData> mSortDataList = new ArrayList<ChatWithData>();

    public ChatWithAdapter(BaseActivity activity) {
        mActivity = activity;
    }

    /**
     * Builds the rows for users, sorted and grouped by letter, and ticks the ids in selectedIds
     * (the ticks of other people are dropped).
     */
    public List<ChatWithData> loadGroupMemberData(List<User> users, List<String> selectedIds) {
        List<Map<String, Object>> sortable = new ArrayList<Map<String, Object>>();
        if (users != null) {
            for (User user : users) {
                if (user == null) {
                    continue;
                }
                ChatWithData data = new ChatWithData();
                data.dataType = DATA_TYPE_USER;
                data.userId = user.id;
                data.userName = user.getMemoName();
                data.userIcnUrl = user.icon;
                data.userGender = user.gender;
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("pinyin", HanziToPinyin.getFullTokenLowerString(data.userName));
                map.put("data", data);
                sortable.add(map);
            }
        }
        if (sortable.size() > 1) {
            Collections.sort(sortable, PinyinSortUtil.getPinyinSortAdvacedFromMap());
        }

        List<ChatWithData> result = new ArrayList<ChatWithData>();
        List<ChatWithData> others = new ArrayList<ChatWithData>();
        char current = 0;
        for (Map<String, Object> map : sortable) {
            ChatWithData data = (ChatWithData) map.get("data");
            String pinyin = ((HanziToPinyin.TokenTypeString) map.get("pinyin")).strTarget;
            char first = (pinyin != null && pinyin.length() > 0) ? pinyin.charAt(0) : '#';
            if (first < 'a' || first > 'z') {
                others.add(data);
                continue;
            }
            if (first != current) {
                result.add(letterRow(first));
                current = first;
            }
            result.add(data);
        }
        if (others.size() > 0) {
            result.add(letterRow('#'));
            result.addAll(others);
        }

        mCheckedMap.clear();
        if (selectedIds != null) {
            for (ChatWithData data : result) {
                if (data.dataType == DATA_TYPE_USER && selectedIds.contains(data.userId)) {
                    mCheckedMap.put(data.userId, Boolean.TRUE);
                }
            }
        }
        return result;
    }

    private static ChatWithData letterRow(char letter) {
        ChatWithData data = new ChatWithData();
        data.dataType = DATA_TYPE_LETTER;
        data.letter = letter;
        return data;
    }

    /**
     * The rows shown. The caller calls notifyDataSetChanged.
     */
    public void updateWithData(List<ChatWithData> dataList) {
        mDataList = dataList != null ? dataList : new ArrayList<ChatWithData>();
        notifyDataSetChanged();
    }

    /**
     * The rows the letter index searches; the same rows as shown, in a list of their own.
     */
    public void updateSortWithData(List<ChatWithData> dataList) {
        mSortDataList = dataList != null ? dataList : new ArrayList<ChatWithData>();
    }

    public boolean getItemChecked(String userId) {
        return userId != null && Boolean.TRUE.equals(mCheckedMap.get(userId));
    }

    /**
     * Toggles the tick of the person at position. selectedSize is the member count the activity
     * computed before the toggle; a new tick is refused once it reaches the limit.
     */
    public void setCheckedStatus(int position, int selectedSize) {
        ChatWithData data = getItem(position);
        if (data == null || data.dataType != DATA_TYPE_USER) {
            return;
        }
        if (getItemChecked(data.userId)) {
            mCheckedMap.remove(data.userId);
        } else if (selectedSize < MAX_MEMBERS) {
            mCheckedMap.put(data.userId, Boolean.TRUE);
        } else {
            mActivity.activityToast.show(R.string.chat_with_more_members_tip, Toast.LENGTH_SHORT);
        }
        notifyDataSetChanged();
    }

    /**
     * The position of the letter row for letter, or -1 when no name starts with it.
     */
    public int getSelectedPosition(char letter) {
        char wanted = Character.toLowerCase(letter);
        for (int i = 0; i < mSortDataList.size(); i++) {
            ChatWithData data = mSortDataList.get(i);
            if (data.dataType == DATA_TYPE_LETTER && data.letter == wanted) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public ChatWithData getItem(int position) {
        return (position >= 0 && position < mDataList.size()) ? mDataList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        ChatWithData data = getItem(position);
        return data != null && data.dataType == DATA_TYPE_USER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_chat_with, parent, false);
            holder = new Holder();
            holder.letter = (TextView) convertView.findViewById(R.id.chat_with_item_letter);
            holder.userRow = convertView.findViewById(R.id.chat_with_item_user);
            holder.icon = (ImageView) convertView.findViewById(R.id.chat_with_item_icon);
            holder.name = (TextView) convertView.findViewById(R.id.chat_with_item_name);
            holder.check = (ImageView) convertView.findViewById(R.id.chat_with_item_check);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        ChatWithData data = mDataList.get(position);
        if (data.dataType == DATA_TYPE_LETTER) {
            holder.letter.setVisibility(View.VISIBLE);
            holder.userRow.setVisibility(View.GONE);
            holder.letter.setText(String.valueOf(Character.toUpperCase(data.letter)));
        } else {
            holder.letter.setVisibility(View.GONE);
            holder.userRow.setVisibility(View.VISIBLE);
            ImageLoader.loadUserIcon(holder.icon, mActivity, data.userIcnUrl, data.userGender);
            EmotionManager.dealContent(holder.name, data.userName != null ? data.userName : "");
            holder.check.setImageResource(getItemChecked(data.userId) ? R.drawable.check : R.drawable.no_check);
        }
        return convertView;
    }

    private static class Holder {
        TextView letter;
        View userRow;
        ImageView icon;
        TextView name;
        ImageView check;
    }
}
