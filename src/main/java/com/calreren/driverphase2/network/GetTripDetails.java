/*
 * Sends IdTrip and TripCode as URL parameters. On success it fires only the Trip field of the
 * parsed TripDetailsResponse, not the whole response. No failure() is overridden here.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.TripDetailsResponse;
import com.calreren.driverphase2.network.base.BaseGetRequest;

import java.util.HashMap;

/**
 * Loads the full details of one trip. Failures go to the default apiFailure.
 */
public class GetTripDetails extends BaseGetRequest {
    private long tripId;
    private String tripCode;

    public GetTripDetails(long tripId, String tripCode) {
        this.tripId = tripId;
        this.tripCode = tripCode;
    }

    @Override
    public HashMap<String, Object> urlParams() {
        HashMap<String, Object> params = new HashMap<>();
        // The id goes as its decimal string, as in the other trip GET requests.
        params.put("IdTrip", Long.toString(tripId));
        params.put("TripCode", tripCode);
        return params;
    }

    @Override
    public void success(int statusCode, JsonObject jsonObj) {
        NetworkEvents.getTripDetailsSuccess.fire(TripDetailsResponse.init(jsonObj).Trip);
    }

    @Override
    public String path() {
        return "/trips/details";
    }
}
