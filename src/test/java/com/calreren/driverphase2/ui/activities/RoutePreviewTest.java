/*
 * Opens the app's own map screen for a trip from the logged-in jobs list in the same way as the
 * route picker. It then checks the GoogleMap's markers, polylines and camera, the directions
 * panel, and the intents the screen starts. fix() feeds locations through the shadowed
 * LocationManager. A route choice made on one visit is checked again after the screen is closed
 * and reopened, so the app's saved route for the trip carries across visits. The last test builds
 * DirectionsAdapter directly to check that a reused row resets its arrow icon.
 */
package com.calreren.driverphase2.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.calreren.driverphase2.AppTestCase;
import com.calreren.driverphase2.DriverAnywhere;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.adapters.DirectionsAdapter;
import com.calreren.driverphase2.models.ExtraStop;
import com.calreren.driverphase2.models.MapSteps;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.network.AddExtraStops;
import com.calreren.driverphase2.utils.MapDirectionsUtils;
import com.dradavex.stickyswipelist.StickySwipeListVew;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The app's own map of a trip (MapsActivity), opened as the jobs list's route picker does for the whole route. */
public class RoutePreviewTest extends AppTestCase {

    /** The colours of the directions icons: pickup, stop, drop-off and the steps' arrows. */
    private static final int GREEN = 0xff2e7d32, ORANGE = 0xfff57c00, RED = 0xffc62828, DARK_GREY = 0xff424242;

    /**
     * Covers drawing, choosing a route from the driver's location, keeping it, refreshing from a
     * newer fix and opening the external maps app.
     */
    @Test
    public void wholeRouteIsDrawnAndTheChosenAlternativeIsKeptRefreshedAndOpenedInMaps() {
        Activity home = login();
        MapsActivity maps = preview(home, "240117");
        GoogleMap map = map(maps);
        // One polyline means the route has come back and been drawn.
        waitUntil(() -> map.getPolylines().size() == 1);
        // Empire State Building to JFK: both pins, the camera fitting them, one step in the panel
        assertEquals(Arrays.asList(R.drawable.pickup_pin_map, R.drawable.dropoff_pin_map), icons(map));
        // The camera's southwest latitude and northeast longitude equal the drop-off's own
        // coordinates, because it lies south and east of the pickup.
        LatLngBounds bounds = map.getCamera().getBounds();
        assertEquals(40.6413, bounds.southwest.latitude, 1e-9);
        assertEquals(-73.7781, bounds.northeast.longitude, 1e-9);
        // Distance and duration come from the directions response.
        assertEquals("13.15 mi (31 mins)", text(maps, R.id.directions_description));
        ListView directions = maps.findViewById(R.id.directions_list);
        assertEquals(1, directions.getAdapter().getCount());
        assertEquals(DARK_GREY, icon(directions, 0, R.id.direction_icon));  // the step's arrow
        assertEquals(GREEN, icon(directions, 0, R.id.stop_icon));  // a single step is the pickup's

        // "my location to drop-off" waits for a fix, then routes from it and is kept for the trip
        maps.findViewById(R.id.select_route_btn).performClick();
        // Lets the route dialog show before its list is read.
        idle(100);
        RecyclerView routes = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        assertEquals(3, routes.getAdapter().getItemCount());
        // Position 2 is the third alternative, "my location to drop-off".
        routes.findViewHolderForAdapterPosition(2).itemView.performClick();
        // Until a fix arrives, only the toast appears.
        assertEquals("Acquiring your location…", ShadowToast.getTextOfLatestToast());
        fix(40.7527, -73.9772);
        // A route starting at the driver's fix is drawn with a single marker.
        waitUntil(() -> map.getMarkers().size() == 1);
        // The choice is saved under trip 5001 as index 2.
        assertEquals(2, DriverAnywhere.getApp().getSavedRoute(5001));

        close(maps);
        MapsActivity again = preview(home, "240117");
        GoogleMap map2 = map(again);
        waitUntil(() -> map2.getPolylines().size() == 1);
        // Reopening restores the saved choice and routes from the last fix again.
        assertEquals("My location to drop-off", text(again, R.id.select_route));
        assertEquals(40.7527, start(map2).latitude, 1e-9);

        // refresh routes from the latest fix; maps gets it as the start of the directions
        fix(40.758, -73.9855);
        // Refresh is invoked through the options menu handler with the refresh item.
        again.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        // Waits until the polyline's first point is the new fix, not only until some route is
        // drawn.
        waitUntil(() -> map2.getPolylines().size() == 1 && Math.abs(start(map2).latitude - 40.758) < 1e-9);
        // The directions intent targets the maps app package, with the start as "lat,lng" encoded
        // as %2C and spaces in the destination sent as "+".
        again.onOptionsItemSelected(new RoboMenuItem(R.id.action_open_in_maps));
        Intent external = shadowOf(again).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", external.getComponent().getPackageName());
        assertEquals("https://maps.google.com?saddr=40.758%2C-73.9855&daddr=JFK+Airport%2CNY%2CUS&f=d", external.getDataString());
    }

