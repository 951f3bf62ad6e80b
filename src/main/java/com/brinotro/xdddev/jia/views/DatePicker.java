package com.brinotro.xdddev.jia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.util.ChineseCalendarAdvanced;
import com.brinotro.xdddev.jia.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Year, month and day wheels for a solar (Gregorian) or a Chinese lunar date.
 * <p>
 * Solar: the month counts from 0 like Calendar. Lunar: year, month and day are lunar, the month
 * numbered as ChineseCalendarAdvanced numbers it, and a leap month is its own entry ("闰四月")
 * flagged by isLeapMonth(). The lunar months of a year, leap month and 29 or 30 days each, are
 * found by converting that year's solar days with ChineseCalendarAdvanced.
 */
public class DatePicker extends LinearLayout {

	interface OnDateChangedListener {
		void onDateChanged(DatePicker view);
	}

	private static final int SOLAR_MIN_YEAR = 1900;
	private static final int SOLAR_MAX_YEAR = 2100;
	// ChineseCalendarAdvanced knows lunar dates from 1900-01-31 on; lunar 1900 is left out because
	// its first days would be converted from solar dates before that.
	private static final int LUNAR_MIN_YEAR = 1901;
	private static final int LUNAR_MAX_YEAR = 2100;

	// Lunar months per lunar year, shared by all pickers: building a year converts ~400 days.
	private static final Map<Integer, List<LunarMonth>> sLunarYears = new HashMap<Integer, List<LunarMonth>>();

	private NumberPicker mYearPicker;
	private NumberPicker mMonthPicker;
	private NumberPicker mDayPicker;
	private boolean mLunar;
	private List<LunarMonth> mLunarMonths;
	private OnDateChangedListener mOnDateChangedListener;

	public DatePicker(Context context) {
		super(context);
		initView(context);
	}

