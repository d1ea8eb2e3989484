/*
 * Shows a two-line chart, at most 30 days long, in a WebView page and fills it from two HTTP
 * queries made one after the other over a date range the user picks. On creation the range
 * defaults to the 30 days ending yesterday. A new pick from DateRangeDialog goes through
 * setDateRange, which caps the range at 30 days, and then refreshDisplay, which formats the range
 * and starts loading. loadDaySeries fills daySeries and posts message 111, whose handler calls
 * loadSumSeries; that fills sumSeries and posts MSG_DATA_READY, on which buildChartData turns both
 * lists into a JSON array string and renderChart hands it to the page's showInfoFromJava function.
 * Drawing needs both a fully loaded page (chartReady) and built chartData, and each of those two
 * events calls renderChart, so whichever comes last draws the chart.
 */
package com.xu.ydjyapp.fragment;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xu.ydjyapp.R;
import com.xu.ydjyapp.ui.DateRangeDialog;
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

public class GenerateElectricity2Fragment extends Fragment {

    /**
     * Message codes for messageHandler: MSG_DATA_READY means both series are stored, and MSG_ERROR
     * carries a user-facing string in obj; the code 111, posted between the two requests, is used
     * as a bare literal.
     */
    private static final int MSG_DATA_READY = 101;
    private static final int MSG_ERROR = 102;

    private TextView selDayView, showDayView;
    private WebView chartView;
    private ProgressBar progressBar;

    /**
     * Stays empty until buildChartData first runs, and renderChart does nothing while it is empty,
     * so a page that finishes loading before the data arrives shows no series yet.
     */
    private String chartData = "";
    /**
     * Set to true once the page reports 100% progress and never set back to false.
     */
    private boolean chartReady = false;
    /**
     * Months here are 1-based (January is 1), unlike Calendar and DatePicker, so every hand-off to
     * those adds or subtracts 1.
     */
    private int startYear, startMonth, startDay;
    private int endYear, endMonth, endDay;
    private String startDate, endDate;
    /**
     * X-axis dates, cleared and rebuilt by every buildChartData call.
     */
    private List<String> dateList = new ArrayList<>();

