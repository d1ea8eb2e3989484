/*
 * Runs an in-app update. checkVersion compares a given version code with the installed versionCode
 * and, if it is higher, shows a prompt. Accepting the prompt opens a progress dialog and starts a
 * thread that fetches downloadUrl through HttpHelper and writes the body into the external
 * download directory. Progress and completion go to the handler, which moves the bar and starts
 * the package installer. setDownloadUrl, setFileName and setNewVersion must be called before the
 * prompt is shown, because the prompt text, the download and the install step read those fields.
 */
package com.xu.ydjyapp.util;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.xu.ydjyapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AppUpdater {

	private ProgressBar progressBar;
	private String newVersion;
	private String downloadUrl;
	private String fileName;
	private String saveDir;
	/**
	 * Percentage from 0 to 100, written by the download callback. The handler reads it when
	 * MSG_UPDATE_PROGRESS arrives, because the message itself carries no value.
	 */
	private int progress;
	/**
	 * Set by the cancel button on the UI thread and polled by the read loop on the download
	 * thread; volatile makes the loop see the change.
	 */
	private volatile boolean cancelled = false;
	public static final int MSG_SHOW_TOAST = 102;
	private static final int MSG_CHECK_VERSION = 101;
	private static final int MSG_UPDATE_PROGRESS = 1;
	private static final int MSG_INSTALL = 2;
	public JSONObject updateInfo;
	private Context context;
	private Dialog progressDialog;

	public AppUpdater(Context context) {
		this.context = context;
	}

	public void setDownloadUrl(String url) {
		downloadUrl = url;
	}

	public void setFileName(String file) {
		fileName = file;
	}

	public void setNewVersion(String version) {
		newVersion = version;
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds this object, so
	 * messages from the download thread are handled there. MSG_INSTALL uses the FileProvider path
	 * on API levels above 23 and a plain file URI below that.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_UPDATE_PROGRESS:
					progressBar.setProgress(progress);
					break;
				case MSG_INSTALL:
					LoginNavigator.reset();
					if (Build.VERSION.SDK_INT > 23) {
						installApkWithProvider();
					} else {
						installApk();
					}
					break;
				case MSG_CHECK_VERSION:
					checkVersion(1);
					break;
				case MSG_SHOW_TOAST:
					Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_LONG).show();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Prompts only when version is strictly greater than the installed code: 12 against installed
	 * 11 prompts, 11 against 11 does not. It returns silently when package info is null.
	 */
	public void checkVersion(int version) {

		PackageInfo packageInfo = AppUpdater.getPackageInfo(context);
		if (packageInfo == null) {
			return;
		}
		int versionCode = packageInfo.versionCode;
		if (version > versionCode) {
			showUpdateDialog();
		}
	}

	/**
	 * Looks up this app's own package with flags 0; if NameNotFoundException is thrown, it prints
	 * the trace and returns null.
	 */
	public static PackageInfo getPackageInfo(Context context) {
		PackageInfo pi = null;
		try {
			PackageManager pm = context.getPackageManager();
			pi = pm.getPackageInfo(context.getPackageName(), 0);
			return pi;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi;
	}

	/**
	 * The dialog is not cancelable and has only a positive button, so the user can leave it only
	 * by choosing to update.
	 */
	private void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("软件更新");
		builder.setMessage("检测到新版本" + newVersion + "，请立即更新！");
		builder.setCancelable(false);
		builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		builder.create().show();
	}

	/**
	 * Keeps the inflated bar in progressBar for the handler and the dialog in progressDialog so
	 * the download callback can dismiss it. The thread starts only after the dialog is shown.
	 */
	public void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("正在更新");
		View v = View.inflate(context, R.layout.update_progress, null);
		progressBar = (ProgressBar) v.findViewById(R.id.pb_progress);
		builder.setView(v);
		builder.setNegativeButton("取消更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				cancelled = true;
			}
		});
		progressDialog = builder.create();
		progressDialog.show();
		startDownloadThread();
	}

	private void startDownloadThread() {
		new DownloadThread().start();
	}

	private class DownloadThread extends Thread {
		@Override
		public void run() {
			downloadApk();
		}
	}

	/**
	 * The OkHttp callback writes the file, and it dismisses progressDialog both on failure and
	 * after handling a response.
	 */
	public void downloadApk() {
		HttpHelper.get(context, downloadUrl, new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				progressDialog.dismiss();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				InputStream is = null;
				FileOutputStream fos = null;
				byte[] buffer = new byte[1024];
				int length;
				long total = 0;

				// 读取并保存到下载目录
				String state = Environment.getExternalStorageState();
				// Writes only on an HTTP success with external storage mounted; otherwise it goes
				// straight to closing the response and dismissing the dialog.
				if (response.isSuccessful() && state.equals(Environment.MEDIA_MOUNTED)) {
					saveDir = Environment.getExternalStorageDirectory() + "/download/";
					File dir = new File(saveDir);
					if (!dir.exists()) {
						dir.mkdir();
					}
					try {
						is = response.body().byteStream();
						File apkFile = new File(saveDir, fileName);
						fos = new FileOutputStream(apkFile);
						long byteCount = response.body().contentLength();
						// cancelled is checked before each 1 KB read, so a cancel stops the loop
						// after the current chunk and the partial file stays on disk.
						while (!cancelled && (length = is.read(buffer)) != -1) {
							total += length;
							// Float ratio of bytes so far to declared length, e.g. 512 of 2048
							// gives 0.25 × 100 = 25.
							progress = (int) ((total * 1.0f / byteCount) * 100);
							handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
							fos.write(buffer, 0, length);
						}
						fos.flush();
						// Install is requested only when the bytes written equal the declared
						// length. A cancelled download, or a body of unknown length (contentLength
						// -1), never reaches it.
						if (total == byteCount) {
							handler.sendEmptyMessage(MSG_INSTALL);
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (is != null)
							is.close();
						if (fos != null)
							fos.close();
					}
				}
				response.close();
				progressDialog.dismiss();
			}
		});

	}

	private void installApk() {
		File apkFile = new File(saveDir, fileName);
		if (!apkFile.exists()) {
			return;
		}
		// 通过Intent安装APK文件
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkFile.toString()),
				"application/vnd.android.package-archive");
		context.startActivity(i);
	}

	/**
	 * Uses a content URI under the app's FileProvider authority and grants the installer read
	 * access. NEW_TASK allows the start from a non-Activity context.
	 */
	public void installApkWithProvider() {
		File apkFile = new File(saveDir, fileName);
		Uri contentUri;
		contentUri = FileProvider.getUriForFile(context, "com.xu.ydjyapp.fileprovider", apkFile);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		i.setDataAndType(contentUri, "application/vnd.android.package-archive");
		context.startActivity(i);
	}
}
