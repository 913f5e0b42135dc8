/*
 * Tests the wait time timer on the update screen and from the trip list. A wait starts from the
 * update screen's button, or is already open on the server at login and loaded into the app.
 * runService then creates and starts WaitTimeService the way the system would. Stopping a wait
 * clears the app's wait time, stops the service and closes the wait on the server. When a status
 * change is asked for while a wait is running, the wait is stopped first, and only then does the
 * status dialog open. stopService destroys any service a test started.
 */
package com.calreren.driverphase2.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.calreren.driverphase2.DriverAnywhere;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.WaitTimeService;
import com.calreren.driverphase2.ui.views.WaitTimeBar;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Wait time on the update screen and from the trip list: start, the running time, stop. */
public class WaitTimeTest extends DetailsTestCase {

    /**
     * Set by runService; stopService destroys it after each test.
     */
    private ServiceController<WaitTimeService> service;

    @After
    public void stopService() {
        // Stays null when a test ends before runService runs.
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void waitTimeRunsOnTheUpdateScreenAndItsBarStopsIt() {
        TripDetailsActivity details = details(loginOnDuty(USER, PASSWORD, "240120"), "240120");
        details.findViewById(R.id.update_btn).performClick();
        UpdateTripActivity update = (UpdateTripActivity) next(details);
        TextView button = update.findViewById(R.id.wait_time_btn);
        waitUntil(button::isShown);
        button.performClick();
        // The server records the open wait under _OpenWait.
        waitUntil(() -> server.trip(5004).has("_OpenWait"));
        // The app starts the service only after the server accepts the wait, so it is run here.
        runService();

        idle(1500);
        String time = text(update, R.id.wait_time_text_full);
        // After 1.5 seconds the HH:MM:SS display must show 1 to 9 seconds, so the timer must be
        // ticking.
        assertTrue(time, time.matches("00:00:0[1-9]"));
        WaitTimeBar bar = update.findViewById(R.id.wait_time_view);
        assertTrue(bar.isShown());
        // The bar's first child repeats the running time with a label.
        assertEquals("Wait time " + time, text(bar.getChildAt(0)));
        assertEquals("Stop", text(button));

        // The bar's second child stops the wait.
        bar.getChildAt(1).performClick();
        waitUntil(() -> !server.trip(5004).has("_OpenWait"));
        waitUntil(() -> bar.getVisibility() == View.GONE);
        idle(1500);
        // The app no longer holds a wait time.
        assertNull(DriverAnywhere.getApp().getWaitTime());
        assertEquals("Start", text(button));
        assertTrue(stopped(WaitTimeService.class));
        // The service stopped itself once the wait ended.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // A wait stopped from the bar does not go on to a status change.
        assertNull(update.getSupportFragmentManager().findFragmentByTag("STATUS_CHANGE_DIALOG"));  // stopped without a status change
    }

    @Test
    public void aWaitRunningOnTheServerIsPickedUpAndStoppedBeforeTheStatusChange() throws Exception {
        // An open wait that started 65 seconds before login, not one started in the app.
        long started = System.currentTimeMillis() - 65_000;
        reseed(5004, "{ReservationState: 'driver_is_waiting_for_passenger', _OpenWait: {DateTimeStart: '', _StartMillis: " + started
                + ", _IsPrePickup: false}}");
        Activity home = loginOnDuty(USER, PASSWORD, "240120");
        // The app picks up the open wait from the server after login.
        waitUntil(() -> DriverAnywhere.getApp().getWaitTime() != null);
        assertEquals(5004, DriverAnywhere.getApp().getWaitTime().tripSummary.IdTrip);
        runService();

        row(home, "240120").findViewById(R.id.change_status_holder).performClick();
        // A running wait must be confirmed stopped before the status dialog opens.
        confirm(home.getString(R.string.stop_wait_time_confirm));
        waitUntil(() -> !server.trip(5004).has("_OpenWait"));
        // The closed wait's Duration covers at least the 65 seconds it ran on the server.
        assertTrue(server.trip(5004).getAsJsonArray("_WaitTimes").get(0).getAsJsonObject().get("Duration").getAsLong() >= 65);
        waitUntil(() -> ((AppCompatActivity) home).getSupportFragmentManager().findFragmentByTag("STATUS_CHANGE_DIALOG") != null);
        assertNull(DriverAnywhere.getApp().getWaitTime());
        // Stopping this wait leaves the trip in driving_passenger.
        assertEquals("driving_passenger", server.trip(5004).get("ReservationState").getAsString());
    }

    @Test
    public void setStatusOnATripWaitingAtPickupStopsTheWaitThenOpensTheStatusDialog() throws Exception {
        // A pre-pickup wait that starts at login time.
        reseed(5004, "{ReservationState: 'driver_is_waiting_at_pickup', _OpenWait: {DateTimeStart: '', _StartMillis: "
                + System.currentTimeMillis() + ", _IsPrePickup: true}}");
        Activity home = loginOnDuty(USER, PASSWORD, "240120");
        waitUntil(() -> DriverAnywhere.getApp().getWaitTime() != null);
        runService();

        row(home, "240120").findViewById(R.id.change_status_holder).performClick();
        confirm(home.getString(R.string.stop_wait_time_confirm));
        // Stopping a pre-pickup wait moves the trip to driver_is_at_pickup before the dialog
        // opens.
        waitUntil(() -> "driver_is_at_pickup".equals(server.trip(5004).get("ReservationState").getAsString()));
        waitUntil(() -> ((AppCompatActivity) home).getSupportFragmentManager().findFragmentByTag("STATUS_CHANGE_DIALOG") != null);
    }

    private static boolean stopped(Class<?> type) {
        // Each getNextStoppedService call takes one intent off Robolectric's queue of stopped
        // services, and the loop ends when the queue is empty, so one call uses up the entries it
        // reads.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) {
            if (i.getComponent().getClassName().equals(type.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Runs the wait time service once the app starts it, as the system would. */
    private void runService() {
        Intent[] intent = new Intent[1];
        // Started services that are not WaitTimeService are taken off the queue and skipped, and
        // the wait goes on.
        waitUntil(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && intent[0].getComponent().getClassName().equals(WaitTimeService.class.getName()));
        // Creates the service from the intent the app used, then calls onStartCommand with flags 0
        // and start id 1.
        service = Robolectric.buildService(WaitTimeService.class, intent[0]).create().startCommand(0, 1);
    }
}
