/*
 * Base screen for the app. onCreate inflates a shared layout with a title bar, puts the subclass's
 * layout into its content container, finds the title bar views, binds the back button, then calls
 * initViews and loadData in that order. Subclasses can therefore use titleView, rightImage and
 * context in both hooks. Each instance registers with LoginNavigator on create and unregisters on
 * destroy, and logout relies on that registry to close every open screen. getResources also
 * applies the user's font size level on every lookup.
 */
package com.xu.ydjyapp;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.fastjson.JSONObject;
import com.xu.library.common.util.NetworkUtils;
import com.xu.ydjyapp.model.CurrentUser;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.LoginNavigator;
import com.xu.ydjyapp.util.ToastUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

abstract public class BaseActivity extends AppCompatActivity {


    public TextView titleView;
    public TextView leftText;
    public ImageView backImage;
    public ImageView leftImage;
    public ImageView rightImage;
    public ImageView rightImageSecond;
    public LinearLayout titleBar;
    public Calendar calendar = Calendar.getInstance();
    public String responseBody;
    public JSONObject jsonData;
    public List<JSONObject> dataList;

    public static final int CODE_OK = 0;
    public static final int CODE_LOGIN_REQUIRED = 101;
    public static final int CODE_ERROR = 102;
    public Context context;

    /**
     * Static and shared by every screen; this class only ever sets it to false, when a screen is
     * created without a network.
     */
    public static boolean networkAvailable = true;

    /**
     * 布局id
     */
    @LayoutRes
    protected abstract int getLayoutId();

    /**
     * 初始化视图
     */
    protected abstract void initViews();

    /**
     * 初始化数据
     */
    protected abstract void loadData();

    /**
     * 页面title内容
     */
    protected abstract void onTitleText(String titleText);

    public void setTitleText(String titleText) {
        titleView.setText(titleText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findViewById calls below, which look up the title bar views in this
        // shared layout.
        setContentView(R.layout.activity_base);
        if (!NetworkUtils.isNetworkAvailable(this)) {
            networkAvailable = false;
            ToastUtils.showToast(this, "该应用需要网络连接，请检查网络连接是否已打开。");
        }
        LinearLayout contentView = (LinearLayout) findViewById(R.id.view_contenner);
        if (contentView != null) {
            // Inflating with the container as parent but without attaching gives the child the
            // container's layout params; addView then attaches it.
            contentView.addView(LayoutInflater.from(this).inflate(getLayoutId(), contentView, false));
        }
        // Set before initViews, because subclasses build adapters and dialogs from context there.
        context = this;
        titleView = (TextView) findViewById(R.id.tvTitle);
        backImage = (ImageView) findViewById(R.id.imgBack);
        leftImage = (ImageView) findViewById(R.id.imgLeft);
        leftText = (TextView) findViewById(R.id.tvLeft);
        rightImage = (ImageView) findViewById(R.id.imgRight);
        rightImageSecond = (ImageView) findViewById(R.id.imgRight1);
        titleBar = (LinearLayout) findViewById(R.id.title_bar);
        // Binds the @OnClick back handler through the matching view binder.
        ButterKnife.bind(this);
        // Runs after every title view is found, since subclasses set the title and hide icons in
        // initViews.
        initViews();
        loadData();
        LoginNavigator.addActivity(this); //开启activity自动管理
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @OnClick(R.id.imgBack)
    void onBack() {
        onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoginNavigator.removeActivity(this); //取消activity自动管理
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void navigateTo(Class next) {
        Intent intent = new Intent(this, next);
        startActivity(intent);
    }

    /**
     * This runs on every resource lookup and rewrites the shared configuration's font scale from
     * the user's font size level.
     */
    @Override
    public Resources getResources() {
        CurrentUser currentUser = CurrentUser.getInstance();
        int level = currentUser.getFontSizeLevel();
        // The level must be in 0..4. Any other value throws ArrayIndexOutOfBoundsException, and
        // level 1 gives the normal scale of 1.0.
        float[] fontSize = {0.8f, 1.0f, 1.2f, 1.5f, 1.8f};
        // e.g. level 3 picks 1.5, making text half again as large as normal.
        float fontScale = fontSize[level];
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        config.fontScale = fontScale;
        // Because the scale is written back on each call, a changed level applies to the next
        // resource lookup without restarting the screen.
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    public void showLoginDialog() {
        new AlertDialog.Builder(context)
                .setTitle("系统提示")
                .setMessage("对不起，您还没登录！\n该内容需要登录用户才能查看，确定要登录吗？")
                .setIcon(R.mipmap.dialog_warn)
                .setCancelable(true)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Opens the login screen on top of this one; the cancel button has no
                        // listener, so it only closes the dialog.
                        startActivity(new Intent(context, LoginActivity.class));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    public void logout() {
        HttpHelper.get(context, "login/out", new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // Runs on any HTTP reply, successful or not; the cached user is cleared only here,
                // while a network failure closes all screens without clearing it.
                CurrentUser.getInstance().clear(); //清除内存缓存
                LoginNavigator.finishAllActivities();
                if (response.body() != null) response.body().close();
            }
            @Override
            public void onFailure(Call call, IOException e) {
                LoginNavigator.finishAllActivities();
            }
        });

    }
}
