package com.brinotro.xdddev.jia.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import com.brinotro.xdddev.jia.R;

/**
 * The app's alert dialog: a light dialog whose buttons use the theme colour. Build it with
 * KAlertDialog.Builder as with AlertDialog.Builder.
 */
public final class KAlertDialog {

	private KAlertDialog() {
	}

	public static class Builder extends AlertDialog.Builder {
		private final Context mContext;

		public Builder(Context context) {
			super(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			mContext = context;
		}

		@Override
		public AlertDialog create() {
			final AlertDialog dialog = super.create();
			final int color = mContext.getResources().getColor(R.color.common_theme_color);
			// Buttons exist only once the dialog is shown.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface d) {
					int[] which = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL,
							DialogInterface.BUTTON_NEGATIVE };
					for (int w : which) {
						Button button = dialog.getButton(w);
						if (button != null) {
							button.setTextColor(color);
						}
					}
				}
			});
			return dialog;
		}
	}
}
