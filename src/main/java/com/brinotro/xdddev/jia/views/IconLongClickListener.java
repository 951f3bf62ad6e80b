/*
 * Long-press handler that opens the full-screen photo viewer for a user's icon URL with a zoom-in
 * transition.
 */
package com.brinotro.xdddev.jia.views;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.ui.activity.PhotoViewActivity;

public class IconLongClickListener implements View.OnLongClickListener {

	private String userIconUrl;
	private Activity activity;
	
	public IconLongClickListener(String userIconUrl, Activity act) {
		this.userIconUrl = userIconUrl;
		this.activity = act;
	}
	
	@Override
	public boolean onLongClick(View v) {
		// A null or empty URL skips the launch.
		if(userIconUrl !=null && userIconUrl.length() > 0){
			Intent intent = new Intent(activity, PhotoViewActivity.class);
			intent.putExtra("com.brinotro.xdddev.jia.String", userIconUrl);
			// The viewer receives type 1 along with the URL.
			intent.putExtra("com.brinotro.xdddev.jia.Type", 1);
			activity.startActivity(intent);
			// Called right after startActivity so that the transition applies to this launch.
			activity.overridePendingTransition(R.anim.anim_photoview_zoom_enter, R.anim.anim_splash_fade_out);
		}
		// Returns true even when nothing was launched, which consumes the long press so no click
		// follows it.
		return true;
	}

}
