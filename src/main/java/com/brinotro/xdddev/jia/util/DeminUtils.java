package com.brinotro.xdddev.jia.util;

import android.content.res.Resources;

/**
 * Dimension conversion where no Context is at hand: the system display metrics give the density.
 */
public class DeminUtils {

    private DeminUtils() {
    }

    /**
     * Rounded to the nearest pixel, so 6 dp at density 1.5 gives 9 px.
     */
    public static int dip2px(float dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
