/*
 * Lists publishing audiences as checkable rows and tracks the selected ids. Class and friends
 * share group 0 while private is alone in group 1, and a selection may only combine ids from one
 * group. setSelected toggles a row, enforces that rule and tells PublishRangeActivity whether the
 * finish button should be enabled. getSelectedId hands out the adapter's own list, not a copy.
 */
package com.brinotro.xdddev.jia.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.ui.activity.PublishRangeActivity;

import java.util.ArrayList;
import java.util.List;

public class RangeAdapter extends BaseAdapter {
	
	public static final String ITEM_ID_CLASS = "item_id_class";
	public static final String ITEM_ID_FRIENDS = "item_id_friends";
	public static final String ITEM_ID_PRIVATE = "item_id_private";
	
	/**
	 * Created once when the class loads, from the application context.
	 */
	private static LayoutInflater mLayoutInflater = LayoutInflater
			.from(XddApp.context);
	private List<RangeItem> rangeList = new ArrayList<RangeItem>();
	private int selectedGroup = -1;
	private ArrayList<String> mSelectedIds = new ArrayList<String>();
	private PublishRangeActivity activity;
	
	public RangeAdapter(final PublishRangeActivity activity, final List<String> selectedIds) {
		this.activity = activity;
		// The initial ids must be copied in before setRangeList runs, because addItem reads them
		// to set selectedGroup.
		mSelectedIds.clear();
		if (selectedIds != null) {
			mSelectedIds.addAll(selectedIds);
		}
		setRangeList();
		activity.setFinishButtonEnabled(selectedIds != null && selectedIds.size() > 0);
	}
	
	private void setRangeList() {
		Profile profile = ProfileDao.getCurrent();
		// The class row appears only when a profile exists and sharing to class is not disabled
		// for it.
		if (profile != null && !profile.shareToClassDisabled) {
			this.addItem(ITEM_ID_CLASS, activity.getString(R.string.publish_range_class), 0);
		}
		this.addItem(ITEM_ID_FRIENDS, activity.getString(R.string.publish_range_friend), 0);
		this.addItem(ITEM_ID_PRIVATE, activity.getString(R.string.publish_range_private), 1);
	}
	
	/**
	 * Mirrors the group-0 rows setRangeList adds, so the default selection is every shared
	 * audience the profile allows.
	 */
	public static ArrayList<String> getDefaultRangeIds() {
		ArrayList<String> result = new ArrayList<String>();
		Profile profile = ProfileDao.getCurrent();
		if (profile != null && !profile.shareToClassDisabled) {
			result.add(ITEM_ID_CLASS);
		}
		result.add(ITEM_ID_FRIENDS);
		return result;
	}
	
	private void addItem(String id, String displayName, int group) {
		
		RangeItem userItem = new RangeItem();
		userItem.id = id;
		userItem.name = displayName;
		userItem.group = group;
		rangeList.add(userItem);
		if (mSelectedIds.contains(id)) {
			selectedGroup = group;
		}
	}

	@Override
	public int getCount() {
		return rangeList.size();
	}

	@Override
	public RangeItem getItem(int position) {
		return rangeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Holder holder;

		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.select_range_item,
					null);
			holder = new Holder();
			holder.name = (TextView) convertView.findViewById(R.id.item_name);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_check_button); 
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		RangeItem item = rangeList.get(position);
		if (item != null) {
			holder.name.setText(item.name);
			holder.checkBox.setChecked( ( mSelectedIds != null ) && mSelectedIds.contains(item.id) );
		}

		return convertView;

	}
	
	private class Holder {

		private TextView name;
		private CheckBox checkBox;
	}
	
	/**
	 * A tap on a row from another group clears the selection first. Example: with class and
	 * friends selected in group 0, tapping private leaves only private selected and sets the group
	 * to 1; tapping private again empties the list and resets the group to -1.
	 */
	public void setSelected(final int position) {
		RangeItem item = this.getItem(position);
		if (null != item) {
			if (item.group != selectedGroup) {
				mSelectedIds.clear();
			}
			if (mSelectedIds.contains(item.id)) {
				mSelectedIds.remove(item.id);
				if (mSelectedIds.size() <= 0) {
					selectedGroup = -1;
				}
			}
			else {
				mSelectedIds.add(item.id);
				selectedGroup = item.group;
			}
			notifyDataSetChanged();
			activity.setFinishButtonEnabled(mSelectedIds != null && mSelectedIds.size() > 0);
		}
	}
	
	public ArrayList<String> getSelectedId() {
		return mSelectedIds;
	}
	
	private class RangeItem {
		public String id;
		public String name;
		public int group;
	}
}
