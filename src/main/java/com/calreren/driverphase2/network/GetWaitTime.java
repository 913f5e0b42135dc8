/*
 * Sends IdTrip and TripCode as URL parameters to a path that does not contain the trip. It fires
 * the parsed WaitTimeResponse paired with the caller's TripSummary, which is carried, not sent. On
 * failure only the server's message is fired, without the trip, so that handler cannot tell which
 * trip failed.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.models.WaitTimeResponse;
import com.calreren.driverphase2.network.base.BaseGetRequest;

import java.util.HashMap;

/**
 * Loads the wait times of one trip. The caller's TripSummary is passed back on success.
 */
public class GetWaitTime extends BaseGetRequest {
    private long tripId;
    private String tripCode;
    private TripSummary tripSummary;

    public GetWaitTime(long tripId, String tripCode, TripSummary tripSummary) {
        this.tripId = tripId;
        this.tripCode = tripCode;
        this.tripSummary = tripSummary;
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
        // Parsing happens here, before the event is posted, so listeners receive a ready
        // WaitTimeResponse.
        NetworkEvents.getWaitTimeSuccess.fire(new SuccessResponse(tripSummary, WaitTimeResponse.init(jsonObj)));
    }

    @Override
    public void failure(int errorCode, int statusCode, String message) {
        NetworkEvents.getWaitTimeFailure.fire(message);
    }

    @Override
    public String path() {
        return "/wait_time";
    }

    /**
     * Pairs the trip with its wait times so one event carries both; the private constructor leaves
     * creating it to this request.
     */
    public static class SuccessResponse {
        public TripSummary tripSummary;
        public WaitTimeResponse response;

        private SuccessResponse(TripSummary tripSummary, WaitTimeResponse response) {
            this.tripSummary = tripSummary;
            this.response = response;
        }
    }
}
