/*
 * Collects menu items in a list and shows their titles in a dialog at the bottom of the screen; a
 * tap hands the matching item back to a registered listener. Callers fill the menu through
 * getMenu(), set a listener, then call show(). Each call to show builds a fresh dialog, and it
 * does nothing while the menu is empty.
 */
package com.brinotro.xdddev.jia.ui.widget;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.Gravity;
import android.view.Window;

import com.brinotro.xdddev.jia.R;

import java.util.ArrayList;
import java.util.List;

public class PopupMenuDialog {
	
	private DialogMenu dialogMenu = new DialogMenu();
	public class DialogMenu {
		private List<MenuItem> mItems;

		public DialogMenu() {
			mItems = new ArrayList<MenuItem>();
		}

		public void add(MenuItem menuItem) {
			mItems.add(menuItem);
		}
		/**
		 * The title resource is resolved through the outer instance's context at the moment the
		 * item is added.
		 */
		public void add(int groupId, int id, int order, int titleRes) {
			mItems.add(new MenuItem(groupId, id, order, mCtx.getString(titleRes)));
		}
		public void add(int groupId, int id, int order, CharSequence title) {
			mItems.add(new MenuItem(groupId, id, order, title));
		}
		public void clear() {mItems.clear();}
		/**
		 * Positions outside the list yield null instead of throwing.
		 */
		public MenuItem getMenuItem(int position) {
			return (position >= 0 && position < mItems.size()) ? mItems.get(position) : null;
		}
		
		public int size() {
			return mItems == null ? 0 : mItems.size();
		}
	}
	
	private OnMenuItemClickListener mListener;
	
	private Context mCtx;
	
	private DialogListAdapter mAdapter;
	
	public PopupMenuDialog(Context ctx) {
		this.mCtx = ctx;
		mAdapter = new DialogListAdapter(mCtx);
	}
	
	public DialogMenu getMenu() {
		return dialogMenu;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void show() {
		if (this.dialogMenu.size() > 0) {
			List<CharSequence> strings = new ArrayList<CharSequence>();
			// Titles are gathered in insertion order, so the index the dialog reports matches the
			// item's position in mItems; the order argument stored in each item plays no part
			// here.
			for (MenuItem item : dialogMenu.mItems) {
				strings.add(item.mTitle);
			}
			mAdapter.setItems(strings);
			AlertDialog mDialog = new AlertDialog.Builder(mCtx, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
					.setTitle("更多操作")
					.setAdapter(mAdapter, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The listener's boolean result is not read.
							if (mListener != null) {
								mListener.onMenuItemClick(dialogMenu.getMenuItem(which));
							}
						}
						
					})
		             .create();
			mDialog.setIcon(R.drawable.ic_splash_logo);
			Window dialogWindow = mDialog.getWindow(); 
			// The window is pinned to the bottom of the screen with its own background and
			// animation style.
			dialogWindow.setGravity(Gravity.BOTTOM); 
			dialogWindow.setBackgroundDrawableResource(R.drawable.dialog_bg); 
			dialogWindow.setWindowAnimations(R.style.bbdialogStyle); 
			mDialog.show();
		}
	}
	
	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mListener = listener;
	}
	
	public interface OnMenuItemClickListener {
        public boolean onMenuItemClick(MenuItem item);
    }
	
	public static class MenuItem {
		private int mId;
		private CharSequence mTitle;
		private int mGroupId;
		private int mPosition;

		public MenuItem(int groupId, int id, int order, CharSequence title) {
			mId = id;
			mTitle = title;
			mGroupId = groupId;
			mPosition = order;
		}
		public int getItemId() {return mId;}
	}

}
