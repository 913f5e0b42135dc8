/*
 * Runs as a sticky foreground service that keeps fused location updates flowing and passes each
 * fix on. onStartCommand and config update events rebuild the location request from the current
 * tracking mode and the interval config. Each rebuild removes the old callback registration,
 * requests again and reposts the notification. The callback hands the last fix to SendLocation and
 * stores it on the app, and a later SendLocationSuccess event rebroadcasts that location locally
 * under the DA_LOCATION action. A static instance reference, set in onCreate and cleared in
 * onDestroy, lets other code ask whether the service exists.
 */
package com.calreren.driverphase2.location;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.gson.JsonObject;
import com.calreren.driverphase2.DriverAnywhere;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.events.EventBus;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.LocationManagerConfig;
import com.calreren.driverphase2.network.SendLocation;
import com.calreren.driverphase2.services.DriverService;
import com.calreren.driverphase2.ui.activities.MainActivity;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class LocationService extends Service {

    private static LocationService instance = null;

    public static boolean isInstanceCreated() {
        return instance != null;
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Begins as a config built from an empty JSON object and is replaced only through applyConfig,
     * when an update changes an interval.
     */
    private LocationManagerConfig config = LocationManagerConfig.init(new JsonObject());

    //Location services
    private FusedLocationProviderClient fusedLocationClient;
    private LocationRequest locationRequest;
    /**
     * One callback object is kept for the service's life, so removeLocationUpdates with it cancels
     * whichever request was last registered.
     */
    private LocationCallback locationCallback = new LocationResultCallback();

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.d("onCreate");
        // Registered before any request exists, so a config update that arrives before
        // onStartCommand can build the first request through applyConfig.
        EventBus.register(this);

        instance = this;

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Foreground state is entered as soon as the service is created, before any start command
        // is handled.
        createForegroundNotification();
    }

    private void createForegroundNotification() {
        notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

        notificationBuilder = new NotificationCompat.Builder(this, "location_channel")
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(getString(R.string.ticker_text))
                .setVibrate(null)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(contentIntent);

        // Id 134 is reused by onDestroy to cancel this notification, and each repeat call replaces
        // the same notification.
        startForeground(134, notificationBuilder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Sticky restarts by the system can arrive with a null intent; such a start rebuilds the
        // location request only when this instance has none yet.
        if (intent != null || locationRequest == null) {
            refreshLocationRequest();
        }

        // START_STICKY asks the system to recreate the service after it is killed, which is what
        // produces the null-intent starts handled above.
        return START_STICKY;
    }

    private void refreshLocationRequest() {
        int priority;
        long interval;
        // Example: with an inTripInterval of 5 seconds, an in-job driver gets high accuracy at
        // 5000 ms. Off duty ignores the config and uses a fixed 60000 ms at balanced power. The
        // priorities repeat those on DriverTrackingMode but are set here directly.
        switch (LocationHelper.driverTrackingMode()) {
            case InJob:
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
                interval = secondsToMillis(config.inTripInterval);
                break;
            case OnDuty:
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
                interval = secondsToMillis(config.onDutyInterval);
                break;
            default:
                priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                interval = 60000;
                break;
        }

        Timber.i("INIT SERVICE " + priority + " INTERVAL " + interval);
        restartLocationUpdates(priority, interval);
    }

    // Replaces the current fused location request with one using the given priority and interval
    private void restartLocationUpdates(int priority, long interval) {
        if (fusedLocationClient != null && locationCallback != null) {
            // Removing first means only the new request drives the shared callback.
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }

        locationRequest = LocationRequest.create();
        locationRequest.setPriority(priority);
        locationRequest.setInterval(interval);
        // Setting the fastest interval equal to the interval keeps updates from arriving faster
        // than the chosen rate, even when other apps request location more often.
        locationRequest.setFastestInterval(interval);

        requestLocationUpdates();
        // Rebuilds the builder and calls startForeground again on every request change.
        createForegroundNotification();
    }

    @Override
    public void onDestroy() {
        Timber.d("onDestroy");
        EventBus.unregister(this);

        stopLocationUpdates();

        if (notificationManager != null) {
            notificationManager.cancel(134);
        }
        instance = null;
        super.onDestroy();
    }

    private void requestLocationUpdates() {
        try {
            // Callbacks run on the main looper. Failures such as a SecurityException for missing
            // permission are only logged and leave the service without updates.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        } catch (Exception ex) {
            Log.e(LocationService.class.getSimpleName(), ex.getMessage(), ex);
        }
    }

    /**
     * Removes location updates from the fused location client.
     */
    protected void stopLocationUpdates() {
        if (fusedLocationClient != null && locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    @Subscribe
    public void on(NetworkEvents.LocationManagerConfigUpdate event) {
        applyConfig(event.content);
    }

    private void applyConfig(LocationManagerConfig newConfig) {
        // Only an interval change triggers a rebuild; if neither interval differs, the new config
        // is dropped entirely, so none of its other fields are stored.
        if (intervalsChanged(config, newConfig)) {
            config = newConfig;
            refreshLocationRequest();
        }
    }

    private boolean intervalsChanged(LocationManagerConfig oldConfig, LocationManagerConfig newConfig) {
        return oldConfig.inTripInterval != newConfig.inTripInterval ||
                oldConfig.onDutyInterval != newConfig.onDutyInterval;
    }

    @Subscribe
    public void on(NetworkEvents.SendLocationSuccess event) {
        broadcastLocation(event.content);
    }

    private void broadcastLocation(Location location) {
        // The fix travels inside this in-process broadcast under the key location.
        Intent intent = new Intent("DA_LOCATION");

        Bundle b = new Bundle();
        b.putParcelable("location", location);

        intent.putExtras(b);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private long secondsToMillis(double seconds) {
        // The cast truncates toward zero: 2.5 s becomes 2500 ms, and 0.0005 s becomes 0 ms.
        return (long)(seconds * 1000);
    }

    /**
     * Static nested, so it holds no reference to the service and reaches app state only through
     * static accessors.
     */
    static class LocationResultCallback extends LocationCallback {
        private LocationResultCallback() {}

        @Override
        public void onLocationResult(LocationResult locationResult) {
            Location lastLocation = locationResult != null ? locationResult.getLastLocation() : null;

            // Fixes are dropped while there is no driver, so nothing is sent or cached until one
            // is available.
            if (lastLocation != null && DriverService.getDriver() != null) {
                new SendLocation(lastLocation).execute();
                DriverAnywhere.getApp().setLastLocation(lastLocation);
            }
        }
    }
}
