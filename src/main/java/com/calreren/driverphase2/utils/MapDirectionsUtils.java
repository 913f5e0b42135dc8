/*
 * Two ways out of the route picker, with no state kept. One builds a Google Maps directions URL
 * and hands it to the activity's startOpenInMapsUrl. The other starts MapsActivity with a Bundle
 * of the trip's ids.
 */
package com.calreren.driverphase2.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calreren.driverphase2.models.Routing;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.ui.activities.BaseActionBarActivity;
import com.calreren.driverphase2.ui.activities.MapsActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Opens a trip's route from the route picker. The context must be a BaseActionBarActivity.
 */
public class MapDirectionsUtils {

    /**
     * Hands the chosen stop to an external maps app for directions from where the driver is. The
     * address is built as for MapHelper.getMapUrl.
     */
    public static void openMapsWithDirections(Routing destination, TripSummary trip, Context context) {
        // URLEncodedUtils.format form-encodes the pairs as UTF-8, so an address "1 Main St"
        // becomes daddr=1+Main+St&f=d.
        List<NameValuePair> httpParams = new ArrayList<>();
        // daddr is the destination in the Google Maps URL. No saddr is given, so the directions
        // start from the device's location. TripHelper builds the address from the stop and the
        // result of isGlTrip.
        httpParams.add(new BasicNameValuePair("daddr", TripHelper.getSearchAddress(destination, TripHelper.isGlTrip(trip))));
        httpParams.add(new BasicNameValuePair("f", "d"));
        ((BaseActionBarActivity) context).startOpenInMapsUrl("https://maps.google.com?" + URLEncodedUtils.format(httpParams, "UTF-8"));
    }

    /**
     * Shows the trip's route on the app's own map screen. Only the trip's ids are handed on: the
     * screen loads the trip itself and then restores the route last chosen for it, which a trip
     * handed in would let the first map-ready overwrite.
     */
    public static void openMapsWithRoutePreview(TripSummary trip, Context context) {
        Bundle bundle = new Bundle();
        // MapsActivity reads "action" as an int here, while HomeActivity's "action" extra is a
        // String.
        bundle.putInt("action", 1);
        // id_trip is stored as a long, so MapsActivity must read it with getLong.
        bundle.putLong("id_trip", trip.IdTrip);
        bundle.putString("trip_code", trip.TripCode);
        Intent intent = new Intent(context, MapsActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }
}
