/*
 * Draws two date-aligned lines in a WebView chart page; each line is the waterLevel field from the
 * same query, run for a different name. The range defaults to the 30 days ending yesterday. It is
 * replaced through DateRangeDialog and setDateRange, which keeps it to 30 days, before
 * refreshDisplay reformats it and calls loadSeries with the first name. loadSeries routes its
 * parsed rows by the name it was given: the first name fills daySeries and posts 111, which
 * requests the second name, and that fills sumSeries and posts MSG_DATA_READY. That message makes
 * buildChartData turn both lists into JSON, which renderChart passes to the page, and nothing is
 * drawn until the page has also finished loading.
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

public class GenerateElectricity3Fragment extends Fragment {

    /**
     * Codes handled by messageHandler; 111, posted between the two loadSeries calls, is used as a
     * bare literal.
     */
    private static final int MSG_DATA_READY = 101;
    private static final int MSG_ERROR = 102;

    private TextView selDayView, showDayView;
    private WebView chartView;
    private ProgressBar progressBar;

    /**
     * Empty until the first buildChartData, and renderChart skips the page call while it is empty.
     */
    private String chartData = "";
    private boolean chartReady = false;
    /**
     * Months are kept 1-based here, while Calendar and the dialog use 0-based months, hence the +1
     * and -1 around them.
     */
    private int startYear, startMonth, startDay;
    private int endYear, endMonth, endDay;
    private String startDate, endDate;
    private List<String> dateList = new ArrayList<>();

    /**
     * Rows for the first name and the second name; each successful parse replaces the whole list.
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
                // Passes the current range to the dialog with months turned back to 0-based.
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
     * Rebuilds the date strings used by both requests and by buildChartData, then starts the chain
     * with the first name, so each range change repeats both requests.
     */
    private void refreshDisplay() {
        showDayView.setText(CommonUtils.formatDateRange(startYear, startMonth, startDay, endYear, endMonth, endDay));
        startDate = String.format("%d-%s-%s", startYear, CommonUtils.padMonth(startMonth), CommonUtils.padDay(startDay));
        endDate = String.format("%d-%s-%s", endYear, CommonUtils.padMonth(endMonth), CommonUtils.padDay(endDay));
        //加载数据
        loadSeries("小湾");
    }

    /**
     * Keeps a chosen range to 30 days. If start plus 29 days is before the end, the start moves to
     * end minus 29 and the end is kept; e.g. a 40-day pick keeps its end and starts 29 days before
     * it. Shorter ranges are taken unchanged.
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
        // Needed by the chart page's scripts and by the javascript: call in renderChart.
        ws.setJavaScriptEnabled(true);
        //加载需要显示的网页
        chartView.loadUrl("file:///android_asset/echarts/echarts_generate3.html");
        //设置web视图客户端
        chartView.setWebViewClient(new WebViewClient());
        //设置WebChromeClient类
        chartView.setWebChromeClient(new WebChromeClient() {
            //获取加载进度
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                    // Either this call or the MSG_DATA_READY handler calls renderChart last, and
                    // that last call draws.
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
        if (chartReady && chartData != "") {
            // The JSON array text is evaluated directly as the call's argument.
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
            // Shows text sent from the page as a long toast.
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both series read the waterLevel field and pass it through divideScaled with 1 and 2. Dates
     * run from startDate to endDate inclusive, at most 30, with one object per date.
     */
    public void buildChartData() {
        //重置X轴日期列表
        String m_strDate = startDate;
        dateList.clear();
        for (int i = 0; i < 30; i++) {
            dateList.add(m_strDate);
            // Stops once endDate has been added; if it never matches, 30 dates are produced.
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

            // A date missing from the first name's rows gets "0", and so does one missing from the
            // second name's rows below.
            daySum = CommonUtils.findJsonValue(daySeries, "ddate", dateList.get(i), "waterLevel", "0");
            sb.append(", \"d1\":\"" + CommonUtils.divideScaled(daySum, 1, 2) + "\"");
            sumSum = CommonUtils.findJsonValue(sumSeries, "ddate", dateList.get(i), "waterLevel", "0");
            sb.append(", \"d2\":\"" + CommonUtils.divideScaled(sumSum, 1, 2) + "\"");

            sb.append("}");
        }
        sb.append("]");

        chartData = sb.toString();

    }

    /**
     * Callbacks only post here, so chart building, page calls and toasts run on the thread that
     * owns this handler, which is the thread that created the fragment.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Drops messages once the fragment is detached, since the activity may then be null.
            if (!isAdded()) {
                return;
            }
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_DATA_READY://数据准备完成
                    buildChartData();
                    renderChart();
                    break;
                case 111://加载第二个数据
                    loadSeries("糯扎渡");
                    break;
                case MSG_ERROR:
                    ToastUtils.showToast(getActivity(), msg.obj.toString());
                    break;
            }
        }
    };

    /**
     * Both names go to the same endpoint. Inside onResponse the name also picks which list is
     * filled and which message follows, and a name other than the two checked parses the body but
     * stores and posts nothing.
     */
    private void loadSeries(String name) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("name", name);
        params.put("sdate", startDate);
        params.put("edate", endDate);
        params.put("pageNumber", "0");
        params.put("pageSize", "0");
        HttpHelper.getWithParams(getContext(), "daily/power/find3?", params, new Callback() {
            @Override
            public void onFailure(Call call, final IOException ex) {
                // Checked first because getResources throws on a fragment that is not attached.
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
                // A non-successful status sends no message, so the chain ends without a toast.
                if (response.isSuccessful()) {
                    try {
                        JSONObject info = JSON.parseObject(response.body().string());
                        if (name.equals("小湾")) {
                            daySeries = JSON.parseArray(info.getString("rows"), JSONObject.class);
                            messageHandler.sendEmptyMessage(111);
                        } else if (name.equals("糯扎渡")) {
                            sumSeries = JSON.parseArray(info.getString("rows"), JSONObject.class);
                            messageHandler.sendEmptyMessage(MSG_DATA_READY);
                        }

                    } catch (Exception ex) {
                        Message msg = new Message();
                        msg.what = MSG_ERROR;
                        msg.obj = getResources().getString(R.string.LoginTimeoutMsg);
                        messageHandler.sendMessage(msg);
                    }
                }
                // Closes the body on both the successful and the non-successful status paths.
                if (response.body() != null) {
                    response.body().close();
                }
            }
        });
    }
}
