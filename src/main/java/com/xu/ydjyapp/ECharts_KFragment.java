/*
 * Shows a chart page bundled in assets inside a WebView. onCreateView inflates the layout, finds
 * the WebView and passes it to setupWebView. That method enables file access and JavaScript,
 * clears the cache, loads the page and keeps link clicks inside the same view.
 */
package com.xu.ydjyapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 在WebView中显示assets中的K线图页面
 */
public class ECharts_KFragment extends Fragment {

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_echarts_k, container, false);//关联布局文件

        webView = (WebView) view.findViewById(R.id.wv_chart);
        setupWebView();
        return view;
    }

    /**
     * Settings are applied before loadUrl so JavaScript is already on when the page starts.
     * clearCache(true) also removes disk-cached files, so each view starts without earlier cached
     * content.
     */
    private void setupWebView(){
        //允许访问文件
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.clearCache(true);
        //允许js代码
        webView.getSettings().setJavaScriptEnabled(true);
        //加载assets目录下的html文件
        webView.loadUrl("file:///android_asset/echarts/echarts_k.html");

        webView.setWebViewClient(new WebViewClient() {
            //当在点击某个链接时，不是打开系统的浏览器，而是在原来的webview中显示
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps every navigation, local or remote,
                // inside this WebView.
                view.loadUrl(url);
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message,final JsResult result)
            {
                // Defers to the default handling, so alerts from the page behave as they would
                // without this client.
                return super.onJsAlert(view, url, message, result);
            }
        });
    }
}
