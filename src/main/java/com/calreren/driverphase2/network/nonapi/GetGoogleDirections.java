/*
 * Asks the Google Directions API for driving routes between two Routing points, through optional
 * stops, and asks for alternative routes as well. TripHelper turns each point into a search
 * address. The reply is parsed into a MapRoutesResponse and fired together with the stops, the
 * points and both flags exactly as given, so the listener can match the reply to its request and
 * choose a follow-up. A failure fires a null event with no detail.
 */
package com.calreren.driverphase2.network.nonapi;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.MapRoutesResponse;
import com.calreren.driverphase2.models.Routing;
import com.calreren.driverphase2.utils.TripHelper;

import java.util.HashMap;
import java.util.List;

/**
 * Asks Google Directions for the routes from origin through the stops to destination. The points
 * and flags of the request come back with the routes, so the caller can retry without some stops.
 */
public class GetGoogleDirections extends GoogleRequest {
    private Routing origin;
    private Routing destination;
    private List<Routing> stops;
    private boolean myLocationOrigin;
    /**
     * Not used in the request; it is only echoed back in SuccessResponse.
     */
    private boolean removeDriver;

    public GetGoogleDirections(Routing origin, Routing destination, List<Routing> stops, boolean myLocationOrigin, boolean removeDriver) {
        this.origin = origin;
        this.destination = destination;
        this.stops = stops;
        this.myLocationOrigin = myLocationOrigin;
        this.removeDriver = removeDriver;
    }

    @Override
    public HashMap<String, Object> urlParams() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("origin", TripHelper.getSearchAddress(origin, false));
        params.put("destination", TripHelper.getSearchAddress(destination, false));
        // A null or empty list adds no waypoints parameter at all.
        if (stops != null && !stops.isEmpty()) {
            StringBuilder waypoints = new StringBuilder();
            for (Routing stop : stops) {
                // Stops are joined with "|" in list order, and the separator is skipped before the
                // first; e.g. stops A and B give "A|B".
                waypoints.append(waypoints.length() == 0 ? "" : "|").append(TripHelper.getSearchAddress(stop, false));
            }
            params.put("waypoints", waypoints.toString());
        }
        // Sent as text because the query is built from String.valueOf of each value.
        params.put("alternatives", "true");
        params.put("key", key());
        return params;
    }

    @Override
    public void success(int statusCode, JsonObject jsonObj) {
        NetworkEvents.googleDirectionsSuccess.fire(new SuccessResponse(MapRoutesResponse.init(jsonObj), stops,
                removeDriver, origin, destination, myLocationOrigin));
    }

    @Override
    public void failure(int errorCode, int statusCode, String message) {
        // The message and codes are dropped; listeners get only a null payload.
        NetworkEvents.googleDirectionsFailure.fire(null);
    }

    @Override
    public String path() {
        return "/maps/api/directions/json";
    }

    public static class SuccessResponse {
        public MapRoutesResponse response;
        public List<Routing> stops;
        public boolean removeDriver;
        /**
         * pickup and dropoff hold the request's origin and destination.
         */
        public Routing pickup;
        public Routing dropoff;
        public boolean myLocationOrigin;

        private SuccessResponse(MapRoutesResponse response, List<Routing> stops, boolean removeDriver,
                                Routing pickup, Routing dropoff, boolean myLocationOrigin) {
            this.response = response;
            this.stops = stops;
            this.removeDriver = removeDriver;
            this.pickup = pickup;
            this.dropoff = dropoff;
            this.myLocationOrigin = myLocationOrigin;
        }
    }
}
