/*
 * Builds a confirmation dialog whose sign-out button runs the account sign-out protocol in the
 * background while the activity shows a progress bar. On success the user is sent to the splash
 * screen with a flag extra and, when known, the email or number; on failure the activity's error
 * handler runs, and the activity is finished either way. The completion's database-clearing step
 * stays off here because signOut passes false.
 */
package com.brinotro.xdddev.jia.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.db.DatabaseHelper;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.AccountProtocol;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.activity.SplashActivity;

public class SignoutDialog {
	
	private BaseActivity acticity;
	private Dialog dialog;
	private String mEmailOrNum;
	
	public SignoutDialog(BaseActivity acticity, String emailOrNum){
		this.acticity = acticity;
		mEmailOrNum = emailOrNum;
		dialog = new AlertDialog.Builder(acticity)
		.setTitle(R.string.menu_alert_sign_out_title)
		.setMessage(R.string.menu_alert_sign_out_content)
		.setNeutralButton(R.string.main_menu_item_sign_out, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							signOut();
						}
					})
		.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create();
		
	}
	
	public void show(){
		// Shows nothing when the activity reports that it is not showing.
		if (dialog != null  && acticity.isShowing()) {
			dialog.show();
		}
	}

	private void signOut() {
        acticity.startProgressBar(R.string.processing_sign_out, null, false);
        // The worker thread is registered with the activity that hosts the dialog.
        acticity.registerThread(TaskUtil.executeProtocol(AccountProtocol.signOut(), new SignOutOrLeaveOnCompletion(false)));
    }
	
    private class SignOutOrLeaveOnCompletion implements TaskUtil.ProtocolCompletion {

        private boolean clearDb;
        
        public SignOutOrLeaveOnCompletion(boolean clearDb) {
            this.clearDb = clearDb;
        }
        
        @Override
        public void onComplete(int errorCode, XddException exception) {
            acticity.closeProgressBar();
            if (errorCode == 0) {
            	if (clearDb) {
            		DatabaseHelper.cleanUserData();
				}
            	Intent intent = new Intent(XddApp.context, SplashActivity.class);
            	intent.putExtra("com.brinotro.xdddev.jia.flag", true);
            	if(mEmailOrNum != null && mEmailOrNum.length() > 0){
            	    intent.putExtra("com.brinotro.xdddev.jia.String", mEmailOrNum);
            	}
            	// CLEAR_TOP removes activities above an existing SplashActivity in the task
            	// instead of stacking another on top.
            	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                acticity.startActivity(intent);
            } else {
            	acticity.onException(errorCode, exception, R.string.sign_out_failed);
            }
            // Runs on both paths, so the hosting activity closes after success or failure.
            acticity.finish();
        }
    }
}
