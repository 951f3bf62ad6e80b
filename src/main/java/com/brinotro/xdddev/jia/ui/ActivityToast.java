/*
 * Wraps one bottom-aligned Toast for a BaseActivity and reuses it, so each show replaces the
 * current text and duration instead of queuing a new toast. A show is skipped while the activity's
 * isShowing() returns false, and hide cancels the toast.
 */
package com.brinotro.xdddev.jia.ui;

import android.view.Gravity;
import android.widget.Toast;

public class ActivityToast {
	private BaseActivity mContext;
	Toast mToast;

	public ActivityToast(BaseActivity context) {
		mContext = context;
		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
		mToast.setGravity(Gravity.BOTTOM, 0, 0);
	}
	public void show(int showTextId, int showLength) {
		if (mContext.isShowing()) {
            mToast.setText(showTextId);
            mToast.setDuration(showLength);
            mToast.show();
        }
	}
	public void show(String showText, int showLength) {
		if (mContext.isShowing()) {
			mToast.setText(showText);
			mToast.setDuration(showLength);
			mToast.show();
		}
	}

	public void hide() {
		mToast.cancel();
	}
}
