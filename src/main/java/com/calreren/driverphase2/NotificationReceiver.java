/*
 * Runs from a notification's dismiss action and only removes that notification; nothing is sent to
 * the server.
 */
package com.calreren.driverphase2;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Dismiss action of a push notification: cancels the notification whose id comes in
 * "notification_id".
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing extra falls back to id 0.
        manager.cancel(intent.getIntExtra("notification_id", 0));
    }
}
