/*
 * POST request that sends one trip id, as a decimal string under IdTrip, to the ride-now accept
 * route. On success it fires acceptDirectOfferSuccess with no payload and does not read the
 * response body.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.network.base.BasePostRequest;

import java.util.HashMap;

public class AcceptDirectOffer extends BasePostRequest {
    private long tripId;

    public AcceptDirectOffer(long tripId) {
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
        NetworkEvents.acceptDirectOfferSuccess.fire(null);
    }

    @Override
    public String path() {
        return "/ridenow/accept";
    }
}
