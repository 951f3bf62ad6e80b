/*
 * Builds a bottom sheet entirely in code. builder creates the dialog, a scrolling white card for
 * the items and the cancel button once, and stores them in fields. addSheetItem only records
 * entries in a list. show turns that list into rows each time it is called, then displays the
 * dialog. Every setter and show use those fields, so they need builder to have run first.
 */
package com.brinotro.xdddev.jia.newadd.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * An iOS-style action sheet: a card of choices above a separate 取消 button, sliding up from the
 * bottom of the screen. Use: new ActionSheetDialog(activity).builder(), then the setters and
 * addSheetItem calls, then show(). Choosing an item closes the sheet and calls its listener.
 */
public class ActionSheetDialog {

    /** With more items than this the list scrolls instead of growing. */
    private static final int MAX_ITEMS_WITHOUT_SCROLL = 7;

    /**
     * The height in dp of each item row and of the cancel button. With seven items the card is 7 *
     * 48 = 336 dp tall, plus the dividers.
     */
    private static final int ITEM_HEIGHT_DP = 48;

    private final Context context;
    /**
     * These three stay null until builder runs, so calling setCancelable,
     * setCanceledOnTouchOutside or show before it throws a NullPointerException.
     */
    private Dialog dialog;
    private LinearLayout lLayoutContent;
    private ScrollView sLayoutContent;
    /**
     * This list is never cleared, so items stay for every later show.
     */
    private final List<SheetItem> sheetItemList = new ArrayList<SheetItem>();

    public ActionSheetDialog(Context context) {
        this.context = context;
    }

    /**
     * Builds the dialog and its views. Must be called before any other method.
     */
    public ActionSheetDialog builder() {
        // 8 dp is used both as the outer padding of the sheet and as the gap above the cancel
        // button.
        int gap = dp(8);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(gap, gap, gap, gap);

        // The rounded white background sits on the ScrollView, so all rows share one card, and
        // setSheetItems can cap the card's height.
        sLayoutContent = new ScrollView(context);
        sLayoutContent.setBackground(roundedWhite());
        lLayoutContent = new LinearLayout(context);
        lLayoutContent.setOrientation(LinearLayout.VERTICAL);
        sLayoutContent.addView(lLayoutContent, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(sLayoutContent, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView txtCancel = new TextView(context);
        txtCancel.setText("取消");
        txtCancel.setGravity(Gravity.CENTER);
        txtCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        txtCancel.setTextColor(Color.parseColor(SheetItemColor.Blue.getName()));
        txtCancel.setTypeface(Typeface.DEFAULT_BOLD);
        txtCancel.setBackground(roundedWhite());
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(ITEM_HEIGHT_DP));
        cancelParams.topMargin = gap;
        root.addView(txtCancel, cancelParams);
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog = new Dialog(context);
        // With no title and a transparent window background, only the two rounded cards are
        // visible. Bottom gravity and full width put the sheet at the foot of the screen, and the
        // input method animation makes it slide up.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setWindowAnimations(android.R.style.Animation_InputMethod);
        }
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public ActionSheetDialog addSheetItem(String strItem, SheetItemColor color,
                                          OnSheetItemClickListener listener) {
        sheetItemList.add(new SheetItem(strItem, color, listener));
        return this;
    }

    public void show() {
        // The rows are rebuilt on every show, so items added between two shows appear the next
        // time.
        setSheetItems();
        dialog.show();
    }

    private void setSheetItems() {
        // The list keeps all earlier items, so rebuilding without clearing first would duplicate
        // every row.
        lLayoutContent.removeAllViews();
        int size = sheetItemList.size();
        // With no items the card is hidden and only the cancel button shows.
        if (size == 0) {
            sLayoutContent.setVisibility(View.GONE);
            return;
        }
        sLayoutContent.setVisibility(View.VISIBLE);
        // With more than seven items the card is fixed at half the screen height and scrolls. For
        // example, 8 items on a 1920 px screen give a 960 px card.
        if (size > MAX_ITEMS_WITHOUT_SCROLL) {
            // This cast holds because builder added the ScrollView to the root with
            // LinearLayout.LayoutParams.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sLayoutContent.getLayoutParams();
            params.height = context.getResources().getDisplayMetrics().heightPixels / 2;
            sLayoutContent.setLayoutParams(params);
        }

        for (int i = 1; i <= size; i++) {
            // which counts from 1, in the order the items were added.
            final int index = i;
            final SheetItem sheetItem = sheetItemList.get(i - 1);
            // Dividers go only between rows, so n items get n - 1 dividers. Math.max keeps each
            // divider at least 1 px, because at density 1.5, 0.5 dp is 0.75 and dp truncates it to
            // 0.
            if (i > 1) {
                View divider = new View(context);
                divider.setBackgroundColor(Color.parseColor("#D6D6D6"));
                lLayoutContent.addView(divider, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(0.5f))));
            }
            TextView textView = new TextView(context);
            textView.setText(sheetItem.name);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            textView.setGravity(Gravity.CENTER);
            // A null colour falls back to Blue, the enum's only constant.
            SheetItemColor color = sheetItem.color == null ? SheetItemColor.Blue : sheetItem.color;
            textView.setTextColor(Color.parseColor(color.getName()));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed first, so the sheet closes even when the item has no
                    // listener.
                    dialog.dismiss();
                    if (sheetItem.itemClickListener != null) {
                        sheetItem.itemClickListener.onClick(index);
                    }
                }
            });
            lLayoutContent.addView(textView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(ITEM_HEIGHT_DP)));
        }
    }

    private GradientDrawable roundedWhite() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.WHITE);
        drawable.setCornerRadius(dp(10));
        return drawable;
    }

    /**
     * The result is cut toward zero by the int cast, for example 0.5 dp at density 1.5 gives 0.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    public interface OnSheetItemClickListener {
        void onClick(int which);
    }

    private static class SheetItem {
        final String name;
        final OnSheetItemClickListener itemClickListener;
        final SheetItemColor color;

        SheetItem(String name, SheetItemColor color, OnSheetItemClickListener itemClickListener) {
            this.name = name;
            this.color = color;
            this.itemClickListener = itemClickListener;
        }
    }

    public enum SheetItemColor {
        Blue("#037BFF");

        private final String name;

        SheetItemColor(String name) {
            this.name = name;
        }

        /** The colour as #RRGGBB. */
        public String getName() {
            return name;
        }
    }
}
