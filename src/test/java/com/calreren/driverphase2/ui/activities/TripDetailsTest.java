/*
 * Checks the trip details screen and the screens it opens (flight info, stops, and the job
 * instructions) for trips opened by confirmation number from a home screen reached on duty. Each
 * test reads text views, clicks the row that opens the next screen, and checks the intent started
 * or the URL loaded. For the flight tracking button, an https browser is registered on the shadow
 * package manager so the view intent has an activity to resolve to.
 */
package com.calreren.driverphase2.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.calreren.driverphase2.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** Trip details and the screens it opens: flight info, stops and the job instructions. */
public class TripDetailsTest extends DetailsTestCase {

    @Test
    public void detailsShowTheTripAndLeadToItsUpdate() {
        // Trip 5004 is opened by its confirmation number.
        TripDetailsActivity details = details(home(), "240120");

        assertEquals("Claire Dubois", text(details, R.id.passenger_name));
        assertEquals("16:30 - JFK Airport, JFK, Terminal 8, Queens, NY 11430 US", text(details, R.id.trip_pu_address));
        assertEquals("Empire State Building, 350 5th Ave, New York, NY 10118 US", text(details, R.id.trip_do_address));
        assertEquals("Times Square, 1560 Broadway, New York, NY 10036 US", text(details, R.id.trip_stops));
        assertEquals("American Airlines 100", text(details, R.id.trip_airline));
        assertTrue(details.findViewById(R.id.trip_airline_holder).isShown());  // the pickup's flight, though the drop-off has none
        // Named passengers, extra passengers and the group each take a line.
        assertEquals("Claire Dubois\nMarc Dubois\n+1 passenger\nGroup: Dubois family", text(details, R.id.trip_passengers));
        assertEquals("1 Toddler\n1 Booster", text(details, R.id.trip_childseats));
        assertEquals("SUV-07", text(details, R.id.trip_car));
        assertEquals("Family with a toddler.", text(details, R.id.trip_detail_notes));
        // The payment line combines the collection note and the method.
        assertEquals("Payment may be collected\nPayment method: Credit Card", text(details, R.id.trip_details_payment));

        details.findViewById(R.id.update_btn).performClick();
        // The update screen is started with the trip's id.
        Intent update = shadowOf(details).getNextStartedActivity();
        assertEquals(UpdateTripActivity.class.getName(), update.getComponent().getClassName());
        assertEquals(5004, update.getLongExtra("id_trip", 0));
        // The up button is handled through onOptionsItemSelected and finishes the screen.
        details.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(details.isFinishing());
    }

    @Test
    public void flightInfoShowsTheFlightsStatusAndItsTrackingPage() {
        TripDetailsActivity details = details(home(), "240120");
        details.findViewById(R.id.trip_airline_holder).performClick();
        Activity flight = next(details);
        // The flight status loads later, so the test waits for the airline text.
        waitUntil(() -> !text(flight, R.id.flight_airline_text).isEmpty());

        assertEquals("American Airlines AA 100", text(flight, R.id.flight_airline_text));
        assertEquals("En route", text(flight, R.id.flight_status_status));
        assertEquals("15:35", text(flight, R.id.flight_status_schedule));
        assertEquals("15:50", text(flight, R.id.flight_status_arrive));
        // Terminal and gate are shown together, separated by a space.
        assertEquals("8 B22", text(flight, R.id.flight_status_terminal));

        // An https VIEW filter on a registered activity makes the tracking intent resolve.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
        shadowOf(flight.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(flight.getPackageManager()).addIntentFilterForActivity(browser, web);
        flight.findViewById(R.id.track_flight_btn).performClick();
        // The tracking page is built from the airline code and flight number.
        assertEquals("https://flightaware.com/live/flight/AA100", shadowOf(flight).getNextStartedActivity().getDataString());
    }

    @Test
    public void stopsListTheTripsStopsWithAMapLink() {
        TripDetailsActivity details = details(home(), "240120");
        details.findViewById(R.id.trip_stops_holder).performClick();
        Activity stops = next(details);
        // Lets the stops list load and lay out its rows.
        idle(300);

        // getChildAt(0) is the first row laid out on screen.
        View stop = ((ListView) stops.findViewById(R.id.stops_list)).getChildAt(0);
        assertEquals("1", text(stop.findViewById(R.id.stop_id)));
        assertEquals("1560 Broadway\nNew York\nNY 10036", text(stop.findViewById(R.id.stop_name)));
        stop.findViewById(R.id.open_in_maps).performClick();
        Intent maps = shadowOf(stops).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The message argument shows the actual URL when the prefix does not match.
        assertTrue(maps.getDataString(), maps.getDataString().startsWith("http://maps.google.co.in/maps?q=1560 Broadway"));
    }

    @Test
    public void instructionsShowThePageOfTheTripsKind() throws Exception {
        Activity home = home();
        // Each trip kind loads its own page from the app's assets.
        assertEquals("file:///android_asset/instructions/da.html", instructions(details(home, "240120")));
        assertEquals("file:///android_asset/instructions/gl.html", instructions(details(home, "GL-77310")));
        // A trip absent from the home list is opened directly with id, code and action extras.
        TripDetailsActivity debc = open(TripDetailsActivity.class,
                new Intent().putExtra("id_trip", 5007L).putExtra("trip_code", "FC5007").putExtra("action", 2));
        // The job number shows once the trip has loaded, so instructions are read only after that.
        waitUntil(() -> text(debc, R.id.job_id).equals("#240095"));
        assertEquals("file:///android_asset/instructions/debc.html", instructions(debc));
        for (String kind : new String[] {"da", "gl", "debc"}) {
            // Opening each page from the assets throws if the file is missing, which is why the
            // test declares Exception.
            home.getAssets().open("instructions/" + kind + ".html").close();
        }
    }

    /** Opens the instructions from the details' job kind row; the page the screen loads. */
    private String instructions(TripDetailsActivity details) {
        // The job kind row opens the instructions screen.
        details.findViewById(R.id.trip_originating_holder).performClick();
        return shadowOf((WebView) next(details).findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /** The home screen; the trip in progress (240120) first takes the driver on duty. */
    private Activity home() {
        // Logs in and goes on duty with the trip in progress.
        return loginOnDuty(USER, PASSWORD, "240120");
    }
}
