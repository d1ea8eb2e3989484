/*
 * Drives the login screen, which switches between a user login (type "1": account, phone and
 * password) and an organisation login (type "2": two cascading organisation spinners, a user name
 * and password). On launch the top-level organisation list is fetched, and choosing an entry
 * fetches its children into the second spinner, while remembered values are restored from shared
 * preferences. Submitting validates the active form, posts the credentials with the password
 * digested, and on success loads home info into CurrentUser, saves preferences and opens
 * MainActivity. Network callbacks hand results to two Handlers by message code, and those handlers
 * update the screen and move the flow on.
 */
package com.xu.ydjyapp;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xu.library.ui.dialog.LoadingDialogHelper;
import com.xu.library.common.util.StatusBarUtils;
import com.xu.ydjyapp.config.AppConstants;
import com.xu.ydjyapp.model.CurrentUser;
import com.xu.ydjyapp.model.SelectOption;
import com.xu.ydjyapp.util.CommonUtils;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.LoginNavigator;
import com.xu.ydjyapp.util.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginActivity extends BaseActivity {

    // 用户或机构
    @Bind(R.id.tvSelUser)protected TextView tv_SelUser;
    @Bind(R.id.tvSelZZJG)protected TextView tv_SelZZJG;
    @Bind(R.id.llUserLogin)protected LinearLayout ll_UserLogin;
    @Bind(R.id.llJGLogin)protected LinearLayout ll_JGLogin;
    @Bind(R.id.spZZJG)protected Spinner sp_ZZJG;
    @Bind(R.id.spZZJG1)protected Spinner sp_ZZJG1;

    // 用户登录
    @Bind(R.id.etAccount)protected EditText et_Account;
    @Bind(R.id.etPhone)protected EditText et_Phone;
    @Bind(R.id.etUserName)protected EditText et_UserName;
    @Bind(R.id.etUserPwd)protected EditText et_Userpwd;
    @Bind(R.id.cbRemember)protected CheckBox cb_Remember;
    @Bind(R.id.btUserLogin)protected Button bt_UserLogin;

    /**
     * Current tab: "2" means organisation login, and any other value, including the empty string
     * read back from preferences, is treated as user login by updateLoginTabs and userlogin.
     */
    private String loginType;
    /**
     * Name sent to the server: the account text for user login, or orgId and the user name joined
     * by an underscore for organisation login; also stored in CurrentUser after success.
     */
    private String loginName;
    /**
     * Phone sent with the login; for organisation login it is the fixed literal "机构" instead of
     * user input.
     */
    private String loginPhone;
    private String userName;
    /**
     * Password as typed; only its digest is sent, and this value is what saveLoginPrefs writes
     * under "upwd".
     */
    private String password;
    private String orgId; // 组织机构
    /**
     * Selected positions of the two spinners; they can be restored from preferences before the
     * lists arrive, and fillSpinner reselects them once each list is loaded.
     */
    private int orgIndex = 0; // 组织机构索引
    private int orgSubIndex = 0; // 组织机构子索引
    /**
     * Kept in step with the checkbox through loginCk, and read by saveLoginPrefs after a
     * successful login.
     */
    private boolean remember = false; // 是否保存密码
    /**
     * Items currently in the first spinner, replaced by fillSpinner, so a selected position can be
     * mapped to its organisation id.
     */
    private List<SelectOption> orgList = new ArrayList<>(); // 组织机构数据
    /**
     * Message codes for loginHandler; on that handler 111 means home info is loaded, which is
     * unrelated to code 111 on departmentHandler.
     */
    public static final int MSG_LOGIN_SUCCESS = 101;
    public static final int MSG_LOGIN_FAILURE = 102;
    /**
     * Preferences file read in loadData and written in saveLoginPrefs; both sides must use the
     * same keys.
     */
    public static String prefsName = "userconfig"; // 本地配置文件名
    /**
     * Created with the activity, so its messages are handled on that activity's thread whatever
     * thread posts them. The loading dialog opened by requestLogin stays up across the success
     * step and the home info request, and is dismissed only at code 111 or on failure.
     */
    Handler loginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_LOGIN_SUCCESS:
                    AppConstants.defaultFlag = "1";
                    CurrentUser.getInstance().setLoginName(loginName);
                    loadHomeInfo();
                    break;
                case 111: // 跳转到首页
                    // Preferences are saved only after home info succeeds, so a login whose home
                    // info request fails leaves the stored values unchanged.
                    saveLoginPrefs(); // 存储登录信息
                    LoadingDialogHelper.dismiss(context);
                    startActivity(new Intent(LoginActivity.this,MainActivity.class));
                    LoginNavigator.finishAllActivities();
                    break;
                case MSG_LOGIN_FAILURE:
                    LoadingDialogHelper.dismiss(context);
                    // Every failure message posted in this class carries text in msg.obj: the
                    // server's result value, the raw body, a literal or a string resource.
                    ToastUtils.showToast(context, msg.obj.toString());
                    break;
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    /**
     * Hides the shared title bar and requests the root organisation list with pid "0"; that reply
     * fills the first spinner through departmentHandler code 111.
     */
    @Override
    protected void initViews() {
        StatusBarUtils.setColor(this,R.color.white);
        titleBar.setVisibility(View.GONE);
        // 初始化数据
        loadDepartments("0", 1);
    }

    /**
     * Installs the spinner listeners and restores the login form: a remembered login brings back
     * its tab, fields, password and checkbox, otherwise the user tab is shown with empty fields
     * and the box cleared.
     */
    @Override
    protected void loadData() {

        // 组织机构
        sp_ZZJG.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // A choice in the first spinner records its position and loads that organisation's
                // children; because pid is then no longer "0", the reply goes to the second
                // spinner. The cast holds because fillSpinner uses the platform
                // simple_spinner_item layout, which is a TextView.
                orgIndex = pos;
                TextView textView = (TextView) view;
                textView.setTextSize(14);
                loadDepartments(orgList.get(pos).getValue(), 1);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        sp_ZZJG1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Only the position is kept here; orgId itself is read from the spinner when the
                // user submits.
                orgSubIndex = pos;
                TextView textView = (TextView) view;
                textView.setTextSize(14);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // 加载本地配置文件
        loginType = "1";
        SharedPreferences pre = getSharedPreferences(prefsName, MODE_PRIVATE);
        // saveLoginPrefs stores the flag as the string "1" or "0"; a missing key counts as not
        // remembered.
        boolean isRemember = pre.getString("isRemember", "0").equals("1");

        // 字体缩放等级
        String fontSize = pre.getString("FontSize", "1");
        // A stored value that is not an integer makes Integer.valueOf throw NumberFormatException
        // here.
        CurrentUser.getInstance().setFontSizeLevel(Integer.valueOf(fontSize));

        // 登录验证本地配置
        if (isRemember) {
            // A missing "logintype" yields the empty string, which is then handled as user login.
            loginType = pre.getString("logintype", "");
            updateLoginTabs(loginType);

            if (loginType.equals("2")) {
                // These indexes take effect later, when fillSpinner installs each list, and only
                // if that list is long enough.
                orgIndex = pre.getInt("zzjgindex", 0);
                orgSubIndex = pre.getInt("zzjgindex1", 0);
                orgId = pre.getString("zzjg", "");
                et_UserName.setText(pre.getString("uname",""));
            } else {
                et_Account.setText(pre.getString("account", ""));
                et_Phone.setText(pre.getString("uphone",""));
            }
            et_Userpwd.setText(pre.getString("upwd",""));
            // Checking the box fires loginCk, which sets remember to true so the next successful
            // login saves again.
            cb_Remember.setChecked(isRemember);

        } else {
            updateLoginTabs("1");
            et_Account.setText("");
            et_Phone.setText("");
            et_Userpwd.setText("");
            cb_Remember.setChecked(false);
        }
    }

    @Override
    protected void onTitleText(String txt) { }

    // 用户登录
    @OnClick(R.id.tvSelUser)
    void loginSelUser() {
        // Only switches the visible form; text already typed on either tab is kept.
        loginType = "1";
        updateLoginTabs(loginType);
    }

    // 机构登录
    @OnClick(R.id.tvSelZZJG)
    void loginSelZZJG() {
        loginType = "2";
        updateLoginTabs(loginType);
    }

    // 屏幕样式
    private void updateLoginTabs(String type) {
        // Sets tab colours, which form is visible and the button label; any value but "2" gives
        // the user form.
        if (type.equals("2")) {
            tv_SelUser.setBackground(getResources().getDrawable(R.color.menu_bg));
            tv_SelUser.setTextColor(getResources().getColor(R.color.txtnormal));
            tv_SelZZJG.setBackground(getResources().getDrawable(R.color.blue));
            tv_SelZZJG.setTextColor(getResources().getColor(R.color.white));
            ll_UserLogin.setVisibility(View.GONE);
            ll_JGLogin.setVisibility(View.VISIBLE);
            bt_UserLogin.setText("机构登录");
        } else {
            tv_SelUser.setBackground(getResources().getDrawable(R.color.blue));
            tv_SelUser.setTextColor(getResources().getColor(R.color.white));
            tv_SelZZJG.setBackground(getResources().getDrawable(R.color.menu_bg));
            tv_SelZZJG.setTextColor(getResources().getColor(R.color.txtnormal));
            ll_UserLogin.setVisibility(View.VISIBLE);
            ll_JGLogin.setVisibility(View.GONE);
            bt_UserLogin.setText("用户登录");
        }
    }

    @OnCheckedChanged(R.id.cbRemember)
    void loginCk(boolean ischeck) {
        remember = ischeck;
    }

    // 用户登录
    @OnClick(R.id.btUserLogin)
    void userlogin() {
        // Validates the active form and stops at the first empty field with a toast. For
        // organisation login the id comes from the second spinner and falls back to the first:
        // with no selection getSelectedItem returns null, getValue throws, and the exception moves
        // on to the next choice, ending with an empty id.
        if (loginType.equals("2")) {
            // 验证机构
            try {
                orgId = ((SelectOption) sp_ZZJG1.getSelectedItem()).getValue();
            } catch (Exception e) {
                try {
                    orgId = ((SelectOption) sp_ZZJG.getSelectedItem()).getValue();
                } catch (Exception e2) {
                    orgId = "";
                }
            }
            // An id of "0" is rejected the same way as a blank one.
            if (CommonUtils.isBlank(orgId) || orgId.equals("0")) {
                ToastUtils.showToast( this, "请选择组织机构！");
                return;
            }
            userName = et_UserName.getText().toString();
            if (CommonUtils.isBlank(userName)) {
                ToastUtils.showToast(getApplicationContext(), "请输入用户名！");
                return;
            }
            // For example orgId "12" and user name "abc" give loginName "12_abc".
            loginName = orgId + "_" + userName;
            loginPhone = "机构";
        } else {
            // 验证用户
            loginName = et_Account.getText().toString();
            if (CommonUtils.isBlank(loginName)) {
                ToastUtils.showToast( this, "请输入账户号！");
                return;
            }
            loginPhone = et_Phone.getText().toString();
            if (CommonUtils.isBlank(loginPhone)) {
                ToastUtils.showToast( this, "请输入电话号码！");
                return;
            }
        }
        // The password check applies to both tabs, and only the upper-cased digest of it reaches
        // requestLogin.
        password = et_Userpwd.getText().toString();
        if (CommonUtils.isBlank(password)) {
            ToastUtils.showToast(getApplicationContext(), "请输入登录密码！");
            return;
        }
        // MD5 转十六进制
        String pwdmd5 = CommonUtils.md5(password).toUpperCase();

        // 登录请求
        requestLogin(loginName, loginPhone, pwdmd5);
    }

    // 登录请求
    public void requestLogin(String username, String phone, String pwd) {
        // Shows the loading dialog and posts the three form fields to login/in. Only a JSON body
        // whose "result" is exactly "success" counts as logged in; every other outcome becomes
        // MSG_LOGIN_FAILURE with a message.
        LoadingDialogHelper.show(context);
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("phone", phone);
        params.put("password", pwd);
        HttpHelper.postForm(this, "login/in", params, new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    try {
                        // 数据解析
                        responseBody = response.body().string();
                        responseJson = JSON.parseObject(responseBody);
                        if (responseJson.containsKey("result")) {
                            // Any other result text is passed on unchanged and shown to the user
                            // as the toast text.
                            if (responseJson.getString("result").equals("success")) {
                                loginHandler.sendEmptyMessage(MSG_LOGIN_SUCCESS);
                            }else {
                                // 密码错误
                                Message msg = new Message();
                                msg.what = MSG_LOGIN_FAILURE;
                                msg.obj = responseJson.getString("result");
                                loginHandler.sendMessage(msg);
                            }
                        } else {
                            // 密码错误
                            Message msg = new Message();
                            msg.what = MSG_LOGIN_FAILURE;
                            msg.obj = "登录输入错误！";
                            loginHandler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        // 登录超时
                        Message msg = new Message();
                        msg.what = MSG_LOGIN_FAILURE;
                        // Failing to read or parse the body, including a body that is not a JSON
                        // object, is reported with the timeout message.
                        msg.obj = getResources().getString(R.string.LoginTimeoutMsg);
                        loginHandler.sendMessage(msg);
                    }
                } else {
                    // 密码错误
                    Message msg = new Message();
                    msg.what = MSG_LOGIN_FAILURE;
                    msg.obj = "登录输入错误！";
                    loginHandler.sendMessage(msg);
                }
                // The body is closed on every onResponse path, whether or not it was read.
                if (response.body() != null) {
                    response.body().close();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures, as opposed to HTTP error codes, get the server error
                // message.
                Message msg = new Message();
                msg.what = MSG_LOGIN_FAILURE;
                msg.obj = getResources().getString(R.string.ServerErrorMsg);
                loginHandler.sendMessage(msg);
            }

        });
    }

    // 获取用户信息
    private void loadHomeInfo() {
        // Requests home/info after a successful login. A non-blank "name" fills CurrentUser and
        // posts 111, which saves preferences and opens MainActivity; otherwise the raw body is
        // shown as the error.
        HttpHelper.get( context, "home/info", new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    try {
                        // 数据解析
                        responseBody = response.body().string();
                        responseJson = JSON.parseObject(responseBody);
                        if (!CommonUtils.isBlank(responseJson.getString("name"))) {
                            // 组织形式
                            CurrentUser.getInstance().setTypeCode(CurrentUser.typeNameToCode(responseJson.getString("types")));
                            // The "name" value is what CurrentUser receives as the phone.
                            CurrentUser.getInstance().setPhone(responseJson.getString("name"));
                            // 公司代码
                            CurrentUser.getInstance().setCompanyCode(responseJson.getString("id"));
                            // 二级公司ID
                            CurrentUser.getInstance().setSubtypeCode(orgId);
                            loginHandler.sendEmptyMessage(111);
                        } else {
                            Message msg = new Message();
                            msg.what = MSG_LOGIN_FAILURE;
                            msg.obj = responseBody;
                            loginHandler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        // 登录超时
                        Message msg = new Message();
                        msg.what = MSG_LOGIN_FAILURE;
                        msg.obj = getResources().getString(R.string.LoginTimeoutMsg);
                        loginHandler.sendMessage(msg);
                    }
                } else {
                    // A non-2xx status is routed through onFailure so it shows the same server
                    // error message.
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
                if (response.body() != null) {
                    response.body().close();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = new Message();
                msg.what = MSG_LOGIN_FAILURE;
                msg.obj = getResources().getString(R.string.ServerErrorMsg);
                loginHandler.sendMessage(msg);
            }
        });
    }

    // 存储登录信息
    private void saveLoginPrefs() {
        // With remember set, writes the tab, the fields loadData reads back for that tab and the
        // password; without it only "upwd" is removed, and isRemember "0" makes loadData ignore
        // the other keys. commit writes synchronously, before MainActivity is started.
        SharedPreferences pre = getSharedPreferences(prefsName, MODE_PRIVATE);
        SharedPreferences.Editor edpre = pre.edit();
        if (remember) {
            // 是否记住密码
            edpre.putString("logintype", loginType);
            if (loginType.equals("2")) {
                edpre.putInt("zzjgindex", orgIndex);
                edpre.putInt("zzjgindex1", orgSubIndex);
                edpre.putString("zzjg", orgId);
                edpre.putString("uname", userName);
            } else {
                edpre.putString("account", loginName);
                edpre.putString("uphone", loginPhone);
            }
            edpre.putString("upwd", password);
        } else {
            edpre.remove("upwd");
        }
        edpre.putString("isRemember", remember ? "1" : "0");
        edpre.commit();//提交修改
    }

    // 填充组织机构
    private void fillSpinner(List<JSONObject> sdata, boolean firstsp) {
        // Turns each JSON object's "id" and "text" into a SelectOption in order, wraps them in an
        // ArrayAdapter, and installs it in the first or second spinner.
        List<SelectOption> spnidata = new ArrayList<>();// 机构
        int idx = 0;
        for (JSONObject sp : sdata) {
            spnidata.add(idx, new SelectOption(sp.getString("id"), sp.getString("text")));
            idx++;
        }
        // 为适配器设置下拉列表下拉时的菜单样式。
        ArrayAdapter<SelectOption> adapter = new ArrayAdapter<SelectOption>(this, android.R.layout.simple_spinner_item, spnidata);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // 第一组织机构
        if (firstsp) {
            // orgList is replaced together with the adapter so positions reported by
            // onItemSelected match the new items.
            orgList = spnidata;
            sp_ZZJG.setAdapter(adapter);
            // A saved index past the end, such as 5 when only 3 items came back, is skipped and
            // the spinner keeps the position the adapter gave it.
            if (spnidata.size() > orgIndex) {
                sp_ZZJG.setSelection(orgIndex, true); // 选择索引
            }
        } else {
            sp_ZZJG1.setAdapter(adapter);
            if (spnidata.size() > orgSubIndex) {
                sp_ZZJG1.setSelection(orgSubIndex, true);
            }
        }
    }

    // 所有部门
    public JSONObject responseJson;
    public List<JSONObject> jsonList;
    /**
     * Latest department list, written by the loadDepartments callback before it posts to
     * departmentHandler, which reads it when the message is handled.
     */
    private List<JSONObject> departments;
    /**
     * Code 111 fills the first spinner with the root list, 222 fills the second with children, and
     * 333 opens MainActivity.
     */
    Handler departmentHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 111:
                    fillSpinner(departments, true);
                    break;
                case 222:
                    fillSpinner(departments, false);
                    break;
                case CODE_ERROR:
                    ToastUtils.showToast( context, getResources().getString(R.string.ServerErrorMsg));
                    break;
                case 333:
                    // 跳转到首页
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    LoginNavigator.finishAllActivities();
                    break;
            }
        }
    };

    /**
     * Fetches departments under pid. With mode 1 the reply is parsed as a JSON array and routed by
     * pid: "0" goes to the first spinner, any other id to the second. Any other mode skips parsing
     * and goes straight to MainActivity through code 333, and a non-2xx reply only closes the
     * dialog.
     */
    public void loadDepartments(String pid, final int mode) {
        LoadingDialogHelper.show(context);
        HttpHelper.get(this, "department/find?pid=" + pid, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LoadingDialogHelper.dismiss(context);
                if (response.isSuccessful()) {
                    if (mode == 1) {
                        responseBody = response.body().string();
                        departments = JSON.parseArray(responseBody, JSONObject.class);
                        if (departments.size() >= 0) {
                            if (pid.equals("0")) {
                                departmentHandler.sendEmptyMessage(111);
                            } else {
                                departmentHandler.sendEmptyMessage(222);
                            }
                        } else {
                            departmentHandler.sendEmptyMessage(CODE_ERROR);
                        }
                    } else {
                        departmentHandler.sendEmptyMessage(333);
                    }
                }
                if (response.body() != null) {
                    response.body().close();
                }
            }
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures close the dialog and show the server error toast through
                // CODE_ERROR.
                LoadingDialogHelper.dismiss(context);
                departmentHandler.sendEmptyMessage(CODE_ERROR);
            }
        });
    }
}
