/*
 * Spinner adapter listing Area rows from AreaDao. loadData with type 0 loads every area of that
 * type; any other type loads areas under the parent code pCode. loadData does not call
 * notifyDataSetChanged, so callers must refresh the view after loading. getView reuses rows
 * through a Holder kept in the view tag.
 */
package com.brinotro.xdddev.jia.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AreaDao;
import com.brinotro.xdddev.jia.entity.Area;

import java.util.ArrayList;
import java.util.List;

public class AreaAdapter extends BaseAdapter {

	/**
	 * Public and replaced wholesale by loadData, so outside references to the old list see it
	 * emptied.
	 */
	public List<Area> spinnerList = new ArrayList<Area>();

	public void loadData(String pCode, int type) {
		if (spinnerList != null) {
			// Clearing first empties the previous list object before the DAO result replaces the
			// field.
			spinnerList.clear();
		}
		if (type == 0) {
			spinnerList = AreaDao.getAreasBytype(type);
		} else {
			spinnerList = AreaDao.getAreasBypCode(pCode, type);
		}
	}

	@Override
	public int getCount() {
		return (spinnerList != null) ? spinnerList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// A position past the end yields null instead of throwing.
		return (spinnerList != null && position < getCount()) ? spinnerList.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so callers must identify areas by position or getItem.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = convertView;
		Holder holder = null;
		// A recycled row already carries its Holder, so inflation and findViewById happen only for
		// new rows.
		if (null == cell) {
			cell = LayoutInflater.from(XddApp.context).inflate(
					R.layout.setting_profile_spinner_item, parent, false);
			holder = new Holder();
			holder.content = (TextView) cell.findViewById(R.id.tv_profile_spinner_area);
			cell.setTag(holder);
		} else {
			holder = (Holder) cell.getTag();
		}
		// An out-of-range position shows an empty label instead of a stale name left in a recycled
		// row.
		if (position >= 0 && position < spinnerList.size()) {
			Area area = spinnerList.get(position);
			holder.content.setText(area.name);
		}else {
			holder.content.setText("");
		}
		return cell;
	}

	private static class Holder {
		public TextView content;
	}

}
