/*
 * Shows short toasts, either at once or by posting to a handler on the main looper, so postToast
 * and postToastRes can be called from any thread. Every method stores its Context in one static
 * field, and the handler reads that field when the message runs, so the latest caller's context is
 * used. Blank text shows nothing.
 */
package com.xu.ydjyapp.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

public class ToastUtils {

	private static Context context;
	public static final int MSG_TOAST = 0;
	/**
	 * Reads the "TEXT" bundle entry and passes it to showToast, so blank posted text is dropped
	 * there too.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
				case MSG_TOAST:
					Bundle bundle = msg.getData();
					String value = bundle.getString("TEXT");
					showToast(context, value);
					break;
			}
		}
	};

	public static void showToast(Context context, String value){
		ToastUtils.context = context;
		if (!CommonUtils.isBlank(value)) {
			Toast.makeText(context, value, Toast.LENGTH_SHORT).show();
		}
	}

	public static void showToastRes(Context context, int id){
		ToastUtils.context = context;
		Toast.makeText(context, context.getResources().getText(id)+"", Toast.LENGTH_SHORT).show();
	}

	/**
	 * The string is resolved on the calling thread, and only the text is posted.
	 */
	public static void postToastRes(Context context, int resId){
		ToastUtils.context = context;
		Message msg = handler.obtainMessage(MSG_TOAST);
		Bundle bundle = new Bundle();
		String value = context.getResources().getString(resId);
		bundle.putString("TEXT", value);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	public static void postToast(Context context, String value){
		ToastUtils.context = context;
		Message msg = handler.obtainMessage(MSG_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString("TEXT", value);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
}
