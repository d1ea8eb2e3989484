/*
 * Charts usage data for a date range of at most 30 days in a local ECharts page inside a WebView.
 * onCreateView sets the default range to the last 30 days including today, loads the page and
 * calls queryUsage. Picking dates in DateRangeDialog goes through setDateRange, which clamps the
 * range and queries again. queryUsage's callback turns the response's rows into a JavaScript
 * literal in chartData and posts MSG_SHOW_CHART, and handler passes it to the page's
 * showInfoFromJava function. The page can call back into JsBridge under the name AndroidWebView.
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

public class UseElectricityFragment extends Fragment {
    private static final int MSG_SHOW_CHART = 101;
    private static final int MSG_ERROR = 102;
    private TextView titleView;
    private TextView selectDayView;
    private TextView showDayView;
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * JavaScript literal of the last response's rows, written by the network callback and read by
     * handler.
     */
    public String chartData;
    public List<JSONObject> rows=new ArrayList<>();
    /**
     * The current range, kept with 1-based months; the dialog is opened with month - 1.
     */
    private int startYear;
    private int startMonth;
    private int startDay;
    private int endYear;
    private int endMonth;
    private int endDay;

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Messages can arrive after the fragment is detached, when getActivity can no longer
            // be used for toasts.
            if (!isAdded()) {
                return;
            }
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SHOW_CHART:
                    showChart(chartData);
                    break;
                case MSG_ERROR:
                    ToastUtils.showToast(getActivity(),msg.obj.toString());
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_use_electricity,container,false);
        titleView=(TextView)view.findViewById(R.id.tvTitle);
        titleView.setText("用电数据--开工率");
        selectDayView=(TextView)view.findViewById(R.id.tv_selDay);
        showDayView=(TextView)view.findViewById(R.id.tv_showDay);
        webView=(WebView)view.findViewById(R.id.wv_chart);
        progressBar=(ProgressBar)view.findViewById(R.id.pb);

        // 初始化日期
        Calendar calendar = Calendar.getInstance();
        endYear = calendar.get(Calendar.YEAR);
        endMonth = calendar.get(Calendar.MONTH) + 1;
        endDay = calendar.get(Calendar.DAY_OF_MONTH);
        // 默认查询时间范围为30天
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 29);
        startYear = calendar.get(Calendar.YEAR);
        startMonth = calendar.get(Calendar.MONTH) + 1;
        startDay = calendar.get(Calendar.DAY_OF_MONTH);
		// Uses the same date text that queryUsage sends as sdate and edate.
		ToastUtils.showToast(getActivity(), "查询:" + String.format("%d%s%s", startYear, CommonUtils.padMonth(startMonth), CommonUtils.padDay(startDay)) + "--"
				+ String.format("%d%s%s", endYear, CommonUtils.padMonth(endMonth), CommonUtils.padDay(endDay)));
        selectDayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DateRangeDialog.DateRangeListener listener = new DateRangeDialog.DateRangeListener() {
                    @Override
                    public void onDateRangeSet(DatePicker view, int startYear, int startMonthOfYear,int startDayOfMonth, DatePicker view2, int endYear, int endMonthOfYear, int endDayOfMonth) {
                        // DatePicker months are 0-based, so adding 1 turns them into the 1-based
                        // months kept in the fields.
                        setDateRange(startYear, startMonthOfYear + 1, startDayOfMonth, endYear, endMonthOfYear + 1, endDayOfMonth);
                    }
                };
                DateRangeDialog rangeDialog = new DateRangeDialog(getActivity(),
                        0, listener, UseElectricityFragment.this.startYear,UseElectricityFragment.this.startMonth - 1, UseElectricityFragment.this.startDay,
                        UseElectricityFragment.this.endYear,UseElectricityFragment.this.endMonth - 1, UseElectricityFragment.this.endDay,null, true);
                rangeDialog.show();
            }
        });
        initWebView();
        queryUsage(String.format("%d%s%s", startYear, CommonUtils.padMonth(startMonth), CommonUtils.padDay(startDay)),
                String.format("%d%s%s", endYear, CommonUtils.padMonth(endMonth), CommonUtils.padDay(endDay)));
        return view;
    }

    /**
     * Clamps the picked range to at most 30 days while keeping the end date, stores the result in
     * the fields and queries again.
     */
    private void setDateRange(int startYear, int startMonth, int startDay,int endYear, int endMonth, int endDay) {
        String text_s,text_e;
        Date d_s,d_e;
        Calendar cl =Calendar.getInstance();
        SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd");
        // The month and day are not zero-padded here; SimpleDateFormat still parses single-digit
        // fields with the yyyy-MM-dd pattern.
        text_s = String.format("%d-%d-%d", startYear, startMonth, startDay);
        text_e = String.format("%d-%d-%d", endYear, endMonth, endDay);
        try{
            d_s=sdf.parse(text_s);
            d_e=sdf.parse(text_e);
            //查询范围30天
            cl.setTime(d_s);  	// 以开始日期为基准
            cl.add(Calendar.DAY_OF_MONTH, 29);
            // compareTo returns -1 when start + 29 days falls before the end. Example: a start on
            // day 1 and an end on day 31 of the same month gives day 30 < day 31, so the start
            // becomes day 31 - 29 = day 2.
            if (cl.getTime().compareTo(d_e) == -1) {
                ToastUtils.showToast(getActivity(), "查询日期范围最多为30天");
                cl.setTime(d_e);	// 以结束日期重新设置开始日期
                cl.add(Calendar.DAY_OF_MONTH, -29);
                this.startYear = cl.get(Calendar.YEAR);
                this.startMonth = cl.get(Calendar.MONTH) + 1;
                this.startDay = cl.get(Calendar.DAY_OF_MONTH);
                this.endYear = endYear;
                this.endMonth = endMonth;
                this.endDay = endDay;
            } else {
                this.startYear = startYear;
                this.startMonth = startMonth;
                this.startDay = startDay;
                this.endYear = endYear;
                this.endMonth = endMonth;
                this.endDay = endDay;
            }

        }catch(ParseException e){
            // On a parse failure the fields keep the previous range, and that range is queried
            // again below.
            e.printStackTrace();
        }
        queryUsage(String.format("%d%s%s", this.startYear, CommonUtils.padMonth(this.startMonth), CommonUtils.padDay(this.startDay)),
                String.format("%d%s%s", this.endYear, CommonUtils.padMonth(this.endMonth), CommonUtils.padDay(this.endDay)));

    }

    private void initWebView() {
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        //加载本地的html 页面使用方法
        webView.loadUrl("file:///android_asset/echarts/echarts_generate1.html");
        // 设置网页的点击跳转不用默认的浏览器来打开
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onJsAlert(WebView view, String url, String message,
                                     JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar stays visible while the page loads and is hidden once progress reaches
                // 100.
                progressBar.setProgress(newProgress);
                if (newProgress >= 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });

        // 实例化供js调用的对象
        webView.addJavascriptInterface(new JsBridge(getActivity()), "AndroidWebView");
    }


    public void showChart(String data) {
        // The string is inserted into the page as code, so data has to be a JavaScript literal
        // such as toJsLiteral produces, and the page has to define showInfoFromJava.
        webView.loadUrl("javascript:showInfoFromJava("+data+")");
    }

    private static String toJsLiteral(String json) {
        String literal = JSON.toJSONString(JSON.parse(json));
        return literal.replace("%", "\\u0025");
    }

    private void queryUsage(String sDay, String eDay) {

        // The header line is built from the stored fields, so callers have to update them before
        // calling.
        showDayView.setText(CommonUtils.formatDateRange(startYear, startMonth, startDay, endYear, endMonth, endDay));

        Map<String , String> params=new HashMap<>();
        params.put("sdate",sDay);
        params.put("edate",eDay);
        params.put("pageNumber","0");
        params.put("pageSize","0");
        HttpHelper.getWithParams(getContext(), "?",params, new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // A response for a detached fragment is dropped, because getResources and
                // handler's work need an attached fragment.
                if (!isAdded()) {
                    return;
                }
                // A response with a non-successful status posts nothing, so the chart is not
                // updated and no toast is shown.
                if (response.isSuccessful()) {
                    try{
                        JSONObject jsonObj = JSON.parseObject(response.body().string());
                        chartData=toJsLiteral(jsonObj.getString("rows"));
                        handler.sendEmptyMessage(MSG_SHOW_CHART);
                    }catch(Exception e){
                        // Any failure to read or parse the body, including a body that is not
                        // JSON, is reported with the login-timeout message.
                        Message msg = new Message();
                        msg.what = MSG_ERROR;
                        msg.obj =  getResources().getString(R.string.LoginTimeoutMsg);
                        handler.sendMessage(msg);
                    }
                }
                if (response.body() != null) {
                    response.body().close();
                }
            }
            @Override
            public void onFailure(Call call, IOException e) {
                if (!isAdded()) {
                    return;
                }
                Message msg = new Message();
                msg.what = MSG_ERROR;
                msg.obj =  getResources().getString(R.string.ServerErrorMsg);
                handler.sendMessage(msg);
            }
        });

    }

    /**
     * Receives calls from the chart page and keeps the activity it was created with for showing
     * toasts.
     */
    private class JsBridge {
        private FragmentActivity activity;

        public JsBridge(FragmentActivity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void selectOneFromJs(String points) {
        }

        @JavascriptInterface
        public void showInfoFromJs(String msg) {
            // Shows whatever text the page passes in as a long toast.
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }

    }

}
