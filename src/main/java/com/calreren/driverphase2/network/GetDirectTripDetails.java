/*
 * GET request for ride-now trip details by trip id. Success parses the TripInfo object nested in
 * the reply, and failure passes the error code, HTTP status and message to listeners unchanged.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.RNTripDetails;
import com.calreren.driverphase2.network.base.BaseGetRequest;
import com.calreren.driverphase2.services.JsonService;

import java.util.HashMap;

public class GetDirectTripDetails extends BaseGetRequest {
    private long tripId;

    public GetDirectTripDetails(long tripId) {
        this.tripId = tripId;
    }

    @Override
    public HashMap<String, Object> urlParams() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("IdTrip", Long.toString(tripId));
        return params;
    }

    @Override
    public void success(int statusCode, JsonObject jsonObj) {
        // Only the TripInfo property is read; any other top-level fields of the reply are ignored.
        NetworkEvents.getDirectTripDetailsSucces.fire(RNTripDetails.init(JsonService.asJsonObject(JsonService.getProperty(jsonObj, "TripInfo"))));
    }

    @Override
    public void failure(int errorCode, int statusCode, String message) {
        NetworkEvents.getDirectTripDetailsFailure.fire(new FailureResponse(errorCode, statusCode, message));
    }

    @Override
    public String path() {
        return "/ridenow/tripinfo";
    }

    /**
     * Failure payload that keeps all three values, unlike requests that forward only the message,
     * so listeners can branch on errorCode or statusCode.
     */
    public static class FailureResponse {
        public int errorCode;
        public int statusCode;
        public String error;

        private FailureResponse(int errorCode, int statusCode, String message) {
            this.errorCode = errorCode;
            this.statusCode = statusCode;
            this.error = message;
        }
    }
}
