/*
 * Renders a chart of start, end, max and min prices and volume per time slot in a WebView page
 * from the app assets, for one subvariety at a minute interval that the page can change. A
 * callback registered with a RealtimedataActivity supplies the subvariety id and trading periods
 * and starts the first fetch, and the page's JsBridge triggers later fetches. The HTTP callback
 * runs off the main thread, so it stores the parsed rows in dataRows and posts a message.
 * messageHandler then builds a slot-by-slot series and hands it to the page's script. Failures
 * reach the user as toasts by the same route.
 */
package com.xu.ydjyapp.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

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

public class Realtimedata_KFragment extends Fragment {
    private static final int MSG_DATA_LOADED = 101;
    private static final int MSG_ERROR = 102;
    private WebView webView;
    private String subvarietyId;
    /**
     * Each option holds one period: its value is the start and its label the end, both
     * epoch-millisecond strings, as buildChartData parses them.
     */
    private List<SelectOption> timeRanges;
    public List<JSONObject> dataRows = new ArrayList<>();
    /**
     * This is set inside buildChartData, so after several periods it holds the date of the last
     * one; showChart sends it to the page.
     */
    private String currentDate;
    /**
     * This value goes into the request path and is parsed as an integer for the slot step, so it
     * must be whole minutes written as digits.
     */
    private String intervalMinutes = "5"; //默认是5分钟
    public String label;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_realtimedata_k, container, false);
        webView = (WebView) view.findViewById(R.id.wv_chart);
        initWebView();
        //监听K线数据
        RealtimedataActivity realtimedataActivity = new RealtimedataActivity();
        // Fetching starts only when onKDataLoaded fires; onTimeDataLoaded is left empty in this
        // fragment.
        realtimedataActivity.setKCallback(new RealtimedataActivity.TradeDataCallback() {
            @Override
            public void onKDataLoaded(String mSubvarietyId, List<SelectOption> mTimeRangeOptions) {
                subvarietyId = mSubvarietyId;
                timeRanges = mTimeRangeOptions;
                loadChartData();
            }

            @Override
            public void onTimeDataLoaded(String mSubvarietyId, List<SelectOption> mTimeRangeOptions) {

            }
        });
        return view;
    }

    private void initWebView() {
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/echarts/echarts_k.html");
        // Page scripts reach JsBridge as window.AndroidWebView, and its annotated methods run on a
        // WebView background thread, not the main thread.
        webView.addJavascriptInterface(new JsBridge(getActivity()), "AndroidWebView");
    }

    private void loadChartData() {
        Map<String, String> params = new HashMap<>();
        params.put("subvariety_id", subvarietyId);
        params.put("pageNumber", "0");
        params.put("pageSize", "0");
        // The interval is part of the path, so "5" requests deal/time/sharingplan/find/5?.
        HttpHelper.getWithParams(getContext(), "deal/time/sharingplan/find/" + intervalMinutes + "?", params, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // OkHttp runs this on a worker thread, and a detached fragment has no resources to
                // read, so the callback stops here.
                if (!isAdded()) {
                    return;
                }
                Message message = new Message();
                message.what = MSG_ERROR;
                message.obj = getResources().getString(R.string.ServerErrorMsg);
                messageHandler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (!isAdded()) {
                    return;
                }
                // A status outside 2xx sends no message at all, so the chart keeps its old data
                // and no toast appears.
                if (response.isSuccessful()) {
                    try {
                        String body = response.body().string();
                        JSONObject jsonObject = JSON.parseObject(body);
                        // dataRows is replaced, not merged, so only the latest response is
                        // charted.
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
                // The body is released whether or not the status was successful.
                if (response.body() != null) {
                    response.body().close();
                }
            }
        });
    }

    public void callJsFromJava(View view) {
        webView.loadUrl("javascript:showInfoFromJava('" + "在java中调用js代码." + "')");
    }

    /**
     * This touches the WebView, so it must run on the handler's thread; messageHandler is its
     * caller here.
     */
    public void showChart(List<JSONObject> rows) {
        String data= buildChartData(rows);
        webView.loadUrl("javascript:showInfoFromJava(" + jsString(currentDate) + "," + jsString(data) + ")");
    }

    /**
     * toJSONString wraps the text in double quotes and escapes quotes and backslashes, which makes
     * a JS string literal. The % sign is escaped so the javascript: URL does not percent-decode
     * it, and U+2028 and U+2029 are escaped because they end a line in older JS. A null value
     * becomes the quoted text "null".
     */
    private static String jsString(String value) {
        return JSON.toJSONString(String.valueOf(value))
                .replace("%", "\\u0025")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    /**
     * Walks each period from start to end inclusive in steps of intervalMinutes and emits one
     * entry per slot: either the row whose date equals the slot exactly, or a "-" placeholder.
     * With "5" the step is 300000 ms, so a 09:00–09:15 period yields 09:00, 09:05, 09:10 and
     * 09:15. Rows that fall off this grid are never shown. timeRanges must already be set.
     */
    public String buildChartData(List<JSONObject> rows) {
        List<JSONObject> data = new ArrayList<>();

        int step = Integer.valueOf(intervalMinutes)*60*1000;
        for (int i= 0; i< timeRanges.size(); i++) {
            SelectOption timeRange = timeRanges.get(i);
            currentDate = CommonUtils.formatTimestamp(timeRange.getValue(), "yyyy-MM-dd");
            Long start = Long.parseLong(timeRange.getValue());
            Long end = Long.parseLong(timeRange.getLabel());
            while (start<end+1) {
                boolean hasData=false;
                for(int j=0; j<rows.size(); j++) {
                    JSONObject row = rows.get(j);
                    // start is unboxed here, so this compares numeric values rather than Long
                    // identity.
                    if (start==Long.parseLong(row.getString("date"))) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("date", CommonUtils.formatTimestamp(row.getString("date"), "HH:mm"));
                        jsonObject.put("startPrice",row.getString("startPrice"));
                        jsonObject.put("endPrice",row.getString("endPrice"));
                        jsonObject.put("maxPrice",row.getString("maxPrice"));
                        jsonObject.put("minPrice",row.getString("minPrice"));
                        jsonObject.put("volume",row.getString("volume"));
                        data.add(jsonObject);
                        hasData = true;
                        break;
                    }
                }
                //该时间点无数据时用“-”占位
                if (!hasData) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("date", CommonUtils.formatTimestamp(String.valueOf(start), "HH:mm"));
                    jsonObject.put("startPrice","-");
                    jsonObject.put("endPrice","-");
                    jsonObject.put("maxPrice","-");
                    jsonObject.put("minPrice","-");
                    jsonObject.put("volume","-");
                    data.add(jsonObject);
                }
                start+=step;
            }
        }

        // ArrayList.toString joins the objects' JSON text with ", " inside brackets, which gives a
        // JSON array string.
        return data.toString();
    }


    /**
     * Builds one array-literal string per row in the order date, start, end, min, max, volume, as
     * in the sample below; min comes before max here, unlike in buildChartData.
     */
    public String[] formatRows(List<JSONObject> rows) {
        //["2016-04-20 09:00",37848.8,37808,37451.8,38014.8,16066911]
        String[] formatted = new String[rows.size()];
        int i = 0;
        for (JSONObject row : rows) {
            String format="[\"%s\",%s,%s,%s,%s,%s]";
            formatted[i++] = String.format(format,
                    CommonUtils.formatTimestamp(row.getString("date"), "yyyy-MM-dd HH:mm"),
                    row.getString("startPrice"),row.getString("endPrice"),
                    row.getString("minPrice"),row.getString("maxPrice"),row.getString("volume"));
        }
        return formatted;
    }

    private class JsBridge {
        private FragmentActivity context;

        public JsBridge(FragmentActivity context) {
            this.context = context;
        }

        @JavascriptInterface
        public void showInfoFromJs(String str) {
            Toast.makeText(context, str, Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public void selectOneFromJs(final String times) {
            // times is used as it stands, both as the minute value in the request path and for the
            // slot step.
            intervalMinutes = times;
            if (timeRanges != null) { // before the trading periods come, onKDataLoaded loads with this interval
                loadChartData();
            }
        }
    }

    Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after detach are dropped, because showChart and getActivity
            // need an attached fragment.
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
