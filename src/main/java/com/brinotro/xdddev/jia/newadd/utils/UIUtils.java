package com.brinotro.xdddev.jia.newadd.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.jia.XddApp;

/**
 * UI helpers that may be called from any thread: toasts are always shown on the main thread.
 */
public class UIUtils {

    private UIUtils() {
    }

    public static Context getContext() {
        return XddApp.context;
    }

    /**
     * Runs the task at once on the main thread, or posts it there from any other thread.
     */
    public static void runInMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            Handler handler = XddApp.handler;
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.post(task);
        }
    }

    public static void showToastSafe(final String str) {
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), str, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A toast on a background of the given colour resource (each section passes its own theme
     * colour), with white text. Where the system gives text toasts no view of their own (Android
     * 11 and later), it is shown as a plain toast.
     */
    public static void showToastSafe_color(final String str, final int colorResId) {
        runInMainThread(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                Context context = getContext();
                Toast toast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
                View view = toast.getView();
                if (view != null) {
                    int color = context.getResources().getColor(colorResId);
                    Drawable background = view.getBackground();
                    if (background != null) {
                        background.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    } else {
                        view.setBackgroundColor(color);
                    }
                    TextView message = (TextView) view.findViewById(android.R.id.message);
                    if (message != null) {
                        message.setTextColor(Color.WHITE);
                    }
                }
                toast.show();
            }
        });
    }

    /**
     * Despite the name, true means the text HAS content: not null, not blank and not the string
     * "null". The form checks accept a field when this returns true.
     */
    public static boolean isNull(String str) {
        return str != null && str.trim().length() > 0 && !"null".equalsIgnoreCase(str.trim());
    }

    public static int getDimens(int resId) {
        return getContext().getResources().getDimensionPixelSize(resId);
    }
}
