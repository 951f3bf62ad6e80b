/*
 * Builds a bottom date picker entirely in code, with no layout file. The constructor creates the
 * views, the popup and the listeners once. show then seeds the wheels from the anchor's text and
 * opens the popup. Changing the year or month recomputes the day wheel's range. Tapping 确定 reads
 * the three wheels, formats them, closes the popup and passes the string to the listener.
 */
package com.brinotro.xdddev.jia.newadd.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brinotro.xdddev.jia.newadd.view.SuperTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Holds the date picker of the edit screens.
 */
public class Timerutils {

    /**
     * Never instantiated; the class only groups the nested picker.
     */
    private Timerutils() {
    }

    /**
     * A date picker that slides up from the bottom of the screen: year, month and day wheels under
     * a bar with 取消 and 确定. 确定 hands the date to the listener as yyyy-MM-dd (for example
     * 2015-03-08), the form the kid screen parses again when it saves.
     */
    public static class PopBirthHelper {

        private static final String DATE_PATTERN = "yyyy-MM-dd";

        /** Years offered before and after the current one. */
        private static final int YEARS_BACK = 100;
        /**
         * With the current year Y, the year wheel covers Y - 100 through Y + 10, which is 111
         * values.
         */
        private static final int YEARS_AHEAD = 10;

        private final Context mContext;
        private final PopupWindow mPopupWindow;
        private final NumberPicker mYearPicker;
        private final NumberPicker mMonthPicker;
        private final NumberPicker mDayPicker;
        /**
         * This may stay null, in which case 确定 only closes the popup.
         */
        private OnClickOkListener mOnClickOkListener;

        public PopBirthHelper(Context context) {
            mContext = context;

            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);

