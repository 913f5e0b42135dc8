/*
 * Runs from a notification action with no activity on screen. It starts the acknowledge request
 * and dismisses the notification right away, without waiting for the server's answer.
 */
package com.calreren.driverphase2;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calreren.driverphase2.network.AcknowledgeThread;

/**
 * Acknowledge action of a message notification: acknowledges the thread in "thread_id" and
 * cancels the notification in "notification_id".
 */
public class AcknowledgeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null thread tells the success handler that the acknowledge came from a notification.
        new AcknowledgeThread(intent.getLongExtra("thread_id", 0), null).execute();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing extra falls back to 0 here and for thread_id, so the cancel then targets
        // notification id 0.
        manager.cancel(intent.getIntExtra("notification_id", 0));
    }
}
