/*
 * Binds ActivityEntity rows from ItemsAdapter's mItems into item_activity views and reuses views
 * through a Holder kept in the view tag. When an entity has no sender object, the sender is looked
 * up in UserDao and kept on the entity. Icon clicks and the accept button call back into
 * ActivityActivity. getLastDisplayedCreateAt gives that screen the cursor for loading older rows.
 */
package com.brinotro.xdddev.jia.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.ConnectionDao;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.ActivityEntity;
import com.brinotro.xdddev.jia.entity.Connection;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.ui.activity.ActivityActivity;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;
import com.brinotro.xdddev.jia.util.DateUtil;

import java.util.Arrays;
import java.util.List;

/**
 * Rows of the activity list: sender icon and name, the activity text and its time. A row whose
 * sender still waits for the current user's answer to a friend request gets an accept button.
 */
public class ActivityAdapter extends ItemsAdapter<ActivityEntity> {

    /**
     * Activity types whose target is a note; a missing note is shown as deleted.
     */
    private static final List<Integer> NOTE_TYPES = Arrays.asList(1, 2, 3, 15, 17, 19, 21);

    /**
     * The hosting screen: it supplies the context for inflating and strings and receives the
     * showUser and acceptFriend calls.
     */
    private ActivityActivity mActivity;

    public ActivityAdapter(ActivityActivity activity) {
        mActivity = activity;
    }

    /**
     * The creation time of the last row in milliseconds, the cursor for loading older rows, or -1
     * when the list is empty.
     */
    public long getLastDisplayedCreateAt() {
        if (mItems.size() > 0) {
            ActivityEntity last = mItems.get(mItems.size() - 1);
            // A last row without a time also yields -1.
            if (last.createAt != null) {
                return last.createAt.getTimeInMillis();
            }
        }
        return -1;
    }

    @Override
    protected String idOf(ActivityEntity item) {
        return item.id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_activity, parent, false);
            holder = new Holder();
            holder.icon = (ImageView) convertView.findViewById(R.id.activity_item_icon);
            holder.name = (TextView) convertView.findViewById(R.id.activity_item_name);
            holder.text = (TextView) convertView.findViewById(R.id.activity_item_text);
            holder.time = (TextView) convertView.findViewById(R.id.activity_item_time);
            holder.accept = (Button) convertView.findViewById(R.id.activity_item_accept);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        final ActivityEntity entity = mItems.get(position);
        User sender = entity.sender;
        // Looked up only while entity.sender is null; a user that is found is kept on the entity,
        // so later binds of the row skip the lookup.
        if (sender == null && entity.senderId != null) {
            sender = UserDao.getUserByID(entity.senderId);
            entity.sender = sender;
        }
        ImageLoader.loadUserIcon(holder.icon, mActivity, sender);
        // A missing sender shows an empty name.
        EmotionManager.dealContent(holder.name, sender != null ? sender.getFullName() : "");
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sender opens only when the row has a non-empty sender id.
                if (entity.senderId != null && entity.senderId.length() > 0) {
                    mActivity.showUser(entity.senderId);
                }
            }
        });

        String text = entity.text;
        // For the note types listed, a null target replaces the activity text with the
        // deleted-note text: type 3 with a null target shows it, while type 4 keeps its own text.
        if (NOTE_TYPES.contains(entity.type) && entity.target == null) {
            text = mActivity.getString(R.string.activity_note_deleted);
        }
        // Null or empty text hides the line so the row keeps no blank gap.
        if (text != null && text.length() > 0) {
            holder.text.setVisibility(View.VISIBLE);
            EmotionManager.dealContent(holder.text, text);
        } else {
            holder.text.setVisibility(View.GONE);
        }
        // A row without a creation time shows no time.
        holder.time.setText(entity.createAt != null ? DateUtil.timeString(entity.createAt) : "");

        // The button follows the stored connection, so it disappears once the accept went through
        // and the list is redrawn.
        Connection connection = ConnectionDao.getConnection(AccountDao.getCurrentUserId(), entity.senderId);
        // Pending and not yet active means the request still waits for the current user's answer;
        // with no stored connection the button is hidden.
        if (connection != null && connection.pending && !connection.active) {
            holder.accept.setVisibility(View.VISIBLE);
            holder.accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.acceptFriend(entity.senderId);
                }
            });
        } else {
            holder.accept.setVisibility(View.GONE);
            // The listener is cleared so a recycled view cannot fire the accept of the row it
            // showed before.
            holder.accept.setOnClickListener(null);
        }
        return convertView;
    }

    private static class Holder {
        ImageView icon;
        TextView name;
        TextView text;
        TextView time;
        Button accept;
    }
}
