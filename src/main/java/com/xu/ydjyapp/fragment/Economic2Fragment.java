/*
 * Shows a local chart page in a WebView and, when that page asks through the AndroidWebView
 * bridge, fetches rows from the server and hands them back to the page's showInfoFromJava
 * function. The HTTP callback stores the serialized rows in the rows field and posts
 * MSG_SHOW_DATA. The handler then reads rows and injects them as a javascript: URL. Failures take
 * the same route as MSG_SHOW_ERROR, with the message text in msg.obj for a toast. Each stage
 * checks isAdded first, so nothing reaches views or resources once the fragment is detached.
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
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.xu.ydjyapp.R;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Economic2Fragment extends Fragment {
    private WebView webView;

    /**
     * Message codes for handler: 101 means rows is ready to inject, and 102 means msg.obj holds
     * text for a toast.
     */
    private static final int MSG_SHOW_DATA = 101;
    private static final int MSG_SHOW_ERROR = 102;
    /**
     * Serialized rows from the last successful reply; the callback sets it before posting
     * MSG_SHOW_DATA and the handler reads it afterwards, so that order must be kept.
     */
    public String rows;
    public List<JSONObject> dataList = new ArrayList<>();

    /**
     * Built with the no-argument constructor, so it delivers on the looper of the thread that
     * created the fragment; the HTTP callbacks pass their results here instead of touching the
     * WebView themselves.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // A message can arrive after the fragment is detached, when getActivity may be null,
            // so it is dropped.
            if (!isAdded()) {
                return;
            }
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SHOW_DATA:
                    sendDataToJs(rows);
                    break;
                case MSG_SHOW_ERROR:
                    // msg.obj is always a String resource here.
                    ToastUtils.showToast(getActivity(), msg.obj.toString());
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_generate_electricity1,
                container, false);
        webView = (WebView) view.findViewById(R.id.wv_chart);
        initWebView();
        return view;
    }

    private void initWebView() {
        webView.getSettings().setAllowFileAccess(true); //设置访问文件
        webView.getSettings().setDefaultTextEncodingName("utf-8");//设置编码格式
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/echarts/echarts_k.html");
        //设置Web视图
        webView.setWebViewClient(new WebViewClient() {
            // Every navigation stays inside this WebView: the URL is loaded here and true is
            // returned.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String
                    message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        // Exposes WebAppInterface to page script as window.AndroidWebView; requestData is started
        // only through its selectOneFromJs.
        webView.addJavascriptInterface(new WebAppInterface(getActivity()), "AndroidWebView");
    }

    /**
     * Both paging parameters are sent as "0"; the reply is parsed as a JSON object whose rows
     * member is forwarded whole to the page.
     */
    private void requestData() {
        Map<String, String> params = new HashMap<>();
        params.put("pageNumber", "0");
        params.put("pageSize", "0");

        HttpHelper.getWithParams(getContext(), "?", params, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // getResources fails on a detached fragment, so the error is skipped once the
                // fragment is gone.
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
                if (!isAdded()) {
                    return;
                }
                // A reply that is not successful shows nothing; only its body is closed below.
                if (response.isSuccessful()) {
                    try {
                        JSONObject json = JSON.parseObject(response.body().string());
                        // An empty or non-object body, or a parse error, lands in the catch, which
                        // shows the login-timeout text rather than the server-error text.
                        rows = toScriptLiteral(json.get("rows"));
                        handler.sendEmptyMessage(MSG_SHOW_DATA);
                    } catch (Exception e) {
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

    private static String toScriptLiteral(Object value) {
        return JSON.toJSONString(value, SerializerFeature.BrowserCompatible).replace("%", "\\u0025");
    }

    //注册Android交互接口，便于JavaScript调用
    //js调用android方法:JS中的方法直接通过window.AndroidWebView.方法名()调用
    private class WebAppInterface {
        /**
         * Used only to show toasts for page script.
         */
        private FragmentActivity activity;
        public WebAppInterface(FragmentActivity activity){
            this.activity = activity;
        }

        @JavascriptInterface
        public void showInfoFromJs(String msg) {
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public void selectOneFromJs(String msg) {
            // msg is ignored; each call starts a fresh request.
            requestData();
        }
    }

    //java调用js方法
    public void sendDefaultMessageToJs(View view){
        String message = "在java中调用js代码.";

        // The text is wrapped in single quotes so it reaches the page as a JavaScript string
        // argument.
        webView.loadUrl("javascript:showInfoFromJava('"+message+"')");
    }
    //java调用js方法
    public void sendDataToJs(String msg){
        // msg is pasted in unquoted, so it must already be a JavaScript expression, such as the
        // output of toScriptLiteral.
        webView.loadUrl("javascript:showInfoFromJava("+msg+")");
    }
}
