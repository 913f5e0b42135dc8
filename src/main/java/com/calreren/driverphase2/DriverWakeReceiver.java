/*
 * Keeps the location service alive. startRefreshing() schedules an alarm every minute, and each
 * firing reaches onReceive, which restarts the service only when the driver needs tracking and no
 * instance exists. stopRefreshing() cancels that alarm. Both build the same PendingIntent, which
 * is what lets the cancel match the alarm.
 */
package com.calreren.driverphase2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;

import com.calreren.driverphase2.location.LocationService;
import com.calreren.driverphase2.services.DriverService;

/**
 * Woken by a repeating alarm while the location service is wanted. When the driver is on duty or
 * in a job and the location service is not running, it starts the service again.
 */
public class DriverWakeReceiver extends BroadcastReceiver {
    /**
     * 60 000 ms, used both as the delay before the first firing and as the repeat period.
     */
    private static final long REFRESH_INTERVAL = 60 * 1000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both checks must hold: no restart when the driver is neither on duty nor in a job, and
        // no second start while an instance already exists.
        if ((DriverService.getOnDuty() || DriverAnywhere.getApp().isInJob()) && !LocationService.isInstanceCreated()) {
            ContextCompat.startForegroundService(context, new Intent(context, LocationService.class));
        }
    }

    /**
     * Schedules the repeating wake alarm. Calling it again replaces the alarm rather than adding
     * one.
     */
    public static void startRefreshing(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The elapsed-realtime clock wakes the device and is not moved by wall-clock changes; the
        // first firing comes one interval from now.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + REFRESH_INTERVAL,
                REFRESH_INTERVAL, getRefreshIntent(context));
    }

    public static void stopRefreshing(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getRefreshIntent(context));
    }

    private static PendingIntent getRefreshIntent(Context context) {
        // Request code 0 and the same target class give the same PendingIntent on every call, so
        // setRepeating replaces the old alarm and cancel finds it.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, DriverWakeReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
