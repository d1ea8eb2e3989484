/*
 * Dialog holding two DatePickers for a start and an end date. Constructors chain down to the full
 * one, which inflates the layout, caps both pickers at now (or the end picker at a given maxDate),
 * sets the initial dates and can hide the day column. On the positive button the two dates are
 * compared with CommonUtils.compareDates, and then either a toast is shown or the listener
 * receives both dates with 0-based months. The picker values are saved to and restored from the
 * instance-state Bundle under six keys.
 */
package com.xu.ydjyapp.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import com.xu.ydjyapp.R;
import com.xu.ydjyapp.util.CommonUtils;
import com.xu.ydjyapp.util.ToastUtils;

import java.lang.reflect.Field;
import java.util.Date;

public class DateRangeDialog extends AlertDialog implements DialogInterface.OnClickListener,
	DatePicker.OnDateChangedListener {
	private final DatePicker startPicker;
	private final DatePicker endPicker;
	private final DateRangeListener listener;

	private static final String startYearKey = "start_year";
	private static final String endYearKey = "end_year";
	private static final String startMonthKey = "start_month";
	private static final String endMonthKey = "end_month";
	private static final String startDayKey = "start_day";
	private static final String endDayKey = "end_day";


	/**
	 * Months arrive as DatePicker gives them, 0-based, so January arrives as 0.
	 */
	public interface DateRangeListener {
		void onDateRangeSet(DatePicker startPicker, int startYear, int startMonthOfYear,
			int startDayOfMonth, DatePicker endPicker, int endYear,
			int endMonthOfYear, int endDayOfMonth);
	}

	public DateRangeDialog(final Context context, final DateRangeListener listener,
		final int startYear, final int startMonthOfYear, final int startDayOfMonth,
		final int endYear, final int endMonthOfYear, final int endDayOfMonth) {
		this(context, 0, listener, startYear, startMonthOfYear, startDayOfMonth,
			endYear, endMonthOfYear, endDayOfMonth);
	}

	public DateRangeDialog(final Context context, final int theme, final DateRangeListener listener,
		final int startYear, final int startMonthOfYear, final int startDayOfMonth,
		final int endYear, final int endMonthOfYear, final int endDayOfMonth) {
		// No maxDate means the end picker is also capped at now, and the day column stays visible.
		this(context, theme, listener, startYear, startMonthOfYear, startDayOfMonth,
			endYear, endMonthOfYear, endDayOfMonth, null, true);
	}

	public DateRangeDialog(final Context context, final int theme, final DateRangeListener listener,
	final int startYear, final int startMonthOfYear, final int startDayOfMonth,
	final int endYear, final int endMonthOfYear, final int endDayOfMonth, final Date maxDate,
	final boolean isShowDay) {
		super(context, theme);
		this.listener = listener;

		final Context themeContext = getContext();
		setButton(BUTTON_POSITIVE, "确 定", this);
		setButton(BUTTON_NEGATIVE, "取 消", this);
		setIcon(0);

		final LayoutInflater inflater =
			(LayoutInflater) themeContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.date_picker_dialog, null);
		setView(view);

		startPicker = (DatePicker) view.findViewById(R.id.datePickerStart);
		endPicker = (DatePicker) view.findViewById(R.id.datePickerEnd);

		final Date date = new Date();//获取当前时间
		// The start picker is capped at the moment of construction even when a maxDate is given
		// for the end picker.
		startPicker.setMaxDate(date.getTime());//开始时间的最大值为当前时间
		if (maxDate != null) {
			endPicker.setMaxDate(maxDate.getTime());
		} else {
			endPicker.setMaxDate(date.getTime());
		}

		// init sets the starting date and makes this dialog the date-change listener of each
		// picker.
		startPicker.init(startYear, startMonthOfYear, startDayOfMonth, this);
		endPicker.init(endYear, endMonthOfYear, endDayOfMonth, this);

		// 判断显示日期
		if  (!isShowDay){
			hideDayField(startPicker);
			hideDayField(endPicker);
		}
	}

	// 控制只显示年和月的逻辑
	private void hideDayField(DatePicker datePicker){
		try {
			if (Build.VERSION.SDK_INT >= 21) {
				// android 5.0 以上获取日的方式
				int daySpinnerId = Resources.getSystem().getIdentifier("day", "id", "android");
				// getIdentifier returns 0 when the platform has no such id.
				if (daySpinnerId != 0) {
					View daySpinner = datePicker.findViewById(daySpinnerId);
					if (daySpinner != null) {
						daySpinner.setVisibility(View.GONE);
					}
				}
			} else {
				// android 4.4 以下获取日的方式
				Field[] datePickerfFields = datePicker.getClass().getDeclaredFields();
				for (Field datePickerField : datePickerfFields) {
					if ("mDaySpinner".equals(datePickerField.getName()) || ("mDayPicker").equals(datePickerField.getName())) {
						datePickerField.setAccessible(true);
						Object dayPicker = new Object();
						try {
							// If this read fails, dayPicker stays a plain Object, the cast below
							// throws and the outer catch ends the loop.
							dayPicker = datePickerField.get(datePicker);
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						}
						((View) dayPicker).setVisibility(View.GONE);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		switch (which) {
			case BUTTON_POSITIVE:
				// 校验
				String startDate=String.format("%d-%d-%d",startPicker.getYear(),startPicker.getMonth()+1,startPicker.getDayOfMonth());
				String endDate=String.format("%d-%d-%d",endPicker.getYear(),endPicker.getMonth()+1,endPicker.getDayOfMonth());
				// A result of 1 from compareDates shows the toast and skips the listener; any
				// other result notifies it.
				if (CommonUtils.compareDates(startDate, endDate) == 1) {
					ToastUtils.showToast(getContext(), "结束时间不能晚于开始时间！");
				} else {
					notifyListener();
				}
				break;
			case BUTTON_NEGATIVE:
				break;
		}
	}

	@Override
	public void onDateChanged(final DatePicker view, final int year,
	final int monthOfYear, final int dayOfMonth) {
		// Each picker re-initializes itself with the date it just moved to and keeps this dialog
		// as its listener; the two pickers do not constrain each other here.
		if (view.getId() == R.id.datePickerStart) {
			startPicker.init(year, monthOfYear, dayOfMonth, this);
		}
		if(view.getId()==R.id.datePickerEnd) {
			endPicker.init(year, monthOfYear, dayOfMonth, this);
		}
	}

	public DatePicker getStartPicker() {
		return startPicker;
	}

	public DatePicker getEndPicker() {
		return endPicker;
	}

	// 设置开始时间
	public void setStartDate(int year, int monthOfYear, int dayOfMonth) {
		// monthOfYear is 0-based like the picker's own months.
		startPicker.updateDate(year, monthOfYear, dayOfMonth);
	}

	// 设置结束时间
	public void setEndDate(int year, int monthOfYear, int dayOfMonth) {
		endPicker.updateDate(year, monthOfYear, dayOfMonth);
	}

	private void notifyListener() {
		if (listener != null) {
			// Clearing focus commits any value still being typed into a picker's text field before
			// the values are read.
			startPicker.clearFocus();
			endPicker.clearFocus();
			listener.onDateRangeSet(startPicker, startPicker.getYear(), startPicker.getMonth(),
				startPicker.getDayOfMonth(), endPicker, endPicker.getYear(), endPicker.getMonth(),
				endPicker.getDayOfMonth());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Called to retrieve per-instance state from an AlertDialog.
	 */
	@Override
	public Bundle onSaveInstanceState() {
		// Start and end values are stored under separate keys so both pickers come back after
		// recreation.
		final Bundle state = super.onSaveInstanceState();

		// Save the dialog state
		state.putInt(startYearKey, startPicker.getYear());
		state.putInt(startMonthKey, startPicker.getMonth());
		state.putInt(startDayKey, startPicker.getDayOfMonth());

		state.putInt(endYearKey, endPicker.getYear());
		state.putInt(endMonthKey, endPicker.getMonth());
		state.putInt(endDayKey, endPicker.getDayOfMonth());

		// Pass the state up the chain
		return state;
	}

	@Override
	public void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		final int startYear = savedInstanceState.getInt(startYearKey);
		final int startMonth = savedInstanceState.getInt(startMonthKey);
		final int startDay = savedInstanceState.getInt(startDayKey);
		// Keys missing from the Bundle read as 0, and init registers this dialog as the listener
		// again.
		startPicker.init(startYear, startMonth, startDay, this);

		final int endYear = savedInstanceState.getInt(endYearKey);
		final int endMonth = savedInstanceState.getInt(endMonthKey);
		final int endDay = savedInstanceState.getInt(endDayKey);
		endPicker.init(endYear, endMonth, endDay, this);

	}
}
