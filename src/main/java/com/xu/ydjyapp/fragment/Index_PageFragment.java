/*
 * Shows a combined line-and-bar chart of monthly price and quantity over the last 12 months, as
 * the first page of the home screen pager. onCreateView works out the month range, stores it and
 * requests the data while a loading dialog is shown. The HTTP callback dismisses the dialog,
 * parses the rows and posts a draw, error or no-data message to handler. drawChart turns each row
 * into an x label, a price point and a quantity bar at the same index and hands them to
 * CombinedChartHelper.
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
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.xu.library.ui.dialog.LoadingDialogHelper;
import com.xu.ydjyapp.R;
import com.xu.ydjyapp.chart.CombinedChartHelper;
import com.xu.ydjyapp.util.CommonUtils;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Index_PageFragment extends Fragment {
    /**
     * Same ids as on the daily page, but read only by this fragment's handler; 1111 marks an empty
     * result.
     */
    private static final int MSG_DRAW = 0x65;
    private static final int MSG_ERROR = 0x66;
    private CombinedChart chart;
    private int startYear;
    private int startMonth;
    private int endYear;
    private int endMonth;

    public List<JSONObject> rows = new ArrayList<JSONObject>();
    public String responseText;
    public JSONObject responseJson;
    private TextView titleView;

    /**
     * Runs drawing and toasts on the thread that created the fragment, and skips them once the
     * fragment is detached.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (!isAdded()) {
                return;
            }
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_DRAW:
                    drawChart();
                    break;
                case MSG_ERROR:
                    ToastUtils.showToast(getActivity(), msg.obj.toString());
                    break;
                case 1111:
                    ToastUtils.showToast(getActivity(), "没有数据展示!");
                    break;
            }
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_index_page, container, false);

        titleView = (TextView) view.findViewById(R.id.tv_tit);
        chart = (CombinedChart) view.findViewById(R.id.barline_chart);

        Calendar calendar = Calendar.getInstance();
        endYear = calendar.get(Calendar.YEAR);
        endMonth = calendar.get(Calendar.MONTH) + 1;
        // Stepping back 11 months gives a 12-month span ending this month. The lenient Calendar
        // carries negative months into the previous year: month index 1 minus 11 is −10, which
        // becomes index 2 of the year before.
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 11);
        startYear = calendar.get(Calendar.YEAR);
        startMonth = calendar.get(Calendar.MONTH) + 1;
        loadMonthlyData(String.format("%d%s", startYear, CommonUtils.padMonth(startMonth)), String.format("%d%s", endYear, CommonUtils.padMonth(endMonth)));

        return view;
    }

    void drawChart() {
        titleView.setText("月度交易量价 " + CommonUtils.formatMonthRange(startYear, startMonth, endYear, endMonth));

        ArrayList<String> xValues = new ArrayList<String>();
        ArrayList<Entry> firstValues = new ArrayList<Entry>();
        ArrayList<BarEntry> secondValues = new ArrayList<BarEntry>();

        for (int i = 0; i < rows.size(); i++) {
            JSONObject data = rows.get(i);
            // The yyyyMM value in "mouth" becomes year/month, with the month parsed to drop a
            // leading zero, so a value ending in 03 gives /3 after the year.
            xValues.add(String.format("%s/%d", data.getString("mouth").substring(0, 4), Integer.parseInt(data.getString("mouth").substring(4, 6))));
            // The price point and the quantity bar share index i, so each month's two values sit
            // at the same x position.
            firstValues.add(new Entry(i, CommonUtils.parseFloatSafe(data.getString("price")).floatValue()));
            secondValues.add(new BarEntry(i, CommonUtils.parseFloatSafe(data.getString("quantity")).floatValue()));
        }

        // The axis labels go through static setters on the helper ahead of the setup call that
        // draws the chart.
        CombinedChartHelper.setFirstLabel("电价：元/kwh");
        CombinedChartHelper.setBarLabel("电量：万kwh");
        CombinedChartHelper.setupCombinedChart(getActivity(), chart, xValues, firstValues, secondValues);
    }

    /**
     * 获取最近12个月统计信息
     *
     * @param startDate yyyyMM
     * @param endDate   yyyyMM
     */
    private void loadMonthlyData(String startDate, String endDate) {
        // Shown before the request and dismissed at the start of both callbacks, so every response
        // or failure closes it.
        LoadingDialogHelper.show(getActivity());
        Map<String, String> params = new HashMap<String, String>();
        params.put("types", "合计");
        params.put("sdate", startDate);
        params.put("edate", endDate);
        HttpHelper.getWithParams(getContext(), "first/page/month?", params, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LoadingDialogHelper.dismiss(getActivity());
                if (response.isSuccessful()) {
                    try {
                        responseText = response.body().string();
                        responseJson = JSON.parseObject(responseText);
                        // A total of zero or less posts 1111 for the no-data toast; a malformed
                        // body throws and is reported through onFailure.
                        int total = Integer.parseInt(responseJson.getString("total"));
                        if (total > 0) {
                            rows = JSON.parseArray(responseJson.getString("rows"), JSONObject.class);
                            handler.sendEmptyMessage(MSG_DRAW);
                        } else {
                            handler.sendEmptyMessage(1111);
                        }
                    } catch (Exception ex) {
                        onFailure(call, new IOException(ex));
                    }
                } else {
                    Message message = new Message();
                    message.what = MSG_ERROR;
                    message.obj = "请求错误!";
                    handler.sendMessage(message);
                }
                if (response.body() != null) {
                    response.body().close();
                }
            }

            @Override
            public void onFailure(Call call, IOException ex) {
                // Dismissal comes before the isAdded check, so the dialog closes even when the
                // result is then dropped.
                LoadingDialogHelper.dismiss(getActivity());
                if (!isAdded()) {
                    return;
                }
                Message message = new Message();
                message.what = MSG_ERROR;
                message.obj = getResources().getString(R.string.ServerErrorMsg);
                handler.sendMessage(message);
            }
        });
    }
}
