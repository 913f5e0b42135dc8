/*
 * Identifies the trip by IdTrip and TripCode in the URL parameters and turns the outcome into two
 * bus events: the parsed TripTermsResponse on success, the server's message on failure. The event
 * itself does not say which trip the terms are for.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.TripTermsResponse;
import com.calreren.driverphase2.network.base.BaseGetRequest;

import java.util.HashMap;

/**
 * Loads the terms text (HTML) of a trip.
 */
public class GetTripTerms extends BaseGetRequest {
    private long tripId;
    private String tripCode;

    public GetTripTerms(long tripId, String tripCode) {
        this.tripId = tripId;
        this.tripCode = tripCode;
    }

    @Override
    public HashMap<String, Object> urlParams() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("IdTrip", Long.toString(tripId));
        params.put("TripCode", tripCode);
        return params;
    }

    @Override
    public void success(int statusCode, JsonObject jsonObj) {
        NetworkEvents.getTripTermsSuccess.fire(TripTermsResponse.init(jsonObj));
    }

    @Override
    public void failure(int errorCode, int statusCode, String message) {
        // The error and status codes are dropped; only the message reaches listeners.
        NetworkEvents.getTripTermsFailure.fire(message);
    }

    @Override
    public String path() {
        return "/trips/terms";
    }
}
