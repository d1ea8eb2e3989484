/*
 * Holds one loading dialog in a static field. show builds a new dialog only when none is showing.
 * dismiss may be called from any thread: it moves to the main looper through the shared Handler,
 * closes the dialog and drops the reference.
 */
package com.xu.library.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xu.library.R;

/**
 * 全局唯一的"正在加载"对话框。
 * dismiss is also called from OkHttp threads, so it runs on the main looper.
 */
public class LoadingDialogHelper {

    private static ProgressDialog dialog;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 显示加载对话框，已在显示时不再重复显示
     */
    public static void show(Context context) {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.loading));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 关闭加载对话框，没有对话框时什么也不做。context可以为null（fragment已分离）
     */
    public static void dismiss(Context context) {
        // A call from a background thread reposts itself with a null Context, which the
        // main-thread branch never reads.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismiss(null);
                }
            });
            return;
        }
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Dropping the reference releases the dialog's Activity and makes the next show build
            // a fresh dialog.
            dialog = null;
        }
    }
}
