/*
 * Posts a trip state change, with both the trip id and the action name forming the path. The
 * driver's status id is sent only when it is set. The TripSummary and Transition passed in go
 * unchanged into the success or failure event, so listeners can match the reply to the change they
 * asked for.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.DriverStatus;
import com.calreren.driverphase2.models.Transition;
import com.calreren.driverphase2.models.TripStateListResponse;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.network.base.BasePostRequest;

import java.util.HashMap;

public class UpdateTripState extends BasePostRequest {
    private long tripId;
    private String action;
    private DriverStatus driverStatus;
    private final TripSummary tripSummary;
    private final Transition transition;

    public UpdateTripState(long tripId, String action, DriverStatus driverStatus, TripSummary tripSummary, Transition transition) {
        this.tripId = tripId;
        this.action = action;
        this.driverStatus = driverStatus;
        this.tripSummary = tripSummary;
        this.transition = transition;
    }

    @Override
    public String path() {
        // For trip 42 and action "start" the path is /trips/42/start; action is inserted as given.
        return "/trips/" + tripId + "/" + action;
    }

    @Override
    public HashMap<String, Object> params() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // A null status or a StatusId of 0 leaves the map empty, so the server gets no status for
        // that call.
        if (driverStatus != null && driverStatus.StatusId != 0) {
            params.put("StatusId", driverStatus.StatusId);
        }
        return params;
    }

    @Override
    public void success(int statusCode, JsonObject response) {
        // The reply is parsed by TripStateListResponse.init and bundled with the tripSummary and
        // transition from the constructor.
        NetworkEvents.updateTripStateSuccess.fire(new SuccessResponse(tripSummary, transition, TripStateListResponse.init(response)));
    }

    @Override
    public void failure(int errorCode, int statusCode, String error) {
        // Mind the argument order: error comes first here, unlike SuccessResponse, where the trip
        // summary leads.
        NetworkEvents.updateTripStateFailure.fire(new FailureResponse(error, tripSummary, transition));
    }

    public static class SuccessResponse {
        public TripSummary tripSummary;
        public Transition transition;
        public TripStateListResponse response;

        private SuccessResponse(TripSummary tripSummary, Transition transition,
                        TripStateListResponse response) {
            this.tripSummary = tripSummary;
            this.transition = transition;
            this.response = response;
        }
    }

    public static class FailureResponse {
        public String error;
        public TripSummary tripSummary;
        public Transition transition;

        private FailureResponse(String error, TripSummary tripSummary, Transition transition) {
            this.error = error;
            this.tripSummary = tripSummary;
            this.transition = transition;
        }
    }
}
