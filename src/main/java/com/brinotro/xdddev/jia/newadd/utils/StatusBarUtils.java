package com.brinotro.xdddev.jia.newadd.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Colours the status bar. From Android 5 the window paints it; on Android 4.4 the bar is made
 * translucent and a view of the bar's height is laid under it, because the system cannot colour it
 * there. Older versions keep the system bar.
 */
public class StatusBarUtils {

    /** Tag of the view standing in for the status bar background on Android 4.4. */
    private static final String FAKE_STATUS_BAR_TAG = "statusBarUtils_fake_status_bar";

    private StatusBarUtils() {
    }

    @SuppressWarnings("deprecation")
    public static void setColor(Activity activity, int color) {
        // Fragments call this from onResume, where the activity may already be gone.
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup decorView = (ViewGroup) window.getDecorView();
            View fakeStatusBar = decorView.findViewWithTag(FAKE_STATUS_BAR_TAG);
            if (fakeStatusBar == null) {
                fakeStatusBar = new View(activity);
                fakeStatusBar.setTag(FAKE_STATUS_BAR_TAG);
                decorView.addView(fakeStatusBar, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(activity)));
            }
            fakeStatusBar.setVisibility(View.VISIBLE);
            fakeStatusBar.setBackgroundColor(color);
            keepContentBelowStatusBar(activity, true);
        }
    }

    /**
     * Lets the content run under a see-through status bar, as the splash screen wants.
     */
    @SuppressWarnings("deprecation")
    public static void setTranslucent(Activity activity) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            View fakeStatusBar = window.getDecorView().findViewWithTag(FAKE_STATUS_BAR_TAG);
            if (fakeStatusBar != null) {
                fakeStatusBar.setVisibility(View.GONE);
            }
            keepContentBelowStatusBar(activity, false);
        }
    }

    private static void keepContentBelowStatusBar(Activity activity, boolean below) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content != null && content.getChildCount() > 0) {
            View root = content.getChildAt(0);
            root.setFitsSystemWindows(below);
            if (root instanceof ViewGroup) {
                ((ViewGroup) root).setClipToPadding(below);
            }
        }
    }

    private static int getStatusBarHeight(Activity activity) {
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? activity.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
