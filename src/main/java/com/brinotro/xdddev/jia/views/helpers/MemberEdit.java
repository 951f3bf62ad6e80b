/*
 * Lays out a chat's member avatars as a grid inside a relative layout, followed by add and remove
 * buttons that depend on the edit type. The public populate call stores the member list and
 * decides how many leading rows to hide behind a "more" bar. The private populate call redraws
 * from the stored list and the current skip count. The more bar, the remove toggle and
 * hideDeleteView all rerun that private call. Each tile is placed relative to a neighbouring tile
 * by view id.
 */
package com.brinotro.xdddev.jia.views.helpers;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.entity.Account;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.activity.ChatSettingActivity;
import com.brinotro.xdddev.jia.ui.activity.UserProfileActivity;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;
import com.brinotro.xdddev.jia.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class MemberEdit {
	private Context context;

	/**
	 * The grid starts collapsed behind the more bar only when it has more rows than this.
	 */
	private static final int MORE_ROW_INIT = 4;

	/**
	 * Number of rows left visible when the grid collapses, and also the number of rows revealed by
	 * each tap on the more bar.
	 */
	private static final int MORE_ROW_INTERVAL = 4;

	/**
	 * 不显示编辑按钮
	 */
	public static final int TYPE_EDIT_NONE = 1;

	/**
	 * 显示添加按钮
	 */
	public static final int TYPE_EDIT_ADD = 2;
	
	/**
	 * 显示添加和删除按钮
	 */
	public static final int TYPE_EDIT_ALL = 3;

	private BaseActivity mActivity;

	private ViewGroup mViewGroup;

	/**
	 * Read once at construction; its userid decides which member gets no delete badge.
	 */
	private Account account = AccountDao.getCurrent();

	/**
	 * When true, member tiles show delete badges and the edit buttons turn invisible.
	 */
	private boolean mIsDelMode = false;

	private List<User> mMembers = new ArrayList<User>();

	private int mEditType;

	/** 跳过的行数 */
	private int mSkipPage = 0;

	/**
	 * Height of the more bar in dp. Tiles in the first shown row get this minus 10 dp as top
	 * margin so they clear the bar.
	 */
	private int mMoreHeight = 35;

	private boolean expendSupport = true;

	/**
	 * mActivity must be a ChatSettingActivity, because the add, remove and delete clicks cast it.
	 * viewGroup must be a RelativeLayout for the layout-param casts.
	 */
	public MemberEdit(Context context, BaseActivity activity, ViewGroup viewGroup, int editType) {
		this.context = context;
		this.mActivity = activity;
		this.mViewGroup = viewGroup;
		this.mEditType = editType;
	}

	public void setEditType(int type) {
		mEditType = type;
	}

	/**
	 * Redraws only when leaving delete mode, so a call outside delete mode does nothing.
	 */
	public void hideDeleteView() {
		if (mIsDelMode) {
			mIsDelMode = false;
			populateMembersView();
		}
	}

	/**
	 * Inflates one member tile, loads its avatar and wires the profile and delete clicks. iconPos
	 * is the member's index in mMembers and also fixes the tile's view id.
	 */
	private void addMemberIcon(ViewGroup container, User user, int iconPos, int rawCounts) {
		View view = mActivity.getLayoutInflater().inflate(R.layout.chat_setting_member_item, null);
		ImageView iv_userIcon = (ImageView) view.findViewById(R.id.iv_user);
		iv_userIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
		ImageLoader.loadUserIcon(iv_userIcon, mActivity, user);
		if (user != null) {
			iv_userIcon.setOnClickListener(new UserIconOnClickListener(user.id));
			TextView tv_userName = (TextView) view.findViewById(R.id.tv_user_name);
			ImageView iv_owner = (ImageView) view.findViewById(R.id.iv_owner);
			// The owner marker goes on the last member in the list, and only when there are at
			// least two members and editing is enabled.
			if ((iconPos == mMembers.size() - 1 && mMembers.size() > 1) && mEditType != TYPE_EDIT_NONE) {
				iv_owner.setVisibility(View.VISIBLE);
			} else {
				iv_owner.setVisibility(View.GONE);
			}
			EmotionManager.dealContent(tv_userName, user.getFullName());
		}
		ImageView iv_delete = (ImageView) view.findViewById(R.id.iv_user_delete);
		// The current account's own tile never gets a delete badge.
		if (mIsDelMode && !user.id.equals(account.userid)) {
			iv_delete.setVisibility(View.VISIBLE);
			iv_delete.setOnClickListener(new delOnClickListener(user.id));
		} else {
			iv_delete.setOnClickListener(null);
			iv_delete.setVisibility(View.GONE);
		}
		// The remove label takes the same visibility as the delete badge.
		view.findViewById(R.id.member_remove_label).setVisibility(iv_delete.getVisibility());

		// Adding the view before reading its params lets the container supply params of its own
		// type, which the cast in setMemberIconLayoutParams relies on.
		container.addView(view);

		setMemberIconLayoutParams(view, iconPos, rawCounts);

	}

	/**
	 * Adds either the add button (add true) or the remove toggle at grid slot iconPos, placed the
	 * same way as a member tile.
	 */
	private void addEditBtn(ViewGroup container, boolean add, int iconPos, int rawCounts) {
		View view = mActivity.getLayoutInflater().inflate(R.layout.chat_setting_btn_item, null);
		ImageView btn = (ImageView) view.findViewById(R.id.ibtn_edit_item);
		if (add) {
			btn.setImageResource(R.drawable.chat_setting_add_btn_selector);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mIsDelMode = false;
					// At exactly 100 members, a tip toast is shown instead of opening the member
					// picker.
					if (mMembers.size() == 100) {
						Toast.makeText(mActivity,
								mActivity.getString(R.string.chat_with_more_members_tip),
								Toast.LENGTH_LONG).show();
					} else {
						((ChatSettingActivity) mActivity).startChatWithActivity();
					}

				}
			});
		} else {
			btn.setImageResource(R.drawable.chat_setting_min_btn_selector);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((ChatSettingActivity) mActivity).hideSoftKeypad();
					((ChatSettingActivity) mActivity).mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							// Runs 50 ms after the keypad is hidden; it toggles delete mode and
							// redraws with the current skip count.
							mIsDelMode = !mIsDelMode;
							populateMembersView();
						}
					}, 50);
				}
			});

		}

		// INVISIBLE keeps the button's slot in the grid while delete mode is on.
		if (mIsDelMode) {
			btn.setVisibility(View.INVISIBLE);
		} else {
			btn.setVisibility(View.VISIBLE);
		}
		container.addView(view);

		setMemberIconLayoutParams(view, iconPos, rawCounts);
	}

	/**
	 * Each view's id is iconPos + 1, so the previous slot has id iconPos and the slot one row up
	 * has id iconPos + 1 - rowCounts. Example with 4 per row: slot 5 gets id 6 and sits right of
	 * id 5 (slot 4); slot 8 sits below id 5 (slot 4).
	 */
	private void setMemberIconLayoutParams(View view, int iconPos, int rowCounts) {
		view.setId(iconPos + 1);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
		if (iconPos % rowCounts == 0) {
			// The first shown row anchors to the parent's top. When rows are skipped, it also
			// takes a top margin so it sits under the more bar.
			if (expendSupport && iconPos == mSkipPage * rowCounts) {
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				if(mSkipPage > 0) {
					layoutParams.topMargin = ViewUtils.dipToPx(context, mMoreHeight - 10);
				}
			}  else if (iconPos == 0) {
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			} else {
				int aboveId = iconPos + 1 - rowCounts;
				layoutParams.addRule(RelativeLayout.BELOW, aboveId);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			}
		} else {
			// Id iconPos belongs to the previous slot, so the tile lines up to its right on the
			// same row.
			layoutParams.addRule(RelativeLayout.ALIGN_TOP, iconPos);
			layoutParams.addRule(RelativeLayout.RIGHT_OF, iconPos);
		}
		layoutParams.leftMargin = ViewUtils.dipToPx(context, 3);
		layoutParams.rightMargin = ViewUtils.dipToPx(context, 3);
		view.setLayoutParams(layoutParams);
	}

	/**
	 * Adds the full-width more bar with id 0, which no tile can take because tile ids start at 1.
	 * A tap reveals up to MORE_ROW_INTERVAL hidden rows and redraws: a skip of 6 becomes 2, and a
	 * skip of 3 becomes 0.
	 */
	private void addMoreBtn(ViewGroup container, int with) {
		View view = mActivity.getLayoutInflater().inflate(R.layout.chat_setting_more_item, null);
		view.setId(0);
		container.addView(view);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
		layoutParams.leftMargin = ViewUtils.dipToPx(context, 3);
		layoutParams.rightMargin = ViewUtils.dipToPx(context, 3);
		layoutParams.width = with;
		layoutParams.height = ViewUtils.dipToPx(context, mMoreHeight);
		view.setLayoutParams(layoutParams);
		Button moreBtn = (Button) view.findViewById(R.id.btn_member_more);
		moreBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mSkipPage > 0) {
					if (mSkipPage < MORE_ROW_INTERVAL) {
						mSkipPage = 0;
					} else {
						mSkipPage = mSkipPage - MORE_ROW_INTERVAL;
					}
					populateMembersView();
				}
			}
		});
	}

	/**
	 * Copies the given list into mMembers and rebuilds the grid from scratch. A null or empty list
	 * leaves the current views untouched.
	 */
	public void populateMembersView(List<User> members) {
		if (mMembers == null) {
			return;
		}

		if (members == null || members.size() == 0) {
			return;
		}
		mMembers.clear();
		mMembers.addAll(members);

		int padTop = mViewGroup.getPaddingTop();
		int padBottom = mViewGroup.getPaddingBottom();
		int padLeft = mViewGroup.getPaddingLeft();
		int padPight = mViewGroup.getPaddingRight();
		// Usable width is the display width minus 20 dp and minus the container's side padding.
		int width = ViewUtils.getDisplayWidth(context) - ViewUtils.dipToPx(context, 20) - padLeft
				- padPight;
		int iconWidth = ViewUtils.dipToPx(context, 68);

		// Example: a width of 1000 px with 204 px per tile gives 4 tiles per row and 184 px left
		// over. That remainder becomes 92 px of extra padding on each side, so the grid is
		// centred.
		int rowCount = width / iconWidth;
		int paddings = width % iconWidth;
		mViewGroup.setPadding(paddings / 2 + padLeft, padTop, paddings / 2 + padPight, padBottom);
		mViewGroup.removeAllViews();

		int iconCount = 0;
		if (expendSupport) {
			// Ceiling division. Example: 25 members at 4 per row gives 7 rows; since 7 > 4, the
			// first 3 rows are skipped and members 12 to 24 are shown.
			int rowNum = (mMembers.size() + rowCount - 1) / rowCount;
			if (rowNum > MORE_ROW_INIT) {
				mSkipPage = rowNum - MORE_ROW_INTERVAL;
				addMoreBtn(mViewGroup, width);
			} else {
				mSkipPage = 0;
			}
			int index = 0;
			for (index = mSkipPage * rowCount; index < mMembers.size(); index++) {
				addMemberIcon(mViewGroup, mMembers.get(index), index, rowCount);
			}
			// iconCount ends at mMembers.size(), so the edit buttons take the slots right after
			// the last member.
			iconCount = index;
		} else {
			for (User user : members) {
				addMemberIcon(mViewGroup, user, iconCount, rowCount);
				iconCount++;
			}
		}
		
		// The remove toggle is added only when there is more than one member, and goes one slot
		// after the add button.
		if (mEditType == TYPE_EDIT_ALL) {
			addEditBtn(mViewGroup, true, iconCount, rowCount);
			if (members.size() > 1) {
				iconCount++;
				addEditBtn(mViewGroup, false, iconCount, rowCount);
			}
		} else if (mEditType == TYPE_EDIT_ADD) {
			addEditBtn(mViewGroup, true, iconCount, rowCount);
		}

	}

	/**
	 * Redraws from the stored mMembers while keeping the current mSkipPage, so state set by the
	 * more bar or the delete toggle survives. The more bar appears only while rows are still
	 * skipped.
	 */
	private void populateMembersView() {
		int padTop = mViewGroup.getPaddingTop();
		int padBottom = mViewGroup.getPaddingBottom();
		int padLeft = mViewGroup.getPaddingLeft();
		int padPight = mViewGroup.getPaddingRight();
		int width = ViewUtils.getDisplayWidth(context) - ViewUtils.dipToPx(context, 20) - padLeft
				- padPight;
		int iconWidth = ViewUtils.dipToPx(context, 68);

		int rowCount = width / iconWidth;
		int paddings = width % iconWidth;
		mViewGroup.setPadding(paddings / 2 + padLeft, padTop, paddings / 2 + padPight, padBottom);
		mViewGroup.removeAllViews();
		int iconCount = 0;
		if (expendSupport) {
			if (mSkipPage > 0) {
				addMoreBtn(mViewGroup, width);
			}

			int index = 0;
			for (index = mSkipPage * rowCount; index < mMembers.size(); index++) {
				addMemberIcon(mViewGroup, mMembers.get(index), index, rowCount);
			}
			iconCount = index;
		} else {
			for (User user : mMembers) {
				addMemberIcon(mViewGroup, user, iconCount, rowCount);
				iconCount++;
			}
		}
		
		if (mEditType == TYPE_EDIT_ALL) {
			addEditBtn(mViewGroup, true, iconCount, rowCount);
			if (mMembers.size() > 1) {
				iconCount++;
				addEditBtn(mViewGroup, false, iconCount, rowCount);
			}
		} else if (mEditType == TYPE_EDIT_ADD) {
			addEditBtn(mViewGroup, true, iconCount, rowCount);
		}
	}

	/**
	 * Asks the activity to remove the member whose id was captured when the badge was drawn.
	 */
	private class delOnClickListener implements View.OnClickListener {

		private String mUserId;

		public delOnClickListener(String userId) {
			this.mUserId = userId;
		}

		@Override
		public void onClick(View v) {
			((ChatSettingActivity) mActivity).deleteChatMember(mUserId);
		}
	}

	private class UserIconOnClickListener implements View.OnClickListener {

		private String userId;

		public UserIconOnClickListener(String userId) {
			this.userId = userId;
		}

		@Override
		public void onClick(View v) {
			if (null != userId) {
				Intent intent = new Intent(mActivity, UserProfileActivity.class);
				intent.putExtra("com.brinotro.xdddev.jia.String", userId);
				// The boolean extra is true only when the chat has a single member.
				if (mMembers.size() == 1) {
					intent.putExtra("com.brinotro.xdd.yuan.chat", true);
				} else {
					intent.putExtra("com.brinotro.xdd.yuan.chat", false);
				}
				mActivity.startActivityWithTitle(intent, mActivity.curTitle, mActivity.curTitlePicId);
			}
		}
	}

}
