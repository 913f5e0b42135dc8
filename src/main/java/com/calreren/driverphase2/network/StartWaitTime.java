/*
 * Posts a trip id to /wait_time/start. The TripSummary given to the constructor is not sent. It
 * rides along in both outcome objects so a listener can tell which trip a reply belongs to when
 * several requests are in flight. Success pairs it with the parsed WaitTimeResponse, and failure
 * pairs it with the error text.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.models.WaitTimeResponse;
import com.calreren.driverphase2.network.base.BasePostRequest;

import java.util.HashMap;

/**
 * Starts the wait-time clock for one trip. Both outcomes carry the original TripSummary.
 */
public class StartWaitTime extends BasePostRequest {
    private long tripId;
    private TripSummary tripSummary;

    public StartWaitTime(long tripId, TripSummary tripSummary) {
        this.tripId = tripId;
        this.tripSummary = tripSummary;
    }

    @Override
    public String path() {
        return "/wait_time/start";
    }

    @Override
    public HashMap<String, Object> params() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Sent as decimal text rather than as a JSON number, e.g. "1234".
        params.put("IdTrip", Long.toString(tripId));
        return params;
    }

    @Override
    public void success(int statusCode, JsonObject response) {
        NetworkEvents.startWaitTimeSuccess.fire(new SuccessResponse(tripSummary, WaitTimeResponse.init(response)));
    }

    @Override
    public void failure(int errorCode, int statusCode, String error) {
        NetworkEvents.startWaitTimeFailure.fire(new FailureResponse(tripSummary, error));
    }

    /**
     * Its public fields are set once by the private constructor, so only this class creates
     * instances.
     */
    public static class SuccessResponse {
        public TripSummary tripSummary;
        public WaitTimeResponse response;

        private SuccessResponse(TripSummary tripSummary, WaitTimeResponse response) {
            this.tripSummary = tripSummary;
            this.response = response;
        }
    }

    public static class FailureResponse {
        public TripSummary tripSummary;
        public String error;

        private FailureResponse(TripSummary tripSummary, String error) {
            this.tripSummary = tripSummary;
            this.error = error;
        }
    }
}
