/*
 * Builds a route summary from a directions JSON payload. Only the first entry of "routes" is used:
 * its "bounds" give two corner coordinates, and each step of each leg adds its "polyline.points"
 * string to one flat list.
 */
package com.calreren.driverphase2.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import static com.calreren.driverphase2.services.JsonService.*;

public class Directions {

    /**
     * One string per step, in leg order and then step order; the list holds no marker of where a
     * leg ends.
     */
    public ArrayList<String> points;
    
    /**
     * The northeast and southwest corners stay null when there is no route or the route has no
     * "bounds" object.
     */
    public LatLng northEast;
    public LatLng southWest;

    public static Directions init(JsonObject jo) {
        Directions directions = new Directions();
        ArrayList<String> values = new ArrayList<>();
        // Walks routes[0] -> legs -> steps -> polyline.points
        JsonArray routes = asJsonArray(getProperty(jo, "routes"));
        JsonObject route = null;
        // An empty or missing "routes" array leaves route null, so the whole parse is skipped and
        // only an empty points list is set.
        if(null != routes && routes.size() > 0) {
            route = asJsonObject(routes.get(0));
        }
        if(null != route) {
            JsonObject bounds = asJsonObject(getProperty(route, "bounds"));
            if(null != bounds) {
                JsonObject ne = asJsonObject(getProperty(bounds, "northeast"));
                JsonObject sw = asJsonObject(getProperty(bounds, "southwest"));
                // A missing "lat" or "lng" becomes 0.0, so a partial bounds object still yields a
                // LatLng.
                directions.northEast = new LatLng(asDouble(getProperty(ne, "lat"), 0.0), asDouble(getProperty(ne, "lng"), 0.0));
                directions.southWest = new LatLng(asDouble(getProperty(sw, "lat"), 0.0), asDouble(getProperty(sw, "lng"), 0.0));
            }
            JsonArray legs = asJsonArray(getProperty(route, "legs"));
            if(null != legs) {
                // Example: two legs with three and two steps, one of which has no polyline, give
                // four strings.
                for (int legIdx = 0; legIdx < legs.size(); legIdx++) {
                    JsonObject leg = asJsonObject(legs.get(legIdx));
                    if(null != leg) {
                        JsonArray steps = asJsonArray(getProperty(leg, "steps"));
                        if(null != steps) {
                            for (int stepIdx = 0; stepIdx < steps.size(); stepIdx++) {
                                JsonObject step = asJsonObject(steps.get(stepIdx));
                                if(null != step) {
                                    JsonObject polyline = asJsonObject(getProperty(step, "polyline"));
                                    String points = null;
                                    if(null != polyline) {
                                        points = asString(getProperty(polyline, "points"), null);
                                    }
                                    // Steps without a polyline, or without its "points" value, are
                                    // skipped rather than stored as null.
                                    if(null != points) {
                                        values.add(points);
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
        // Always set, even when nothing was parsed, so callers can iterate without a null check.
        directions.points = values;

        return directions;
    }
}
