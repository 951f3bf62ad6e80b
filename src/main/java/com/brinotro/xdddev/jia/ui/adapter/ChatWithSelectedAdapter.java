/*
 * Keeps the list of users picked for a chat and shows each as an avatar, always ending in one
 * placeholder item drawn with a default image. loadData and clear rebuild the list with the
 * placeholder last. Both addData methods insert new users just before the placeholder and skip any
 * userId already present. The remove methods never reach the last slot, so the placeholder stays
 * in place.
 */
package com.brinotro.xdddev.jia.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ChatWithSelectedAdapter extends BaseAdapter {
	private BaseActivity mActivity;
	/**
	 * Holds real entries (isTemp false) followed by the single isTemp placeholder, which
	 * getAllUserData and the remove methods expect to be the last element.
	 */
	private List<SelectedData> mSelectedDataList = new ArrayList<SelectedData>();

	public ChatWithSelectedAdapter(BaseActivity activity) {
		mActivity = activity;
	}

	/**
	 * Replaces the whole list; a null or empty list of users still leaves the placeholder, giving
	 * a list of one.
	 */
	public void loadData(List<User> users) {
		mSelectedDataList.clear();
		if (users != null && users.size() > 0) {
			for (int i = 0; i < users.size(); i++) {
				User user = users.get(i);
				SelectedData sData = new SelectedData();
				sData.isTemp = false;
				sData.userIconUrl = user.icon;
				sData.userId = user.id;
				sData.gender = user.gender;
				mSelectedDataList.add(sData);
			}
		}
		// The placeholder is appended after the loop so it ends up last: users [u1, u2] give [u1,
		// u2, placeholder].
		SelectedData sData = new SelectedData();
		sData.isTemp = true;
		mSelectedDataList.add(sData);
	}

	/**
	 * 在最后的“+”号之前加入一个
	 * 
	 * @param withData
	 */
	public void addData(ChatWithAdapter.ChatWithData withData) {
		if (withData != null) {
			// If nothing has been loaded yet, the placeholder is created first so the insert below
			// has a slot to go before.
			if (mSelectedDataList.size() == 0) {
				SelectedData sData = new SelectedData();
				sData.isTemp = true;
				mSelectedDataList.add(sData);
			}
			boolean needAddFlag = true;
			SelectedData tmpData ;
			// Dedup by userId over real entries only; the placeholder is skipped because its
			// userId is null.
			for (int index = 0; index < mSelectedDataList.size(); index++) {
				tmpData = mSelectedDataList.get(index);
				if (!tmpData.isTemp && tmpData.userId.equals(withData.userId)) {
					needAddFlag = false;
					break;
				}
			}
			if (needAddFlag) {
				SelectedData newData = new SelectedData();
				newData.isTemp = false;
				newData.userIconUrl = withData.userIcnUrl;
				newData.userId = withData.userId;
				newData.gender = withData.userGender;
				// Inserting at size - 1 keeps the placeholder last: [u1, placeholder] plus u2
				// gives [u1, u2, placeholder].
				mSelectedDataList.add(mSelectedDataList.size() - 1, newData);
			}
		}
	}
	/**
	 * Same flow as the ChatWithData overload, taking icon, id and gender from a User.
	 */
	public void addData(User user) {
		if (user != null) {
			if (mSelectedDataList.size() == 0) {
				SelectedData sData = new SelectedData();
				sData.isTemp = true;
				mSelectedDataList.add(sData);
			}
			boolean needAddFlag = true;
			SelectedData tmpData ;
			for (int index = 0; index < mSelectedDataList.size(); index++) {
				tmpData = mSelectedDataList.get(index);
				if (!tmpData.isTemp && tmpData.userId.equals(user.id)) {
					needAddFlag = false;
					break;
				}
			}
			if (needAddFlag) {
				SelectedData newData = new SelectedData();
				newData.isTemp = false;
				newData.userIconUrl = user.icon;
				newData.userId = user.id;
				newData.gender = user.gender;
				mSelectedDataList.add(mSelectedDataList.size() - 1, newData);
			}
		}
	}

	public void removeDataByUserId(String userId) {
		if (userId != null) {
			SelectedData sData ;
			// The bound size - 1 leaves out the placeholder, and only the first matching entry is
			// removed.
			for (int pos = 0; pos < mSelectedDataList.size() - 1; pos++) {

				sData = mSelectedDataList.get(pos);
				if (userId.equals(sData.userId)) {
					mSelectedDataList.remove(pos);
					break;
				}
			}
		}
	}

	/**
	 * @param pos
	 *            从0开始
	 */
	public void removeDataByPosition(int pos) {
		// Accepts only real positions, 0 to size - 2, so the placeholder in the last slot cannot
		// be removed.
		if (pos >= 0 && pos < mSelectedDataList.size() - 1) {
			mSelectedDataList.remove(pos);
		}
	}

	/**
	 * 清空
	 */
	public void clear() {
		mSelectedDataList.clear();
		SelectedData sData = new SelectedData();
		sData.isTemp = true;
		mSelectedDataList.add(sData);
	}

	public List<SelectedData> getAllData() {
		// Returns the live list, placeholder included, so changes through it also change what the
		// adapter shows.
		return mSelectedDataList;
	}

	public List<SelectedData> getAllUserData() {
		// Works on a copy and drops its last element, the placeholder, leaving only the chosen
		// users.
		List<SelectedData> sDatas = new ArrayList<ChatWithSelectedAdapter.SelectedData>(mSelectedDataList);
		if (sDatas != null && sDatas.size() >= 1) {
			sDatas.remove(sDatas.size() - 1);
		}
		return sDatas;
	}

	@Override
	public int getCount() {
		return mSelectedDataList.size();
	}

	@Override
	public Object getItem(int position) {
		if (position >= 0 && position < mSelectedDataList.size()) {
			return mSelectedDataList.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.chat_with_item_selected, null);
			holder.iv_user = (ImageView) convertView.findViewById(R.id.iv_selected_user);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		SelectedData sData = mSelectedDataList.get(position);
		// Real entries load the user's icon by URL and gender; the placeholder gets the fixed
		// empty-avatar drawable.
		if (sData.isTemp == false) {
			ImageLoader.loadUserIcon(holder.iv_user, mActivity, sData.userIconUrl, sData.gender);
		} else {
			holder.iv_user.setImageResource(R.drawable.chat_with_none_avatar);
		}
		return convertView;
	}

	private static class Holder {
		private ImageView iv_user;
	}

	public static class SelectedData {
		public String userIconUrl;
		public String userId;
		private int gender;
		public boolean isTemp;
	}

}
