/*
 * Shows a heading for a chosen trading date. initViews reads the deal type and user name extras,
 * starts from the base calendar's date and makes the title bar's right image open a date picker.
 * loadData and each picked date both call updateTitle, which writes the stored date into
 * tv_daytit.
 */
package com.xu.ydjyapp;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import butterknife.Bind;

import java.util.Calendar;

public class DealInfoDayActivity extends BaseActivity {
    private String  dealType;
    private String  userName;

    private int year;
    private int month;
    private int day;

    @Bind(R.id.tv_daytit)
    protected TextView tv_daytit;

    @Override
    protected void initViews() {
        Intent intent=getIntent();
        dealType=intent.getStringExtra("utype");
        userName=intent.getStringExtra("uname");

        year = calendar.get(Calendar.YEAR);
        // Stored 1-based (January = 1) for display; the picker is given month - 1 because
        // DatePickerDialog counts months from 0.
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);

        bindDatePicker();
    }

    @Override
    protected void loadData() {
        updateTitle();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_dealinfo_day;
    }

    @Override
    protected void onTitleText(String title) {

    }

    public static void start(Context context, String dealType,String userName){
        Intent intent=new Intent(context,DealInfoDayActivity.class);
        intent.putExtra("utype",dealType);
        intent.putExtra("uname",userName);
        context.startActivity(intent);
    }

    protected void bindDatePicker() {
        rightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        DealInfoDayActivity.this.year = year;
                        // monthOfYear is 0-based, so 4 for May becomes 5 before updateTitle
                        // formats it.
                        DealInfoDayActivity.this.month = monthOfYear + 1;
                        DealInfoDayActivity.this.day = dayOfMonth;
                        updateTitle();
                    }
                }, year, month - 1, day).show();
            }
        });
    }

    protected void updateTitle(){
        String dateString=String.format("%d年%d月%d日日前交易",year,month,day);
        // The title bar text stays fixed; only tv_daytit shows the picked date.
        setTitleText("日前交易信息");
        tv_daytit.setText(dateString);
    }
}