            LinearLayout bar = new LinearLayout(context);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            bar.setBackgroundColor(Color.parseColor("#F2F2F2"));
            TextView cancel = barButton("取消", Color.parseColor("#666666"));
            TextView ok = barButton("确定", Color.parseColor("#7FBE26"));
            View space = new View(context);
            bar.addView(cancel, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)));
            // The zero-width spacer has weight 1 and takes all the free width, which pushes 取消 to
            // the left end and 确定 to the right end.
            bar.addView(space, new LinearLayout.LayoutParams(0, 1, 1f));
            bar.addView(ok, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)));
            root.addView(bar, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout wheels = new LinearLayout(context);
            wheels.setOrientation(LinearLayout.HORIZONTAL);
            wheels.setGravity(Gravity.CENTER);
            wheels.setPadding(0, dp(8), 0, dp(8));
            mYearPicker = new NumberPicker(context);
            mMonthPicker = new NumberPicker(context);
            mDayPicker = new NumberPicker(context);
            addWheel(wheels, mYearPicker, "年");
            addWheel(wheels, mMonthPicker, "月");
            addWheel(wheels, mDayPicker, "日");
            root.addView(wheels, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // The year range is fixed when the helper is built, from the clock at that moment.
            int thisYear = Calendar.getInstance().get(Calendar.YEAR);
            mYearPicker.setMinValue(thisYear - YEARS_BACK);
            mYearPicker.setMaxValue(thisYear + YEARS_AHEAD);
            // Set after the range, which resets it; months and days may wrap, years may not.
            mYearPicker.setWrapSelectorWheel(false);
            mMonthPicker.setMinValue(1);
            mMonthPicker.setMaxValue(12);
            // No day maximum is set here; updateDayRange sets it, and show calls that before the
            // popup appears.
            mDayPicker.setMinValue(1);
            // Year and month share one listener because either can change the length of the month.
            // The day wheel needs no listener, since the day does not affect the range.
            NumberPicker.OnValueChangeListener fixDays = new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    updateDayRange();
                }
            };
            mYearPicker.setOnValueChangedListener(fixDays);
            mMonthPicker.setOnValueChangedListener(fixDays);

            // Passing true makes the popup focusable, so it takes touches and the back key while
            // it is shown.
            mPopupWindow = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // A background is what makes a tap outside the window dismiss it.
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopupWindow.dismiss();
                }
            });
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Locale.US keeps ASCII digits whatever the device locale, and the zero
                    // padding gives a fixed width: year 2016, month 2, day 9 gives 2016-02-09.
                    String date = String.format(Locale.US, "%04d-%02d-%02d", mYearPicker.getValue(),
                            mMonthPicker.getValue(), mDayPicker.getValue());
                    mPopupWindow.dismiss();
                    if (mOnClickOkListener != null) {
                        mOnClickOkListener.onClickOk(date);
                    }
                }
            });
        }

        public void setOnClickOkListener(OnClickOkListener listener) {
            mOnClickOkListener = listener;
        }

        /**
         * Shows the picker at the bottom of the anchor's window. It starts at the date the anchor
         * already shows (a TextView's text or a SuperTextView's right text, as yyyy-MM-dd), or at
         * today.
         */
        public void show(View anchor) {
            Calendar start = Calendar.getInstance();
            String shown = null;
            // SuperTextView is tested first, so its right text is what gets read.
            if (anchor instanceof SuperTextView) {
                shown = ((SuperTextView) anchor).getRightText();
            } else if (anchor instanceof TextView) {
                shown = ((TextView) anchor).getText().toString();
            }
            if (shown != null && shown.trim().length() > 0) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
                    // A strict parse rejects text such as 2015-02-30 instead of rolling it over
                    // into March; that text falls into the catch and the picker starts at today.
                    format.setLenient(false);
                    start.setTime(format.parse(shown.trim()));
                } catch (ParseException e) {
                    // Not a date yet: start at today.
                }
            }
            // Clamped to the wheel's range, so a date 150 years back starts at the lowest year
            // offered.
            int year = Math.max(mYearPicker.getMinValue(),
                    Math.min(mYearPicker.getMaxValue(), start.get(Calendar.YEAR)));
            mYearPicker.setValue(year);
            // Calendar.MONTH counts from 0, so March (2) becomes 3 on the wheel.
            mMonthPicker.setValue(start.get(Calendar.MONTH) + 1);
            // setValue does not fire the change listener, so the day range is updated here by
            // hand. It must come after the year and month are set and before the day is set.
            updateDayRange();
            // The start day only exceeds the month when the year was clamped. For example, 29
            // February in a year clamped to a non-leap year becomes 28.
            mDayPicker.setValue(Math.min(start.get(Calendar.DAY_OF_MONTH), mDayPicker.getMaxValue()));
            // The anchor's root view supplies the window the popup attaches to, and Gravity.BOTTOM
            // places it at the bottom edge.
            mPopupWindow.showAtLocation(anchor.getRootView(), Gravity.BOTTOM, 0, 0);
        }

        /** Keeps the day wheel within the chosen month, e.g. 1..29 for February 2016. */
        private void updateDayRange() {
            Calendar calendar = Calendar.getInstance();
            // Clearing the calendar and setting day 1 keeps the month from rolling over: a
            // calendar left on the 31st and set to April would move into May. For month 4 the
            // maximum found is 30.
            calendar.clear();
            calendar.set(mYearPicker.getValue(), mMonthPicker.getValue() - 1, 1);
            // Lowering the maximum below the current value makes NumberPicker reduce that value,
            // so day 31 becomes 30 when the month changes to April.
            mDayPicker.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        }

        private void addWheel(LinearLayout parent, NumberPicker picker, String unit) {
            // Blocking focus on the wheel's inner text field keeps the soft keyboard from opening
            // when a wheel is tapped, so values change only by scrolling.
            picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            parent.addView(picker, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView label = new TextView(mContext);
            label.setText(unit);
            label.setTextColor(Color.parseColor("#333333"));
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = dp(4);
            params.rightMargin = dp(12);
            parent.addView(label, params);
        }

        /**
         * Builds the 取消 and 确定 buttons: centred text padded 16 dp on each side, with the height
         * set by the bar.
         */
        private TextView barButton(String text, int color) {
            TextView button = new TextView(mContext);
            button.setText(text);
            button.setTextColor(color);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            button.setGravity(Gravity.CENTER);
            button.setPadding(dp(16), 0, dp(16), 0);
            return button;
        }

        /**
         * The same dp to pixel conversion as the grid adapter's, truncated: 44 dp at density 3
         * gives 132 px.
         */
        private int dp(float value) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                    mContext.getResources().getDisplayMetrics());
        }

        /**
         * Receives the chosen date as yyyy-MM-dd.
         */
        public interface OnClickOkListener {
            void onClickOk(String birthday);
        }
    }
}
