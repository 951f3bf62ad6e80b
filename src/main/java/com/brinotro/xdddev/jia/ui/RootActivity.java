/*
 * Dispatcher that shows splash_activity full screen. On every resume it reads the current intent's
 * extras and then does one of three things: opens SplashActivity, releases the cached bitmaps and
 * finishes, or forwards to an activity carried inside a notification intent.
 * XddApp.isRunningForeground decides whether this activity finishes after forwarding.
 */
package com.brinotro.xdddev.jia.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.system.DownloadedImageManager;
import com.brinotro.xdddev.jia.system.SystemImageManager;
import com.brinotro.xdddev.jia.ui.activity.SplashActivity;

public class RootActivity extends BaseActivity {

	@Override
	protected int getStartInAnimation()
	{
		return 0;
	}
	@Override
	protected int getStartOutAnimation()
	{
		return 0;
	}
	@Override
	protected int getFinishInAnimation()
	{
		return R.anim.app_exit_fade_in;
	}
	@Override
	protected int getFinishOutAnimation()
	{
		return R.anim.app_exit_fade_out;
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
        // This call must come before setContentView, because window features cannot be requested
        // once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(  
                WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash_activity);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Bundle extras = getIntent().getExtras();
		// With no extras, SplashActivity is started without finishing this activity. Because the
		// check runs in onResume, it repeats each time this activity returns to the front.
		if (extras == null) {
			Intent it = new Intent(this, SplashActivity.class);
			startActivity(it);
		} else {
			if (extras.getBoolean(EXTRA_FLAG, false)) {
				// 释放缓存图片并退出
				SystemImageManager.getInstance().releaseAllCachedBitmap();
				DownloadedImageManager.getInstance().releaseAllCachedBitmap();
				this.finish();
			} else {
				Intent transfer;
				if (extras.getBoolean(EXTRA_NOTIFY, false)) {
					// 从notification打开该app
					transfer = (Intent) extras.getParcelable(EXTRA_ACTIVITY);
					// If the carried intent is missing, or resolves to another app's package or to
					// no activity at all, SplashActivity is used instead.
					if (transfer == null || !isOwnActivity(transfer)) {
						transfer = new Intent(this, SplashActivity.class);
					} else {
						// Clears only the read and write URI grant bits and keeps all other flags.
						// With their standard values 1 and 2, flags 0x10000003 become 0x10000000.
						transfer.setFlags(transfer.getFlags()
								& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
					}
				} else {
					// 从一般界面打开
					transfer = new Intent(this, SplashActivity.class);
				}
				transfer.putExtra(EXTRA_NOTIFY, true);
				if (XddApp.isRunningForeground) {
					startActivity(transfer);
					this.finish();
				} else {
					transfer.putExtra(EXTRA_FOREGROUND_NOTIFY, true);
					startActivity(transfer);
				}
			}
		}
	}
	private boolean isOwnActivity(Intent intent) {
		ComponentName component = intent.resolveActivity(getPackageManager());
		return component != null && getPackageName().equals(component.getPackageName());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Without this, getIntent in onResume would keep returning the intent that first created
		// the activity.
		setIntent(intent);
	}
}
