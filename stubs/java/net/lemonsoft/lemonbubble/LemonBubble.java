// Stand-in for the LemonBubble library: one floating "bubble" dialog at a time that shows a
// waiting state or a right/error result with a title, built in code on android.app.Dialog.
package net.lemonsoft.lemonbubble;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class LemonBubble {

    private static final int STATE_PROGRESS = 0;
    private static final int STATE_RIGHT = 1;
    private static final int STATE_ERROR = 2;

    private static Handler sHandler;

    private static Dialog sDialog;
    private static Activity sOwner;
    private static ProgressBar sProgress;
    private static TextView sMark;
    private static TextView sTitle;

    private static final Runnable sHideRunnable = new Runnable() {
        @Override
        public void run() {
            dismissNow();
        }
    };

    private LemonBubble() {
    }

    public static void showRoundProgress(Context context, String title) {
        show(context, title, STATE_PROGRESS, 0);
    }

    /** Shows the right result; it stays until {@link #hide()} or the next bubble. */
    public static void showRight(Context context, String title) {
        show(context, title, STATE_RIGHT, 0);
    }

    /** Shows the right result and hides it after hideDelay milliseconds. */
    public static void showRight(Context context, String title, int hideDelay) {
        show(context, title, STATE_RIGHT, hideDelay);
    }

    /** Shows the error result; it stays until {@link #hide()} or the next bubble. */
    public static void showError(Context context, String title) {
        show(context, title, STATE_ERROR, 0);
    }

    /** Shows the error result and hides it after hideDelay milliseconds. */
    public static void showError(Context context, String title, int hideDelay) {
        show(context, title, STATE_ERROR, hideDelay);
    }

    public static void hide() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                dismissNow();
            }
        });
    }

    private static void show(final Context context, final String title, final int state,
                             final int hideDelay) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                showNow(context, title, state, hideDelay);
            }
        });
    }

    // Made lazily and re-made if the main looper was replaced (as between Robolectric tests).
    private static Handler mainHandler() {
        Looper main = Looper.getMainLooper();
        if (sHandler == null || sHandler.getLooper() != main) {
            sHandler = new Handler(main);
        }
        return sHandler;
    }

    private static void runOnMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler().post(action);
        }
    }

    private static void showNow(Context context, String title, int state, int hideDelay) {
        mainHandler().removeCallbacks(sHideRunnable);
        Activity activity = findActivity(context);
        if (activity == null || activity.isFinishing()) {
            // A dialog needs an activity window; without one only the result text can be shown.
            dismissNow();
            if (state != STATE_PROGRESS && context != null) {
                Toast.makeText(context.getApplicationContext(), title, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (sDialog != null && sOwner != activity) {
            dismissNow();
        }
        if (sDialog == null) {
            buildDialog(activity);
        }

        sTitle.setText(title);
        sTitle.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
        if (state == STATE_PROGRESS) {
            sProgress.setVisibility(View.VISIBLE);
            sMark.setVisibility(View.GONE);
        } else {
            sProgress.setVisibility(View.GONE);
            sMark.setVisibility(View.VISIBLE);
            // The marks are fixed text characters in fixed colours, with no animation, where
            // LemonBubble draws animated right and error icons.
            sMark.setText(state == STATE_RIGHT ? "\u2713" : "\u2717");
            sMark.setTextColor(state == STATE_RIGHT
                    ? Color.rgb(0x7f, 0xbe, 0x26) : Color.rgb(0xf0, 0x4a, 0x4a));
        }

        if (!sDialog.isShowing()) {
            try {
                sDialog.show();
            } catch (RuntimeException e) {
                // The activity window may already be gone (e.g. destroyed in between).
                sDialog = null;
                sOwner = null;
                return;
            }
        }
        if (state != STATE_PROGRESS && hideDelay > 0) {
            mainHandler().postDelayed(sHideRunnable, hideDelay);
        }
    }

    /**
     * The bubble's look is fixed here; LemonBubble lets callers set title, icons and size through
     * its bubble info objects, which this stub does not offer.
     */
    private static void buildDialog(Activity activity) {
        float density = activity.getResources().getDisplayMetrics().density;
        int padding = (int) (20 * density);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(padding, padding, padding, padding);
        root.setMinimumWidth((int) (120 * density));
        root.setMinimumHeight((int) (100 * density));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(0xdd, 0x20, 0x20, 0x20));
        background.setCornerRadius(10 * density);
        root.setBackground(background);

        ProgressBar progress = new ProgressBar(activity);
        progress.setIndeterminate(true);
        root.addView(progress, new LinearLayout.LayoutParams((int) (40 * density),
                (int) (40 * density)));

        TextView mark = new TextView(activity);
        mark.setGravity(Gravity.CENTER);
        mark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        root.addView(mark, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView titleView = new TextView(activity);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = (int) (10 * density);
        root.addView(titleView, titleParams);

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.1f);
        }

        sDialog = dialog;
        sOwner = activity;
        sProgress = progress;
        sMark = mark;
        sTitle = titleView;
    }

    private static void dismissNow() {
        mainHandler().removeCallbacks(sHideRunnable);
        Dialog dialog = sDialog;
        sDialog = null;
        sOwner = null;
        sProgress = null;
        sMark = null;
        sTitle = null;
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (RuntimeException e) {
                // The owning window was already removed; nothing left to dismiss.
            }
        }
    }

    private static Activity findActivity(Context context) {
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            if (!(context instanceof ContextWrapper)) {
                return null;
            }
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) {
                return null;
            }
            context = base;
        }
        return null;
    }
}
