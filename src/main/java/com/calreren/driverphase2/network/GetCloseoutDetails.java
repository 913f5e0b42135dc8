/*
 * GET request for a trip's closeout details page, with the trip id and code as URL parameters; on
 * success it fires the parsed CloseoutDetailResponse.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.CloseoutDetailResponse;
import com.calreren.driverphase2.network.base.BaseGetRequest;

import java.util.HashMap;

public class GetCloseoutDetails extends BaseGetRequest {
    private long tripId;
    private String tripCode;

    public GetCloseoutDetails(long tripId, String tripCode) {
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
        NetworkEvents.getCloseOutDetailsSuccess.fire(CloseoutDetailResponse.init(jsonObj));
    }

    /**
     * Failure fires with a null payload, and the error code, status and message are all dropped,
     * so listeners learn only that the request failed.
     */
    @Override
    public void failure(int errorCode, int statusCode, String message) {
        NetworkEvents.getCloseoutDetailsFailure.fire(null);
    }

    @Override
    public String path() {
        return "/trips/closeout/details_page";
    }
}
