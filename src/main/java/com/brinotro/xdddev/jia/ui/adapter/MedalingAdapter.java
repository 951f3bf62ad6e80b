/*
 * Rows come in through the inherited setItems and appendItems, the latter dropping awards whose id
 * is already listed. For each row getView looks up the medal in MedalDao by the award's medalId,
 * falling back to the medal this adapter was built for, and takes icon and name from it. Stars,
 * words, sender and time come from the award itself. getLastDisplayedCreateAt reports the time of
 * the last row.
 */
package com.brinotro.xdddev.jia.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.MedalDao;
import com.brinotro.xdddev.jia.entity.Medal;
import com.brinotro.xdddev.jia.entity.Medaling;
import com.brinotro.xdddev.jia.protocol.ImageProtocol;
import com.brinotro.xdddev.jia.system.DownloadedImageManager;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;
import com.brinotro.xdddev.jia.util.DateUtil;

import java.util.List;

/**
 * The awards of one medal to one student, newest first: the medal, its stars, the words that
 * came with it, who gave it and when.
 */
public class MedalingAdapter extends ItemsAdapter<Medaling> {

    private String mUserId;
    /**
     * Used for the medal lookup when an award carries no medalId of its own.
     */
    private String mMedalId;

    public MedalingAdapter(String userId, String medalId) {
        mUserId = userId;
        mMedalId = medalId;
    }

    /**
     * The creation time of the last row in milliseconds, or -1 when the list is empty.
     */
    public long getLastDisplayedCreateAt() {
        // -1 also comes back when the last row has no createAt, so callers cannot tell that case
        // from an empty list.
        if (mItems.size() > 0) {
            Medaling last = mItems.get(mItems.size() - 1);
            if (last.createAt != null) {
                return last.createAt.getTimeInMillis();
            }
        }
        return -1;
    }

    @Override
    protected String idOf(Medaling medaling) {
        return medaling.id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_medaling, parent, false);
            holder = new Holder();
            holder.icon = (ImageView) convertView.findViewById(R.id.medaling_item_icon);
            holder.time = (TextView) convertView.findViewById(R.id.medaling_item_time);
            holder.name = (TextView) convertView.findViewById(R.id.medaling_item_name);
            holder.star = (TextView) convertView.findViewById(R.id.medaling_item_star);
            holder.desc = (TextView) convertView.findViewById(R.id.medaling_item_desc);
            holder.sender = (TextView) convertView.findViewById(R.id.medaling_item_sender);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        Medaling medaling = mItems.get(position);
        // The lookup can return null; then the icon gets no url and the name is blank.
        Medal medal = MedalDao.getMedalById(medaling.medalId != null ? medaling.medalId : mMedalId);
        // The loader gets the activity when the list's context is one, and null otherwise.
        ImageLoader.load(DownloadedImageManager.getInstance(), medal != null ? medal.icon : null,
                ImageProtocol.Shrink.THUMBNAIL, holder.icon,
                context instanceof Activity ? (Activity) context : null, R.drawable.ic_me_medal);
        EmotionManager.dealContent(holder.name, medal != null && medal.name != null ? medal.name : "");

        StringBuilder stars = new StringBuilder();
        // One star character per point: a star value of 3 gives three stars, while zero or a
        // negative value leaves the text empty and the view hidden.
        for (int i = 0; i < medaling.star; i++) {
            stars.append('\u2605');
        }
        holder.star.setText(stars);
        holder.star.setVisibility(medaling.star > 0 ? View.VISIBLE : View.GONE);

        // Description and sender are hidden when null or empty, so a recycled row never keeps
        // another award's text.
        if (medaling.desc != null && medaling.desc.length() > 0) {
            holder.desc.setVisibility(View.VISIBLE);
            EmotionManager.dealContent(holder.desc, medaling.desc);
        } else {
            holder.desc.setVisibility(View.GONE);
        }
        if (medaling.senderName != null && medaling.senderName.length() > 0) {
            holder.sender.setVisibility(View.VISIBLE);
            EmotionManager.dealContent(holder.sender, medaling.senderName);
        } else {
            holder.sender.setVisibility(View.GONE);
        }
        // When createAt is missing the time is blanked rather than hidden.
        holder.time.setText(medaling.createAt != null ? DateUtil.timeString(medaling.createAt) : "");
        return convertView;
    }

    private static class Holder {
        ImageView icon;
        TextView time;
        TextView name;
        TextView star;
        TextView desc;
        TextView sender;
    }
}
