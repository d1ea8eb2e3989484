/*
 * Settings screen: shows the app version and cache size, and lets the user pick a font size, clear
 * the cache, view fixed update notes and log out. Picking a font size stores the spinner position
 * as the user's level, restarts the activity so the new instance uses it, and saves it to
 * preferences. Cache clearing runs on a background thread after a confirmation dialog and reports
 * back through a main-thread Handler, which refreshes the displayed size. Logout clears the
 * current user before calling the inherited logout.
 */
package com.xu.ydjyapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;

import com.xu.library.common.util.CacheManager;
import com.xu.library.ui.dialog.LoadingDialogHelper;
import com.xu.library.common.util.SharedPreferencesUtils;
import com.xu.ydjyapp.model.CurrentUser;
import com.xu.ydjyapp.util.AppUpdater;
import com.xu.ydjyapp.util.ToastUtils;

/*
 * 模块功能描述：个人设置
 */
public class MySetActivity extends BaseActivity{
    /**
     * Preferences file that holds the "FontSize" entry written by the spinner listener.
     */
    private static String prefsName = "userconfig";
    private ArrayAdapter<String> fontSizeAdapter;

    @Bind(R.id.spFontSize)
    protected Spinner sp_FontSize;

    @Bind(R.id.tvCache)
    protected TextView tv_Cache;

    @Bind(R.id.tvVersion)
    protected TextView tv_Version;

    /**
     * Spinner positions are stored as the user's font size level and in preferences. Reordering this array
     * would remap saved choices.
     */
    public String[] fontSizes = {
            "小号", "默认","中号","大号","超大"
    };
    /**
     * Last measured cache size; clearCache does nothing while this is below 1, and it is measured
     * again after each clear.
     */
    long cacheSize = 0;

    @Override// 用于设置子Activity的布局文件
    protected int getLayoutId() {
        return R.layout.activity_myset;
    }

    @Override //子Activity设置界面布局后，添加View的初始化逻辑
    protected void initViews() {
        setTitleText("设置");
        rightImage.setVisibility(View.INVISIBLE);
        //初始化字体下拉框
        initFontSizeSpinner();
        // Users without a company code get the logout button relabeled 退出.
        if(!CurrentUser.getInstance().hasCompanyCode()){
            btLogout.setText("退出");
        }
    }

    @Override //子Activity初始化界面数据
    protected void loadData() {
        PackageInfo packageInfo = AppUpdater.getPackageInfo(this);
        // A null package info shows an empty version instead of failing.
        tv_Version.setText(packageInfo == null?"":packageInfo.versionName);
        try{
            // If measuring fails, the exception is logged, cacheSize keeps its previous value and
            // the text is left unset.
            cacheSize = CacheManager.getTotalCacheSize(this);
            tv_Cache.setText(CacheManager.formatSize(cacheSize));
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onTitleText(String title) {

    }

    // init font size Spinner
    public void initFontSizeSpinner() {
        // Looks the spinner up again by the same id as the @Bind field, so both point at one view.
        sp_FontSize = (Spinner) this.findViewById(R.id.spFontSize);
        fontSizeAdapter = new ArrayAdapter<String>(this,R.layout.simple_spinner_textview, fontSizes);
        // The closed spinner uses the app's own text layout; the open list uses the platform's
        // standard drop-down row.
        fontSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_FontSize.setAdapter(fontSizeAdapter);
        // The saved level is used as the spinner position, so it must be in the range 0 to 4. The
        // selection is set before the listener is attached.
        sp_FontSize.setSelection(CurrentUser.getInstance().getFontSizeLevel(),true);
        sp_FontSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The level is set before the restart so the new instance reads the chosen size.
                CurrentUser.getInstance().setFontSizeLevel(i);
                restartActivity();
                //保持在SharedPreferences中
                SharedPreferencesUtils.saveString(context, prefsName, "FontSize", String.valueOf(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    //重启Activity
    private void restartActivity() {
        // 销毁当前Activity实例
        finish();
        // 重新创建当前Activity
        Intent intent = new Intent(this, MySetActivity.class);
        // The new instance picks up the level already set on CurrentUser.
        startActivity(intent);
    }

    @Bind(R.id.btLogout)
    protected Button btLogout;

    /**
     * Created on the main thread, so code 101 from the clearing thread is handled here, where
     * views may be changed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 101:
                    LoadingDialogHelper.dismiss(context);
                    ToastUtils.showToast(context,"清除缓存成功");
                    try {
                        // Measuring again shows the size actually left after clearing rather than
                        // assuming zero.
                        cacheSize = CacheManager.getTotalCacheSize(context);
                        tv_Cache.setText(CacheManager.formatSize(cacheSize));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @OnClick(R.id.clearCache)
    void clearCache() {
        // With nothing cached the tap is ignored and no dialog is shown.
        if(cacheSize>=1) {
            new AlertDialog.Builder(this)
                    .setTitle("系统提示")
                    .setMessage("确定要清除缓存？")
                    .setIcon(R.mipmap.dialog_warn)
                    .setCancelable(true)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            LoadingDialogHelper.show(context);
                            // The clear runs off the main thread; the one-second pause keeps the
                            // loading dialog up at least that long, and completion is signaled by
                            // code 101.
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    try {
                                        Thread.sleep(1000);
                                        CacheManager.clearAllCache(context);
                                        handler.sendEmptyMessage(101);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

    @OnClick(R.id.checkUpdate)
    void checkUpdate(){
        showUpdateDialog();
    }

    void showUpdateDialog(){
        View view = View.inflate(context, R.layout.version_update_info, null);
        TextView tvView = (TextView) view.findViewById(R.id.tv_1);
        // The version notes are a fixed string in the code, not fetched, so they change only when
        // this text is edited.
        tvView.setText("版本号：V1.0.2"+"\n\n"+"更新时间：2018年8月10日"+"\n\n"+"更新内容："+"\n\n"+ "1、增加连续挂牌历史数据查询模块；" +"\n\n"+"2、界面优化；"+"\n\n"+"3、修正部分系统BUG；");

        // No buttons are set; the dialog closes on back press because it is cancelable.
        new AlertDialog.Builder(context)
                .setTitle("版本更新信息")
                .setIcon(R.mipmap.m_9)
                .setView(view)
                .setCancelable(true)
                .show();
    }

    @OnClick(R.id.btLogout)
    void Logout(){
        new AlertDialog.Builder(this)
                .setTitle("系统提示")
                .setMessage("确定要退出登录吗？")
                .setIcon(R.mipmap.dialog_warn)
                .setCancelable(true)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The user data is cleared first, then the dialog is closed, then the
                        // inherited logout runs.
                        CurrentUser.getInstance().clear();
                        dialog.dismiss();
                        logout();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
