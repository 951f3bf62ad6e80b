/*
 * Shows a PopupWindow whose content is one vertical LinearLayout of rows built in code from a list
 * of ActionItems. addAction only records items and marks them dirty. show rebuilds the rows when
 * they are dirty, measures the panel and offsets it from the anchor. Each row closes the popup and
 * then reports to the single listener set through setItemOnClickListener.
 */
package com.brinotro.xdddev.jia.newadd.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The drop-down menu of a title bar button: a dark rounded panel under the button, its right edge
 * in line with the button's, listing ActionItems in the order they were added. Choosing one closes
 * the menu and reports the item and its position (from 0); a tap outside just closes it.
 */
public class TitlePopup extends PopupWindow {

    private final Context mContext;

    private final LinearLayout mListView;

    /**
     * The positions reported to the listener are indexes into this list.
     */
    private final List<ActionItem> mActionItems = new ArrayList<ActionItem>();

    /** Set when items were added since the rows were last built. */
    private boolean mIsDirty;

    private OnItemOnClickListener mItemOnClickListener;

    /**
     * A width of 0 or less, such as WRAP_CONTENT (-2), makes show align the panel by its measured
     * width instead.
     */
    public TitlePopup(Context context, int width, int height) {
        super(context);
        mContext = context;
        setWidth(width);
        setHeight(height);
        // Focusable, so the popup gets key and touch events before the window below it.
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        // A background is what makes a tap outside the window dismiss it.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mListView = new LinearLayout(context);
        mListView.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(4);
        mListView.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#E6333333"));
        background.setCornerRadius(dp(4));
        mListView.setBackground(background);
        setContentView(mListView);
    }

    public void addAction(ActionItem action) {
        // Null items are skipped and take no position.
        if (action != null) {
            mActionItems.add(action);
            mIsDirty = true;
        }
    }

    public void setItemOnClickListener(OnItemOnClickListener onItemOnClickListener) {
        mItemOnClickListener = onItemOnClickListener;
    }

    public void show(View anchor) {
        if (mIsDirty) {
            populateActions();
        }
        // The panel is measured without limits, so its natural width is known before the window
        // exists. Without this, getMeasuredWidth returns 0 on the first show.
        mListView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int popupWidth = getWidth() > 0 ? getWidth() : mListView.getMeasuredWidth();
        // The x offset shifts the panel left so the right edges line up. For example, a 100 px
        // button and a 300 px panel give an offset of -200.
        showAsDropDown(anchor, anchor.getWidth() - popupWidth, 0);
    }

    private void populateActions() {
        // The layout is cleared first, so a rebuild does not duplicate rows already shown.
        mIsDirty = false;
        mListView.removeAllViews();
        for (int i = 0; i < mActionItems.size(); i++) {
            final int position = i;
            final ActionItem item = mActionItems.get(i);
            if (i > 0) {
                View divider = new View(mContext);
                divider.setBackgroundColor(Color.parseColor("#55FFFFFF"));
                mListView.addView(divider, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(0.5f))));
            }
            TextView row = new TextView(mContext);
            row.setText(item.mTitle);
            row.setTextColor(Color.WHITE);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setSingleLine(true);
            row.setPadding(dp(14), 0, dp(20), 0);
            Drawable icon = item.mDrawable;
            if (icon != null) {
                // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds
                // are set to its intrinsic size.
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                row.setCompoundDrawables(icon, null, null, null);
                row.setCompoundDrawablePadding(dp(10));
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the index captured when the rows were built.
                    dismiss();
                    if (mItemOnClickListener != null) {
                        mItemOnClickListener.onItemClick(item, position);
                    }
                }
            });
            mListView.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
        }
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                mContext.getResources().getDisplayMetrics());
    }

    public interface OnItemOnClickListener {
        void onItemClick(ActionItem item, int position);
    }
}
