/*
 * Cancels the low-storage notification and shows a confirmation dialog over this activity. OK
 * starts cleaning all cached files behind a progress bar and finishes the activity once cleaning
 * reports completion. Cancel, Back or any other dismissal finishes it through the dialog's dismiss
 * listener.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.util.NotificationUtil;
import com.brinotro.xdddev.jia.util.StorageCleanHelper;

public class StorageCleanerDialogActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.image_chooser_activity);
		NotificationUtil.cancelStorageRunningLowNotification();

		// Id 9 is the only id that onCreateDialog handles itself.
		showDialog(9);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 9:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.storage_clean_confirmation)
					.setPositiveButton(R.string.common_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										final DialogInterface dialog,
										int which) {
									// Starts the cleanup and may return its worker thread; the
									// listener runs when the cached files are cleaned.
									TaskUtil.TaskThread t = StorageCleanHelper
											.cleanAllCachedFiles(
													0,
													new StorageCleanHelper.OnStorageCleanedListener() {

														@Override
														public void onStorageCleaned() {
															// Closes the progress bar and the dialog before
															// finishing, now that no dismiss listener is left.
															closeProgressBar();
															dialog.dismiss();
															finish();
														}
													});
									// With a running thread, the dismiss listener is removed so
									// that closing the dialog does not finish the activity
									// mid-clean, and the progress bar is tied to that thread.
									if (t != null) {
										((Dialog) dialog).setOnDismissListener(null);
										startProgressBar(
												R.string.storage_cleaning_processing,
												t);
									}
								}
							})
					.setNegativeButton(R.string.common_cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										final DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
			// Dismissing the dialog (OK, cancel or back) finishes this activity, or once cleaning
			// completes if it is still running, so its empty layout is never left on screen.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
			break;
		default:
			// Any other id is left to the default handling of the superclass.
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}
}
