/*
 * Renders a one-minute price and volume chart for a subvariety in a WebView page from the app
 * assets. A callback registered with a RealtimedataActivity provides the subvariety id and trading
 * periods through onTimeDataLoaded and starts the fetch. The HTTP response is parsed off the main
 * thread into dataRows. A message to messageHandler then builds a minute-by-minute series and
 * passes it, with the current date, to the page's showTimeInfoFromJava function. The interval is
 * fixed, and the page has no bridge back into Java.
 */
package com.xu.ydjyapp.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xu.ydjyapp.R;
import com.xu.ydjyapp.RealtimedataActivity;
import com.xu.ydjyapp.model.SelectOption;
import com.xu.ydjyapp.util.CommonUtils;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realtimedata_TimeFragment extends Fragment {
    private static final int MSG_DATA_LOADED = 101;
    private static final int MSG_ERROR = 102;
    private WebView webView;
    private String subvarietyId;
    /**
     * Each option's value is a period's start and its label is the end, both epoch milliseconds
     * stored as strings.
     */
    private List<SelectOption> timeRanges;
    public List<JSONObject> dataRows = new ArrayList<JSONObject>();
    /**
     * Written by buildChartData, this holds the date of the last period walked.
     */
    private String currentDate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_realtimedata_time, container, false);
        webView = (WebView) view.findViewById(R.id.wv_chart);
        initWebView();
        //监听时间图数据
        RealtimedataActivity realtimedataActivity = new RealtimedataActivity();
        realtimedataActivity.setTimeCallback(new RealtimedataActivity.TradeDataCallback() {
            @Override
            public void onTimeDataLoaded(String mSubvarietyId, List<SelectOption> mTimeRangeOptions) {
                subvarietyId = mSubvarietyId;
                timeRanges = mTimeRangeOptions;
                // This is the only trigger for a fetch; onKDataLoaded is ignored in this fragment.
                loadChartData();
            }

            @Override
            public void onKDataLoaded(String mSubvarietyId, List<SelectOption> mTimeRangeOptions) {

            }
        });

        return view;
    }

    private void initWebView() {
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setJavaScriptEnabled(true);
        // JavaScript must be enabled both for the page's own scripts and for the javascript: calls
        // in showChart.
        webView.loadUrl("file:///android_asset/echarts/echarts_time.html");
    }

    private void loadChartData() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("subvariety_id", subvarietyId);
        params.put("pageNumber", "0");
        params.put("pageSize", "0");
        // The path fixes the interval at one minute, which matches the step in buildChartData.
        HttpHelper.getWithParams(getContext(), "deal/time/sharingplan/find/1?", params, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                if (!isAdded()) {
                    return;
                }
                Message message = new Message();
                message.what = MSG_ERROR;
                // Posted to the handler because toasts belong on the UI thread.
                message.obj = getResources().getString(R.string.ServerErrorMsg);
                messageHandler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // This runs on an OkHttp worker thread, and after detach getResources would fail,
                // so the response is dropped.
                if (!isAdded()) {
                    return;
                }
                if (response.isSuccessful()) {
                    try {
                        String body = response.body().string();
                        JSONObject jsonObject = JSON.parseObject(body);
                        // This replaces the previous rows, and any exception from here, such as
                        // one from a body that is not JSON, goes to the catch.
                        dataRows = JSON.parseArray(jsonObject.getString("rows"), JSONObject.class);
                        messageHandler.sendEmptyMessage(MSG_DATA_LOADED);
                    } catch (Exception e) {
                        //登录超时用
                        Message message = new Message();
                        message.what = MSG_ERROR;
                        message.obj = getResources().getString(R.string.LoginTimeoutMsg);
                        messageHandler.sendMessage(message);
                    }
                }
                // The body is closed after either branch, including statuses outside 2xx, which
                // send no message.
                if (response.body() != null) {
                    response.body().close();
                }
            }
        });
    }

    /**
     * This is called only from messageHandler, so the WebView is touched on the handler's thread.
     */
    public void showChart(List<JSONObject> rows) {
        String data = buildChartData(rows);
        webView.loadUrl("javascript:showTimeInfoFromJava(" + jsString(currentDate) + "," + jsString(data) + ")");
    }

    /**
     * Uses the same quoting as Realtimedata_KFragment: a double-quoted JS literal with %, U+2028
     * and U+2029 escaped so the javascript: URL keeps the text intact. A null value becomes the
     * text "null".
     */
    private static String jsString(String value) {
        return JSON.toJSONString(String.valueOf(value))
                .replace("%", "\\u0025")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    /**
     * For each period, steps one minute at a time from start to end inclusive and emits either the
     * row whose date equals the slot exactly or a "-" placeholder for price and volume. A
     * 09:30–09:32 period gives three entries, 09:30, 09:31 and 09:32, even if the rows hold only
     * 09:31. timeRanges is set before any fetch, so it is ready here.
     */
    public String buildChartData(List<JSONObject> rows) {
        List<JSONObject> data = new ArrayList<>();

        int step = 60 * 1000; //步进一分钟
        for (int i = 0; i < timeRanges.size(); i++) {
            SelectOption timeRange = timeRanges.get(i);
            currentDate = CommonUtils.formatTimestamp(timeRange.getValue(), "yyyy-MM-dd");
            Long start = Long.parseLong(timeRange.getValue());
            Long end = Long.parseLong(timeRange.getLabel());
            while (start < end + 1) {
                boolean hasData = false;
                for (int j = 0; j < rows.size(); j++) {
                    JSONObject row = rows.get(j);
                    // The Long start is unboxed against the parsed long, so values are compared,
                    // not references.
                    if (start == Long.parseLong(row.getString("date"))) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("date", CommonUtils.formatTimestamp(row.getString("date"), "HH:mm"));
                        jsonObject.put("price", row.getString("price"));
                        jsonObject.put("volume", row.getString("volume"));
                        data.add(jsonObject);
                        hasData = true;
                        break;
                    }
                }
                if (!hasData) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("date", CommonUtils.formatTimestamp(String.valueOf(start), "HH:mm"));
                    jsonObject.put("price", "-");
                    jsonObject.put("volume", "-");
                    data.add(jsonObject);
                }
                start += step;
            }
        }

        // The list's toString writes the objects out as a JSON array string.
        return data.toString();
    }

    /**
     * This Handler takes the looper of the thread that builds the fragment, and handleMessage runs
     * on that thread.
     */
    Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Skips messages that arrive after detach, because showChart and getActivity need an
            // attached fragment.
            if (!isAdded()) {
                return;
            }
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_DATA_LOADED:
                    showChart(dataRows);
                    break;
                case MSG_ERROR:
                    ToastUtils.showToast(getActivity(), msg.obj.toString());
                    break;
                default:
                    break;
            }
        }
    };

}