    /**
     * Rows from the two queries, looked up by their ddate field; each successful parse replaces
     * the whole list rather than appending to it.
     */
    public List<JSONObject> daySeries = new ArrayList<>();
    public List<JSONObject> sumSeries = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_generate_electricity1, container, false);

        selDayView = view.findViewById(R.id.tv_selDay);
        showDayView = view.findViewById(R.id.tv_showDay);
        chartView = view.findViewById(R.id.wv_chart);
        progressBar = view.findViewById(R.id.pb);

        Calendar c = Calendar.getInstance();
        //昨天
        c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) - 1);
        endYear = c.get(Calendar.YEAR);
        endMonth = c.get(Calendar.MONTH) + 1;
        endDay = c.get(Calendar.DAY_OF_MONTH);
        //30天
        c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) - 29);
        startYear = c.get(Calendar.YEAR);
        startMonth = c.get(Calendar.MONTH) + 1;
        startDay = c.get(Calendar.DAY_OF_MONTH);

        // Loading starts before the page is loaded; renderChart waits for both, so the order of
        // these two calls does not matter.
        refreshDisplay();
        initChart();

        //日期选择监听
        selDayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateRangeDialog.DateRangeListener daterangeListener = new DateRangeDialog.DateRangeListener() {
                    @Override
                    public void onDateRangeSet(DatePicker view1, int startYearOfYear, int startMonthOfYear, int StartDayOfMonth,
                                               DatePicker view2, int endYearOfYear, int endMonthOfYear, int endDayOfMonth) {
                        setDateRange(startYearOfYear, startMonthOfYear + 1, StartDayOfMonth,
                                endYearOfYear, endMonthOfYear + 1, endDayOfMonth);
                    }
                };
                // The dialog takes 0-based months, so 1 is subtracted here and added back in
                // onDateRangeSet.
                DateRangeDialog dateRangeDialog = new DateRangeDialog(getActivity(), 0,
                        daterangeListener,
                        startYear, startMonth - 1, startDay,
                        endYear, endMonth - 1, endDay, null, true);

                dateRangeDialog.show();
            }
        });

        return view;
    }

    /**
     * Runs on creation and after every range change: updates the label, rebuilds startDate and
     * endDate from the int fields and starts the two-request chain. buildChartData compares
     * endDate with strings from CommonUtils.addDays, so both must use the same format.
     */
    private void refreshDisplay() {
        showDayView.setText(CommonUtils.formatDateRange(startYear, startMonth, startDay, endYear, endMonth, endDay));
        startDate = String.format("%d-%s-%s", startYear, CommonUtils.padMonth(startMonth), CommonUtils.padDay(startDay));
        endDate = String.format("%d-%s-%s", endYear, CommonUtils.padMonth(endMonth), CommonUtils.padDay(endDay));
        //加载数据
        loadDaySeries();
    }

    /**
     * Takes 1-based months. The unpadded strings still parse under yyyy-MM-dd, because
     * SimpleDateFormat accepts fewer digits than the pattern when parsing numbers.
     */
    private void setDateRange(int startYearOfYear, int startMonthOfYear, int StartDayOfMonth,
                              int endYearOfYear, int endMonthOfYear, int endDayOfMonth) {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String startday = String.format("%d-%d-%d", startYearOfYear, startMonthOfYear, StartDayOfMonth);
        String endday = String.format("%d-%d-%d", endYearOfYear, endMonthOfYear, endDayOfMonth);
        try {
            Date d1 = sdf.parse(startday);
            Date d2 = sdf.parse(endday);
            c.setTime(d1);
            c.add(Calendar.DAY_OF_MONTH, 29);
            // If start plus 29 days still falls before the end, the range is longer than 30 days,
            // so the end is kept and the start becomes end minus 29. E.g. start on day 1 and end
            // on day 31 of one month: day 30 is before day 31, so the start becomes day 2. An end
            // exactly 29 days after the start compares equal and passes unchanged.
            if (c.getTime().compareTo(d2) == -1) {
                ToastUtils.showToast(getActivity(), "查询日期范围最多为30天");
                c.setTime(d2);
                c.add(Calendar.DAY_OF_MONTH, -29);
                this.startYear = c.get(Calendar.YEAR);
                this.startMonth = c.get(Calendar.MONTH) + 1;
                this.startDay = c.get(Calendar.DAY_OF_MONTH);
                this.endYear = endYearOfYear;
                this.endMonth = endMonthOfYear;
                this.endDay = endDayOfMonth;
            } else {
                this.startYear = startYearOfYear;
                this.startMonth = startMonthOfYear;
                this.startDay = StartDayOfMonth;
                this.endYear = endYearOfYear;
                this.endMonth = endMonthOfYear;
                this.endDay = endDayOfMonth;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        refreshDisplay();
    }

    private void initChart() {
        WebSettings ws = chartView.getSettings();
        ws.setAllowFileAccess(true);
        ws.setDefaultTextEncodingName("utf-8");
        // JavaScript must be on for the chart page's own scripts and for the javascript: URL that
        // renderChart loads.
        ws.setJavaScriptEnabled(true);
        //加载需要显示的网页
        chartView.loadUrl("file:///android_asset/echarts/echarts_generate2.html");
        //设置web视图客户端
        chartView.setWebViewClient(new WebViewClient());
        //设置WebChromeClient类
        chartView.setWebChromeClient(new WebChromeClient() {
            //获取加载进度
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // Once progress reaches 100 the page counts as ready, and if the data is already
                // built, this renderChart call draws it.
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                    chartReady = true;
                    renderChart();
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        //添加JsBridge
        chartView.addJavascriptInterface(new JsBridge(getActivity()), "AndroidWebView");
    }

    //页面加载完成且数据就绪后，把图表数据传给页面JS
    public void renderChart() {
        // chartData is JSON array text, so it is pasted in directly as the argument expression of
        // showInfoFromJava.
        if (chartReady && chartData != "") {
            chartView.loadUrl("javascript:showInfoFromJava(" + chartData + ")");
        }
    }

    //JS桥类
    private class JsBridge {
        private FragmentActivity activity;

        public JsBridge(FragmentActivity activity) {
            this.activity = activity;
        }

        //供JS调用的方法
        @JavascriptInterface
        public void showInfoFromJs(String msg) {
            // Shows any text the page sends as a long toast on the stored activity.
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs when MSG_DATA_READY arrives. Builds the X axis from startDate to endDate inclusive, at
     * most 30 dates, then writes one object per date; e.g. a three-day range yields three objects
     * of the form {"time":date,"d1":value,"d2":value}, all values as quoted strings.
     */
    public void buildChartData() {
        //重置X轴日期列表
        String m_strDate = startDate;
        dateList.clear();
        // When endDate is never met, as with an end before the start or a format mismatch, the
        // loop stops after 30 dates.
        for (int i = 0; i < 30; i++) {
            dateList.add(m_strDate);
            if (endDate.equals(m_strDate)) {
                break;
            }//提前终止
            m_strDate = CommonUtils.addDays(m_strDate, 1);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("[");
        String daySum, sumSum;
        for (int i = 0; i < dateList.size(); i++) {
            if (i == 0) {
                sb.append("{");
            } else {
                sb.append(",{");
            }
            sb.append("\"time\":\"" + dateList.get(i) + "\"");

            // A date with no matching row in daySeries gets "0"; the daySum value found is passed
            // through divideRounded with 10 before it is written.
            daySum = CommonUtils.findJsonValue(daySeries, "ddate", dateList.get(i), "daySum", "0");
            sb.append(", \"d1\":\"" + CommonUtils.divideRounded(daySum, 10) + "\"");
            // Same lookup in sumSeries, but it reads the deliverySum field.
            sumSum = CommonUtils.findJsonValue(sumSeries, "ddate", dateList.get(i), "deliverySum", "0");
            sb.append(", \"d2\":\"" + CommonUtils.divideRounded(sumSum, 10) + "\"");

            sb.append("}");
        }
        sb.append("]");

        chartData = sb.toString();

    }

    /**
     * A Handler built with no Looper binds to the looper of the thread that creates the fragment.
     * The OkHttp callbacks run elsewhere and only post messages here, so view, WebView and toast
     * work happens on this thread.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the fragment is detached are dropped, because the
            // activity may then be null.
            if (!isAdded()) {
                return;
            }
            super.handleMessage(msg);
            switch (msg.what) {
                // MSG_DATA_READY is sent only after the second series arrives, so both lists are
                // filled when the chart is built.
                case MSG_DATA_READY://数据准备完成
                    buildChartData();
                    renderChart();
                    break;
                // First series stored: start the second request only now, so the two requests
                // never overlap.
                case 111://加载第二个数据
                    loadSumSeries();
                    break;
                case MSG_ERROR:
                    ToastUtils.showToast(getActivity(), msg.obj.toString());
                    break;
            }
        }
    };

    /**
     * First request of the chain: a successful parse stores the rows in daySeries and posts 111. A
     * transport failure posts the server-error text, and a body that fails to parse posts the
     * login-timeout text. A non-successful HTTP status posts nothing, so the chain stops and the
     * chart keeps its earlier data.
     */
    private void loadDaySeries() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("name", "送南电");
        params.put("sdate", startDate);
        params.put("edate", endDate);
        params.put("pageNumber", "0");
        params.put("pageSize", "0");
        HttpHelper.getWithParams(getContext(), "daily/power/find1?", params, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // Checked before getResources, which throws on a fragment that is not attached.
                if (!isAdded()) {
                    return;
                }
                Message msg = new Message();
                msg.what = MSG_ERROR;
                msg.obj = getResources().getString(R.string.ServerErrorMsg);
                messageHandler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, final Response response) {
                if (!isAdded()) {
                    return;
                }
                if (response.isSuccessful()) {
                    try {
                        JSONObject info = JSON.parseObject(response.body().string());
                        daySeries = JSON.parseArray(info.getString("rows"), JSONObject.class);
                        messageHandler.sendEmptyMessage(111);
                    } catch (Exception ex) {
                        Message msg = new Message();
                        msg.what = MSG_ERROR;
                        msg.obj = getResources().getString(R.string.LoginTimeoutMsg);
                        messageHandler.sendMessage(msg);
                    }
                }
                // Reached on both the successful and the non-successful path, so the body is
                // closed either way.
                if (response.body() != null) {
                    response.body().close();
                }
            }
        });
    }

    /**
     * Fetches the second series into sumSeries and, on success, sends MSG_DATA_READY to build and
     * render.
     */
    private void loadSumSeries() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("name", "合计");
        params.put("sdate", startDate);
        params.put("edate", endDate);
        params.put("pageNumber", "0");
        params.put("pageSize", "0");
        HttpHelper.getWithParams(getContext(), "daily/power/find2?", params, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                if (!isAdded()) {
                    return;
                }
                Message msg = new Message();
                msg.what = MSG_ERROR;
                msg.obj = getResources().getString(R.string.ServerErrorMsg);
                messageHandler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, final Response response) {
                if (!isAdded()) {
                    return;
                }
                // A non-successful status sends no message, so the chart is neither rebuilt nor
                // followed by an error toast.
                if (response.isSuccessful()) {
                    try {
                        JSONObject info = JSON.parseObject(response.body().string());
                        sumSeries = JSON.parseArray(info.getString("rows"), JSONObject.class);
                        messageHandler.sendEmptyMessage(MSG_DATA_READY);
                    } catch (Exception ex) {
                        Message msg = new Message();
                        msg.what = MSG_ERROR;
                        msg.obj = getResources().getString(R.string.LoginTimeoutMsg);
                        messageHandler.sendMessage(msg);
                    }
                }
                // Closes the body after both the successful and the non-successful status paths.
                if (response.body() != null) {
                    response.body().close();
                }
            }
        });
    }

}
