/*
 * Shows a candlestick chart of daily prices over the 30 days ending today, as one page of the home
 * screen pager. onCreateView works out the date range, stores its parts in the start and end
 * fields and requests the data. The HTTP callback parses the rows and posts a draw, error or
 * no-data message to handler, which draws or shows a toast on the thread that created the
 * fragment. drawChart reads both the rows and the stored range, so it only runs after
 * loadDailyData has filled them.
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
import com.github.mikephil.charting.charts.CandleStickChart;
import com.github.mikephil.charting.data.CandleEntry;
import com.xu.ydjyapp.R;
import com.xu.ydjyapp.chart.CandleChartHelper;
import com.xu.ydjyapp.util.CommonUtils;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Index_Page1Fragment extends Fragment {
    /**
     * Message ids local to this handler; 1111, used inline, signals a response with no rows.
     */
    private static final int MSG_DRAW = 0x65;
    private static final int MSG_ERROR = 0x66;
    private CandleStickChart chart;
    private int startYear;
    private int startMonth;
    private int startDay;
    private int endYear;
    private int endMonth;
    private int endDay;

    public List<JSONObject> rows = new ArrayList<JSONObject>();
    public String responseText;
    public JSONObject responseJson;
    private TextView titleView;

    /**
     * Drops messages once the fragment has left its activity, since drawing and toasts need it
     * attached.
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
        View view = inflater.inflate(R.layout.fragment_index_page1, container, false);
        titleView = (TextView) view.findViewById(R.id.tv_tit);
        chart = (CandleStickChart) view.findViewById(R.id.candle_chart);

        Calendar calendar = Calendar.getInstance();
        endYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, hence the + 1 for the title and the request.
        endMonth = calendar.get(Calendar.MONTH) + 1;
        endDay = calendar.get(Calendar.DAY_OF_MONTH);
        // Going back 29 days gives a 30-day span that includes today. The lenient Calendar rolls a
        // day below 1 into the previous month: day 10 − 29 = −19 lands on the 9th when the
        // previous month has 28 days.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 29);
        startYear = calendar.get(Calendar.YEAR);
        startMonth = calendar.get(Calendar.MONTH) + 1;
        startDay = calendar.get(Calendar.DAY_OF_MONTH);
        loadDailyData(String.format("%d%s%s", startYear, CommonUtils.padMonth(startMonth), CommonUtils.padDay(startDay)), String.format("%d%s%s", endYear, CommonUtils.padMonth(endMonth), CommonUtils.padDay(endDay)));
        return view;
    }

    void drawChart() {
        titleView.setText("日前交易价格 " + CommonUtils.formatDateRange(startYear, startMonth, startDay, endYear, endMonth, endDay));

        ArrayList<String> xValues = new ArrayList<String>();
        ArrayList<CandleEntry> yValues = new ArrayList<CandleEntry>();

        for (int i = 0; i < rows.size(); i++) {
            JSONObject data = rows.get(i);
            // Labels use the day part of the yyyyMMdd date, parsed to drop a leading zero, so a
            // date ending in 05 gives 5日.
            xValues.add(String.format("%d日", Integer.parseInt(data.getString("date").substring(6, 8))));
            // x is the row index, so candles follow the order in which the server returned the
            // rows.
            yValues.add(new CandleEntry(i, CommonUtils.parseFloatSafe(data.getString("hprice")).floatValue(),  // 最高
                    CommonUtils.parseFloatSafe(data.getString("lprice")).floatValue(),                     // 最低
                    CommonUtils.parseFloatSafe(data.getString("yprice")).floatValue(),                      // 仅仅使用昨收跟收盘价
                    CommonUtils.parseFloatSafe(data.getString("price")).floatValue(),                      // 收盘价
                    getResources().getDrawable(R.drawable.star)));                // 星标
        }

        CandleChartHelper.initCandleStickChart(getActivity(), chart, xValues, yValues);
    }

    /**
     * 获取最近30天日交易统计
     *
     * @param startDate yyyyMMdd
     * @param endDate   yyyyMMdd
     */
    private void loadDailyData(String startDate, String endDate) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("sdate", startDate);
        params.put("edate", endDate);
        // Thirty rows per request allows one entry for each day of the range.
        params.put("pageSize", "30");

        HttpHelper.getWithParams(getContext(), "first/page/day?", params, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        responseText = response.body().string();
                        responseJson = JSON.parseObject(responseText);
                        // A total of zero or less posts 1111 for the no-data toast instead of
                        // drawing; a parse error goes to onFailure.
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
                    // A non-success status gets a fixed request-error text rather than the server
                    // error string that onFailure uses.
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
                // Returns while detached because getResources needs the fragment attached.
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
