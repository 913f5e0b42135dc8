/*
 * Asks the server to stop the wait-time clock for one trip by posting the trip id to a fixed path,
 * then reports the result through the stopWaitTime events. The TripSummary given to the
 * constructor is never sent; it is only carried into whichever event fires, so listeners can tell
 * which trip the reply belongs to.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.models.WaitTimeResponse;
import com.calreren.driverphase2.network.base.BasePostRequest;

import java.util.HashMap;

public class StopWaitTime extends BasePostRequest {
    private long tripId;
    private TripSummary tripSummary;

    public StopWaitTime(long tripId, TripSummary tripSummary) {
        this.tripId = tripId;
        this.tripSummary = tripSummary;
    }

    @Override
    public String path() {
        return "/wait_time/stop";
    }

    @Override
    public HashMap<String, Object> params() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The id goes as a decimal string, so 42 is sent as "42", not as a number.
        params.put("IdTrip", Long.toString(tripId));
        return params;
    }

    @Override
    public void success(int statusCode, JsonObject response) {
        // The reply is parsed by WaitTimeResponse.init before the event fires, and is paired with
        // the same TripSummary given to the constructor.
        NetworkEvents.stopWaitTimeSuccess.fire(new SuccessResponse(tripSummary, WaitTimeResponse.init(response)));
    }

    @Override
    public void failure(int errorCode, int statusCode, String error) {
        // Only the error text is kept; errorCode and statusCode are dropped.
        NetworkEvents.stopWaitTimeFailure.fire(new FailureResponse(tripSummary, error));
    }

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
