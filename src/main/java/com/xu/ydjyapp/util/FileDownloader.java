/*
 * Downloads one file over HTTP after the user confirms. The caller sets url and fileName and then
 * calls showConfirmDialog; the 下载 button runs download. download fetches through HttpHelper and
 * streams the body into the download folder on external storage. Every outcome is reported with
 * ToastUtils.postToast, because the callback runs on an OkHttp thread and not on the main thread.
 */
package com.xu.ydjyapp.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Downloads an attachment after the user confirms and saves it to the download folder, the same
 * way AppUpdater saves the APK.
 */
public class FileDownloader {

    private Context context;
    private String url;
    private String fileName;

    public FileDownloader(Context context) {
        this.context = context;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * fileName appears in the message and later names the saved file, so it has to be set before
     * this call.
     */
    public void showConfirmDialog() {
        new AlertDialog.Builder(context)
                .setTitle("附件下载")
                .setMessage("确定要下载“" + fileName + "”吗？")
                .setCancelable(true)
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        download();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void download() {
        HttpHelper.get(context, url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Reached when the request itself fails, for example when there is no connection.
                ToastUtils.postToast(context, "下载失败！");
            }

            // Reached for any HTTP status; a non-2xx status or unmounted external storage skips
            // saving and reports failure.
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 读取并保存到下载目录
                if (response.isSuccessful()
                        && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    File dir = new File(Environment.getExternalStorageDirectory() + "/download/");
                    // If the folder still cannot be created, the FileOutputStream below throws and
                    // the catch reports failure.
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    // An existing file with the same name is overwritten.
                    File file = new File(dir, fileName);
                    InputStream is = null;
                    FileOutputStream fos = null;
                    try {
                        is = response.body().byteStream();
                        fos = new FileOutputStream(file);
                        // Copies in 1 KB chunks until read returns -1 at the end of the body.
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, length);
                        }
                        fos.flush();
                        ToastUtils.postToast(context, "文件已保存到：" + file.getPath());
                    } catch (IOException e) {
                        ToastUtils.postToast(context, "下载失败！");
                    } finally {
                        // Both streams are closed whether or not the copy succeeded.
                        if (is != null)
                            is.close();
                        if (fos != null)
                            fos.close();
                    }
                } else {
                    ToastUtils.postToast(context, "下载失败！");
                }
                // The body is closed on every path, including the failure branch, so the
                // connection is released.
                if (response.body() != null) {
                    response.body().close();
                }
            }
        });
    }
}
