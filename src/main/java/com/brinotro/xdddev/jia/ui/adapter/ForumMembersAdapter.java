package com.brinotro.xdddev.jia.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.ui.activity.ForumMembersActivity;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The members of a forum, one row with icon and name each, in the order the pages arrived.
 */
public class ForumMembersAdapter extends BaseAdapter {

    /**
     * One member row.
     */
    public static class ForumMemberItem {
        public User user;

        ForumMemberItem(User user) {
            this.user = user;
        }
    }

    private ForumMembersActivity mActivity;
    private List<ForumMemberItem> mItems = new ArrayList<ForumMemberItem>();

    public ForumMembersAdapter(ForumMembersActivity activity) {
        mActivity = activity;
    }

    /**
     * Adds a page of members, or replaces the list with it when replace is true. A member already
     * listed (same id) is not added twice; null users are skipped.
     */
    public void addMemberList(List<User> members, boolean replace) {
        if (replace) {
            mItems.clear();
        }
        if (members == null) {
            return;
        }
        for (User user : members) {
            if (user != null && indexOf(user.id) < 0) {
                mItems.add(new ForumMemberItem(user));
            }
        }
    }

    private int indexOf(String userId) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).user.id.equals(userId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes the row at position, if there is one, and redraws the list.
     */
    public void removeItemAt(int position) {
        if (position >= 0 && position < mItems.size()) {
            mItems.remove(position);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ForumMemberItem getItem(int position) {
        return (position >= 0 && position < mItems.size()) ? mItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_forum_members, parent, false);
            holder = new Holder();
            holder.icon = (ImageView) convertView.findViewById(R.id.forum_members_item_icon);
            holder.name = (TextView) convertView.findViewById(R.id.forum_members_item_name);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        User user = mItems.get(position).user;
        ImageLoader.loadUserIcon(holder.icon, mActivity, user);
        EmotionManager.dealContent(holder.name, user.getMemoName());
        return convertView;
    }

    private static class Holder {
        ImageView icon;
        TextView name;
    }
}
