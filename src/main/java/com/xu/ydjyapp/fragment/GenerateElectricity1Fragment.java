/*
 * Charts five daily power series over a range of at most 30 days, using a local page inside a
 * WebView. Every range change goes through refreshDisplay, which formats startDate and endDate,
 * zeroes replies and sends one request per series. Each reply that still matches the shown range
 * replaces its list, and the fifth such reply posts MSG_SHOW_DATA. The handler then builds
 * jsonData from the five lists. callJsIfReady passes that data to the page's showInfoFromJava once
 * the page has also finished loading, so data and page may finish in either order. refreshDisplay,
 * buildJsonData and the reply bookkeeping share the fragment's lock.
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

public class GenerateElectricity1Fragment extends Fragment {
    private TextView selectDayView, showDayView;
    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Range ends as calendar numbers with months from 1 to 12; DateRangeDialog works with 0 to 11,
     * so one is subtracted going in and added coming out.
     */
    private int startYear, startMonth, startDay, endYear, endMonth, endDay;
    /**
     * Text forms of the two ends, built by refreshDisplay; they are the request parameters and the
     * tag each reply is checked against.
     */
    private String startDate, endDate;
    private static final int MSG_SHOW_DATA = 101;
    private static final int MSG_SHOW_ERROR = 102;
    /**
     * Holds its initial empty value until the first full set of replies is built, and
     * callJsIfReady does nothing until then.
     */
    private String jsonData = "";
    /**
     * Set once the page reports 100 percent progress.
     */
    private boolean pageLoaded = false;
    private List<String> dates = new ArrayList<>();
    /**
     * One list per series, each replaced whole by an accepted reply; a day with no row in a list
     * is charted from the "0" default in buildJsonData.
     */
    public List<JSONObject> systemData = new ArrayList<>();
    public List<JSONObject> hydroData = new ArrayList<>();
    public List<JSONObject> thermalData = new ArrayList<>();
    public List<JSONObject> windData = new ArrayList<>();
    public List<JSONObject> solarData = new ArrayList<>();
    /**
     * Replies for the current range so far; the chart is built once all five have come.
     */
    private int replies;

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (!isAdded()) {
                return;
            }
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SHOW_DATA:
                    buildJsonData();
                    callJsIfReady();
                    break;
                case MSG_SHOW_ERROR:
                    ToastUtils.showToast(getActivity(), msg.obj.toString());
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_generate_electricity1, container, false);

        selectDayView = (TextView) view.findViewById(R.id.tv_selDay);
        showDayView = (TextView) view.findViewById(R.id.tv_showDay);
        webView = (WebView) view.findViewById(R.id.wv_chart);
        progressBar = (ProgressBar) view.findViewById(R.id.pb);

        final Calendar c = Calendar.getInstance();

        //默认查询最近30天数据
        c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) - 1);
        // The calendar is lenient, so setting the day-of-month to one less than today rolls into
        // the previous month when today is the first; the end is therefore yesterday.
        endYear = c.get(Calendar.YEAR);
        endMonth = c.get(Calendar.MONTH) + 1; // 0-11 so 1 is added
        endDay = c.get(Calendar.DAY_OF_MONTH);

        // Stepping back 29 more days gives the start, so the default range covers 30 days counted
        // inclusively; for example, if yesterday is the 30th, the start is the 1st of that month.
        c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) - 29);
        startYear = c.get(Calendar.YEAR);
        startMonth = c.get(Calendar.MONTH) + 1; // 0-11 so 1 is added
        startDay = c.get(Calendar.DAY_OF_MONTH);

        // The five requests go out before the page starts loading; whichever of the two finishes
        // last triggers the chart.
        refreshDisplay();
        initWebView();

        selectDayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DateRangeDialog(getActivity(), 0, new DateRangeDialog.DateRangeListener() {
                    @Override
                    public void onDateRangeSet(DatePicker view, int startYear, int startMonth, int startDay, DatePicker view1, int endYear, int endMonth, int endDay) { //0~11
                        // The dialog reports 0-based months, so one is added before setDateRange,
                        // which expects 1 to 12.
                        setDateRange(startYear, startMonth + 1, startDay, endYear, endMonth + 1, endDay);
                    }
                }, startYear, startMonth - 1, startDay, endYear, endMonth - 1, endDay, null, true).show();
            }
        });

        return view;
    }

    /**
     * Runs under the fragment lock so a reply sees the new dates and the zeroed replies together,
     * never one change without the other.
     */
    private synchronized void refreshDisplay() {
        showDayView.setText(CommonUtils.formatDateRange(startYear, startMonth, startDay, endYear, endMonth, endDay));
        // Both ends are rebuilt before the requests go out, because each request and its reply
        // check use these exact strings.
        startDate = String.format("%d-%s-%s", startYear, CommonUtils.padMonth(startMonth), CommonUtils.padDay(startDay));
        endDate = String.format("%d-%s-%s", endYear, CommonUtils.padMonth(endMonth), CommonUtils.padDay(endDay));
        // Five separate requests, answered in any order; the fifth reply for this range builds the
        // chart.
        replies = 0;
        fetchPowerData("系统", startDate, endDate);
        fetchPowerData("水电", startDate, endDate);
        fetchPowerData("火电", startDate, endDate);
        fetchPowerData("风电", startDate, endDate);
        fetchPowerData("光伏", startDate, endDate);
    }

    /**
     * Limits a chosen range to 30 days counted inclusively by moving the start and keeping the
     * chosen end, then refetches through refreshDisplay. Example: an end 40 days after the start
     * fails the check, so the start becomes the end minus 29 and a toast states the limit. An end
     * exactly 29 days after the start compares equal and passes unchanged.
     */
    private void setDateRange(int start_Year, int start_Month, int start_Day, int end_Year, int end_Month, int end_Day) {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Unpadded numbers work because SimpleDateFormat parsing accepts fewer digits than the
        // pattern shows.
        String startDate = String.format("%d-%d-%d", start_Year, start_Month, start_Day);
        String endDate = String.format("%d-%d-%d", end_Year, end_Month, end_Day);

        try {
            Date sDate = sdf.parse(startDate);
            Date eDate = sdf.parse(endDate);

            c.setTime(sDate);
            c.add(Calendar.DAY_OF_MONTH, 29);  //changing the date

            // Date.compareTo gives -1 only when the start plus 29 days is earlier than the chosen
            // end.
            if (c.getTime().compareTo(eDate) == -1) {
                ToastUtils.showToast(getActivity(), "查询日期范围最多为30天");

                c.setTime(eDate);
                c.add(Calendar.DAY_OF_MONTH, -29);  //changing the date

                this.startYear = c.get(Calendar.YEAR);
                this.startMonth = c.get(Calendar.MONTH) + 1;
                this.startDay = c.get(Calendar.DAY_OF_MONTH);
                this.endYear = end_Year;
                this.endMonth = end_Month;
                this.endDay = end_Day;
            } else {
                this.startYear = start_Year;
                this.startMonth = start_Month;
                this.startDay = start_Day;
                this.endYear = end_Year;
                this.endMonth = end_Month;
                this.endDay = end_Day;
            }
        } catch (ParseException e) {
            // If either string fails to parse, the fields keep the old range and refreshDisplay
            // below fetches it again.
            e.printStackTrace();
        }
        refreshDisplay();
    }

    private void initWebView() {
        webView.getSettings().setAllowFileAccess(true); //设置访问文件
        webView.getSettings().setDefaultTextEncodingName("utf-8");//设置编码格式
        webView.getSettings().setJavaScriptEnabled(true); //启动JS脚本

        //加载本地文件
        webView.loadUrl("file:///android_asset/echarts/echarts_generate1.html");

        //设置Web视图
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            // The page side of the readiness check: at 100 the bar is hidden, pageLoaded is set
            // and callJsIfReady is tried, which goes ahead only if jsonData has already been
            // built.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);

                if (newProgress >= 100) { // 网页加载完毕
                    progressBar.setVisibility(View.GONE);
                    pageLoaded = true;
                    callJsIfReady();
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });
        // Gives page script window.AndroidWebView, whose only method shows toasts.
        webView.addJavascriptInterface(new WebAppInterface(getActivity()), "AndroidWebView");
    }

    //必须页面加载完成，且数据获取完毕后才能执行以下JS函数
    public void callJsIfReady() {
        // Called from both the progress callback and the handler, so it acts for whichever
        // finishes second; each later range change calls it again and the page is redrawn with the
        // new array literal.
        if (pageLoaded && jsonData != "") {
            //android调用html定义的JS函数
            webView.loadUrl("javascript:showInfoFromJava(" + jsonData + ")");
        }
    }

    /**
     * Expands startDate through endDate into day strings and writes one object per day with time
     * and d1 to d5, one field per series in request order. Example: a three-day range gives three
     * objects. Each d value is the daySum looked up by ddate in its list, with "0" as the default,
     * passed to CommonUtils.divideRounded with 10 and written as a quoted string.
     */
    public synchronized void buildJsonData() {
        String date = startDate;
        // The walk stops at endDate or after 30 days, the same limit setDateRange applies; it
        // stops early only if CommonUtils.addDays yields text that equals endDate.
        int dayMaxLimit = 30;
        dates.clear();
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < dayMaxLimit; i++) {
            dates.add(date);

            if (endDate.equals(date)) {
                break;
            }
            date = CommonUtils.addDays(date, 1);
        }

        sb.append("[");
        for (int i = 0; i < dates.size(); i++) {
            // Only the first object has no leading comma, so the array stays valid JSON.
            if (i == 0) {
                sb.append("{");
            } else {
                sb.append(",{");
            }

            sb.append("\"time\":\"" + dates.get(i) + "\"");
            sb.append(", \"d1\":\"" + CommonUtils.divideRounded(CommonUtils.findJsonValue(systemData, "ddate", dates.get(i), "daySum", "0"), 10) + "\"");
            sb.append(", \"d2\":\"" + CommonUtils.divideRounded(CommonUtils.findJsonValue(hydroData, "ddate", dates.get(i), "daySum", "0"), 10) + "\"");
            sb.append(", \"d3\":\"" + CommonUtils.divideRounded(CommonUtils.findJsonValue(thermalData, "ddate", dates.get(i), "daySum", "0"), 10) + "\"");
            sb.append(", \"d4\":\"" + CommonUtils.divideRounded(CommonUtils.findJsonValue(windData, "ddate", dates.get(i), "daySum", "0"), 10) + "\"");
            sb.append(", \"d5\":\"" + CommonUtils.divideRounded(CommonUtils.findJsonValue(solarData, "ddate", dates.get(i), "daySum", "0"), 10) + "\"");

            sb.append("}");
        }
        // jsonData changes only once the whole array is built.
        jsonData = sb.append("]").toString();
    }

    /**
     * Requests one series for sdate to edate, with paging "0" and "0"; the two dates are captured
     * so the reply can be compared with the range shown when it arrives.
     */
    private void fetchPowerData(final String powerType, final String sdate, final String edate) {
        Map<String, String> params = new HashMap<>();
        params.put("name", powerType);
        params.put("sdate", sdate);
        params.put("edate", edate);
        params.put("pageNumber", "0");
        params.put("pageSize", "0");

        HttpHelper.getWithParams(getContext(), "daily/power/find1?", params, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                if (!isAdded()) {
                    return;
                }
                Message msg = new Message();
                msg.what = MSG_SHOW_ERROR;
                msg.obj = getResources().getString(R.string.ServerErrorMsg);
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // getResources fails on a detached fragment, so a late reply is ignored.
                if (!isAdded()) {
                    return;
                }
                if (response.isSuccessful()) {
                    try {
                        JSONObject json = JSON.parseObject(response.body().string());
                        // Parsing happens outside the lock; only the staleness check, the list
                        // swap and the count run under it, so they cannot interleave with
                        // refreshDisplay or with another reply.
                        synchronized (GenerateElectricity1Fragment.this) {
                            // A reply for a range no longer shown is dropped.
                            if (!sdate.equals(startDate) || !edate.equals(endDate)) {
                                return;
                            }
                            // powerType picks which list the rows replace; it must be one of the
                            // five names sent by refreshDisplay.
                            if (powerType.equals("系统")) {
                                systemData = JSON.parseArray(json.getString("rows"), JSONObject.class);
                            } else if (powerType.equals("水电")) {
                                hydroData = JSON.parseArray(json.getString("rows"), JSONObject.class);
                            } else if (powerType.equals("火电")) {
                                thermalData = JSON.parseArray(json.getString("rows"), JSONObject.class);
                            } else if (powerType.equals("风电")) {
                                windData = JSON.parseArray(json.getString("rows"), JSONObject.class);
                            } else if (powerType.equals("光伏")) {
                                solarData = JSON.parseArray(json.getString("rows"), JSONObject.class);
                            }
                            // Only the reply that brings the count to five posts MSG_SHOW_DATA; if
                            // any request fails, the count stops short, an error toast appears and
                            // the chart keeps its previous data.
                            if (++replies == 5) {
                                handler.sendEmptyMessage(MSG_SHOW_DATA);
                            }
                        }
                    } catch (Exception e) {
                        // Any parse failure reports the login-timeout text, not the server-error
                        // text that onFailure uses.
                        Message msg = new Message();
                        msg.what = MSG_SHOW_ERROR;
                        msg.obj = getResources().getString(R.string.LoginTimeoutMsg);
                        handler.sendMessage(msg);
                    }
                }
                // Reached on both the successful and the unsuccessful path, so the body is closed
                // either way.
                if (response.body() != null) {
                    response.body().close();
                }
            }
        });
    }

    //注册Android交互接口，便于JavaScript调用
    //js调用android方法:JS中的方法直接通过window.AndroidWebView.方法名()调用
    private class WebAppInterface {
        /**
         * Used only to show toasts for page script.
         */
        private FragmentActivity activity;

        public WebAppInterface(FragmentActivity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void showInfoFromJs(String msg) {
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
    }
}
