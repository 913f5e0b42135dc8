/*
 * Posts the trip's id and code and fires removeExtraStopsSuccess with no payload; the response
 * body is never read. On failure only the server's message is fired, and the error and status
 * codes are dropped.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.network.base.BasePostRequest;

import java.util.HashMap;

/**
 * Removes the extra stops of a trip.
 */
public class RemoveExtraStops extends BasePostRequest {
    private long tripId;
    private String tripCode;

    public RemoveExtraStops(long tripId, String tripCode) {
        this.tripId = tripId;
        this.tripCode = tripCode;
    }

    @Override
    public HashMap<String, Object> params() {
        HashMap<String, Object> params = new HashMap<>();
        // IdTrip goes in as a number, as in AddExtraStops.
        params.put("IdTrip", tripId);
        params.put("TripCode", tripCode);
        return params;
    }

    @Override
    public void success(int statusCode, JsonObject jsonObj) {
        NetworkEvents.removeExtraStopsSuccess.fire(null);
    }

    @Override
    public void failure(int errorCode, int statusCode, String message) {
        // No trip travels with the failure, so the handler has only the message.
        NetworkEvents.removeExtraStopsFailure.fire(message);
    }

    @Override
    public String path() {
        return "/stops/remove";
    }
}
