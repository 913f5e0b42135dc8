/*
 * Runs a self-rescheduling tick on a Handler created with the service. onCreate posts the first
 * tick, and each tick reads the app's current WaitTime, broadcasts the total and posts the next
 * tick a second later. Clearing the app's wait time is the stop signal, and onDestroy removes any
 * tick still pending. The static flag lets other code ask whether the service is up.
 */
package com.calreren.driverphase2;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.calreren.driverphase2.models.WaitTime;
import com.calreren.driverphase2.utils.DateHelper;

/**
 * Ticks once a second while the app holds an open wait time, and broadcasts the elapsed wait
 * time locally as "com.calreren.driverphase2.WaitTimeTick" with the String extra "time"
 * (HH:mm:ss). It stops itself once the app's wait time is cleared.
 */
public class WaitTimeService extends Service {

    /**
     * Static, so it can be read without a service instance; true from onCreate until onDestroy.
     */
    private static boolean running = false;

    private final Handler handler = new Handler();
    /**
     * The WaitTime last seen, compared by reference: a new object from the app recomputes the
     * start even if its data is equal.
     */
    private WaitTime waitTime;
    private long waitTimeStart;

    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    public static boolean isServiceRunning() {
        return running;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        // The only timer; later start commands do not add another one.
        handler.post(tickRunnable);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tickRunnable);
        running = false;
        super.onDestroy();
    }

    private void tick() {
        WaitTime current = DriverAnywhere.getApp().getWaitTime();
        if (current == null) {
            stopSelf();
            return;
        }

        // The open wait began ElapsedTime before the response arrived. It is worked out once per
        // wait time, so each tick adds the time passed since.
        if (current != waitTime) {
            waitTime = current;
            waitTimeStart = DateHelper.getWaitTimeStartMilisec(current.waitTimeResponse.ElapsedTime);
        }

        // The closed wait times plus the open one.
        long elapsed = DateHelper.getTotalElaspedMilisec(current.waitTimeResponse) + System.currentTimeMillis() - waitTimeStart;

        Intent intent = new Intent("com.calreren.driverphase2.WaitTimeTick");
        intent.putExtra("time", DateHelper.formatWaitTime(elapsed));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // Posted only after a tick that did not stop, so a cleared wait time ends the loop.
        handler.postDelayed(tickRunnable, 1000);
    }
}
