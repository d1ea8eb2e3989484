/*
 * Shows a 30-day window of daily trade results as a combined bar-and-line chart with a matching
 * table. onCreateView computes the window ending today and calls loadData, and a date picker lets
 * the user move the end day, which recomputes the window and reloads. loadData picks the endpoint
 * and account parameter by account type, and its callback stores the parsed rows in dataRows and
 * posts a message to handler. The handler then runs updateChart and fillTable, both of which walk
 * dataRows from last to first, so chart points and table rows share one order.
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
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.xu.ydjyapp.R;
import com.xu.ydjyapp.chart.CombinedChartHelper;
import com.xu.ydjyapp.model.CurrentUser;
import com.xu.ydjyapp.ui.MyTableTextView;
import com.xu.ydjyapp.ui.SingleDateDialog;
import com.xu.ydjyapp.util.CommonUtils;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyChart2Fragment extends Fragment {

    /**
     * Message codes posted from the network callback to handler; 1111 is used inline for an empty
     * reply.
     */
    private static final int MSG_LOAD_DATA = 101;
    private static final int MSG_ERROR = 102;

    /**
     * Last parsed reply, replaced on each successful response.
     */
    public JSONObject response;
    /**
     * Replaced wholesale only when a reply has total above zero; read by updateChart and
     * fillTable.
     */
    public List<JSONObject> dataRows = new ArrayList<>();//行数据

    /**
     * Read once in onCreateView; decides which endpoint and ID parameter loadData sends.
     */
    private String accountType;

    public String dataUrl;

    private TextView selDayView, showDayView;
    /**
     * Period keys from CommonUtils.toPeriodKey, sent as sdate and edate.
     */
    private String startDate = "";
    private String endDate = "";
    /**
     * Months here are 1-based; the start is always 29 days before the end, so the window spans 30
     * days counting both ends.
     */
    private int startYear, startMonth, startDay;
    private int endYear, endMonth, endDay;

    private CombinedChart barLineChart;
    //表格控件
    private LinearLayout tableLayout;
    /**
     * Scratch reference reused while fillTable inflates each row.
     */
    private PercentRelativeLayout tableRow;
    /**
     * Titles for cells list_0 to list_3 of the table_4_1 layout, in that order.
     */
    private String[] tableHeaders = {"序号", "日期", "电量(万kwh)", "电价(元/kwh)"};

    /**
     * Built with no looper argument, so it is bound to the looper of the thread that constructs
     * the fragment; callbacks post here instead of touching views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A reply can arrive after the fragment has left its activity, when getActivity and
            // resources are no longer usable, so the message is dropped.
            if (!isAdded()) {
                return;
            }
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_LOAD_DATA:
                    updateChart();
                    fillTable();
                    break;
                case MSG_ERROR:
                    // obj holds the text chosen by the callback: the server-error string, the
                    // login-timeout string or the fixed request-error text.
                    ToastUtils.showToast(getActivity(), msg.obj.toString());
                    break;
                // total was zero: only a toast, and the chart and table keep their earlier
                // contents.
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

        View view = inflater.inflate(R.layout.fragment_mychart2, container, false);

        accountType = CurrentUser.getInstance().getTypeCode();
        selDayView = (TextView) view.findViewById(R.id.tv_selDay);
        showDayView = (TextView) view.findViewById(R.id.tv_showDay);
        barLineChart = (CombinedChart) view.findViewById(R.id.barline_chart);

        Calendar calendar = Calendar.getInstance();
        endYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so 1 is added to keep months 1-based.
        endMonth = calendar.get(Calendar.MONTH) + 1;
        endDay = calendar.get(Calendar.DAY_OF_MONTH);

        //起始日期为结束日期往前29天
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 29);
        // The lenient Calendar folds a day of zero or less into the previous month: an end day of
        // 10 with a 30-day previous month gives 10 − 29 = −19, which becomes the 11th of that
        // month, moving the year back too when needed.
        startYear = calendar.get(Calendar.YEAR);
        startMonth = calendar.get(Calendar.MONTH) + 1;
        startDay = calendar.get(Calendar.DAY_OF_MONTH);

        startDate = CommonUtils.toPeriodKey("day", startYear, startMonth, startDay);
        endDate = CommonUtils.toPeriodKey("day", endYear, endMonth, endDay);
        // The first request starts while the view is still being built; its result is applied only
        // once handler gets the message.
        loadData(startDate, endDate);

        selDayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the current end day; its month argument is zero-based, hence
                // endMonth - 1.
                SingleDateDialog dialog = new SingleDateDialog(getContext(), 0, new SingleDateDialog.SingleDateListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        endYear = year;
                        endMonth = monthOfYear +1;
                        endDay = dayOfMonth;

                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        Date date = null;

                        try{
                            // The picked parts are turned back into a Date so the same 29-day step
                            // back can be applied; the parser accepts unpadded parts such as a
                            // month of 3.
                            date = dateFormat.parse(String.format("%d-%d-%d", endYear, endMonth, endDay));
                        }catch (ParseException e){
                            e.printStackTrace();
                        }
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        calendar.set(Calendar.DAY_OF_MONTH,calendar.get(Calendar.DAY_OF_MONTH) - 29);
                        startYear = calendar.get(Calendar.YEAR);
                        startMonth = calendar.get(Calendar.MONTH) + 1;
                        startDay = calendar.get(Calendar.DAY_OF_MONTH);

                        endDate = CommonUtils.toPeriodKey("day", endYear, endMonth, endDay);
                        startDate = CommonUtils.toPeriodKey("day", startYear, startMonth, startDay);

                        // Each pick replaces the whole window and sends a new request; the view
                        // changes only when that reply arrives.
                        loadData(startDate, endDate);
                    }
                }, endYear, endMonth -1, endDay, true);
                dialog.show();
            }
        });

        // fillTable runs only later from handler, never during onCreateView, so setting this after
        // loadData is enough.
        tableLayout = (LinearLayout) view.findViewById(R.id.MyTable);
        return view;
    }

    void updateChart() {
        // The range text comes from the window fields, which a newer pick may already have
        // changed, not from the reply.
        showDayView.setText(CommonUtils.formatDateRange(startYear, startMonth, startDay, endYear, endMonth, endDay));

        ArrayList<String> xVals = new ArrayList<>();
        ArrayList<Entry> lineVals = new ArrayList<>();
        ArrayList<BarEntry> barVals = new ArrayList<>();

        int k = 0;
        // Walks dataRows backwards: with three rows, i = 3, 2, 1 reads indices 2, 1, 0, and k
        // gives them x positions 0, 1, 2.
        for (int i = dataRows.size(); i > 0; i--) {
            JSONObject jObject = dataRows.get(i - 1);
            String tempDate = jObject.getString("subvarietyID");
            //从subvarietyID中截取月-日作为横轴标签
            String xLabel = String.format("%s-%s", tempDate.substring(5, 7), tempDate.substring(7, 9));
            // An ID shorter than 9 characters makes the substrings above throw
            // StringIndexOutOfBoundsException.
            xVals.add(xLabel);

            float lineValue = 0;
            // Type "15" plots buyPrice and any other type sellPrice, matching the buy and sell
            // endpoints in loadData.
            if (CurrentUser.getInstance().getTypeCode().equals("15"))
                lineValue = CommonUtils.parseFloatSafe(jObject.getString("buyPrice")).floatValue();
            else
                lineValue = CommonUtils.parseFloatSafe(jObject.getString("sellPrice")).floatValue();

            // k is the shared x index, so labels, points and bars stay the same length and
            // aligned.
            lineVals.add(new Entry(k, lineValue));
            barVals.add(new BarEntry(k, CommonUtils.parseFloatSafe(jObject.getString("dealQuantity")).floatValue()));
            k++;
        }

        // Labels are set through static calls before setupCombinedChart receives the data.
        CombinedChartHelper.setFirstLabel("电价：元/kwh");
        CombinedChartHelper.setBarLabel("电量：万kwh");

        CombinedChartHelper.setupCombinedChart(getActivity(), barLineChart, xVals, lineVals, barVals);
    }

    private void loadData(String startDate, String endDate) {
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
        // Only the first page of up to 100 rows is requested; this fragment asks for no other
        // page.
        params.put("type", "");
        params.put("pageNumber", "1");
        params.put("pageSize", "100");

        HttpHelper.getWithParams(getContext(), url, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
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
                if (!isAdded()) {
                    return;
                }
                if (response.isSuccessful()) {
                    try {
                        // string() reads the whole body once; malformed JSON or a missing or
                        // non-numeric total ends in the catch below.
                        MyChart2Fragment.this.response = JSON.parseObject(response.body().string());
                        // Above zero replaces dataRows and triggers a redraw; zero or less keeps
                        // the old rows.
                        if (Integer.parseInt(MyChart2Fragment.this.response.getString("total")) > 0) {
                            dataRows = JSON.parseArray(MyChart2Fragment.this.response.getString("rows"), JSONObject.class);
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
                    handler.sendMessage(msg);
                }
                // Closed after every branch, including after string() has consumed the body.
                if (response.body() != null) {
                    response.body().close();
                }
            }
        });
    }

    private void fillTable() {
        // Clearing first stops repeated loads from stacking old rows under new ones.
        tableLayout.removeAllViews();
        tableRow = (PercentRelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.table_4_1, null);

        // Only header cells get the blue text on the select_bg background; data rows keep the
        // layout's look.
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
            JSONObject tempData = dataRows.get(i - 1);

            String price = "";
            if (CurrentUser.getInstance().getTypeCode().equals("15"))
                price = tempData.getString("buyPrice");
            else
                price = tempData.getString("sellPrice");

            tableRow = (PercentRelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.table_4_1, null);
            MyTableTextView cell = (MyTableTextView) tableRow.findViewById(R.id.list_0);
            // rowId counts from 1 in display order, not the index in dataRows.
            cell.setText(String.valueOf(rowId));

            cell = (MyTableTextView) tableRow.findViewById(R.id.list_1);
            cell.setText(String.format("%s-%s",
                    tempData.getString("subvarietyID").substring(5, 7), tempData.getString("subvarietyID").substring(7, 9)));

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
