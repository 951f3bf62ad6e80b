package com.brinotro.xdddev.jia.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.util.ChineseCalendarAdvanced;
import com.brinotro.xdddev.jia.util.DateUtil;

import java.util.Calendar;

/**
 * Dialog for picking a birthday, as a solar date or as a Chinese lunar date. It always opens on a
 * solar date; in lunar mode that date is shown as its lunar equivalent, and the date reported to
 * OnDateSetListener is lunar (year, ChineseCalendarAdvanced month, day, leap-month flag).
 * In solar mode the month counts from 0 like Calendar and the leap flag is false.
 */
public class DatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener,
		DatePicker.OnDateChangedListener {

	public interface OnDateSetListener {
		void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, boolean isLeapMonth);
	}

	public interface OnCancel {
		void OnCancelAction();
	}

	private final DatePicker mDatePicker;
	private final OnDateSetListener mCallBack;
	private final OnCancel mOnCancel;

	public DatePickerDialog(Context context, OnDateSetListener callBack, OnCancel onCancel, int year,
			int monthOfYear, int dayOfMonth, boolean isLunar) {
		super(context);
		mCallBack = callBack;
		mOnCancel = onCancel;

		mDatePicker = new DatePicker(context);
		mDatePicker.setOnDateChangedListener(this);
		if (isLunar) {
			Calendar solar = Calendar.getInstance();
			solar.clear();
			solar.set(year, monthOfYear, dayOfMonth, 12, 0, 0);
			ChineseCalendarAdvanced.MyCal lunar = ChineseCalendarAdvanced
					.Solar2Lunar(ChineseCalendarAdvanced.buildCalendarParaForSolar2Lunar(solar));
			mDatePicker.init(lunar.year, lunar.month, (int) lunar.day, lunar.isLeap, true);
		} else {
			mDatePicker.init(year, monthOfYear, dayOfMonth, false, false);
		}
		setView(mDatePicker);

		setButton(BUTTON_POSITIVE, getContext().getString(R.string.common_ok), this);
		setButton(BUTTON_NEGATIVE, getContext().getString(R.string.common_cancel), this);
		// Back key, a tap outside and the cancel button all end up here, once.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mOnCancel != null) {
					mOnCancel.OnCancelAction();
				}
			}
		});
		updateTitle();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE) {
			if (mCallBack != null) {
				mDatePicker.clearFocus();
				mCallBack.onDateSet(mDatePicker, mDatePicker.getYear(), mDatePicker.getMonth(),
						mDatePicker.getDayOfMonth(), mDatePicker.isLeapMonth());
			}
		} else if (which == BUTTON_NEGATIVE) {
			cancel();
		}
	}

	@Override
	public void onDateChanged(DatePicker view) {
		updateTitle();
	}

	private void updateTitle() {
		if (mDatePicker == null) {
			return;
		}
		if (mDatePicker.isLunar()) {
			ChineseCalendarAdvanced.MyCal lunar = new ChineseCalendarAdvanced.MyCal();
			lunar.year = mDatePicker.getYear();
			lunar.month = mDatePicker.getMonth();
			lunar.day = mDatePicker.getDayOfMonth();
			lunar.isLeap = mDatePicker.isLeapMonth();
			setTitle(DateUtil.formatChineseCalControlTitle(lunar));
		} else {
			setTitle(getContext().getString(R.string.date_picker_title, mDatePicker.getYear(), mDatePicker.getMonth() + 1,
					mDatePicker.getDayOfMonth()));
		}
	}
}
