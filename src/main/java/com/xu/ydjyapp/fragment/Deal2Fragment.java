/*
 * Shows daily quantity and price over a date range as a combined bar-and-line chart and as a
 * table. It opens on the ten days before today up to today, and the range dialog reloads with new
 * bounds. The OkHttp callback parses rows off the UI thread and posts a message whose handler
 * calls updateChart and then buildTable, and both of these read rows. rows stays null until the
 * first good reply, so neither method may run before that message.
 */
package com.xu.ydjyapp.fragment;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.xu.ydjyapp.R;
import com.xu.ydjyapp.util.CommonUtils;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;
import com.xu.ydjyapp.chart.CombinedChartHelper;
import com.xu.ydjyapp.ui.MyTableTextView;
import com.xu.ydjyapp.ui.DateRangeDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Deal2Fragment extends Fragment {
    private static final int MSG_LOAD_SUCCESS = 101;
    private static final int MSG_LOAD_ERROR = 102;
    private TextView showDayText;
    private TextView selDayText;
    /**
     * Range bounds with 1-based months; both ends are kept so the dialog reopens on the current
     * range and the label can be built.
     */
    private int startYear;
    private int startMonth;
    private int startDay;
    private int endYear;
    private int endMonth;
    private int endDay;
    private CombinedChart combinedChart;
    public JSONObject response;
    /**
     * Null until the first successful load and never null after it, since a reply without rows
     * becomes an empty list.
     */
    public List<JSONObject>  rows;
    private LinearLayout tableLayout;
    private RelativeLayout rowLayout;
    /**
     * Column titles for cells list_0 to list_3 of table_4; the second column holds each row's
     * date.
     */
    private String[] headers = {"序号","日前","电量(万kwh)","电价(元/kwh)"};
    public String dateRangeText;
    public LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_deal2, container,false);
        selDayText = (TextView) view.findViewById(R.id.tv_selDay1);
        showDayText = (TextView) view.findViewById(R.id.tv_showDay1);
        combinedChart = (CombinedChart) view.findViewById(R.id.barline_chart1);
        //获取10天前的日期
        Calendar calendar = Calendar.getInstance();
        endYear = calendar.get(Calendar.YEAR);
        endMonth =  calendar.get(Calendar.MONTH) + 1;
        endDay = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar is lenient by default, so a day below 1 rolls back into the previous month, and
        // from January into the previous year: on the 5th, after a 30-day month, 5 - 10 = -5
        // normalizes to the 25th.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 10);  // 10天前
        startYear = calendar.get(Calendar.YEAR);
        startMonth =  calendar.get(Calendar.MONTH) + 1;
        startDay = calendar.get(Calendar.DAY_OF_MONTH);
        // Each bound is the year, the padded month and the padded day joined with no separator;
        // the end bound is today.
        loadData(String.format("%d%s%s",startYear, CommonUtils.padMonth(startMonth),CommonUtils.padDay(startDay)),String.format("%d%s%s",endYear, CommonUtils.padMonth(endMonth),CommonUtils.padDay(endDay)));
        selDayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateRangeDialog dialog = new DateRangeDialog(getActivity(), 0, new DateRangeDialog.DateRangeListener() {
                    @Override
                    public void onDateRangeSet(DatePicker view, int startYear, int startMonth, int startDay, DatePicker view2, int endYear, int endMonth, int endDay) {
                        Deal2Fragment.this.startYear = startYear;
                        // The pickers report 0-based months; adding 1 keeps the fields 1-based,
                        // and the -1 values passed to the dialog convert them back.
                        Deal2Fragment.this.startMonth = startMonth + 1;
                        Deal2Fragment.this.startDay = startDay;
                        Deal2Fragment.this.endYear = endYear;
                        Deal2Fragment.this.endMonth = endMonth + 1;
                        Deal2Fragment.this.endDay = endDay;
                        loadData(String.format("%d%s%s",Deal2Fragment.this.startYear, CommonUtils.padMonth(Deal2Fragment.this.startMonth),CommonUtils.padDay(Deal2Fragment.this.startDay)),String.format("%d%s%s",Deal2Fragment.this.endYear, CommonUtils.padMonth(Deal2Fragment.this.endMonth),CommonUtils.padDay(Deal2Fragment.this.endDay)));
                    }
                }, startYear, startMonth - 1, startDay, endYear, endMonth - 1, endDay, null, true);
                dialog.show();
            }
        });
        tableLayout = (LinearLayout) view.findViewById(R.id.MyTable);
        return view;
    }


    /**
     * Draws one x position per row in server order: bars come from quantity and line points from
     * price, both placed at the row index so they line up with the day labels in xValue.
     */
    void updateChart(){
        String text = CommonUtils.formatDateRange(startYear,startMonth,startDay,endYear,endMonth,endDay);
        showDayText.setText(text);
        final ArrayList<String> xValue = new ArrayList<>();
        ArrayList<Entry> entries = new ArrayList<>();
        ArrayList<BarEntry> barEntries = new ArrayList<>();
        for(int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.get(i);
            // Characters 6 and 7 of date are taken as the day, so date must have at least 8
            // characters; for "05", parseInt gives 5 and the label reads 5日, without the leading
            // zero.
            String day = row.getString("date").substring(6,8);
            xValue.add(String.format("%d日", Integer.parseInt(day)));
            entries.add(new Entry(i, CommonUtils.parseFloatSafe(row.getString("price"))));
            barEntries.add(new BarEntry(i, CommonUtils.parseFloatSafe(row.getString("quantity"))));
        }
        // Both axis labels are set on the helper through static setters before setupCombinedChart
        // draws.
        CombinedChartHelper.setFirstLabel("电价：元/kwh");
        CombinedChartHelper.setBarLabel("电量：万kwh");
        CombinedChartHelper.setupCombinedChart(getActivity(), combinedChart, xValue, entries, barEntries);
    }

    /**
     * Only a reply that fully parses replaces rows; a bad body shows the login-timeout text, a
     * failed call shows the server-error text, and a non-success status changes nothing.
     */
    private void loadData(String startDate, String endDate) {
        Map<String, String> map = new HashMap<>();
        map.put("sdate", startDate);
        map.put("edate", endDate);
        map.put("pageSize", "30");
        HttpHelper.getWithParams(getContext(), "first/page/day?", map, new Callback()  {
            @Override
            public void onResponse(Call call, Response response) {
                // getResources needs an attached fragment, so a reply that arrives after detach is
                // dropped.
                if (!isAdded()) {
                    return;
                }
                if (response.isSuccessful()) {
                    try {
                        // Qualified because the callback parameter named response hides the field.
                        Deal2Fragment.this.response = JSON.parseObject(response.body().string());
                        rows = JSON.parseArray(Deal2Fragment.this.response.getString("rows"),JSONObject.class);
                        // A reply without rows shows as no data.
                        if (rows == null) {
                            rows = new ArrayList<>();
                        }
                        handler.sendEmptyMessage(MSG_LOAD_SUCCESS);
                    } catch (Exception ex) {
                        Message message = new Message();
                        message.what = MSG_LOAD_ERROR;
                        message.obj = getResources().getString(R.string.LoginTimeoutMsg);
                        handler.sendMessage(message);
                    }
                }
                if (response.body() != null) {
                    response.body().close();
                }
            }

            @Override
            public void onFailure(Call call, IOException ex) {
                if (!isAdded()) {
                    return;
                }
                Message message = new Message();
                message.what = MSG_LOAD_ERROR;
                message.obj = getResources().getString(R.string.ServerErrorMsg);
                handler.sendMessage(message);
            }
        });
    }

    /**
     * Bound to the looper of the thread that constructs the fragment, so updateChart and
     * buildTable touch the views only from that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case MSG_LOAD_SUCCESS:
                    updateChart();
                    buildTable();
                    break;
                case MSG_LOAD_ERROR:
                    ToastUtils.showToast(getActivity(), msg.obj.toString());
                    break;
            }
        }
    };

    /**
     * Rebuilds the table from rows: a blue header row, then one row per day in server order, with
     * no total row.
     */
    private void buildTable(){
        // Clearing first makes each load replace the table instead of appending to it.
        tableLayout.removeAllViews();
        rowLayout = (RelativeLayout) LayoutInflater.from(getActivity())
                .inflate(R.layout.table_4, null);
        MyTableTextView text1 = (MyTableTextView) rowLayout.findViewById(R.id.list_0);
        text1.setText(headers[0]);
        text1.setTextColor(getResources().getColor(R.color.blue));
        text1.setBackgroundColor(getResources().getColor(R.color.select_bg));
        MyTableTextView text2 = (MyTableTextView) rowLayout.findViewById(R.id.list_1);
        text2.setText(headers[1]);
        text2.setTextColor(getResources().getColor(R.color.blue));
        text2.setBackgroundColor(getResources().getColor(R.color.select_bg));
        MyTableTextView text3 = (MyTableTextView) rowLayout.findViewById(R.id.list_2);
        text3.setText(headers[2]);
        text3.setTextColor(getResources().getColor(R.color.blue));
        text3.setBackgroundColor(getResources().getColor(R.color.select_bg));
        MyTableTextView text4 = (MyTableTextView) rowLayout.findViewById(R.id.list_3);
        text4.setText(headers[3]);
        text4.setTextColor(getResources().getColor(R.color.blue));
        text4.setBackgroundColor(getResources().getColor(R.color.select_bg));
        tableLayout.addView(rowLayout);
        for(int i = 0; i < rows.size(); i++){
            JSONObject row = rows.get(i);
            rowLayout = (RelativeLayout) LayoutInflater.from(getActivity())
                    .inflate(R.layout.table_4, null);
            MyTableTextView list_0 = (MyTableTextView) rowLayout.findViewById(R.id.list_0);
            list_0.setText(String.valueOf(i + 1));
            MyTableTextView list_1 = (MyTableTextView) rowLayout.findViewById(R.id.list_1);
            // The table shows the full date through formatDateDashes, while the chart uses only
            // its day part.
            list_1.setText(CommonUtils.formatDateDashes(row.getString("date")));
            MyTableTextView list_2 = (MyTableTextView) rowLayout.findViewById(R.id.list_2);
            list_2.setText(row.getString("quantity"));
            MyTableTextView list_3 = (MyTableTextView) rowLayout.findViewById(R.id.list_3);
            list_3.setText(row.getString("price"));
            tableLayout.addView(rowLayout);
        }
    }
}
