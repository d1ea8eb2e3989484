/*
 * Shows one message fetched by id: the id arrives in the launching intent, loadMessage fetches the
 * message JSON on an OkHttp thread, and a main-thread Handler renders it into the title and byline
 * text views and a WebView. Only after the message is shown does the Handler start
 * loadAttachments, whose result decides whether the attachment button appears and fills the
 * RecyclerView adapter. The worker callbacks and the Handler share state through fields
 * (messageJson, dataList, total) and signal each other only with the codes 101, 111, 222 and
 * CODE_ERROR. Tapping the attachment button toggles the list's visibility.
 */
package com.xu.ydjyapp;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xu.ydjyapp.adapter.AttachAdapter;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class MessageShowActivity extends BaseActivity {

    private String messageId;
    private String msgType;
    //消息信息
    private JSONObject messageJson;
    //附件信息
    private AttachAdapter attachAdapter = new AttachAdapter(this);
    private RecyclerView attachRecycler;
    private int loadCount = 0;
    /**
     * Toggle state for the attachment list; it starts false, so the first tap expands the list.
     */
    private boolean attachExpanded = false;

    private static final int pageSize = 15;
    private static int pageNumber = 0;
    /**
     * Static, so the attachment count is shared by every instance of this activity.
     */
    private static int total = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_message_show;
    }

    @Override
    protected void initViews() {
        rightImage.setVisibility(View.INVISIBLE);
        rightImageSecond.setVisibility(View.GONE);

        // attachRecycler and rv_attachlist refer to the same view id, so the layout manager set
        // here serves the list that the button toggles.
        attachRecycler = (RecyclerView) findViewById(R.id.rv_attachlist);
        attachRecycler.setLayoutManager(new LinearLayoutManager(this));

        // loadData reads this field, so the id must be stored here before loadData runs; a missing
        // extra leaves it null.
        messageId = getIntent().getStringExtra("mid");
    }

    @Override
    protected void loadData() {
        loadMessage(messageId);
    }

    @Override
    protected void onTitleText(String msgType) {
    }

    /**
     * Launching through this method puts the id under the "mid" key that initViews reads.
     */
    public static void start(Context context, String messageId) {
        Intent intent = new Intent(context, MessageShowActivity.class);
        intent.putExtra("mid", messageId);
        context.startActivity(intent);
    }

    @OnClick(R.id.fab_fj)
    void showFab_fj(View v) {

        // The button's background color marks the state: one color while the list is visible, a
        // light grey while it is hidden.
        if (attachExpanded) {
            fab_fj.setBackgroundColor(Color.parseColor("#f5f5f5"));
            rv_attachlist.setVisibility(View.GONE);
            attachExpanded = false;
        } else {
            fab_fj.setBackgroundColor(Color.parseColor("#ff4081"));
            rv_attachlist.setVisibility(View.VISIBLE);
            attachExpanded = true;
        }
    }

    @Bind(R.id.tv_msgTitle)
    protected TextView tv_msgTitle;

    @Bind(R.id.tv_msgAuthor)
    protected TextView tv_msgAuthor;

    @Bind(R.id.tv_msgSource)
    protected TextView tv_msgSource;

    @Bind(R.id.tv_msgTime)
    protected TextView tv_msgTime;

    @Bind(R.id.wv_content)
    protected WebView wv_content;

    @Bind(R.id.fab_fj)
    protected FloatingActionButton fab_fj;

    @Bind(R.id.rv_attachlist)
    protected RecyclerView rv_attachlist;

    //显示消息信息
    private void showMessage(JSONObject jsonMessage) {

        msgType = jsonMessage.getString("type");
        setTitleText(msgType);

        tv_msgTitle.setText(jsonMessage.getString("title"));
        // When a key is missing, fastjson returns null and the concatenation shows the word null
        // after the label, for example 作者：null.
        tv_msgAuthor.setText("作者：" + jsonMessage.getString("author"));
        tv_msgSource.setText("来源：" + jsonMessage.getString("source"));
        tv_msgTime.setText("时间：" + jsonMessage.getString("releaseTime"));

        // Mixed-content modes exist only from API 21; compatibility mode lets an HTTPS page load
        // some HTTP resources such as images.
        if (Build.VERSION.SDK_INT >= 21) {
            wv_content.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // Any SSL error cancels that load instead of proceeding, so content behind a failing
        // certificate is not shown.
        wv_content.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        });
        wv_content.getSettings().setBuiltInZoomControls(true);
        wv_content.getSettings().setJavaScriptEnabled(true);
        wv_content.invokeZoomPicker();
        wv_content.getSettings().setDefaultTextEncodingName("UTF-8");
        // The body goes base64-encoded, so "#" and "%" in it are not read as URL syntax; the
        // charset in the MIME type tells WebView the decoded HTML is UTF-8.
        wv_content.loadData(Base64.encodeToString(wrapHtml(jsonMessage.getString("content")).getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP), "text/html; charset=UTF-8", "base64");
    }

    public void loadMessage(String id) {
        // Runs on an OkHttp worker thread. Code 101 means the message parsed; CODE_ERROR carries
        // the toast text in msg.obj.
        HttpHelper.get(context, "post/message/get?id=" + id, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = new Message();
                msg.what = CODE_ERROR;
                msg.obj = getResources().getString(R.string.ServerErrorMsg);
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    try {
                        responseBody = response.body().string();
                        messageJson = JSON.parseObject(responseBody);
                        handler.sendEmptyMessage(101);
                    } catch (Exception e) {
                        // Any failure while reading or parsing, including a body that is not a
                        // JSON object, is reported with the login-timeout string.
                        Message msg = new Message();
                        msg.what = CODE_ERROR;
                        msg.obj = getResources().getString(R.string.LoginTimeoutMsg);
                        handler.sendMessage(msg);
                    }
                } else {
                    // A non-2xx status gets a fixed server-error text instead of a resource
                    // string.
                    Message msg = new Message();
                    msg.what = CODE_ERROR;
                    msg.obj = "内部服务器错误！";
                    handler.sendMessage(msg);
                }
                // Closing here covers the success, parse-failure and error-status paths alike.
                if (response.body() != null) {
                    response.body().close();
                }
            }
        });
    }

    public void loadAttachments(String id) {
        HttpHelper.get(context, "userFile/find?id=" + id, new Callback() {

            // A network failure sends nothing, and neither does an unsuccessful status below, so
            // the attachment button keeps whatever visibility it had.
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        responseBody = response.body().string();
                        JSONObject json = JSON.parseObject(responseBody);
                        // "total" must be a numeric string. A missing or non-numeric value, or a
                        // body that is not a JSON object, is taken as no attachments.
                        total = Integer.parseInt(json.getString("total"));
                        if (total > 0) {
                            // rows goes into the shared dataList, which the Handler hands to the
                            // adapter under code 111; for example total "3" shows the button and
                            // lists whatever rows holds.
                            dataList = JSON.parseArray(json.getString("rows"), JSONObject.class);
                            handler.sendEmptyMessage(111);//有附件
                        } else {
                            handler.sendEmptyMessage(222);//无附件
                        }
                    } catch (Exception e) {
                        handler.sendEmptyMessage(222);//无附件
                    }
                }
                if (response.body() != null) {
                    response.body().close();
                }
            }
        });
    }

    /**
     * Created on the main thread when the activity is constructed, so handleMessage runs there and
     * may touch views, which the OkHttp callbacks cannot.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 101:
                    // Attachments are requested only after the message is displayed, so the two
                    // requests run one after the other rather than in parallel.
                    showMessage(messageJson);
                    loadAttachments(messageId);
                    break;
                case 111:
                    // The button becomes visible only here, so the list can be expanded only once
                    // attachments have arrived.
                    fab_fj.setVisibility(View.VISIBLE);
                    attachAdapter.setItems(dataList);
                    attachRecycler.setAdapter(attachAdapter);
                    break;
                case 222:
                    fab_fj.setVisibility(View.GONE);
                    break;
                case CODE_ERROR:
                    ToastUtils.showToast(context, msg.obj.toString());
                    break;
            }
        }
    };

    /**
     * Wraps the body in a page whose style caps images at the view width with automatic height, so
     * a wide image scales down and keeps its aspect ratio; for example "<p>hi</p>" ends up inside
     * the body element.
     */
    private String wrapHtml(String html) {
        return "<html><head>"
                + "<style>img{max-width: 100%; width:auto; height: auto;}</style>"
                + "</head><body>"
                + html
                + "</body></html>";
    }
}
