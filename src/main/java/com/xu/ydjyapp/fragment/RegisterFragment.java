/*
 * Loads a market summary once when the view is created and shows the number of power plants of
 * each type in three ways: a bar chart, a pie chart and a table with each type's share. The
 * network callback parses the reply's rows into marketRows and posts MSG_LOAD_DATA. The handler
 * then redraws both charts and rebuilds the table from that single list. The pie chart is also set
 * up once in onCreateView, before any data has arrived, from the still-empty list.
 */
package com.xu.ydjyapp.fragment;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieEntry;
import com.xu.library.ui.dialog.LoadingDialogHelper;
import com.xu.ydjyapp.R;
import com.xu.ydjyapp.chart.BarChartHelper;
import com.xu.ydjyapp.chart.PieChartHelper;
import com.xu.ydjyapp.ui.MyTableTextView;
import com.xu.ydjyapp.util.CommonUtils;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class RegisterFragment extends Fragment {
    private static final int MSG_LOAD_DATA = 101;
    private static final int MSG_ERROR = 102;
    private PieChart pieChart;
    private BarChart barChart;
    /**
     * Reused as scratch for each table row while it is built.
     */
    private PercentRelativeLayout currentRow;
    private String[] tableHeaders = {"序号", "电厂类别", "电厂数量", "占比"};
    /**
     * Starts empty so that the first drawPieChart call has a list to iterate; each parsed reply
     * replaces it.
     */
    public List<JSONObject> marketRows = new ArrayList<>();
    public String responseText;
    public JSONObject marketJson;
    private LinearLayout tableContainer;
    private ImageView logoView;
    private ImageView iconView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        pieChart = (PieChart) view.findViewById(R.id.pie_chart1);
        barChart=(BarChart)view.findViewById(R.id.bar_Chart1);
        drawPieChart();
        loadMarket();
        tableContainer=(LinearLayout) view.findViewById(R.id.MyTable);
        return view;
    }

    /**
     * Maps the server's type codes 121 to 124 to display names; any other code gets an empty
     * label.
     */
    private String getPowerTypeName(String type) {
        String name = "";
        switch (type) {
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
     * Each row becomes one bar at x index i, in reply order, labelled with its type name and using
     * its parsed num as the height.
     */
    void drawBarChart() {
        ArrayList<String> xValues = new ArrayList<>();
        ArrayList<BarEntry> yValues = new ArrayList<>();
        for (int i = 0; i < marketRows.size(); i++) {
            JSONObject object = marketRows.get(i);
            xValues.add(getPowerTypeName(object.getString("id")));
            yValues.add(new BarEntry(i, CommonUtils.parseFloatSafe(object.getString("num"))));
        }
        BarChartHelper.setDataLabel("电厂数量 单位：家");
        BarChartHelper.initSingleBarChart(getActivity(), barChart, xValues, yValues, "电厂类别", "电厂数量");
    }
    /**
     * Each row becomes one slice sized by its parsed num and labelled with its type name.
     */
    void drawPieChart() {
        ArrayList<PieEntry> values = new ArrayList<>();
        for (int i = 0; i < marketRows.size(); i++) {
            JSONObject object = marketRows.get(i);
            values.add(new PieEntry(CommonUtils.parseFloatSafe(object.getString("num")), getPowerTypeName(object.getString("id"))));
        }
        PieChartHelper.setPieLabel("电厂数量");
        PieChartHelper.setupPieChart(getActivity(), pieChart, values);
    }
    private void loadMarket() {
        HttpHelper.get(getContext(), "first/page/market",new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // The loading dialog is dismissed before the isAdded check, so it is closed even
                // when the reply is then ignored.
                LoadingDialogHelper.dismiss(getActivity());
                if (!isAdded()) {
                    return;
                }
                // A non-2xx status posts no message, so nothing on screen changes.
                if (response.isSuccessful()) {
                    try {
                        marketJson = JSON.parseObject(response.body().string());
                        // An unparsable body goes to the catch block, and marketRows keeps its
                        // previous contents; a reply without rows shows no plants.
                        marketRows = JSON.parseArray(marketJson.getString("rows"), JSONObject.class);
                        // parseArray returns null when rows is absent. Substituting an empty list
                        // keeps the size() loops in the drawing and table methods from failing.
                        if (marketRows == null) {
                            marketRows = new ArrayList<>();
                        }
                        handler.sendEmptyMessage(MSG_LOAD_DATA);
                    } catch (Exception e) {
                        Message msg = new Message();
                        msg.what = MSG_ERROR;
                        msg.obj = getResources().getString(R.string.LoginTimeoutMsg);
                        handler.sendMessage(msg);
                    }
                }
                // Closes the body on every path, including after string() has already read it.
                if (response.body() != null)
                    response.body().close();
            }

            @Override
            public void onFailure(Call call, IOException ex) {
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
     * OkHttp callbacks run off the UI thread, so all drawing happens here when the message is
     * handled.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isAdded()) {
                return;
            }
            super.handleMessage(msg);
            switch (msg.what) {
                // Redraws both charts and rebuilds the table, all from the same marketRows.
                case MSG_LOAD_DATA:
                    drawBarChart();
                    drawPieChart();
                    buildTable();
                    break;
                case MSG_ERROR:
                    ToastUtils.showToast(getActivity(), msg.obj.toString());
                    break;
            }
        }
    };
    private void buildTable(){
        // Clearing first means a later successful load replaces the table instead of adding rows
        // beneath it.
        tableContainer.removeAllViews();
        // Header row: the four titles from tableHeaders, in blue on the selection background
        // colour.
        currentRow = (PercentRelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.table_4_1, null);
        MyTableTextView textView = (MyTableTextView) currentRow.findViewById(R.id.list_0);
        textView.setText(tableHeaders[0]);
        textView.setTextColor(getResources().getColor(R.color.blue));
        textView.setBackgroundColor(getResources().getColor(R.color.select_bg));
        textView = (MyTableTextView) currentRow.findViewById(R.id.list_1);
        textView.setText(tableHeaders[1]);
        textView.setTextColor(getResources().getColor(R.color.blue));
        textView.setBackgroundColor(getResources().getColor(R.color.select_bg));
        textView = (MyTableTextView)currentRow.findViewById(R.id.list_2);
        textView.setText(tableHeaders[2]);
        textView.setTextColor(getResources().getColor(R.color.blue));
        textView.setBackgroundColor(getResources().getColor(R.color.select_bg));
        textView = (MyTableTextView) currentRow.findViewById(R.id.list_3);
        textView.setText(tableHeaders[3]);
        textView.setTextColor(getResources().getColor(R.color.blue));
        textView.setBackgroundColor(getResources().getColor(R.color.select_bg));
        tableContainer.addView(currentRow);

        // The total is summed in a first pass because every row's share in the second pass needs
        // it. For example, nums 3 and 1 give a total of 4, and the two rows then pass 3 with 4 and
        // 1 with 4 to formatPercent.
        Float total=Float.valueOf(0);
        for (int i = 0; i < marketRows.size(); i++) {
            JSONObject object = marketRows.get(i);
            total += CommonUtils.parseFloatSafe(object.getString("num"));
        }
        for (int i = 0; i < marketRows.size(); i++) {
            JSONObject object = marketRows.get(i);
            currentRow = (PercentRelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.table_4_1, null);
            textView = (MyTableTextView) currentRow.findViewById(R.id.list_0);
            // Serial numbers start at 1.
            textView.setText(String.valueOf(i + 1));
            textView = (MyTableTextView) currentRow.findViewById(R.id.list_1);
            textView.setText(getPowerTypeName(object.getString("id")));
            textView = (MyTableTextView) currentRow.findViewById(R.id.list_2);
            textView.setText(object.getString("num"));
            textView=(MyTableTextView)currentRow.findViewById(R.id.list_3);
            textView.setText(CommonUtils.formatPercent(CommonUtils.parseFloatSafe(object.getString("num")), total));
            tableContainer.addView(currentRow);
        }
        // Summary row: numbered one past the last data row (for example 5 after four types),
        // showing the total and, as its share, the total over itself.
        currentRow = (PercentRelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.table_4_1, null);
        textView=(MyTableTextView)currentRow.findViewById(R.id.list_0);
        textView.setText(String.valueOf(marketRows.size()+1));
        textView=(MyTableTextView)currentRow.findViewById(R.id.list_1);
        textView.setText("合计");
        textView=(MyTableTextView)currentRow.findViewById(R.id.list_2);
        // The pattern "0" prints the total with no decimals, rounding half-even, so 12.0 shows as
        // 12.
        DecimalFormat fmt = new DecimalFormat("0");
        textView.setText(fmt.format(total));
        textView=(MyTableTextView)currentRow.findViewById(R.id.list_3);
        textView.setText(CommonUtils.formatPercent(total,total));

        tableContainer.addView(currentRow);
    }
}
