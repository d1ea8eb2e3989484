/*
 * Shows one month of trading totals, grouped by trade type, as a pie chart and as a table with
 * each type's share. onCreateView wires the views and requests the current month, and picking a
 * month in the dialog repeats the request. The OkHttp callback parses the reply into rows off the
 * UI thread, then posts a message whose handler runs updateChart and then buildTable. updateChart
 * rebuilds filteredRows from rows and buildTable reads filteredRows, so that order must hold.
 */
package com.xu.ydjyapp.fragment;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;
import com.xu.ydjyapp.R;
import com.xu.ydjyapp.util.CommonUtils;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;
import com.xu.ydjyapp.chart.PieChartHelper;
import com.xu.ydjyapp.ui.MyTableTextView;
import com.xu.ydjyapp.ui.SingleDateDialog;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Deal1Fragment extends Fragment {
    /**
     * Message codes the handler switches on: success redraws the chart and table, and error shows
     * msg.obj as a toast.
     */
    private static final int MSG_LOAD_SUCCESS = 101;
    private static final int MSG_LOAD_ERROR = 102;
    private TextView showMonthText;
    private TextView selMonthText;
    /**
     * Selected year and month, with the month held 1-based; day is kept only to preset the picker.
     */
    private int year;
    private int month;
    private int day;
    private PieChart pieChart;
    /**
     * Raw rows from the last successful reply; it starts empty so updateChart can run before any
     * data arrives.
     */
    public List<JSONObject>  rows = new ArrayList<>();
    /**
     * The rows of rows in fixed type order, at most one per type; both the chart and the table
     * read it.
     */
    public List<JSONObject> filteredRows;
    private LinearLayout tableLayout;
    private PercentRelativeLayout rowLayout;
    /**
     * Column titles, one for each cell list_0 to list_4 of table_5_1.
     */
    private String[] headers = {"序号","交易品种","电量(万kwh)","平均价(元)","比例"};
    public String selectedType;
    /**
     * Whole parsed reply from the last successful load.
     */
    public JSONObject response;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_deal1, container,false);
        selMonthText = (TextView) view.findViewById(R.id.tv_selMonth2);
        showMonthText = (TextView) view.findViewById(R.id.tv_showMonth2);
        pieChart = (PieChart) view.findViewById(R.id.pie_chart);
        // Runs once before the first load while rows is still empty, so the chart starts with no
        // slices; showMonthText and pieChart must be found first because updateChart writes to
        // both.
        updateChart();
        //获取日期
        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so 1 is added to hold the calendar month.
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);
        // Start and end are the same year-plus-padded-month string, so the request covers a single
        // month.
        loadData(String.format("%d%s",year, CommonUtils.padMonth(month)),String.format("%d%s",year, CommonUtils.padMonth(month)));
        selMonthText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the stored date, and month - 1 converts the stored month
                // back to the picker's 0-based form.
                SingleDateDialog dialog = new SingleDateDialog(getActivity(), 0, new SingleDateDialog.SingleDateListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        Deal1Fragment.this.year = year;
                        // The picker also reports a 0-based month, so adding 1 keeps the field
                        // 1-based for the label and the request.
                        Deal1Fragment.this.month = month + 1;
                        Deal1Fragment.this.day = dayOfMonth;
                        loadData(String.format("%d%s",Deal1Fragment.this.year, CommonUtils.padMonth(Deal1Fragment.this.month)),String.format("%d%s",Deal1Fragment.this.year, CommonUtils.padMonth(Deal1Fragment.this.month)));
                    }
                }, year, month - 1, day, false);
                dialog.show();
            }
        });
        tableLayout = (LinearLayout) view.findViewById(R.id.MyTable);
        return view;
    }

    /**
     * Picks the rows to show and draws the pie: each kept row becomes one slice, valued by its
     * quantity and labelled with its type name.
     */
    void updateChart(){
        String text = String.format("%d年%d月", year, month);
        showMonthText.setText(text);
        filteredRows=new ArrayList<>();
        // Output order is fixed at 双边, 撮合, 挂牌, 日前 whatever the server order is, and a type that
        // is absent is skipped.
        for (int i = 0; i < 4; i ++) {
            if(i==0) {
                for (JSONObject temp : rows)
                    if (temp.getString("types").equals("双边交易")) {
                        filteredRows.add(temp);
                        // Stopping at the first match drops any later row with the same type from
                        // both the chart and the table.
                        break;
                    }
            }else if(i==1) {
                for (JSONObject temp : rows)
                    if (temp.getString("types").equals("撮合交易")) {
                        filteredRows.add(temp);
                        break;
                    }
            }else if(i==2) {
                for (JSONObject temp : rows)
                    if (temp.getString("types").equals("挂牌交易")) {
                        filteredRows.add(temp);
                        break;
                    }
            }else if(i==3) {
                for (JSONObject temp : rows)
                    if (temp.getString("types").equals("日前交易")) {
                        filteredRows.add(temp);
                        break;
                    }
            }
        }
        ArrayList<PieEntry> entries = new ArrayList<>();
        for (int i = 0; i < filteredRows.size(); i ++) {
            JSONObject row = filteredRows.get(i);
            entries.add(new PieEntry(CommonUtils.parseFloatSafe(row.getString("quantity")), row.getString("types")));
        }
        // The label goes to the helper through a static setter before setupPieChart builds the
        // chart from entries.
        PieChartHelper.setPieLabel(text);
        PieChartHelper.setupPieChart(getActivity(), pieChart, entries);
    }

    /**
     * Sends the month as sdate and edate with an empty types value; the reply is handled on
     * OkHttp's callback thread and reaches the views only through handler.
     */
    private void loadData(String startDate, String endDate) {
        Map<String, String> map = new HashMap<>();
        map.put("types","");
        map.put("sdate", startDate);
        map.put("edate", endDate);
        HttpHelper.getWithParams(getContext(), "first/page/month?", map, new Callback()  {
            @Override
            public void onResponse(Call call, Response response) {
                // The reply can arrive after the fragment is detached, and getResources needs an
                // attached fragment, so such a reply is dropped.
                if (!isAdded()) {
                    return;
                }
                // A reply with a non-success status posts no message, so the screen keeps its
                // previous chart and table.
                if (response.isSuccessful()) {
                    try {
                        // The callback parameter named response hides the field, hence the
                        // qualified name.
                        Deal1Fragment.this.response = JSON.parseObject(response.body().string());
                        // rows is assigned only after both parses succeed; if either throws, the
                        // previous rows stay in place.
                        rows = JSON.parseArray(Deal1Fragment.this.response.getString("rows"), JSONObject.class);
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
     * The no-argument constructor binds the handler to the looper of the thread that constructs
     * the fragment, and the views are changed only from here.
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
     * Rebuilds the table from filteredRows: a blue header row, one row per kept type, then a total
     * row.
     */
    private void buildTable() {
        // Clearing first makes each load replace the table instead of appending to it.
        tableLayout.removeAllViews();
        rowLayout = (PercentRelativeLayout) LayoutInflater.from(getActivity())
                .inflate(R.layout.table_5_1, null);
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
        MyTableTextView text5 = (MyTableTextView) rowLayout.findViewById(R.id.list_4);
        text5.setText(headers[4]);
        text5.setTextColor(getResources().getColor(R.color.blue));
        text5.setBackgroundColor(getResources().getColor(R.color.select_bg));
        tableLayout.addView(rowLayout);
        // The total must be known before any row is built, because each row's share is
        // formatPercent(quantity, sum); with quantities 30 and 10, sum is 40 and the rows get
        // formatPercent(30, 40) and formatPercent(10, 40).
        Float sum = 0.0f;
        for(int i = 0; i < filteredRows.size(); i++){
            JSONObject row = filteredRows.get(i);
            sum = sum + CommonUtils.parseFloatSafe(row.getString("quantity"));
        }
        for(int i = 0; i < filteredRows.size(); i++){
            JSONObject row = filteredRows.get(i);
            rowLayout = (PercentRelativeLayout) LayoutInflater.from(getActivity())
                    .inflate(R.layout.table_5_1, null);
            MyTableTextView list_0 = (MyTableTextView) rowLayout.findViewById(R.id.list_0);
            // Serial numbers start at 1.
            list_0.setText(String.valueOf(i + 1));
            MyTableTextView list_1 = (MyTableTextView) rowLayout.findViewById(R.id.list_1);
            list_1.setText(row.getString("types"));
            MyTableTextView list_2 = (MyTableTextView) rowLayout.findViewById(R.id.list_2);
            list_2.setText(row.getString("quantity"));
            MyTableTextView list_3 = (MyTableTextView) rowLayout.findViewById(R.id.list_3);
            list_3.setText(row.getString("price"));
            MyTableTextView list_4 = (MyTableTextView) rowLayout.findViewById(R.id.list_4);
            list_4.setText(CommonUtils.formatPercent(CommonUtils.parseFloatSafe(row.getString("quantity")),sum));
            tableLayout.addView(rowLayout);
        }
        DecimalFormat df = new DecimalFormat( "0.0000");
        rowLayout = (PercentRelativeLayout) LayoutInflater.from(getActivity())
                .inflate(R.layout.table_5_1, null);
        MyTableTextView list_0 = (MyTableTextView) rowLayout.findViewById(R.id.list_0);
        // The total row continues the numbering, so with two types it is row 3.
        list_0.setText(String.valueOf(filteredRows.size() + 1));
        MyTableTextView list_1 = (MyTableTextView) rowLayout.findViewById(R.id.list_1);
        list_1.setText("合计");
        MyTableTextView list_2 = (MyTableTextView) rowLayout.findViewById(R.id.list_2);
        // Four decimals are kept, so a sum of 40 shows as 40.0000; with no rows the sum is 0 and
        // only the header and this total row appear.
        list_2.setText(df.format(sum));
        MyTableTextView list_3 = (MyTableTextView) rowLayout.findViewById(R.id.list_3);
        // Prices are not totalled, so the average-price cell holds a placeholder.
        list_3.setText("--");
        MyTableTextView list_4 = (MyTableTextView) rowLayout.findViewById(R.id.list_4);
        list_4.setText(CommonUtils.formatPercent(sum,sum));
        tableLayout.addView(rowLayout);
    }
}
