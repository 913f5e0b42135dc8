/*
 * Takes a driver from login to on duty against the stub server, then checks location tracking
 * through Robolectric's shadows. The first test feeds GPS fixes to the shadow LocationManager and
 * reads them back from the server, along with the request interval and the service's foreground
 * notification. The second fires the wake alarm's PendingIntent, then checks that going off duty
 * stops the service and clears the alarm. locationServiceStarted drains the queue of started
 * services each time, so each check sees only the starts since the one before.
 */
package com.calreren.driverphase2.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calreren.driverphase2.AppTestCase;
import com.calreren.driverphase2.DriverAnywhere;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.notification.NotificationHelper;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/** Location tracking on duty: the service, its fixes on the server, its wake alarm. */
public class LocationTrackingTest extends AppTestCase {

    /**
     * Service built by hand in a test; it is destroyed after the test so it does not keep running
     * into the next one.
     */
    private ServiceController<LocationService> service;

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void inAJobEachFixReachesTheServerWhichSetsTheInterval() {
        setLocationMode(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        Activity home = login();
        // trip 240120 is under way: the app asks the driver on duty, with a car
        dialog(home.getString(R.string.active_on_duty, "240120")).getActionButton(DialogAction.POSITIVE).performClick();
        dialog(home.getString(R.string.title_activity_car_search)).getActionButton(DialogAction.POSITIVE).performClick();
        // Duty is confirmed on the server before the service starts are inspected, and the idle
        // lets the app handle the response.
        waitUntil(() -> server.isOnDuty(USER));
        idle(200);

        // The shadow only records the start request, so the service itself is built and started on
        // the next line.
        assertTrue(locationServiceStarted());
        service = Robolectric.buildService(LocationService.class, new Intent(home, LocationService.class)).create().startCommand(0, 1);
        assertEquals(NotificationHelper.FOREGROUND_SERVICE_CHANNEL_ID, shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        // 15 s until the server tells its own interval
        assertEquals(15_000L, gpsInterval());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7527);
        fix.setLongitude(-73.9772);
        fix.setTime(System.currentTimeMillis());
        // The shadow LocationManager hands the fix to the app's registered listeners, which send
        // it on to the server.
        shadowOf(locationManager()).simulateLocation(fix);
        waitUntil(() -> server.lastPosition(USER) != null);

        JsonObject position = server.lastPosition(USER);
        assertEquals(40.7527, position.get("Lat").getAsDouble(), 1e-6);
        assertEquals(-73.9772, position.get("Lng").getAsDouble(), 1e-6);
        // The fix carries only coordinates and time, so car 201 and trip 5004 must come from the
        // app's on-duty state.
        assertEquals(201L, position.get("IdCar").getAsLong());
        assertEquals(5004L, position.get("IdTrip").getAsLong());
        assertEquals(40.7527, DriverAnywhere.getApp().getLastLocation().getLatitude(), 1e-6);
        // the server's in-trip interval (10 s) replaces the request's
        waitUntil(() -> gpsInterval() == 10_000L);

        // killed by the system and restarted as sticky, with no intent: fixes still reach the server
        service.destroy();
        // Built without an intent. onStartCommand is then called directly with a null intent and
        // start id 2, the second start.
        service = Robolectric.buildService(LocationService.class).create();
        service.get().onStartCommand(null, 0, 2);
        Location next = new Location(LocationManager.GPS_PROVIDER);
        next.setLatitude(40.758);
        next.setLongitude(-73.9855);
        next.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(next);
        // Waits for the second fix, whose latitude differs from the first.
        waitUntil(() -> server.lastPosition(USER).get("Lat").getAsDouble() == 40.758);
    }

    @Test
    public void theWakeAlarmRestartsTrackingOnDutyAndOffDutyEndsIt() throws Exception {
        setLocationMode(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        Activity home = login(COMPANY, "mlopez", "route66");
        // Here the driver goes on duty through the switch, and only the car search dialog needs an
        // answer.
        tap(dutySwitch(home));
        dialog(home.getString(R.string.title_activity_car_search)).getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil(() -> server.isOnDuty("mlopez"));
        idle(200);
        assertTrue(locationServiceStarted());

        // the service is gone (killed): the alarm starts it again
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        // The next scheduled alarm is taken as the wake alarm. Its PendingIntent is kept so it can
        // be sent again after going off duty.
        PendingIntent wake = alarms.peekNextScheduledAlarm().operation;
        wake.send();
        idle(100);
        assertTrue(locationServiceStarted());

        tap(dutySwitch(home));
        waitUntil(() -> !server.isOnDuty("mlopez"));
        idle(200);
        // getNextStoppedService takes the oldest stop request the shadow recorded.
        assertEquals(LocationService.class.getName(), shadowApp().getNextStoppedService().getComponent().getClassName());
        assertNull(alarms.peekNextScheduledAlarm());
        // Called without an assertion to drain the start requests queued so far, so the check
        // below sees only what the late alarm causes.
        locationServiceStarted();
        wake.send();
        idle(100);
        assertFalse(locationServiceStarted());
    }

    /** The showing dialog whose title or content is the text (waits for it). */
    private MaterialDialog dialog(String text) {
        // A one-element array lets the lambda hand back the dialog it found.
        MaterialDialog[] found = new MaterialDialog[1];
        waitUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Only showing MaterialDialogs count, since getShownDialogs also returns dialogs
                // that were shown and later dismissed.
                if (d.isShowing() && d instanceof MaterialDialog
                        && (text.equals(((MaterialDialog) d).getTitleView().getText().toString())
                        || text.equals(((MaterialDialog) d).getContentView().getText().toString()))) {
                    found[0] = (MaterialDialog) d;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static SwitchCompat dutySwitch(Activity home) {
        SwitchCompat duty = home.findViewById(R.id.duty_switch);
        assertNotNull("no duty switch", duty);
        return duty;
    }

    /** Takes the service starts the app asked for; true when LocationService was among them. */
    private static boolean locationServiceStarted() {
        boolean started = false;
        // Each call takes the next recorded start, so the loop empties the queue; later calls see
        // only new starts.
        for (Intent i; (i = shadowApp().getNextStartedService()) != null; ) {
            started |= LocationService.class.getName().equals(i.getComponent().getClassName());
        }
        return started;
    }

    private static ShadowApplication shadowApp() {
        return shadowOf((Application) RuntimeEnvironment.getApplication());
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static long gpsInterval() {
        // Interval of the first request registered for the GPS provider.
        return shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis();
    }
}
