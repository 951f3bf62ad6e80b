/*
 * Shows a popup list with one string per row and a single focused row drawn highlighted. Items
 * come in through setItems, which must run before setFocus or getItem because both read the
 * adapter. A tap on a row first notifies the registered listener, then moves the focus to that row
 * and closes the popup. A click on the content view itself also closes it.
 */
package com.brinotro.xdddev.jia.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.ui.BaseActivity;

public class MagicMenu extends TitleBarPopupWindow implements AdapterView.OnItemClickListener {

	private MenuAdapter mAdapter;
	
	private ListView list;
	
	private MenuItemOnClickListener menuItemOnClickListener;
	
	private int mFocusPosition = 0;
	
	public MagicMenu(BaseActivity ctxActivity, View anchor) {
		super(ctxActivity, anchor, LayoutInflater.from(ctxActivity).inflate(R.layout.magic_menu, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		View view = getContentView();
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		list = (ListView)view.findViewById(R.id.item_list);
        list.setOnItemClickListener(this);
	}
	
	/**
	 * The first call creates the adapter and attaches it to the list; later calls swap the array
	 * inside the same adapter. The default focus is stored as given, without the clamping that
	 * setFocus applies.
	 */
	public void setItems(String[] items, int defaultFocus) {
		if (mAdapter != null) {
			mFocusPosition = defaultFocus;
			mAdapter.setItems(items);
		} else {
			mAdapter = new MenuAdapter(items);
			mFocusPosition = defaultFocus;
			list.setAdapter(mAdapter);
		}
	}
	public void setItems(int stringArrayResId) {
		Context ctx = getContentView().getContext();
		setItems(ctx.getResources().getStringArray(stringArrayResId), 0);
	}
	/**
	 * Clamps the position into the item range: with 5 items, 9 becomes 4 and -2 becomes 0. With no
	 * items the focus becomes -1 and no row matches. Redraws the rows so the highlight moves.
	 */
	public void setFocus(int position) {
		if (position < 0) {
			mFocusPosition = 0;
		} else if (position >= mAdapter.getCount()) {
			mFocusPosition = mAdapter.getCount() - 1;
		} else {
			mFocusPosition = position;
		}
		mAdapter.notifyDataSetChanged();
	}
	public void setItemOnClickListener(MenuItemOnClickListener listener) {
		menuItemOnClickListener = listener;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The listener runs before setFocus, so getFocusedPosition still returns the previous row
		// during the callback.
		if (menuItemOnClickListener != null) {
			menuItemOnClickListener.onClick(this, getItem(position), position);
		}
		setFocus(position);
		close();
	}
	public String getItem(int position) {
		return mAdapter.getItem(position);
	}
	public int getFocusedPosition() {
		return mFocusPosition;
	}
	private class MenuAdapter extends BaseAdapter {

		private String[] items;
		
		public MenuAdapter(String[] items) {
			this.items = items;
		}
		public void setItems(String[] items) {
			this.items = items;
			notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public String getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			TextView text;
			if (view == null) {
				view = LayoutInflater.from(mCtxActivity).inflate(R.layout.magic_menu_item, null);
				text = (TextView)view.findViewById(R.id.magic_menu_item_text);
				view.setTag(text);
			} else {
				text = (TextView)view.getTag();
			}
			// Both branches set the background because a recycled row may still carry the
			// highlight from its previous position.
			if (mFocusPosition == position) {
				text.setBackgroundResource(R.drawable.magic_menu_bg_pressed);
			} else {
				text.setBackgroundColor(mCtxActivity.getResources().getColor(android.R.color.transparent));
			}
			text.setText(getItem(position));
			return view;
		}
		
	}

}
