/*
 * Click handler for user icons that chooses where to go from the clicked user id, the current
 * profile and the stored user record. The destination is the secretary chat, the user's profile
 * page or the subclass's onClickDefault. The secretary flag chosen at construction switches
 * between two sets of rules. The static onClickAction gives callers without an instance a similar
 * routing: the profile page for oneself and type-1 users, the timeline page for others. Every
 * launch goes through startActivityWithTitle with the activity's current title and title picture.
 */
package com.brinotro.xdddev.jia.views;

import android.content.Intent;
import android.view.View;

import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.activity.ChatEntryActivity;
import com.brinotro.xdddev.jia.ui.activity.UserProfileActivity;
import com.brinotro.xdddev.jia.ui.activity.UserTimelineActivity;

public abstract class IconClickListener implements View.OnClickListener {
	public BaseActivity activity;
	private String userId;
	/**
	 * Defaults to false, so the two-argument constructor uses the non-secretary rules.
	 */
	private boolean isSecretary=false;
	
	public IconClickListener(BaseActivity activity, String userId) {
		this.activity = activity;
		this.userId = userId;
	}

	public IconClickListener(BaseActivity activity, String userId, boolean isSecretary) {
		this.activity = activity;
		this.userId = userId;
		this.isSecretary = isSecretary;
	}

	@Override
	public void onClick(View v) {
		Profile profile = ProfileDao.getCurrent();
		if(isSecretary){
			//点击的是小秘书头像
			if(userId!=null&&userId.length()>0&&userId.equals(AccountDao.secretaryId)){
				startChatEntryActivity(userId);
			}else{
			//点击的是好友（自己）头像
				if(profile != null && userId != null) {
					// A tap on one's own icon goes to onClickDefault. Other users open the profile
					// page. Nothing happens when no profile is loaded or the id is null.
					if (userId.equals(profile.id)) {
						onClickDefault(v, userId);
					} else {
						startUserActivity(userId);
					}
				}
			}
		}else{
		
			// In this mode a null or empty id does nothing.
			if (userId != null && userId.length() > 0) {
				User user = UserDao.getUserByID(userId);
				// Type-1 users open the profile page, unless the id is the current user's own,
				// which goes to onClickDefault.
				if (user != null && (user.type == 1)) {
					if (profile != null && userId.equals(profile.id)) {
						onClickDefault(v, userId);
					} else {
						startUserActivity(userId);
					}
					
				} else if (user != null && (user.type == 2) && user.orgType == 3) {
		            // Type-2 users with orgType 3 always go to onClickDefault, whether or not a
		            // profile is loaded.
		            onClickDefault(v, userId);
				} else if (user != null && profile != null && user.type == 2 && user.id != null
						&& user.id.equals(profile.clsUserId)) {
					//自己的班级
					onClickDefault(v, userId);
				} else if (user == null || profile == null || user.type != 2 || user.id == null) {
					// Catch-all for a missing user or profile, a user whose type is not 2, or a
					// null user id. A type-2 user with a non-null id, an orgType other than 3 and
					// an id that differs from the profile's clsUserId matches no branch, so the
					// click does nothing.
					onClickDefault(v, userId);
				}
			}
		}
	}
	
	/**
	 * 启动用户时间线页面
	 */
	private static void onDefaultClick(BaseActivity con,String userId) {
		Intent it = new Intent(con, UserTimelineActivity.class);
		// The timeline page receives the id under the same extra key that the profile page uses.
		it.putExtra("com.brinotro.xdddev.jia.String", userId);

		con.startActivityWithTitle(it, con.curTitle, con.curTitlePicId);
	}
	/**
	 * 启动个人主页或用户时间线页面
	 */
	public static void onClickAction(BaseActivity con,String userId) {
		//点击的是小秘书，进入小秘书聊天界面
		if(userId!=null&&userId.length()>0&&userId.equals(AccountDao.secretaryId)){
			Intent intent = new Intent(con, ChatEntryActivity.class);
			// The single flag and the user id extras select a one-to-one chat with this user.
			intent.putExtra("com.brinotro.xdd.chat_entry_activity.single_flag", true);
			intent.putExtra("com.brinotro.xdd.chat_entry_activity.single_user_id", userId);
			con.startActivityWithTitle(intent, con.curTitle, con.curTitlePicId);
		}else{
			//所点的头像是登录者自己或属于好友类别时进入个人主页，否则进入时间线页面
			Profile pf = ProfileDao.getCurrent();
			// The user's own id opens the profile page directly, without looking up the user
			// record.
			if (pf.id.equals(userId)) {
			    Intent intent = new Intent(con,UserProfileActivity.class);
			    intent.putExtra("com.brinotro.xdddev.jia.String", userId);
			    con.startActivityWithTitle(intent, con.curTitle, con.curTitlePicId);
			}else{
			    //对方类别为好友
			    User user=UserDao.getUserByID(userId);
			    if(user!=null&&(user.type==1)){
                     Intent intent=new Intent(con,UserProfileActivity.class);
                     intent.putExtra("com.brinotro.xdddev.jia.String", userId);
                     con.startActivityWithTitle(intent, con.curTitle, con.curTitlePicId);
			    }else{
	                 onDefaultClick(con,userId);
			    }
			}
		}
	}
	
	private void startUserActivity(String userId) {
		Intent intent = new Intent(activity,UserProfileActivity.class);
		intent.putExtra("com.brinotro.xdddev.jia.String", userId);
		activity.startActivityWithTitle(intent, activity.curTitle, activity.curTitlePicId);
	}
	
	private void startChatEntryActivity(String userId){
		 Intent intent = new Intent(activity,ChatEntryActivity.class);
		 intent.putExtra("com.brinotro.xdd.chat_entry_activity.single_flag", true);
		 intent.putExtra("com.brinotro.xdd.chat_entry_activity.single_user_id", userId);
		 activity.startActivityWithTitle(intent, activity.curTitle, activity.curTitlePicId);
	}
	/**
	 * 默认点击处理，由子类实现。
	 * @param v
	 * @param userId
	 */
	public abstract void onClickDefault(View v,String userId);
}
