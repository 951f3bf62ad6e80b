/*
 * Lists credit-detail entries, each showing a points name and two point values. A year and
 * month-day header appears above a row only when that row's date differs from the row just before
 * it. setAdapterData replaces or extends the list. Headers are decided at each bind by comparing
 * neighbouring entries, so only adjacent entries with the same date share a header. SectionIndexer
 * is implemented with no sections: getSections returns an empty array and both position lookups
 * return 0.
 */
package com.brinotro.xdddev.jia.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.entity.CreditsDetailsData;

import java.util.ArrayList;

public class CreditsDetailsAdapter extends BaseAdapter implements SectionIndexer {
    private static class Holder {

        private RelativeLayout relativeLayout;
        private TextView tv_year;
        private TextView tv_month_and_day;
        private TextView tv_points_name;
        private TextView tv_point_dad;
        private TextView tv_point_mom;
    }

    private ArrayList<CreditsDetailsData> list = new ArrayList<CreditsDetailsData>();

    /**
     * With cleanList set to false, new entries are appended; with true, they replace the list. A
     * null or empty dataList adds nothing, so setAdapterData(null, true) empties the list.
     */
    public void setAdapterData(ArrayList<CreditsDetailsData> dataList, boolean cleanList) {
        if (cleanList) {
            list.clear();
        }

        if (dataList != null && dataList.size() > 0) {
            list.addAll(dataList);
        }
    }

    /**
     * Scratch strings holding the previous and current rows' date keys, overwritten on every bind
     * after position 0.
     */
    private String date = null;
    private String date2 = null;

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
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
            convertView = LayoutInflater.from(XddApp.context).inflate(R.layout.credits_details_item, parent, false);

            convertView.setTag(holder);
            holder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.relative_top_date);
            holder.tv_year = (TextView) convertView.findViewById(R.id.tv_year);
            holder.tv_month_and_day = (TextView) convertView.findViewById(R.id.tv_month_and_day);
            holder.tv_points_name = (TextView) convertView.findViewById(R.id.tv_points_name);
            holder.tv_point_dad = (TextView) convertView.findViewById(R.id.tv_points_point_detail_dad);
            holder.tv_point_mom = (TextView) convertView.findViewById(R.id.tv_points_point_detail_mom);
        } else {
            holder = (Holder) convertView.getTag();
        }

        CreditsDetailsData data = list.get(position);

        // The first row always shows the date area. If either date part is null, the texts are set
        // INVISIBLE, so they keep their space but show nothing.
        if (position == 0) {
            holder.relativeLayout.setVisibility(View.VISIBLE);

            if (data.year != null && data.monthAndDay != null) {

                holder.tv_year.setVisibility(View.VISIBLE);
                holder.tv_year.setText(data.getYear());
                holder.tv_month_and_day.setVisibility(View.VISIBLE);
                holder.tv_month_and_day.setText(data.getMonthAndDay());

            } else {
                holder.tv_year.setVisibility(View.INVISIBLE);
                holder.tv_month_and_day.setVisibility(View.INVISIBLE);
            }
        } else {
            // Each date key is the year string followed by the month-day string. When the current
            // row's key equals the previous row's, the whole date area is GONE, so consecutive
            // entries of one day sit under the first row's header.
            date = list.get(position - 1).getYear() + list.get(position - 1).getMonthAndDay();
            date2 = data.getYear() + data.getMonthAndDay();
            if (date2.equals(date)) {

                holder.relativeLayout.setVisibility(View.GONE);
                holder.tv_year.setVisibility(View.INVISIBLE);
                holder.tv_month_and_day.setVisibility(View.INVISIBLE);

            } else {
                holder.relativeLayout.setVisibility(View.VISIBLE);
                holder.tv_year.setVisibility(View.VISIBLE);
                holder.tv_year.setText(data.getYear());
                holder.tv_month_and_day.setVisibility(View.VISIBLE);
                holder.tv_month_and_day.setText(data.getMonthAndDay());
            }
        }
        // These three fields are filled on every row, whichever header branch ran. String.valueOf
        // turns the points into text, so setText does not treat them as resource ids.
        holder.tv_points_name.setText(data.pointsName);
        holder.tv_point_dad.setText(String.valueOf(data.dadPoint));
        holder.tv_point_mom.setText(String.valueOf(data.momPoint));
        return convertView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return super.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return super.isEnabled(position);
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount();
    }

    /**
     * An empty section array with the zero lookups below means a fast-scroll indexer finds nothing
     * to jump to.
     */
    @Override
    public Object[] getSections() {
        return new Object[0];
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }
}
