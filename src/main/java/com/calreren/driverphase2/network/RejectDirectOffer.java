/*
 * Posts only IdTrip, as a decimal string, and fires rejectDirectOfferSuccess with no payload. No
 * failure() is overridden, so errors take the inherited handling.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.network.base.BasePostRequest;

import java.util.HashMap;

/**
 * Rejects a direct offer for one trip. The response body is not read.
 */
public class RejectDirectOffer extends BasePostRequest {
    private long tripId;

    public RejectDirectOffer(long tripId) {
        this.tripId = tripId;
    }

    @Override
    public HashMap<String, Object> params() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("IdTrip", Long.toString(tripId));
        return params;
    }

    @Override
    public void success(int statusCode, JsonObject jsonObj) {
        NetworkEvents.rejectDirectOfferSuccess.fire(null);
    }

    @Override
    public String path() {
        return "/ridenow/reject";
    }
}
