/*
 * Shows a launcher badge count through a notification: each start intent carries a badgeCount
 * extra, which onHandleIntent on the worker thread attaches with ShortcutBadger to a blank
 * notification and posts under a fresh id after cancelling the previous one. onStart stores the
 * NotificationManager that the worker later uses.
 */
package com.xu.ydjyapp.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.xu.ydjyapp.R;

import me.leolin.shortcutbadger.ShortcutBadger;

public class BadgeIntentService extends IntentService {
    private NotificationManager notificationManager;
    private int notificationId = 0;
    public BadgeIntentService() {//调用父类的有参构造函数
        super("BadgeIntentService");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // The manager is fetched before super.onStart hands the intent to the worker thread's
        // onHandleIntent.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        super.onStart(intent, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent!=null){
            int badgeCount =intent.getIntExtra("badgeCount",0);
            // Cancel then increment keeps one badge notification up: the first intent cancels id 0
            // and posts id 1, the next cancels 1 and posts 2.
            notificationManager.cancel(notificationId);
            notificationId++;
            // Create Notification
            Notification notification = new Notification.Builder(getApplicationContext())
                    .setContentTitle("")
                    .setContentText("")
                    .setSmallIcon(R.mipmap.ic_launcher) // Status bar icon
                    .build();
            ShortcutBadger.applyNotification(getApplicationContext(),notification,badgeCount);
            notificationManager.notify(notificationId,notification);
        }
    }
}
