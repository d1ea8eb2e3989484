/*
 * Shows one year of monthly trade results as a combined bar-and-line chart with a matching table.
 * onCreateView requests the current year and fills yearList; picking a year from a dialog rebuilds
 * the period key and requests again. loadData shows a loading dialog, picks the endpoint and
 * account parameter by account type, and its callback dismisses the dialog, stores the parsed rows
 * in dataRows and posts a message to handler. The handler then calls updateChart and fillTable,
 * which both read dataRows from last to first so chart and table share one order.
 */
package com.xu.ydjyapp.fragment;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.xu.library.ui.dialog.LoadingDialogHelper;
import com.xu.ydjyapp.R;
import com.xu.ydjyapp.adapter.TextListAdapter;
import com.xu.ydjyapp.chart.CombinedChartHelper;
import com.xu.ydjyapp.model.CurrentUser;
import com.xu.ydjyapp.ui.MyTableTextView;
import com.xu.ydjyapp.util.CommonUtils;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyChartFragment extends Fragment {

    /**
     * Codes posted to handler from the callback; 1111 marks a reply whose total is zero.
     */
    private static final int MSG_LOAD_DATA = 101;
    private static final int MSG_ERROR = 102;

    public JSONObject response;
    /**
     * Replaced only when a reply's total is above zero.
     */
    public List<JSONObject> dataRows = new ArrayList<JSONObject>();//行数据

    private String accountType;

    public String dataUrl;

    private TextView selYearView, showYearView;
    private String selectedDate = "";
    /**
     * year changes with each pick; month and day keep their start-up values and are only passed on
     * to toPeriodKey.
     */
    private int year, month, day;

    private CombinedChart barLineChart;
    //表格控件
    private LinearLayout tableLayout;
    private PercentRelativeLayout tableRow;
    /**
     * Titles for cells list_0 to list_3 of table_4_1, in that order.
     */
    private String[] tableHeaders = {"序号", "月度", "电量(万kwh)", "电价(元/kwh)"};

    /**
     * Choices for the year dialog; an entry that is not an integer fails when picked.
     */
    private List<String> yearList = new ArrayList<String>();

    /**
     * Bound to the looper of the constructing thread; the callback posts here instead of touching
     * views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A detached fragment still gets its loading dialog closed before the message is
            // dropped.
            if (!isAdded()) {
                LoadingDialogHelper.dismiss(null);
                return;
            }
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_LOAD_DATA:
                    updateChart();
                    fillTable();
                    break;
                case MSG_ERROR:
                    // The error path closes the loading dialog here as well as in the callback.
                    LoadingDialogHelper.dismiss(getActivity());
                    ToastUtils.showToast(getActivity(), msg.obj.toString());
                    break;
                // No rows: a toast only, with the chart and table left as they were.
                case 1111:
                    ToastUtils.showToast(getActivity(), "没有数据展示!");
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_mychart, container, false);

        accountType = CurrentUser.getInstance().getTypeCode();
        selYearView = (TextView) view.findViewById(R.id.tv_selYear1);
        showYearView = (TextView) view.findViewById(R.id.tv_showYear1);
        barLineChart = (CombinedChart) view.findViewById(R.id.barline_chart);

        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so 1 is added.
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);

        // The same yearly key is sent as both sdate and edate, so the request names one period.
        selectedDate = CommonUtils.toPeriodKey("year", year, month, day);

        // Sent before yearList and tableLayout are set; the result is applied only once handler
        // gets the message.
        loadData(selectedDate, selectedDate);
        yearList = CommonUtils.getYearList();

        selYearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("选择一个年度");
                // which indexes this array, and through it the same position in yearList.
                String[] yearArr = yearList.toArray(new String[yearList.size()]);
                builder.setAdapter(new TextListAdapter(getActivity(), yearArr), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Integer.valueOf throws NumberFormatException on an entry that is not a
                        // number.
                        year = Integer.valueOf(yearList.get(which));

                        selectedDate = CommonUtils.toPeriodKey("year", year, month, day);
                        // Each pick sends a new request and shows the loading dialog again.
                        loadData(selectedDate, selectedDate);
                    }
                });
                builder.show();
            }
        });

        tableLayout = (LinearLayout) view.findViewById(R.id.MyTable);
        return view;
    }

    void updateChart() {
        // The title uses the year field, which a newer pick may already have changed.
        showYearView.setText(year + "年");

        ArrayList<String> xVals = new ArrayList<>();
        ArrayList<Entry> lineVals = new ArrayList<>();
        ArrayList<BarEntry> barVals = new ArrayList<>();

        int k = 0;
        // Backwards walk: with 12 rows, index 11 gets x = 0 and index 0 gets x = 11.
        for (int i = dataRows.size(); i > 0; i--) {
            // subvarietyID must have at least 7 characters, or the label substrings throw
            // StringIndexOutOfBoundsException.
            JSONObject jObject = dataRows.get(i-1);

            //从subvarietyID中截取年/月作为横轴标签
            String xLabel = String.format("%s/%s", jObject.getString("subvarietyID").substring(1, 5),
                    jObject.getString("subvarietyID").substring(5, 7));
            // Labels are added in the same order as the entries, so label n names bar n and point
            // n.
            xVals.add(xLabel);

            float lineValue = 0;
            // Type "15" plots buyPrice and any other type sellPrice, matching the endpoint choice
            // in loadData.
            if (CurrentUser.getInstance().getTypeCode().equals("15"))
                lineValue = CommonUtils.parseFloatSafe(jObject.getString("buyPrice")).floatValue();
            else
                lineValue = CommonUtils.parseFloatSafe(jObject.getString("sellPrice")).floatValue();

            // k is the shared x index for label, point and bar.
            lineVals.add(new Entry(k, lineValue));
            barVals.add(new BarEntry(k, CommonUtils.parseFloatSafe(jObject.getString("dealQuantity")).floatValue()));
            k++;
        }

        // Labels are set through static calls before setupCombinedChart gets the data.
        CombinedChartHelper.setFirstLabel("成交电价：元/kwh");
        CombinedChartHelper.setBarLabel("成交电量：万kwh");

        CombinedChartHelper.setupCombinedChart(getActivity(), barLineChart, xVals, lineVals, barVals);
    }

    private void loadData(String startDate, String endDate) {

        // Shown before the request; both callbacks dismiss it as their first step.
        LoadingDialogHelper.show(getActivity());

        Map<String, String> params = new HashMap<>();
        String url = "";

        // Type "15" asks for buy trades by login name, "12" for sell trades by company code, any
        // other type for sell trades by login name.
        if (accountType.equals("15")) {
            url = "trade/buy/date?";
            params.put("buyAccountID", CurrentUser.getInstance().getLoginName());
        } else if (accountType.equals("12")) {
            url = "trade/sell/date?";
            params.put("sellCompanyID", CurrentUser.getInstance().getCompanyCode());
        } else {
            url = "trade/sell/date?";
            params.put("sellCompanyID", CurrentUser.getInstance().getLoginName());
        }
        params.put("sdate", startDate);
        params.put("edate", endDate);
        // Only the first page of up to 100 rows is requested.
        params.put("type", "");
        params.put("pageNumber", "1");
        params.put("pageSize", "100");

        HttpHelper.getWithParams(getContext(), url, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Dismissed before the isAdded check so the dialog is closed even when the
                // fragment has left.
                LoadingDialogHelper.dismiss(getActivity());
                if (!isAdded()) {
                    return;
                }
                Message msg = new Message();
                msg.what = MSG_ERROR;
                msg.obj = getResources().getString(R.string.ServerErrorMsg);
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) {
                LoadingDialogHelper.dismiss(getActivity());
                if (!isAdded()) {
                    return;
                }
                if (response.isSuccessful()) {
                    try {
                        // string() reads the body once; malformed JSON or a missing or non-numeric
                        // total falls into the catch.
                        MyChartFragment.this.response = JSON.parseObject(response.body().string());
                        // Above zero replaces dataRows and redraws; zero or less keeps the old
                        // rows.
                        if (Integer.parseInt(MyChartFragment.this.response.getString("total")) > 0) {
                            dataRows = JSON.parseArray(MyChartFragment.this.response.getString("rows"), JSONObject.class);
                            handler.sendEmptyMessage(MSG_LOAD_DATA);
                        } else {
                            handler.sendEmptyMessage(1111);
                        }
                    } catch (Exception e) {
                        Message msg = new Message();
                        msg.what = MSG_ERROR;
                        // Any parsing exception is reported with the login-timeout text.
                        msg.obj = getResources().getString(R.string.LoginTimeoutMsg);
                        handler.sendMessage(msg);
                    }
                } else {
                    Message msg = new Message();
                    msg.what = MSG_ERROR;
                    msg.obj = "请求错误!";
                    // A non-success status shows the fixed request-error text.
                    handler.sendMessage(msg);
                }
                // Closed after every branch, including after the body was consumed.
                if (response.body() != null) {
                    response.body().close();
                }
            }
        });
    }

    private void fillTable() {
        // Clearing first stops repeated loads from stacking rows.
        tableLayout.removeAllViews();
        tableRow = (PercentRelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.table_4_1, null);

        // Only header cells get blue text on the select_bg background.
        MyTableTextView tableHeader = (MyTableTextView) tableRow.findViewById(R.id.list_0);
        tableHeader.setText(tableHeaders[0]);
        tableHeader.setTextColor(getResources().getColor(R.color.blue));
        tableHeader.setBackgroundColor(getResources().getColor(R.color.select_bg));

        tableHeader = (MyTableTextView) tableRow.findViewById(R.id.list_1);
        tableHeader.setText(tableHeaders[1]);
        tableHeader.setTextColor(getResources().getColor(R.color.blue));
        tableHeader.setBackgroundColor(getResources().getColor(R.color.select_bg));

        tableHeader = (MyTableTextView) tableRow.findViewById(R.id.list_2);
        tableHeader.setText(tableHeaders[2]);
        tableHeader.setTextColor(getResources().getColor(R.color.blue));
        tableHeader.setBackgroundColor(getResources().getColor(R.color.select_bg));

        tableHeader = (MyTableTextView) tableRow.findViewById(R.id.list_3);
        tableHeader.setText(tableHeaders[3]);
        tableHeader.setTextColor(getResources().getColor(R.color.blue));
        tableHeader.setBackgroundColor(getResources().getColor(R.color.select_bg));
        tableLayout.addView(tableRow);

        int rowId = 1;
        // Same backwards walk as updateChart, so table row n matches chart point n − 1.
        for (int i = dataRows.size(); i > 0; i--) {
            JSONObject tempData = dataRows.get(i-1);

            String price = "";
            if (CurrentUser.getInstance().getTypeCode().equals("15"))
                price = tempData.getString("buyPrice");
            else
                price = tempData.getString("sellPrice");

            tableRow = (PercentRelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.table_4_1, null);
            MyTableTextView cell = (MyTableTextView) tableRow.findViewById(R.id.list_0);
            // rowId counts from 1 in display order.
            cell.setText(String.valueOf(rowId));

            cell = (MyTableTextView) tableRow.findViewById(R.id.list_1);
            // Uses the same characters as the chart label but joins them with a hyphen instead of
            // a slash.
            cell.setText(String.format("%s-%s", tempData.getString("subvarietyID").substring(1, 5),
                    tempData.getString("subvarietyID").substring(5, 7)));

            cell = (MyTableTextView) tableRow.findViewById(R.id.list_2);
            // Quantity is passed through CommonUtils.divideToString with argument 1 rather than
            // shown raw.
            cell.setText(CommonUtils.divideToString(tempData.getString("dealQuantity"), 1));

            cell = (MyTableTextView) tableRow.findViewById(R.id.list_3);
            cell.setText(price);

            tableLayout.addView(tableRow);
            rowId++;
        }
    }
}
