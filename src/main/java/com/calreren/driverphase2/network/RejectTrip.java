/*
 * Posts IdTrip as a decimal string along with TripCode. Either outcome fires an event that carries
 * the caller's TripSummary, so a handler can find the trip that was rejected or failed to be. On
 * failure, the message and the trip are wrapped together in FailureResponse.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.network.base.BasePostRequest;

import java.util.HashMap;

/**
 * Rejects an assigned trip. The caller's TripSummary is passed back on both outcomes.
 */
public class RejectTrip extends BasePostRequest {
    private long tripId;
    private String tripCode;
    private TripSummary tripSummary;

    public RejectTrip(long tripId, String tripCode, TripSummary tripSummary) {
        this.tripId = tripId;
        this.tripCode = tripCode;
        this.tripSummary = tripSummary;
    }

    @Override
    public HashMap<String, Object> params() {
        HashMap<String, Object> params = new HashMap<>();
        // The TripSummary is not sent; only the id and code identify the trip to the server.
        params.put("IdTrip", Long.toString(tripId));
        params.put("TripCode", tripCode);
        return params;
    }

    @Override
    public void success(int statusCode, JsonObject jsonObj) {
        NetworkEvents.rejectTripSuccess.fire(tripSummary);
    }

    @Override
    public void failure(int errorCode, int statusCode, String message) {
        NetworkEvents.rejectTripFailure.fire(new FailureResponse(message, tripSummary));
    }

    @Override
    public String path() {
        return "/trips/reject";
    }

    /**
     * error is the server's message; the private constructor leaves creating it to this request.
     */
    public static class FailureResponse {
        public String error;
        public TripSummary tripSummary;
        private FailureResponse(String error, TripSummary tripSummary) {
            this.error = error;
            this.tripSummary = tripSummary;
        }
    }
}
