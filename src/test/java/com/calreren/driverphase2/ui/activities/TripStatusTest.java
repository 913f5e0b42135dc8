/*
 * Tests changing a trip's status from its row in the home list. The first test goes through every
 * step that comes before a status change: going on duty, turning on location and choosing a car.
 * It then undoes a transition from the undo bar, and lets a second one reach the server. The
 * second test starts from a reseeded trip state and picks one status out of a transition that has
 * several. page waits until the status dialog's pager holds a list with the given adapter type and
 * row count, and returns that list.
 */
package com.calreren.driverphase2.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calreren.driverphase2.R;
import com.calreren.driverphase2.adapters.StatusAdapter;
import com.calreren.driverphase2.adapters.TransitionsAdapter;
import com.calreren.driverphase2.ui.views.bar.UndoBarView;

import org.junit.Test;

/** Changing a trip's status from its row in the home list: the transitions dialog, the undo bar and the posted transition. */
public class TripStatusTest extends DetailsTestCase {

    @Test
    public void statusChangeWaitsForDutyLocationAndCarThenPostsTheTransitionUnlessUndone() {
        // The driver logs in off duty, so the status change must first bring them on duty.
        Activity home = login(COMPANY, "mlopez", "route66");
        row(home, "240130").findViewById(R.id.change_status_holder).performClick();
        confirm(home.getString(R.string.on_duty_update));
        // With location services off, a second prompt sends the driver to the system location
        // settings.
        confirm(home.getString(R.string.no_car_location_service_duty));
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // Location is turned on directly, so the cancelled result below does not stop the flow.
        Settings.Secure.putInt(home.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(home).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // Picks the first car in the car search list.
        pick(home.getString(R.string.title_activity_car_search), 0);
        // The server must record car 201 and the driver on duty before the trip's transitions
        // show.
        waitUntil(() -> server.selectedCar("mlopez") == 201 && server.isOnDuty("mlopez"));

        ListView transitions = page(home, TransitionsAdapter.class, 1);  // the pending trip's status change goes on
        assertEquals("En route", label(transitions, 0));
        clickItem(transitions, 0);
        idle(100);
        UndoBarView bar = shown(home.findViewById(android.R.id.content), UndoBarView.class);
        assertTrue(text(bar.findViewById(R.id.undobar_message)).startsWith("Changing to En route in"));
        bar.findViewById(R.id.undobar_button).performClick();
        // Waiting past the undo countdown shows that nothing was sent: the trip keeps its state.
        idle(4000);
        assertEquals("assigned 5", serverState(6001));

        row(home, "240130").findViewById(R.id.change_status_holder).performClick();
        clickItem(page(home, TransitionsAdapter.class, 1), 0);
        // Without an undo, the transition reaches the server.
        waitUntil(() -> serverState(6001).equals("driver_is_on_the_way 11"));
        // The row can be missing while the list reloads, so it is checked for null before its
        // status is read.
        waitUntil(() -> row(home, "240130") != null && text(row(home, "240130").findViewById(R.id.trip_status)).equals("On the Way"));
    }

    @Test
    public void aTransitionWithSeveralStatusesAsksForOne() throws Exception {
        // Puts trip 6001 in the driving_passenger state before login, which gives the two
        // transitions checked below.
        reseed(6001, "{ReservationState: 'driving_passenger'}");
        Activity home = loginOnDuty("mlopez", "route66", "240130");

        row(home, "240130").findViewById(R.id.change_status_holder).performClick();
        ListView transitions = page(home, TransitionsAdapter.class, 2);
        assertEquals("Waiting for Passenger", label(transitions, 0));
        assertEquals("Drop Off", label(transitions, 1));
        clickItem(transitions, 1);
        // Picking "Drop Off" opens a second page that lists its statuses.
        ListView statuses = page(home, StatusAdapter.class, 2);
        assertEquals("Passenger no-show", label(statuses, 1));
        clickItem(statuses, 1);
        // The chosen status reaches the server.
        waitUntil(() -> serverState(6001).equals("driver_is_closing_job 42"));
    }

    private static String label(ListView list, int position) {
        return text(list.getChildAt(position).findViewById(android.R.id.text1));
    }

    /** The status dialog's page whose list has the adapter, once it shows the number of rows. */
    private ListView page(Activity home, Class<?> adapterType, int rows) {
        // A one-element array, so the lambda can store the list it found for the return below.
        ListView[] found = new ListView[1];
        waitUntil(() -> {
            DialogFragment dialog = (DialogFragment) ((AppCompatActivity) home).getSupportFragmentManager()
                    .findFragmentByTag("STATUS_CHANGE_DIALOG");
            // The fragment may be missing, or its dialog not yet created or shown; the wait goes
            // on in each case.
            if (dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing()) {
                return false;
            }
            ViewGroup pager = dialog.getDialog().findViewById(R.id.pager);
            for (int i = 0; i < pager.getChildCount(); i++) {
                found[0] = pager.getChildAt(i).findViewById(R.id.listview);
                // The pager holds several pages, so the list is matched by adapter type, and the
                // row count shows it has been laid out.
                if (adapterType.isInstance(found[0].getAdapter()) && found[0].getChildCount() == rows) {
                    return true;
                }
            }
            return false;
        });
        // Holds the matching list once waitUntil returns on a match.
        return found[0];
    }
}
