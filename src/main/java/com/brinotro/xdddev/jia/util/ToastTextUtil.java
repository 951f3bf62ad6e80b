package com.brinotro.xdddev.jia.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.brinotro.xdddev.jia.XddApp;

/**
 * Places the big letter shown while a finger moves over a letter index bar.
 */
public class ToastTextUtil {

    /**
     * The letter is drawn at 30 sp in bold, as ChatWithActivity sets up its toast view.
     */
    private static final float TOAST_TEXT_SIZE_SP = 30f;

    private ToastTextUtil() {
    }

    /**
     * The left margin that centres one letter horizontally on the screen. The widest letter, W,
     * is measured, so every letter stays inside the same box.
     */
    public static int getToastTextLeftMargin() {
        DisplayMetrics dm = XddApp.context.getResources().getDisplayMetrics();
        Paint paint = new Paint();
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TOAST_TEXT_SIZE_SP, dm));
        int letterWidth = (int) Math.ceil(paint.measureText("W"));
        return Math.max(0, (dm.widthPixels - letterWidth) / 2);
    }
}
