package com.xu.ydjyapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm that LongRunningService sets and starts the service again, which sets the
 * next alarm: this keeps the 10-second poll going.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * This only starts the service. LongRunningService sets the next alarm, so stopping it there
     * ends the 10-second poll.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, LongRunningService.class));
    }
}
