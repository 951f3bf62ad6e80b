package com.brinotro.xdddev.jia.util;

import android.content.Context;
import android.content.res.Resources;

import com.brinotro.xdddev.jia.XddApp;

public class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Rounded to the nearest pixel: 31 dp at density 1.5 gives 47 px.
     */
    public static int dipToPx(Context context, float dip) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dip * density + 0.5f);
    }

    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The height of the system navigation bar, or 0 on a device that has none (hardware keys).
     */
    public static int getNavigationBarHeight() {
        Resources res = XddApp.context.getResources();
        int showId = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (showId > 0 && !res.getBoolean(showId)) {
            return 0;
        }
        int heightId = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return heightId > 0 ? res.getDimensionPixelSize(heightId) : 0;
    }
}
