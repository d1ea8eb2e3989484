/*
 * Polls a server for a count each time the service is started and shows that count as a launcher
 * badge. Each start runs one request on a new thread, chosen by AppConstants.defaultFlag, and
 * schedules an alarm broadcast to AlarmReceiver ten seconds later. Replies go through
 * updateMessageCount, which stores the count in messageCount, sends it as a local broadcast and
 * applies it to the launcher icon. A local receiver registered in onCreate and removed in
 * onDestroy lets a ClearMessageCount broadcast overwrite messageCount.
 */
package com.xu.ydjyapp.service;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xu.ydjyapp.config.AppConstants;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.TimeUtil;

import java.io.IOException;

import me.leolin.shortcutbadger.ShortcutBadger;

public class LongRunningService extends Service {
	private LocalBroadcastManager localBroadcastManager;
	private int messageCount = 0;
	private String lastTimestamp;
	public static String preferencesName = "userconfig";

	@Override
	public IBinder onBind(Intent intent) {
		// Binding throws, so the service is driven through start requests.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		registerClearReceiver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 注销receiver
		localBroadcastManager.unregisterReceiver(countReceiver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 获取持久化的时间戳
				switch (AppConstants.defaultFlag) {
					case "1":
						fetchUserNumber("pm/user/number");
						break;
					case "2":
						SharedPreferences shared = getSharedPreferences(preferencesName, MODE_PRIVATE);
						lastTimestamp = shared.getString("MsgTimestamp", "");
						fetchMessageNumber("post/message/number", lastTimestamp);
						break;
				}
			}
		}).start();
		int interval = 10 * 1000; // 这是10秒的毫秒数
		long triggerAtTime = SystemClock.elapsedRealtime() + interval;
		Intent i = new Intent(this, AlarmReceiver.class);
		// Request code 0 and flags 0 give the same PendingIntent on every start, so set replaces
		// any pending alarm instead of adding a second one.
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, 0);
		AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
		manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pi);
		return super.onStartCommand(intent, flags, startId);
	}

	private BroadcastReceiver countReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Overwrites the count with the num extra, or 0 when it is absent, so the next mode
			// "2" reply adds to that value.
			messageCount = intent.getIntExtra("num", 0);
		}
	};

	public void fetchUserNumber(String url) {
		HttpHelper.get(this, url, new Callback() {
			@Override
			public void onFailure(Call call, IOException exception) {}
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (response.isSuccessful()) {
					String data = response.body().string();
					try {
						JSONObject jsonObject = JSON.parseObject(data);
						int num = jsonObject.getInteger("number");
						// 更新数量
						updateMessageCount(num);
					} catch (Exception ex) {
						// A reply without a readable number switches later polls to message mode;
						// this includes a missing number field, whose null fails when unboxed to
						// int.
						AppConstants.defaultFlag = "2";
					}
				}
				if (response.body() != null) {
					response.body().close();
				}
			}
		});
	}

	public void fetchMessageNumber(String url, String date) {
		String fullUrl = url + "?date=" + date;
		System.out.println("接口请求地址：" + fullUrl);
		HttpHelper.get(this, fullUrl, new Callback() {
			@Override
			public void onFailure(Call call, IOException exception) {}
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (response.isSuccessful()) {
					String data = response.body().string();
					// The timestamp is saved as soon as a successful reply arrives and before
					// parsing, so the next poll starts from now even if this body cannot be
					// parsed.
					lastTimestamp = TimeUtil.getCurrentTimestamp();
					// 持久化时间戳
					SharedPreferences shared = getSharedPreferences(preferencesName, MODE_PRIVATE);
					SharedPreferences.Editor editor = shared.edit();
					editor.putString("MsgTimestamp", lastTimestamp);
					editor.commit();
					try {
						JSONObject jsonObject = JSON.parseObject(data);
						int num = jsonObject.getInteger("number");
						// 更新数量
						updateMessageCount(num);
					} catch (Exception ex) {
						// An unparsable message reply stops this service; the alarm already
						// scheduled in onStartCommand is left in place.
						Intent intent = new Intent(LongRunningService.this, LongRunningService.class);
						stopService(intent);
					}
				}
				if (response.body() != null) {
					response.body().close();
				}
			}
		});
	}

	// 更新角标显示数量
	private void updateMessageCount(int num) {
		// Example: with messageCount 3 and a reply of 2, mode "1" gives 2 and mode "2" gives 5.
		if (AppConstants.defaultFlag.equals("1")){
			messageCount = num;
		}else {
			messageCount += num;
		}
		broadcastMessageCount(messageCount);
		ShortcutBadger.applyCount(this, messageCount);
	}

	// 发送广播标记信息数量
	protected void broadcastMessageCount(int count) {
		Intent broadcastIntent = new Intent("BroadcastReceiver.MessageCount");
		broadcastIntent.putExtra("num", count);
		LocalBroadcastManager.getInstance(LongRunningService.this).sendBroadcast(broadcastIntent);
	}

	// 注册清除接收器
	private void registerClearReceiver() {
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("BroadcastReceiver.ClearMessageCount");
		localBroadcastManager.registerReceiver(countReceiver, filter);
	}

}
