/*
 * Lets the user change the login password: EditPwd validates the three fields, and changePassword
 * sends the hashed old and new passwords to home/password. The callback forwards the outcome to
 * the handler. On a result of "ok" the handler saves the new password if remember-me is on, shows
 * a success toast and closes the screen; any other result or a network failure shows an error
 * toast.
 */
package com.xu.ydjyapp;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.xu.library.ui.dialog.LoadingDialogHelper;
import com.xu.ydjyapp.util.CommonUtils;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PwdEdit extends BaseActivity {

	@Bind(R.id.etOldPwd)
	protected EditText et_oldpwd;
	@Bind(R.id.etNewPwd)
	protected EditText et_newpwd;
	@Bind(R.id.etReNewPwd)
	protected EditText et_renewpwd;
	public static String PREFS_NAME = "userconfig";
	/**
	 * Holds the new password as typed, not hashed; savePassword writes this value once the server
	 * has accepted the change.
	 */
	protected String newPassword;

	@Override
	protected void initViews() {
		setTitleText("密码修改");
		rightImage.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void loadData() {

	}

	@OnClick(R.id.btConfirm)
	void EditPwd() {
		String oldpwd = et_oldpwd.getText().toString();
		newPassword = et_newpwd.getText().toString();
		String renewpwd = et_renewpwd.getText().toString();
		// The checks run in order and stop at the first problem; the repeat field needs no blank
		// check because it must equal the non-blank new password.
		if (CommonUtils.isBlank(oldpwd)) {
			ToastUtils.showToast(this.getApplicationContext(), "请输入原登录密码！");
		} else if (CommonUtils.isBlank(newPassword)) {
			ToastUtils.showToast(this.getApplicationContext(), "请输入新登录密码！");
		} else if (!newPassword.equals(renewpwd)) {
			ToastUtils.showToast(this.getApplicationContext(), "两次输入的新登录密码不一样！");
		} else {
			// Both values pass through CommonUtils.md5 and are upper-cased, so the server never
			// receives the typed text.
			changePassword(CommonUtils.md5(oldpwd).toUpperCase(), CommonUtils
					.md5(newPassword).toUpperCase());
		}
	}

	/**
	 * The newPassword parameter is the hash and shadows the field that keeps the typed text.
	 */
	private void changePassword(String oldPassword, String newPassword) {
		LoadingDialogHelper.show(this.context);
		Map<String, String> params = new HashMap<>();
		params.put("oldpassword", oldPassword);
		params.put("newpassword", newPassword);
		HttpHelper.postForm(context, "home/password", params,
				new Callback() {

					@Override
					public void onFailure(Call call, IOException throwable) {
						LoadingDialogHelper.dismiss(context);
						Message m = new Message();
						m.what = CODE_ERROR;
						m.obj = getResources().getString(R.string.ServerErrorMsg);
						handler.sendMessage(m);
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						if (response.isSuccessful()) {
							LoadingDialogHelper.dismiss(context);
							responseBody = response.body().string();
							jsonData = JSON.parseObject(responseBody);
							Message m = new Message();
							String result = jsonData.getString("result");
							// Any result other than "ok" is shown to the user as the server's own
							// text; 101 is the success code the handler checks for.
							if (result.equals("ok")) {
								m.what = 101;
							} else {
								m.what = CODE_ERROR;
								m.obj = jsonData.getString("result");
							}
							handler.sendMessage(m);
						} else {
							onFailure(call, new IOException("HTTP " + response.code()));
						}
						if (response.body() != null) {
							response.body().close();
						}
					}
				});
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// Reached only after the server answered "ok", so the stored password changes only
				// when the server-side change succeeded.
				case 101: {
					savePassword();
					ToastUtils.showToast(context, "密码修改成功！");
					finish();
					break;
				}
				case CODE_ERROR:
					ToastUtils.showToast(context, msg.obj.toString());
					break;
			}
		}
	};

	private void savePassword() {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// Remember-me is stored as the string "1"; a missing key counts as "0", which leaves upwd
		// untouched.
		boolean isRemember = settings.getString("isRemember", "0").equals("1");
		SharedPreferences.Editor editor = settings.edit();
		if (isRemember) {
			editor.putString("upwd", newPassword);
		}
		editor.commit();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_pwdedit;
	}

	@Override
	protected void onTitleText(String title) {

	}

}
