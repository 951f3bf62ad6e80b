/*
 * Shows visitors as rows of a user icon and a full name. loadVisitors replaces the held list, and
 * getView resolves each visitor's userId through UserDao. The icon loads through ImageLoader using
 * the user's icon and gender, while the name passes through EmotionManager before display.
 */
package com.brinotro.xdddev.jia.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.protocol.VisitorProtocol;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.ui.activity.VisitorActivity;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;

import java.util.ArrayList;
import java.util.List;

public class VisitorAdapter extends BaseAdapter {

	private List<VisitorProtocol.Visitor> mVisitors = new ArrayList<VisitorProtocol.Visitor>();

	private VisitorActivity mCtxActivity;

	public VisitorAdapter(VisitorActivity ctxActivity) {
		super();
		mCtxActivity = ctxActivity;
	}

	/**
	 * Replaces rather than appends, and null simply clears the list. It does not notify the list
	 * view, so callers call notifyDataSetChanged afterwards to redraw.
	 */
	public void loadVisitors(List<VisitorProtocol.Visitor> visitors) {

		mVisitors.clear();
		if (visitors != null) {
			mVisitors.addAll(visitors);
		}
	}

	@Override
	public int getCount() {
		return ((mVisitors != null) ? mVisitors.size() : 0);
	}

	/**
	 * Returns the final visitor, or null when the list is empty; the result is typed Object, so
	 * callers cast it to VisitorProtocol.Visitor.
	 */
	public Object getLastItem() {
		Object lastItem = (mVisitors != null && (mVisitors.size() > 0)) ? mVisitors
				.get(mVisitors.size() - 1) : null;
		return lastItem;
	}

	@Override
	public VisitorProtocol.Visitor getItem(int position) {
		// Positions that are negative or past the end yield null instead of throwing.
		return ((mVisitors != null && position < mVisitors.size() && position >= 0) ? mVisitors
				.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(XddApp.context).inflate(
					R.layout.visitor_list_item, null);
			holder = new Holder();
			holder.userIcn = (ImageView)convertView.findViewById(R.id.iv_user_item);
			holder.userName = (TextView)convertView.findViewById(R.id.item_user_name);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		VisitorProtocol.Visitor v = getItem(position);
		// When no visitor exists for the position, the recycled row is returned with its previous
		// content untouched.
		if (v != null){ 
			// When the visitor's user is not found locally, the row's icon and name are cleared.
			User visitedUser = UserDao.getUserByID(v.userId);
			if (visitedUser != null) {
				ImageLoader.loadUserIcon(holder.userIcn, mCtxActivity,visitedUser.icon, visitedUser.gender);
				EmotionManager.dealContent(holder.userName,
						visitedUser.getFullName());
			} else {
				holder.userIcn.setImageDrawable(null);
				holder.userName.setText("");
			}
		}
		return convertView;
	}
	private class Holder {
		ImageView userIcn;
		TextView userName;
	}
}
