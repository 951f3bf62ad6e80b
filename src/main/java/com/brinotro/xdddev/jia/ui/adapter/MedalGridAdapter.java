/*
 * The activity fills the grid through the inherited setItems and appendItems, and this adapter
 * keeps mSelectedIds in step with what is listed. getView picks the icon source by the activity's
 * mode, then shows either the tick or the award count. Taps either go straight to the activity or
 * change mSelectedIds and redraw; the activity reads the result with getSelectMedalIds.
 */
package com.brinotro.xdddev.jia.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.entity.Medal;
import com.brinotro.xdddev.jia.protocol.ImageProtocol;
import com.brinotro.xdddev.jia.system.DownloadedImageManager;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.ui.activity.MedalGridActivity;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The medal grid. When issuing, a tap ticks a medal: several when issuing multiple medals to one
 * student, otherwise just one. When viewing, each cell shows how often it was awarded and a tap
 * goes to the activity. In the "students of one medal" view the items are students (see
 * MedalGridActivity.isUsers).
 */
public class MedalGridAdapter extends ItemsAdapter<Medal> {

    private MedalGridActivity mActivity;
    /**
     * True lets several medals stay ticked; false keeps at most one.
     */
    private boolean mIsMultiple;
    /**
     * Fixed at construction: issuing shows ticks and edits the selection, viewing shows counts and
     * forwards taps.
     */
    private boolean mIsIssuing;
    /**
     * A list rather than a set so ids keep their tick order; the tap handler adds an id only when
     * it is absent, so none appears twice.
     */
    private List<String> mSelectedIds = new ArrayList<String>();

    public MedalGridAdapter(MedalGridActivity activity, boolean isMultiple, boolean isIssuing) {
        mActivity = activity;
        mIsMultiple = isMultiple;
        mIsIssuing = isIssuing;
    }

    /**
     * Replaces the items. Ticks of medals that are no longer listed are dropped.
     */
    @Override
    public void setItems(List<? extends Medal> medals) {
        // mItems is refreshed first so the kept ticks are checked against the new rows. Example:
        // with a and b ticked and new rows b and c, only b stays ticked.
        super.setItems(medals);
        List<String> listed = new ArrayList<String>();
        for (Medal medal : mItems) {
            listed.add(medal.id);
        }
        List<String> kept = new ArrayList<String>();
        for (String id : mSelectedIds) {
            if (listed.contains(id)) {
                kept.add(id);
            }
        }
        mSelectedIds = kept;
    }

    /**
     * The ticked medal ids in the order they were ticked.
     */
    public List<String> getSelectMedalIds() {
        // A copy, so the caller cannot change the ticks behind the adapter.
        return new ArrayList<String>(mSelectedIds);
    }

    @Override
    protected String idOf(Medal medal) {
        return medal.id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_medal_grid, parent, false);
            holder = new Holder();
            holder.icon = (ImageView) convertView.findViewById(R.id.medal_grid_item_icon);
            holder.check = (ImageView) convertView.findViewById(R.id.medal_grid_item_check);
            holder.count = (TextView) convertView.findViewById(R.id.medal_grid_item_count);
            holder.name = (TextView) convertView.findViewById(R.id.medal_grid_item_name);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        final Medal medal = mItems.get(position);
        if (mActivity.isUsers()) {
            // In the students view the icon field is passed to loadUserIcon as a user icon;
            // otherwise it is a medal picture shown as a thumbnail with the medal placeholder.
            ImageLoader.loadUserIcon(holder.icon, mActivity, medal.icon, 0);
        } else {
            ImageLoader.load(DownloadedImageManager.getInstance(), medal.icon, ImageProtocol.Shrink.THUMBNAIL,
                    holder.icon, mActivity, R.drawable.ic_me_medal);
        }
        EmotionManager.dealContent(holder.name, medal.name != null ? medal.name : "");

        if (mIsIssuing) {
            holder.count.setVisibility(View.GONE);
            holder.check.setVisibility(View.VISIBLE);
            holder.check.setImageResource(mSelectedIds.contains(medal.id) ? R.drawable.check : R.drawable.no_check);
        } else {
            holder.check.setVisibility(View.GONE);
            // A count of 3 shows "x3"; zero or below hides the label.
            if (medal.count > 0) {
                holder.count.setVisibility(View.VISIBLE);
                holder.count.setText("x" + medal.count);
            } else {
                holder.count.setVisibility(View.GONE);
            }
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsIssuing) {
                    mActivity.onItemClicked(medal.id);
                    return;
                }
                // Tapping a ticked medal unticks it in both modes. In single mode a new tick first
                // clears the old one: with a ticked, tapping c leaves only c.
                if (mSelectedIds.contains(medal.id)) {
                    mSelectedIds.remove(medal.id);
                } else {
                    if (!mIsMultiple) {
                        mSelectedIds.clear();
                    }
                    mSelectedIds.add(medal.id);
                }
                // The whole grid is redrawn because in single mode another cell's tick may just
                // have been cleared.
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    private static class Holder {
        ImageView icon;
        ImageView check;
        TextView count;
        TextView name;
    }
}