	public DatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		mYearPicker = new NumberPicker(context);
		mMonthPicker = new NumberPicker(context);
		mDayPicker = new NumberPicker(context);
		int margin = (int) (8 * getResources().getDisplayMetrics().density);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.leftMargin = margin;
		lp.rightMargin = margin;
		addView(mYearPicker, lp);
		addView(mMonthPicker, new LayoutParams(lp));
		addView(mDayPicker, new LayoutParams(lp));
		for (NumberPicker picker : new NumberPicker[] { mYearPicker, mMonthPicker, mDayPicker }) {
			// Typing into the wheels would bypass the displayed names, so only scrolling is allowed.
			picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			picker.setWrapSelectorWheel(false);
		}
		mYearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				onYearChanged(newVal);
			}
		});
		mMonthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateDays(mDayPicker.getValue());
				notifyChanged();
			}
		});
		mDayPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				notifyChanged();
			}
		});
		Calendar now = Calendar.getInstance();
		init(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), false, false);
	}

	void setOnDateChangedListener(OnDateChangedListener listener) {
		mOnDateChangedListener = listener;
	}

	private void notifyChanged() {
		if (mOnDateChangedListener != null) {
			mOnDateChangedListener.onDateChanged(this);
		}
	}

	/**
	 * Shows the date; for a lunar date, month and isLeapMonth are in ChineseCalendarAdvanced's
	 * terms. Out-of-range values are brought into range.
	 */
	void init(int year, int month, int dayOfMonth, boolean isLeapMonth, boolean lunar) {
		mLunar = lunar;
		int minYear = lunar ? LUNAR_MIN_YEAR : SOLAR_MIN_YEAR;
		int maxYear = lunar ? LUNAR_MAX_YEAR : SOLAR_MAX_YEAR;
		year = Math.max(minYear, Math.min(maxYear, year));
		String[] years = new String[maxYear - minYear + 1];
		for (int i = 0; i < years.length; i++) {
			years[i] = getContext().getString(R.string.date_picker_year, minYear + i);
		}
		setRange(mYearPicker, minYear, maxYear, years);
		mYearPicker.setValue(year);
		if (lunar) {
			mLunarMonths = getLunarYear(year);
			setLunarMonths(indexOfLunarMonth(month, isLeapMonth));
		} else {
			mLunarMonths = null;
			String[] months = new String[12];
			for (int i = 0; i < 12; i++) {
				months[i] = getContext().getString(R.string.date_picker_month, i + 1);
			}
			setRange(mMonthPicker, 0, 11, months);
			mMonthPicker.setValue(Math.max(0, Math.min(11, month)));
		}
		updateDays(dayOfMonth);
		notifyChanged();
	}

	boolean isLunar() {
		return mLunar;
	}

	int getYear() {
		return mYearPicker.getValue();
	}

	int getMonth() {
		if (mLunar) {
			return mLunarMonths.get(mMonthPicker.getValue()).month;
		}
		return mMonthPicker.getValue();
	}

	boolean isLeapMonth() {
		return mLunar && mLunarMonths.get(mMonthPicker.getValue()).isLeap;
	}

	int getDayOfMonth() {
		return mDayPicker.getValue();
	}

	private void onYearChanged(int year) {
		if (mLunar) {
			// The same month is kept in the new year; a leap month the new year lacks becomes the
			// plain month of the same number.
			LunarMonth old = mLunarMonths.get(mMonthPicker.getValue());
			mLunarMonths = getLunarYear(year);
			setLunarMonths(indexOfLunarMonth(old.month, old.isLeap));
		}
		updateDays(mDayPicker.getValue());
		notifyChanged();
	}

	private void setLunarMonths(int selected) {
		String[] names = new String[mLunarMonths.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = mLunarMonths.get(i).name;
		}
		setRange(mMonthPicker, 0, names.length - 1, names);
		mMonthPicker.setValue(Math.max(0, Math.min(names.length - 1, selected)));
	}

	private int indexOfLunarMonth(int month, boolean isLeap) {
		int plain = -1;
		for (int i = 0; i < mLunarMonths.size(); i++) {
			LunarMonth m = mLunarMonths.get(i);
			if (m.month == month) {
				if (m.isLeap == isLeap) {
					return i;
				}
				if (!m.isLeap) {
					plain = i;
				}
			}
		}
		return plain >= 0 ? plain : 0;
	}

	private void updateDays(int day) {
		int maxDay;
		if (mLunar) {
			maxDay = mLunarMonths.get(mMonthPicker.getValue()).days;
		} else {
			Calendar cal = Calendar.getInstance();
			cal.clear();
			cal.set(mYearPicker.getValue(), mMonthPicker.getValue(), 1);
			maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		}
		String[] days = new String[maxDay];
		for (int i = 0; i < maxDay; i++) {
			days[i] = mLunar ? DateUtil.buildChineseDayStr(i + 1) : getContext().getString(R.string.date_picker_day, i + 1);
		}
		setRange(mDayPicker, 1, maxDay, days);
		mDayPicker.setValue(Math.max(1, Math.min(maxDay, day)));
	}

	private static void setRange(NumberPicker picker, int min, int max, String[] names) {
		// The names must be dropped before the range changes, or NumberPicker indexes the old
		// array with the new range.
		picker.setDisplayedValues(null);
		picker.setMinValue(min);
		picker.setMaxValue(max);
		picker.setDisplayedValues(names);
	}

	private static List<LunarMonth> getLunarYear(int year) {
		synchronized (sLunarYears) {
			List<LunarMonth> months = sLunarYears.get(year);
			if (months == null) {
				months = buildLunarYear(year);
				sLunarYears.put(year, months);
			}
			return months;
		}
	}

	/**
	 * Walks the solar days from mid-January of the year (a lunar year never starts before 21
	 * January) until the next lunar year begins, grouping days by lunar month.
	 */
	private static List<LunarMonth> buildLunarYear(int year) {
		List<LunarMonth> months = new ArrayList<LunarMonth>();
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, Calendar.JANUARY, 15, 12, 0, 0);
		LunarMonth current = null;
		int plainCount = 0;
		for (int i = 0; i < 420; i++) {
			ChineseCalendarAdvanced.MyCal lunar = ChineseCalendarAdvanced
					.Solar2Lunar(ChineseCalendarAdvanced.buildCalendarParaForSolar2Lunar(cal));
			if (lunar.year > year) {
				break;
			}
			if (lunar.year == year) {
				if (current == null || current.month != lunar.month || current.isLeap != lunar.isLeap) {
					// A leap month follows the plain month it repeats and takes its name.
					if (!lunar.isLeap) {
						plainCount++;
					}
					current = new LunarMonth(lunar.month, lunar.isLeap,
							DateUtil.buildChineseMonthStr(Math.max(1, plainCount), lunar.isLeap));
					months.add(current);
				}
				current.days = Math.max(current.days, (int) lunar.day);
			}
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		if (months.isEmpty()) {
			// Outside what the conversion knows: twelve plain months of 30 days.
			for (int m = 1; m <= 12; m++) {
				LunarMonth month = new LunarMonth(m, false, DateUtil.buildChineseMonthStr(m, false));
				month.days = 30;
				months.add(month);
			}
		}
		return months;
	}

	private static class LunarMonth {
		final int month;
		final boolean isLeap;
		final String name;
		int days;

		LunarMonth(int month, boolean isLeap, String name) {
			this.month = month;
			this.isLeap = isLeap;
			this.name = name;
		}
	}
}
