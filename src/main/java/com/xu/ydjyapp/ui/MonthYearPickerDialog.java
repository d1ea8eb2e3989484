/*
 * Date picker dialog reduced to month and year. onCreate rearranges the platform's internal
 * pickers container so that it holds only the month and year spinners, in that order, and hides
 * the day view; onDateChanged keeps the title showing the chosen year and month.
 */
package com.xu.ydjyapp.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class MonthYearPickerDialog extends DatePickerDialog {

    public MonthYearPickerDialog(Context context, int theme, OnDateSetListener listener, int year,
                                 int monthOfYear, int dayOfMonth) {
        // Wraps the context in the Holo light no-action-bar dialog theme before passing it to
        // DatePickerDialog.
        super(new ContextThemeWrapper(context,
                android.R.style.Theme_Holo_Light_Dialog_NoActionBar), listener, year, monthOfYear,
                dayOfMonth);
    }

    public MonthYearPickerDialog(Context context, OnDateSetListener listener, int year,
                                 int monthOfYear, int dayOfMonth) {
        super(context, listener, year, monthOfYear, dayOfMonth);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout pickers = (LinearLayout) findViewById(getContext().getResources()
                .getIdentifier("android:id/pickers", null, null));
        if (pickers != null) {
            NumberPicker month = (NumberPicker) findViewById(getContext().getResources()
                    .getIdentifier("android:id/month", null, null));
            NumberPicker year = (NumberPicker) findViewById(getContext().getResources()
                    .getIdentifier("android:id/year", null, null));
            // The month and year views were looked up before this, so they can be re-added after
            // every child, the day spinner included, is removed.
            pickers.removeAllViews();
            if (month != null) {
                pickers.addView(month);
            }
            if (year != null) {
                pickers.addView(year);
            }
        }
        // When the pickers container was found, the day view is already detached and this lookup
        // finds nothing; it hides the day where that container is absent.
        View dayView = findViewById(getContext().getResources().getIdentifier("android:id/day", null, null));
        if (dayView != null) {
            dayView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        super.onDateChanged(view, year, monthOfYear, dayOfMonth);
        // Months arrive 0-based, so monthOfYear 11 gives a title ending in 12月.
        setTitle(year + "年" + (monthOfYear + 1) + "月");
    }
}
