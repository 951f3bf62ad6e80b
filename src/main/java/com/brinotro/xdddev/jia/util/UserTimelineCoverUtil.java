/*
 * Builds a row of text entries inside a container of a timeline header. entryRow finds the
 * container, removes any row added before and adds a fresh horizontal row. The public methods then
 * add entries through addEntry and hide the row when none were added. Each entry opens a screen
 * through BaseActivity.startActivityWithTitle, passing curTitle and curTitlePicId on. The write
 * entry opens ChatEntryActivity for this user. The contacts entry opens ConnectionActivity with
 * the user id and a restricted flag.
 */
package com.brinotro.xdddev.jia.util;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.activity.ChatEntryActivity;
import com.brinotro.xdddev.jia.ui.activity.ConnectionActivity;

/**
 * The entry row on a user timeline's cover: write to the user (写信) and see the user's contacts
 * (联系人). setProperCoverEntrys fills the cover of your own timeline and of your connections
 * (icon_button_1), setProperCoverCheckRelation the cover shown while there is no accepted
 * connection (icon_button_2).
 */
public class UserTimelineCoverUtil {

    // Marks the row this class adds, so calling again replaces it and leaves other views alone.
    private static final String ENTRY_ROW_TAG = "user_timeline_cover_entries";

    public static void setProperCoverEntrys(BaseActivity activity, User user, View headerView,
                                            String curTitle, int curTitlePicId) {
        // With nothing to fill, the header is left as it is, including any row added earlier.
        if (user == null || headerView == null) {
            return;
        }
        // A container that is missing or is not a ViewGroup gives null and ends the call.
        LinearLayout row = entryRow(activity, headerView, R.id.icon_button_1);
        if (row == null) {
            return;
        }
        // A user with a null id is never treated as the current user, so the write entry is added.
        boolean self = user.id != null && user.id.equals(AccountDao.getCurrentUserId());
        if (!self) {
            addChatEntry(activity, row, user, curTitle, curTitlePicId);
        }
        // Only people (type 1) have contacts; your own and your connections' lists are shown in
        // full.
        if (user.type == 1) {
            addConnectionsEntry(activity, row, user, false, curTitle, curTitlePicId);
        }
        // Example: your own timeline for a user whose type is not 1 adds no entry, so the empty
        // row is set to GONE.
        row.setVisibility(row.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Before a connection is accepted only the contacts entry is offered, and it shows the
     * restricted list.
     */
    public static void setProperCoverCheckRelation(BaseActivity activity, User user, View headerView,
                                                   String curTitle, int curTitlePicId) {
        if (user == null || headerView == null) {
            return;
        }
        LinearLayout row = entryRow(activity, headerView, R.id.icon_button_2);
        if (row == null) {
            return;
        }
        // Users whose type is not 1 get no entry here, so the row ends up hidden.
        if (user.type == 1) {
            addConnectionsEntry(activity, row, user, true, curTitle, curTitlePicId);
        }
        row.setVisibility(row.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private static LinearLayout entryRow(BaseActivity activity, View headerView, int containerId) {
        View container = headerView.findViewById(containerId);
        if (!(container instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) container;
        View old = group.findViewWithTag(ENTRY_ROW_TAG);
        if (old != null) {
            group.removeView(old);
        }
        // The row uses the activity as its context, spans the container's full width and centres
        // its entries.
        LinearLayout row = new LinearLayout(activity);
        row.setTag(ENTRY_ROW_TAG);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        group.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    private static void addChatEntry(final BaseActivity activity, LinearLayout row, final User user,
                                     final String curTitle, final int curTitlePicId) {
        addEntry(activity, row, activity.getString(R.string.user_cover_write), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(activity, ChatEntryActivity.class);
                // The extras are passed under these exact key strings, so the keys must match what
                // ChatEntryActivity reads.
                it.putExtra("com.brinotro.xdd.chat_entry_activity.single_flag", true);
                it.putExtra("com.brinotro.xdd.chat_entry_activity.single_user_id", user.id);
                activity.startActivityWithTitle(it, curTitle, curTitlePicId);
            }
        });
    }

    private static void addConnectionsEntry(final BaseActivity activity, LinearLayout row, final User user,
                                            final boolean restricted, final String curTitle,
                                            final int curTitlePicId) {
        addEntry(activity, row, activity.getString(R.string.user_cover_contacts), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(activity, ConnectionActivity.class);
                it.putExtra("userid", user.id);
                // This is true when called from setProperCoverCheckRelation and false when called
                // from setProperCoverEntrys.
                it.putExtra("com.brinotro.xdddev.jia.Type", restricted);
                activity.startActivityWithTitle(it, curTitle, curTitlePicId);
                // Called right after starting the activity so the slide animation replaces the
                // default transition for this launch.
                activity.overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
            }
        });
    }

    private static void addEntry(BaseActivity activity, LinearLayout row, String label,
                                 View.OnClickListener listener) {
        TextView entry = new TextView(activity);
        entry.setText(label);
        entry.setGravity(Gravity.CENTER);
        // 8 dp of padding on every side; at density 2 that is 16 px.
        int padding = ViewUtils.dipToPx(activity, 8);
        entry.setPadding(padding, padding, padding, padding);
        entry.setOnClickListener(listener);
        // Width 0 with weight 1 splits the row evenly, so two entries each take half of it.
        row.addView(entry, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }
}
