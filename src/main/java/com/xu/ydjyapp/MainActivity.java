/*
 * Runs the app's home screen: three tab fragments share the flContent container and are switched
 * by selectTab, which hides every created fragment and then adds or shows the chosen one. At
 * startup it sets up the title bar from the current user, requests runtime permissions, and, when
 * the network is up, starts LongRunningService and asks the server for the newest APK. The update
 * check runs on an OkHttp callback thread, stores the reply in versionInfo and posts a message to
 * handler; on the UI thread the handler compares the server version with the installed one,
 * secures storage permission and passes the reply to AppUpdater. A failed request instead shows a
 * dialog that closes the activity.
 */
package com.xu.ydjyapp;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xu.library.ui.dialog.LoadingDialogHelper;
import com.xu.library.common.util.StatusBarUtils;
import com.xu.ydjyapp.config.AppConstants;
import com.xu.ydjyapp.fragment.IndexFragment;
import com.xu.ydjyapp.fragment.MyFragment;
import com.xu.ydjyapp.fragment.ServiceFragment;
import com.xu.ydjyapp.model.CurrentUser;
import com.xu.ydjyapp.service.LongRunningService;
import com.xu.ydjyapp.util.AppUpdater;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.LoginNavigator;
import com.xu.ydjyapp.util.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity {

    /**
     * Request code that onRequestPermissionsResult matches to continue an update download.
     */
    public static final int REQUEST_STORAGE_PERMISSION = 2000;
    /**
     * Message codes posted by checkUpdate's callback and dispatched in handler.
     */
    public static final int MSG_UPDATE_AVAILABLE = 1011;
    public static final int MSG_SERVER_DOWN = 1021;
    /**
     * Holds the result of the most recent isUpdateAvailable call.
     */
    private boolean updateAvailable = false;
    /**
     * Assigned in initViews; selectTab depends on it, so tabs can only be switched after initViews
     * has run.
     */
    FragmentManager fragmentManager;

    @Bind(R.id.index_image)
    protected ImageView iv_index;
    @Bind(R.id.index_text)
    protected TextView tv_index;
    @Bind(R.id.service_image)
    protected ImageView iv_service;
    @Bind(R.id.service_text)
    protected TextView tv_service;
    @Bind(R.id.my_image)
    protected ImageView iv_my;
    @Bind(R.id.my_text)
    protected TextView tv_my;
    @Bind(R.id.main_my)
    protected RelativeLayout rl_my;
    /**
     * Each fragment is created lazily on its first selection; null means it has never been added
     * to the container.
     */
    private MyFragment myFragment;
    private IndexFragment indexFragment;
    private ServiceFragment serviceFragment;

    /**
     * Created together with the activity, so its messages run on the UI thread and background
     * callbacks can safely touch views through it.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                //关闭加载框并提示消息
                case CODE_ERROR:
                    LoadingDialogHelper.dismiss(context);
                    ToastUtils.showToast(context,msg.obj.toString());
                    break;
                //检查更新
                case MSG_UPDATE_AVAILABLE:
                    // versionInfo is stored before this message is posted; the server's "num" must
                    // be strictly greater than the installed versionCode before the permission
                    // check, and then the download, goes ahead.
                    if (isUpdateAvailable(Integer.parseInt(versionInfo.getString("num")))) {
                        ensureStoragePermission();
                    }
                    break;
                //服务器挂了
                case MSG_SERVER_DOWN:
                    // A failed update request means the server could not be reached, so the
                    // maintenance dialog closes the screen.
                    showMaintenanceDialog();
                    break;
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    /**
     * The first transaction adds indexFragment directly rather than going through selectTab, so no
     * tab highlight is applied here.
     */
    @Override
    protected void initViews() {
        initTitleBar();
        startServicesAndPermissions();
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        indexFragment = new IndexFragment();
        fragmentTransaction.add(R.id.flContent,indexFragment);
        fragmentTransaction.commit();
    }

    /**
     * Logged-in users with a company code see their phone number and get defaultFlag "1"; everyone
     * else sees the login text, gets "2" and is the only case where tapping it opens
     * LoginActivity.
     */
    void initTitleBar(){
        StatusBarUtils.setColor(this, R.color.colorPrimaryDark1);
        titleBar.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark1));
        titleView.setText(R.string.app_name);
        backImage.setVisibility(View.GONE);
        leftImage.setVisibility(View.VISIBLE);
        leftText.setVisibility(View.VISIBLE);
        rightImage.setVisibility(View.INVISIBLE);
        rightImageSecond.setVisibility(View.INVISIBLE);
        String phone;
        if (CurrentUser.getInstance().hasCompanyCode()){
            phone = CurrentUser.getInstance().getPhone();
            AppConstants.defaultFlag = "1";
        }else {
            phone = "登录";
            AppConstants.defaultFlag = "2";
            leftText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateTo(LoginActivity.class);
                }
            });
        }
        leftText.setText(phone);
    }

    private void startServicesAndPermissions() {
        // The update check and background service need the network, while the permission request
        // runs regardless.
        if (networkAvailable) {
            checkUpdate();
            Intent intent = new Intent(this, LongRunningService.class);
            startService(intent);
        }

        if (needsRuntimePermissions()) {
            requestRuntimePermissions();
        }
    }

    /**
     * The three tab handlers map the main_index, main_service and main_my containers to indices 0,
     * 1 and 2.
     */
    @OnClick(R.id.main_index) void index() {
        selectTab(0, "");
    }
    @OnClick(R.id.main_service) public void Service() {
        selectTab(1, "");
    }

    @OnClick(R.id.main_my) public void my() {
        selectTab(2, "");
    }
    /**
     * 选择tab
     * @param type 0-首页 1-服务 2-我的
     * @param orderId 未使用
     */
    public void selectTab(int type, String orderId) {
        // Everything happens in one transaction: all tabs are reset and all existing fragments
        // hidden, then the chosen tab is highlighted and its fragment added or shown. For example,
        // the first tap on the service tab creates and adds ServiceFragment, and later taps only
        // show it again, so its state is kept. An index outside 0 to 2 leaves every fragment
        // hidden and every tab unhighlighted.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        resetTabIcons();
        hideFragments(fragmentTransaction);
        switch (type){
            case 0:
                // The home tab takes its title from the app name resource, while the other tabs
                // set literal text.
                titleView.setText(R.string.app_name);
                iv_index.setImageResource(R.mipmap.index_sel);
                tv_index.setTextColor(getResources().getColor(R.color.blue));
                if (indexFragment == null){
                    indexFragment = new IndexFragment();
                    fragmentTransaction.add(R.id.flContent,indexFragment);
                }else {
                    fragmentTransaction.show(indexFragment);
                }
                break;
            case 1:
                setTitleText("服务");
                iv_service.setImageResource(R.mipmap.service_sel);
                tv_service.setTextColor(getResources().getColor(R.color.blue));
                if (serviceFragment == null){
                    serviceFragment = new ServiceFragment();
                    fragmentTransaction.add(R.id.flContent,serviceFragment);
                }else {
                    fragmentTransaction.show(serviceFragment);
                }
                break;
            case 2:
                setTitleText("我的");
                iv_my.setImageResource(R.mipmap.my_sel);
                tv_my.setTextColor(getResources().getColor(R.color.blue));
                if (myFragment == null){
                    myFragment = new MyFragment();
                    fragmentTransaction.add(R.id.flContent,myFragment);
                }else {
                    fragmentTransaction.show(myFragment);
                }
                break;
        }
        fragmentTransaction.commit();
    }

    /**
     * Fragments that have not been created yet are skipped.
     */
    private void hideFragments(FragmentTransaction fragmentTransaction) {
        if (indexFragment != null){
            fragmentTransaction.hide(indexFragment);
        }
        if (serviceFragment != null){
            fragmentTransaction.hide(serviceFragment);
        }
        if (myFragment != null){
            fragmentTransaction.hide(myFragment);
        }
    }

    /**
     * Puts all three tabs in their unselected look; selectTab then overrides the one being
     * selected.
     */
    public void resetTabIcons() {
        iv_index.setImageResource(R.mipmap.index);
        tv_index.setTextColor(getResources().getColor(R.color.txtnormal));
        iv_service.setImageResource(R.mipmap.service);
        tv_service.setTextColor(getResources().getColor(R.color.txtnormal));
        iv_my.setImageResource(R.mipmap.my);
        tv_my.setTextColor(getResources().getColor(R.color.txtnormal));
    }

    /**
     * Static, so the pending state is shared by every instance of this activity. A Timer clears it
     * 2000 ms after the first press: back at 0 s shows the toast, back at 1.5 s exits, and back at
     * 2.5 s shows the toast again.
     */
    private static boolean sExitPending;
    private void exitOnDoubleBack() {
        if (!sExitPending) {
            sExitPending = true;
            ToastUtils.showToast(this, "再按一次退出应用!");
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    sExitPending = false;
                }
            }, 2000);
            return;
        }
        LoginNavigator.exitApp();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Every back press goes through the double-press exit logic.
            case KeyEvent.KEYCODE_BACK: exitOnDoubleBack();
                break;
        }
        return false;
    }

    /**
     * Written on the OkHttp callback thread and read later on the UI thread by the handler, the
     * permission result and downloadApk.
     */
    private JSONObject versionInfo;
    public void checkUpdate() {
        // An IOException posts MSG_SERVER_DOWN. A non-successful response, a status other than "1"
        // or any parsing exception posts nothing.
        HttpHelper.get(context, "versions/apk/new", new Callback(){
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(MSG_SERVER_DOWN);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if(response.isSuccessful()){
                    try {
                        versionInfo = JSON.parseObject(response.body().string());
                        if(versionInfo.getString("status").equals("1")){
                            handler.sendEmptyMessage(MSG_UPDATE_AVAILABLE);
                        }
                    }catch(Exception ignored) { }
                }
                // The body is closed whether or not it was read or parsed successfully.
                if (response.body() != null) { response.body().close(); }
            }
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the storage request is handled here; results for the request code 200 used by
        // requestRuntimePermissions are ignored.
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // Only one permission is requested under this code, so checking the first result is
            // enough.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadApk(versionInfo);
            }
        }
    }
    /**
     * If storage access is already granted, the download starts at once. If the user denied it
     * before and the system suggests a rationale, only a toast is shown and no request is made.
     * Otherwise a request is made and the flow continues in onRequestPermissionsResult.
     */
    private void ensureStoragePermission() {
        int storagePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                Toast.makeText(context, "您已禁止存储卡修改权限，暂不能更新软件，需要重新开启。", Toast.LENGTH_SHORT).show();
            } else {
                ActivityCompat.requestPermissions(this ,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        REQUEST_STORAGE_PERMISSION);
            }
            return;
        }
        downloadApk(versionInfo);
    }



    /**
     * The comparison is strict: a server code of 12 against an installed 11 gives true, while 11
     * against 11 gives false.
     */
    public boolean isUpdateAvailable(int serverVersionCode) {
        PackageInfo packageInfo = AppUpdater.getPackageInfo(context); //本地App的版本
        if(packageInfo == null) { updateAvailable = false; }
        if(serverVersionCode > packageInfo.versionCode) {
            updateAvailable = true;
        }else{
            updateAvailable = false;
        }
        return updateAvailable;
    }

    private void downloadApk(final JSONObject versionInfo) {
        // The reply's fields are used as follows: "num" is the numeric version to compare, "id"
        // selects the download, "file" supplies the saved name and "code" the displayed version.
        int newVersion = Integer.parseInt(versionInfo.getString("num"));//服务器的版本
        AppUpdater appUpdater = new AppUpdater(context);
        // The URL is relative; for an id of 7 it becomes versions/apk/download?id=7.
        appUpdater.setDownloadUrl("versions/apk/download?id=" + versionInfo.getString("id"));
        appUpdater.setFileName(baseFileName(versionInfo.getString("file")));
        appUpdater.setNewVersion(versionInfo.getString("code"));
        appUpdater.checkVersion(newVersion);
    }

    /**
     * Keeps only the last path segment, so "apk/app-release.apk" becomes "app-release.apk"; null
     * passes through unchanged.
     */
    private static String baseFileName(String name) {
        return name == null ? null : new File(name).getName();
    }

    protected boolean needsRuntimePermissions() {
        // Greater than 22 means API 23 and later, where dangerous permissions must be granted at
        // runtime.
        return Build.VERSION.SDK_INT > 22;
    }

    /**
     * Activity.requestPermissions exists only from API 23, so this is called only after
     * needsRuntimePermissions returns true.
     */
    @TargetApi(23)
    protected void requestRuntimePermissions() {
        String[] permissions = new String[] {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        requestPermissions(permissions, 200);
    }

    public void showMaintenanceDialog() {
        // The dialog cannot be cancelled, so its single button is the only way out, and that
        // button finishes the activity.
        new AlertDialog.Builder(context).setTitle("系统提示").
                setIcon(R.mipmap.dialog_warn).setMessage("系统运维中，请稍后再尝试。")
                .setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .show();
    }

    @Override
    protected void loadData() {}

    @Override
    protected void onTitleText(String title) {

    }
}
