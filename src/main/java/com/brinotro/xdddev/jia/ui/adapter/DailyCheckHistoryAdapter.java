/*
 * Lists daily check reports, one row per report. Each row shows the date, whether the current
 * profile's child checked in, and a health status text tinted by matching it against three
 * localized status strings. loadDailyReportData replaces the list and appendItems extends it at
 * the end. getLastDisplayedCreateAt returns the last entry's time in milliseconds, or -1 when the
 * list is empty. Each bind reads ProfileDao.getCurrent() for the child's user id, and a Holder
 * also keeps the health label's original text colors for reuse.
 */
package com.brinotro.xdddev.jia.ui.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.entity.DailyCheckReport;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.ui.activity.DailyCheckHistoryActivity;
import com.brinotro.xdddev.jia.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class DailyCheckHistoryAdapter extends BaseAdapter {

    private List<DailyCheckReport> mList;
    private LayoutInflater mInflater;

    /**
     * The three status colors are resolved once, when the adapter is constructed, from
     * XddApp.context.
     */
    private final int COLOR_HEALTHY = XddApp.context.getResources().getColor(
            R.color.health_check_healthy);
    private final int COLOR_OBSERVE = XddApp.context.getResources().getColor(
            R.color.health_check_observe);
    private final int COLOR_MEDICINE = XddApp.context.getResources().getColor(
            R.color.health_check_medicine);
    private DailyCheckHistoryActivity mActivity;

    public DailyCheckHistoryAdapter(DailyCheckHistoryActivity activity) {
        mList = new ArrayList<DailyCheckReport>();
        mActivity = activity;
        mInflater = LayoutInflater.from(activity);
    }

    /**
     * Clears before the null check, so passing null empties the list.
     */
    public void loadDailyReportData(List<DailyCheckReport> dailyCheckReports) {

        mList.clear();
        if (dailyCheckReports == null) {
            return;
        }
        mList.addAll(dailyCheckReports);
    }

    public void appendItems(List<DailyCheckReport> items) {
        if (items != null && items.size() > 0) {
            // Inserting at index mList.size() adds the items at the tail, the same as a plain
            // addAll.
            mList.addAll(mList.size(), items);
        }
    }

    /**
     * Reads the date of the last entry, which must therefore be non-null whenever the list has
     * items.
     */
    public long getLastDisplayedCreateAt() {
        return mList.size() == 0 ? -1 : mList.get(mList.size() - 1).date
                .getTimeInMillis();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public DailyCheckReport getItem(int position) {
        // Clamps out-of-range positions to the nearest end. With 5 items, position -2 returns item
        // 0 and position 9 returns item 4; only an empty list gives null.
        DailyCheckReport dailyCheckReport = null;
        if (getCount() != 0) {
            if (position < 0) {
                position = 0;
            } else if (position >= mList.size()) {
                position = mList.size() - 1;
            }
            dailyCheckReport = mList.get(position);
        }
        return dailyCheckReport;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Holder holder;

        if (convertView == null) {
            holder = new Holder();
            // A null parent means the root layout parameters of the item layout are not resolved
            // against the list.
            convertView = mInflater.inflate(
                    R.layout.menu_daily_check_health_list_item, null, false);
            holder.tv_date = (TextView) convertView
                    .findViewById(R.id.daily_check_list__item_name);
            holder.check_in_out_icon = (ImageView) convertView
                    .findViewById(R.id.check_in_out_icon);
            holder.tv_health = (TextView) convertView
                    .findViewById(R.id.daily_check_list__item_check_health);
            // Captured from the freshly inflated view before any tint is applied, so the last
            // color branch can restore the layout's own colors on recycled rows.
            holder.defaultHealthColors = holder.tv_health.getTextColors();
            holder.iv_details_arrow = (ImageView) convertView
                    .findViewById(R.id.daily_check_list__item_details_arrow);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        DailyCheckReport dailyCheckReport = mList.get(position);

        // Looked up on every bind. kidUserId is read from the result without a null check, so a
        // current profile must exist whenever a report is shown.
        Profile mProfile = ProfileDao.getCurrent();

        if (dailyCheckReport != null) {
            holder.tv_date.setText(DateUtil.getShortDateFormat().format(
                    dailyCheckReport.getDate().getTime()));
            holder.check_in_out_icon.setVisibility(View.VISIBLE);

            String kidUserId = mProfile.kidUserId;
            // A row counts as checked in only when the report's checkInUserId equals the current
            // profile's kid id, so a null kid id shows every row as unchecked.
            if (kidUserId != null
                    && kidUserId.equals(dailyCheckReport.checkInUserId)) {

                holder.check_in_out_icon
                        .setImageResource(R.drawable.check_in_out_checked_in); // 签到
                holder.iv_details_arrow.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the arrow's space in the layout, so unchecked rows keep the same
                // width as checked ones.
                holder.iv_details_arrow.setVisibility(View.INVISIBLE);
                holder.check_in_out_icon
                        .setImageResource(R.drawable.check_in_out_unchecked); // 未签到
            }

            // A missing status is shown as "--" in gray.
            if (dailyCheckReport.healthStatus == null) {
                holder.tv_health.setTextColor(Color.GRAY);
                holder.tv_health.setText("--");
            } else {
                holder.tv_health.setVisibility(View.VISIBLE);
                holder.tv_health.setText(dailyCheckReport.healthStatus);
                // Status text is matched against the localized resource strings. A status matching
                // none of the three uses the layout's default text color.
                if (dailyCheckReport.getHealthStatus().equals(
                        mActivity.getResources().getString(
                                R.string.check_health_status_healthy))) {
                    holder.tv_health.setTextColor(COLOR_HEALTHY);
                } else if (dailyCheckReport.getHealthStatus().equals(
                        mActivity.getResources().getString(
                                R.string.check_health_status_observe))) {
                    holder.tv_health.setTextColor(COLOR_OBSERVE);
                } else if (dailyCheckReport.getHealthStatus().equals(
                        mActivity.getResources().getString(
                                R.string.check_health_status_medicine))) {
                    holder.tv_health.setTextColor(COLOR_MEDICINE);
                } else {
                    holder.tv_health.setTextColor(holder.defaultHealthColors);
                }
            }

        }
        return convertView;
    }

    private static class Holder {
        private TextView tv_date;
        private TextView tv_health;
        private ColorStateList defaultHealthColors;
        private ImageView check_in_out_icon;
        private ImageView iv_details_arrow;
    }

}
