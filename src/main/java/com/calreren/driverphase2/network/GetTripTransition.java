/*
 * Puts the trip id in the path rather than in parameters, and sends no TripCode. The parsed
 * transitions are fired together with the caller's TripSummary, which is never sent. No failure()
 * is overridden.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.TransitionResponse;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.network.base.BaseGetRequest;

/**
 * Loads the transitions the driver can take from the trip's current state. The caller's
 * TripSummary is passed back with them.
 */
public class GetTripTransition extends BaseGetRequest {
    private long tripId;
    private TripSummary tripSummary;

    public GetTripTransition(long tripId, TripSummary tripSummary) {
        this.tripId = tripId;
        this.tripSummary = tripSummary;
    }

    @Override
    public void success(int statusCode, JsonObject jsonObj) {
        NetworkEvents.getTripTransitionsSuccess.fire(new Response(tripSummary, TransitionResponse.init(jsonObj)));
    }

    @Override
    public String path() {
        // For trip 42 the path is /trips/42/transitions.
        return "/trips/" + tripId + "/transitions";
    }

    public static class Response {
        public TripSummary tripSummary;
        public TransitionResponse response;

        private Response(TripSummary tripSummary, TransitionResponse response) {
            this.tripSummary = tripSummary;
            this.response = response;
        }
    }
}