    /**
     * Checks that a route is on the way from the driver's fix and that an extra stop with only a
     * description is left out.
     */
    @Test
    public void onTheWayRouteStartsAtTheDriverAndLeavesOutTheStopMapsCannotFind() {
        Activity home = login();
        ExtraStop stop = new ExtraStop();
        stop.StopDescr = "Loading dock behind the cargo hangar";
        // This stop has a description but nothing the map can place.
        new AddExtraStops(5004, "FC5004", Collections.singletonList(stop)).execute();
        // The trip then has four routings on the server while the map shows three markers.
        waitUntil(() -> server.trip(5004).getAsJsonArray("TripRoutings").size() == 4);
        fix(40.7505, -73.9934);

        MapsActivity maps = preview(home, "240120");
        GoogleMap map = map(maps);
        waitUntil(() -> map.getMarkers().size() == 3);
        // driver -> JFK (pickup pin) -> Times Square (numbered bubble) -> Empire State Building (drop-off pin)
        List<Marker> markers = map.getMarkers();
        assertEquals(Arrays.asList(R.drawable.pickup_pin_map, 0, R.drawable.dropoff_pin_map), icons(map));
        // The numbered stop bubble is a generated bitmap rather than a resource, which is why its
        // entry in icons() is 0.
        assertNotNull(markers.get(1).getIcon().getBitmap());
        assertEquals(40.758, markers.get(1).getPosition().latitude, 1e-9);
        // The route starts at the driver's fix, not at the pickup.
        assertEquals(40.7505, start(map).latitude, 1e-9);
        ListView directions = maps.findViewById(R.id.directions_list);
        // Three rows: pickup, the one placed stop, and drop-off.
        assertEquals(3, directions.getAdapter().getCount());
        assertEquals(ORANGE, icon(directions, 1, R.id.stop_icon));
        assertEquals(RED, icon(directions, 2, R.id.stop_icon));
    }

    @Test
    public void aRecycledDirectionsRowShowsTheArrowOfItsNewStep() {
        MapSteps start = new MapSteps(), ahead = new MapSteps();
        start.html_instructions = "Head <b>north</b>";  // a first step has no maneuver: only the pickup icon shows
        start.extraIcon = "pickup";
        ahead.html_instructions = "Continue";
        ahead.maneuver = "straight";
        DirectionsAdapter adapter = new DirectionsAdapter(RuntimeEnvironment.getApplication());
        adapter.setSteps(new ArrayList<>(Arrays.asList(start, ahead)));
        // The first step has no maneuver, so its arrow is hidden.
        View row = adapter.getView(0, null, null);
        assertEquals(View.GONE, row.findViewById(R.id.direction_icon).getVisibility());
        // Passing the first row back as convertView shows that the adapter makes the arrow visible
        // again for a step with a maneuver.
        assertEquals(View.VISIBLE, adapter.getView(1, row, null).findViewById(R.id.direction_icon).getVisibility());
    }

    /** Opens the trip's map with the intent the route picker's "whole route" uses. */
    private MapsActivity preview(Activity home, String conf) {
        ListView list = ((StickySwipeListVew) home.findViewById(R.id.content_holder)).getWrappedList();
        // Walks the wrapped list by position and matches the confirmation number.
        for (int p = 0; p < list.getCount(); p++) {
            Object item = list.getItemAtPosition(p);
            if (item instanceof TripSummary && conf.equals(((TripSummary) item).TripConfNumber)) {
                // Opens the map through the same utility the route picker uses.
                MapDirectionsUtils.openMapsWithRoutePreview((TripSummary) item, home);
                MapsActivity maps = (MapsActivity) nextOver(home);
                // laid out with its map ready before the trip comes back, as on a device
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return maps;
            }
        }
        // Fails the test at once when the trip is not in the list.
        throw new AssertionError("no trip " + conf);
    }

    private static GoogleMap map(Activity maps) {
        // A one-element array lets the callback lambda hand the map out.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) maps.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // Idling the main looper runs getMapAsync's callback; without it map[0] would still be
        // null.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private void fix(double lat, double lng) {
        // A GPS fix with 5 m accuracy and the current time.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The shadowed LocationManager delivers the fix to the app's listeners.
        shadowOf(manager).simulateLocation(location);
        // Lets the app handle the fix before the test goes on.
        idle(100);
    }

    private static List<Integer> icons(GoogleMap map) {
        List<Integer> icons = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            // Keeps the markers' order, and bitmap icons give 0 here.
            icons.add(marker.getIcon().getResourceId());
        }
        return icons;
    }

    /** The colour in the middle of the icon that the directions row shows. */
    private static int icon(ListView directions, int row, int id) {
        // Builds a fresh row for the position rather than reading one already laid out.
        ImageView icon = directions.getAdapter().getView(row, null, directions).findViewById(id);
        // The icon must be visible before its colour means anything.
        assertEquals(View.VISIBLE, icon.getVisibility());
        Bitmap bitmap = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        // The centre pixel is compared as packed ARGB against the colour constants.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static LatLng start(GoogleMap map) {
        // The first point of the first polyline is where the route starts.
        return map.getPolylines().get(0).getPoints().get(0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
