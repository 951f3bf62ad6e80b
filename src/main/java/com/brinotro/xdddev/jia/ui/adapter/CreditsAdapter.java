/*
 * Shows a ranking list of Credits entries, with each row giving the rank, the score and the
 * matching user's name and icon. The name and icon come from a lookup in UserDao by the entry's
 * userId. loadCreditsData replaces the backing list. Rows reuse their inflated views through a
 * Holder kept in the view tag.
 */
package com.brinotro.xdddev.jia.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.Credits;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.ui.activity.CreditsActivity;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;

import java.util.ArrayList;
import java.util.List;

public class CreditsAdapter extends BaseAdapter {

    private static class Holder {
        private TextView tv_rank;
        private ImageView iv_userIcon;
        private TextView tv_userName;
        private TextView tv_score;
    }

    private LayoutInflater mInflater;
    private List<Credits> mCredits = new ArrayList<Credits>();
    private CreditsActivity mActivity;

    public CreditsAdapter(CreditsActivity activity) {
        mActivity = activity;
        mInflater = LayoutInflater.from(activity);
    }

    /**
     * Clears first in every case, so a null or empty list leaves the adapter empty.
     */
    public void loadCreditsData(List<Credits> credits) {
        mCredits.clear();
        if (credits != null && credits.size() > 0) {
            mCredits.addAll(credits);
        }
    }

    @Override
    public int getCount() {
        return mCredits.size();
    }

    @Override
    public Object getItem(int position) {
        return mCredits.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Holder holder;

        // Inflating with a null parent means the root layout parameters of the item layout are not
        // resolved against the list.
        if (convertView == null) {
            holder = new Holder();
            convertView = mInflater.inflate(R.layout.credits_list_item, null, false);
            holder.tv_rank = (TextView) convertView.findViewById(R.id.credits_tv_rank);
            holder.iv_userIcon = (ImageView) convertView.findViewById(R.id.credits_iv_user_icon);
            holder.tv_userName = (TextView) convertView.findViewById(R.id.credits_tv_user_name);
            holder.tv_score = (TextView) convertView.findViewById(R.id.credits_tv_score);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        Credits credits = mCredits.get(position);
        if (credits != null) {
            // Concatenating with "" turns the numbers into text; an int passed straight to setText
            // would be read as a string resource id.
            holder.tv_rank.setText(credits.rank + "");
            holder.tv_score.setText(credits.score + "");

            // Name and icon are shown only when the user is found locally, and are blank otherwise.
            User user = UserDao.getUserByID(credits.userId);
            if (user != null) {
                EmotionManager.dealContent(holder.tv_userName, user.getFullName());
                ImageLoader.loadUserIcon(holder.iv_userIcon, mActivity, user);
            } else {
                // Clearing both views stops a recycled row from showing the previous user's name
                // and icon.
                holder.tv_userName.setText("");
                holder.iv_userIcon.setImageDrawable(null);
            }
        }
        return convertView;
    }
}
