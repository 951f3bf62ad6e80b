/*
 * Supplies the bottom menu dialog's list with one TextView row per item. setItems swaps in a copy
 * of the items and tells the list to refresh. getView either reuses a recycled TextView or builds
 * and styles a new one, then sets the item's text.
 */
package com.brinotro.xdddev.jia.ui.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the bottom menu dialog: one centred line of text per item.
 */
public class DialogListAdapter extends BaseAdapter {

	private Context mContext;
	private List<CharSequence> mItems = new ArrayList<CharSequence>();

	public DialogListAdapter(Context context) {
		mContext = context;
	}

	public void setItems(List<CharSequence> items) {
		// A copy is kept, so later changes to the caller's list do not reach the adapter without a
		// notify. A null list becomes an empty one, so getCount returns 0 rather than failing.
		mItems = items != null ? new ArrayList<CharSequence>(items) : new ArrayList<CharSequence>();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public CharSequence getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView text;
		if (convertView instanceof TextView) {
			text = (TextView) convertView;
		} else {
			// Row height is 48 dp in pixels, for example 96 px at density 2. Styling is applied
			// only to new rows, because a recycled row already carries it.
			float density = mContext.getResources().getDisplayMetrics().density;
			text = new TextView(mContext);
			text.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					(int) (48 * density)));
			text.setGravity(Gravity.CENTER);
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			text.setTextColor(0xFF212121);
			text.setSingleLine(true);
		}
		text.setText(getItem(position));
		return text;
	}
}
