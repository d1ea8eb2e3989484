/*
 * Dialog with one DatePicker, capped at now unless a maxDate is given, optionally limited by a
 * minDate, and optionally without its day column. The positive button hands the picker's year,
 * 0-based month and day to the listener with no further checks; the negative button does nothing
 * beyond closing. The date is saved to and restored from the instance-state Bundle under three
 * keys.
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

import java.lang.reflect.Field;
import java.util.Date;

public class SingleDateDialog extends AlertDialog implements DialogInterface.OnClickListener,
	DatePicker.OnDateChangedListener {
	private final DatePicker picker;
	private final SingleDateListener listener;
	private static final String startYearKey = "start_year";
	private static final String startMonthKey = "start_month";
	private static final String startDayKey = "start_day";

	public interface SingleDateListener {
		void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth);
	}

	public SingleDateDialog(final Context context, final SingleDateListener listener,
		final int startYear, final int startMonthOfYear, final int startDayOfMonth) {
		// Theme 0 lets AlertDialog resolve its default dialog theme, and the day column stays
		// visible.
		this(context, 0, listener, startYear, startMonthOfYear, startDayOfMonth,true);
	}

	/**
	 * Builds the dialog with no minimum and with a maximum fixed at the moment of construction.
	 */
	public SingleDateDialog(final Context context, final int theme, final SingleDateListener listener,
		final int startYear, final int startMonthOfYear, final int startDayOfMonth, final boolean isShowDay) {
		super(context, theme);
		this.listener = listener;

		final Context themeContext = getContext();
		setButton(BUTTON_POSITIVE, "确 定", this);
		setButton(BUTTON_NEGATIVE, "取 消", this);
		setIcon(0);

		final LayoutInflater inflater =
			(LayoutInflater) themeContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.dialog_date_picker, null);
		setView(view);

		// Both full constructors read the picker from dialog_date_picker under the id
		// datePickerStart.
		picker = (DatePicker) view.findViewById(R.id.datePickerStart);

		final Date date = new Date();//获取当前时间
		//限定开始、结束时间范围
		picker.setMaxDate(date.getTime());//开始时间的最大值为当前时间
		picker.init(startYear, startMonthOfYear, startDayOfMonth, this);
		// 判断显示日期
		if  (!isShowDay){
			hideDayField(picker);
		}
	}

	/**
	 * Same setup as the other full constructor but with optional bounds; a null minDate leaves the
	 * picker's default minimum, and a null maxDate falls back to now.
	 */
	public SingleDateDialog(final Context context, final int theme, final SingleDateListener listener,
							final int startYear, final int startMonthOfYear, final int startDayOfMonth, final Date minDate, final Date maxDate, final boolean isShowDay) {
		super(context, theme);
		this.listener = listener;

		final Context themeContext = getContext();
		setButton(BUTTON_POSITIVE, "确 定", this);
		setButton(BUTTON_NEGATIVE, "取 消", this);
		setIcon(0);

		final LayoutInflater inflater =
			(LayoutInflater) themeContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.dialog_date_picker, null);
		setView(view);

		picker = (DatePicker) view.findViewById(R.id.datePickerStart);

		final Date date = new Date();//获取当前时间

		//限定开始、结束时间范围
		if (minDate != null) {
			picker.setMinDate(minDate.getTime());
		}
		if (maxDate != null) {
			picker.setMaxDate(maxDate.getTime());
		} else {
			picker.setMaxDate(date.getTime());//开始时间的最大值为当前时间
		}
		// init runs after the bounds are set and registers this dialog for onDateChanged.
		picker.init(startYear, startMonthOfYear, startDayOfMonth, this);
		// 判断显示日期
		if  (!isShowDay){
			hideDayField(picker);
		}
	}

	// 控制只显示年和月的逻辑
	private void hideDayField(DatePicker datePicker){
		try {
			if (Build.VERSION.SDK_INT >= 21) {
				// android 5.0 以上获取日的方式
				int daySpinnerId = Resources.getSystem().getIdentifier("day", "id", "android");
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
							// A failed read leaves a plain Object, so the cast below throws and
							// the outer catch stops the search.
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
				// Unlike the range dialog, there is no validation here; the listener gets whatever
				// the picker shows.
				notifyListener();
				break;
			case BUTTON_NEGATIVE:
				break;
		}
	}

	@Override
	public void onDateChanged(final DatePicker view, final int year,
		final int monthOfYear, final int dayOfMonth) {
		if (view.getId() == R.id.datePickerStart) {
			// Re-initializes the picker with the date it moved to and keeps this dialog as its
			// listener.
			picker.init(year, monthOfYear, dayOfMonth, this);
		}
	}

	public DatePicker getPicker() {
		return picker;
	}

	// 设置时间
	public void setDate(int year, int monthOfYear, int dayOfMonth) {
		picker.updateDate(year, monthOfYear, dayOfMonth);
	}

	private void notifyListener() {
		if (listener != null) {
			// Clearing focus commits a value still being typed into the picker's text field before
			// it is read.
			picker.clearFocus();
			listener.onDateSet(picker, picker.getYear(), picker.getMonth(),
				picker.getDayOfMonth());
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
		final Bundle state = super.onSaveInstanceState();

		// Save the dialog state
		state.putInt(startYearKey, picker.getYear());
		state.putInt(startMonthKey, picker.getMonth());
		state.putInt(startDayKey, picker.getDayOfMonth());

		// Pass the state up the chain
		return state;
	}

	@Override
	public void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Missing keys read as 0, and init registers this dialog as the listener again.
		final int startYear = savedInstanceState.getInt(startYearKey);
		final int startMonth = savedInstanceState.getInt(startMonthKey);
		final int startDay = savedInstanceState.getInt(startDayKey);
		picker.init(startYear, startMonth, startDay, this);
	}
}
