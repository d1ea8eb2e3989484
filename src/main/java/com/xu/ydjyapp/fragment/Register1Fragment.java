/*
 * Shows installed capacity per plant type, fetched from "first/page/market", as a bar chart, a pie
 * chart and a four-column table with each type's share. onCreateView sets up an empty pie chart
 * and starts loadData. The HTTP callback parses the reply into rows and posts MSG_DATA_LOADED or
 * MSG_ERROR to handler. handleMessage then redraws both charts and rebuilds the table from rows,
 * or shows a toast. rows is the state shared by the callback and the drawing methods, and each
 * drawing method names a row with getPowerTypeName and reads its capacity.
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
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieEntry;
import com.xu.library.ui.dialog.LoadingDialogHelper;
import com.xu.ydjyapp.R;
import com.xu.ydjyapp.util.CommonUtils;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;
import com.xu.ydjyapp.chart.BarChartHelper;
import com.xu.ydjyapp.chart.PieChartHelper;
import com.xu.ydjyapp.ui.MyTableTextView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class Register1Fragment extends Fragment {

    public String label;

    /**
     * Holds the whole parsed reply; rows is taken from its "rows" field.
     */
    public JSONObject data;
    /**
     * Starts empty rather than null so the showPieChart call in onCreateView can loop over it
     * before any reply arrives; each successful parse replaces the list.
     */
    public List<JSONObject> rows = new ArrayList<>() ;
    private final static int MSG_DATA_LOADED = 101;
    private final static int MSG_ERROR = 102;

    private PieChart pieChart;
    private BarChart barChart;

    private LinearLayout table;
    /**
     * Reused for every row inflated in fillTable, so it only ever refers to the row being filled.
     */
    private PercentRelativeLayout currentRow;
    /**
     * Column titles; entry i goes into the header cell with id list_i.
     */
    private String[] header = {"序号", "电厂类别", "电厂装机", "占比"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register1, container, false);

        pieChart = (PieChart)view.findViewById(R.id.pie_chart2);

        barChart =(BarChart)view.findViewById(R.id.bar_Chart2);

        // rows is still empty here, so the pie chart starts with no slices and is drawn again when
        // MSG_DATA_LOADED arrives.
        showPieChart();
        loadData();

        // sendMessage always queues rather than calling handleMessage directly, so fillTable
        // cannot run inside this method even though loadData was started above.
        table =(LinearLayout)view.findViewById(R.id.MyTable);

        return view;
    }
    /**
     * Any id outside the four cases gives an empty name, which shows up as an empty bar label,
     * slice label and table cell.
     */
    private String getPowerTypeName(String id){
        String name = "";
        switch (id) { //电厂id：121-水电、122-火电、123-风电、124-光伏电
            case "121":
                name = "水电";
                break;
            case "122":
                name = "火电";
                break;
            case "123":
                name = "风电";
                break;
            case "124":
                name = "光伏电";
                break;
        }
        return name;
    }
    /**
     * Bar i is row i. For rows {id "121", capacity "30"} and {id "123", capacity "70"}, the bars
     * are 水电 = 30 at x 0 and 风电 = 70 at x 1.
     */
    void showBarChart() {
        ArrayList<String> xAxis = new ArrayList<>();
        ArrayList<BarEntry> yAxis = new ArrayList<>();

        for(int i=0; i<rows.size(); i++){
            JSONObject entity = rows.get(i);
            xAxis.add(getPowerTypeName(entity.getString("id")));
            yAxis.add(new BarEntry(i, CommonUtils.parseFloatSafe(entity.getString("capacity"))));
        }

        BarChartHelper.setDataLabel("电厂装机");
        BarChartHelper.initSingleBarChart(getActivity(), barChart, xAxis, yAxis, "电厂类别", "电厂装机");
    }

    /**
     * Each row becomes one slice valued by its capacity, so slice sizes match the shares in the
     * table's last column.
     */
    void showPieChart(){

        ArrayList<PieEntry> yvalues = new ArrayList<PieEntry>();
        for(int i=0; i<rows.size(); i++){
            JSONObject entity = rows.get(i);
            yvalues.add(new PieEntry(CommonUtils.parseFloatSafe(entity.getString("capacity")), getPowerTypeName(entity.getString("id"))));
        }

        PieChartHelper.setPieLabel("电厂装机");
        PieChartHelper.setupPieChart(getActivity(), pieChart, yvalues);
    }

    private void loadData() {
        HttpHelper.get(getContext(), "first/page/market", new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // The dialog is dismissed before the isAdded check, so it also closes when the
                // fragment has been detached.
                LoadingDialogHelper.dismiss(getActivity());
                // getResources() throws IllegalStateException on a detached fragment, and
                // handleMessage would ignore the message anyway.
                if (!isAdded()) {
                    return;
                }
                // A non-2xx status posts no message, so neither charts nor a toast appear; the
                // body is still closed below.
                if (response.isSuccessful()) {
                    try {
                        data = JSON.parseObject(response.body().string());
                        // A body that is not JSON lands in the catch and is shown as the
                        // login-timeout message; one without rows shows no plants.
                        rows = JSON.parseArray(data.getString("rows"), JSONObject.class);
                        if (rows == null) {
                            rows = new ArrayList<>();
                        }
                        // Views are only touched in handleMessage; this callback just hands over
                        // the outcome.
                        handler.sendEmptyMessage(MSG_DATA_LOADED);
                    } catch (Exception exp) {
                        Message msg = new Message();
                        msg.what = MSG_ERROR;
                        msg.obj = getResources().getString(R.string.LoginTimeoutMsg);
                        handler.sendMessage(msg);
                    }
                }
                // Runs after both the success and the parse-error paths; the body was already read
                // by string() above.
                if (response.body() != null) {
                    response.body().close();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Stops before getResources(), which needs an attached fragment.
                if (!isAdded()) {
                    return;
                }
                Message msg = new Message();
                msg.what = MSG_ERROR;
                msg.obj = getResources().getString(R.string.ServerErrorMsg);
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * The no-arg constructor binds this handler to the looper of the thread that constructs the
     * fragment, and the views are updated there.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The fragment can be detached between posting and handling, and getActivity() would
            // then be null.
            if (!isAdded()) {
                return;
            }
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_DATA_LOADED:
                    showBarChart();
                    showPieChart();
                    fillTable();
                    break;
                case MSG_ERROR:
                    // obj holds the message string chosen by onResponse or onFailure.
                    ToastUtils.showToast(getActivity(),msg.obj.toString());
                    break;
            }
        }

    };

    private void fillTable() {
        // Clears the previous table so a repeated load rebuilds it instead of appending.
        table.removeAllViews();

        int rowIndex =0;
        currentRow = (PercentRelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.table_4_1, null);
        MyTableTextView midTV = (MyTableTextView) currentRow.findViewById(R.id.list_0);
        midTV.setText(header[0]);
        midTV.setTextColor(getResources().getColor(R.color.blue));
        midTV.setBackgroundColor(getResources().getColor(R.color.select_bg));
        midTV = (MyTableTextView) currentRow.findViewById(R.id.list_1);
        midTV.setText(header[1]);
        midTV.setTextColor(getResources().getColor(R.color.blue));
        midTV.setBackgroundColor(getResources().getColor(R.color.select_bg));
        midTV = (MyTableTextView) currentRow.findViewById(R.id.list_2);
        midTV.setText(header[2]);
        midTV.setTextColor(getResources().getColor(R.color.blue));
        midTV.setBackgroundColor(getResources().getColor(R.color.select_bg));
        midTV = (MyTableTextView) currentRow.findViewById(R.id.list_3);
        midTV.setText(header[3]);
        midTV.setTextColor(getResources().getColor(R.color.blue));
        midTV.setBackgroundColor(getResources().getColor(R.color.select_bg));
        table.addView(currentRow);

        // The total is computed before any data row because every share cell divides by it.
        Float sum = 0.0f;
        for(int i = 0; i < rows.size(); i++){
            JSONObject obj = rows.get(i);
            sum += CommonUtils.parseFloatSafe(obj.getString("capacity"));
        }

        for(int i = 0; i < rows.size(); i++){
            JSONObject obj = rows.get(i);
            currentRow = (PercentRelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.table_4_1, null);

            MyTableTextView tv = (MyTableTextView) currentRow.findViewById(R.id.list_0);
            // Data rows are numbered from 1 by rowIndex.
            tv.setText(String.valueOf(rowIndex+1));

            tv = (MyTableTextView) currentRow.findViewById(R.id.list_1);
            tv.setText(getPowerTypeName(obj.getString("id")));

            tv= (MyTableTextView) currentRow.findViewById(R.id.list_2);
            // Shows the capacity string as received, unlike the total row, which is reformatted.
            tv.setText(obj.getString("capacity"));
            tv = (MyTableTextView) currentRow.findViewById(R.id.list_3);
            // With capacities 30 and 70, sum is 100, so the cells get 30 of 100 and 70 of 100.
            tv.setText(CommonUtils.formatPercent(CommonUtils.parseFloatSafe( obj.getString("capacity")), sum));
            table.addView(currentRow);

            rowIndex++;
        }

        // The total row is numbered after the data rows: two data rows are numbered 1 and 2, so
        // the total is 3.
        currentRow = (PercentRelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.table_4_1, null);
        MyTableTextView tvSum= (MyTableTextView) currentRow.findViewById(R.id.list_0);
        tvSum.setText(String.valueOf(rowIndex+1));

        tvSum= (MyTableTextView) currentRow.findViewById(R.id.list_1);
        tvSum.setText("合计");

        tvSum = (MyTableTextView) currentRow.findViewById(R.id.list_2);
        // Two fixed decimals, so a sum of 100 shows as "100.00".
        DecimalFormat df = new DecimalFormat("0.00");
        tvSum.setText(df.format(sum));
        tvSum = (MyTableTextView) currentRow.findViewById(R.id.list_3);
        // The total measured against itself gives the full share.
        tvSum.setText(CommonUtils.formatPercent(sum, sum));
        table.addView(currentRow);
    }

}
