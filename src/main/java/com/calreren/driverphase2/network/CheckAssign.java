/*
 * GET request that asks the ride-now award-status route about one trip. It sends the trip id as
 * the IdTrip URL parameter and fires checkAssignSuccess with the parsed RideNowTripStatus.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.RideNowTripStatus;
import com.calreren.driverphase2.network.base.BaseGetRequest;

import java.util.HashMap;

public class CheckAssign  extends BaseGetRequest {
    private long tripId;

    public CheckAssign(long tripId) {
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
        NetworkEvents.checkAssignSuccess.fire(RideNowTripStatus.init(jsonObj));
    }

    /**
     * Returns true, so this request asks for authentication to be included.
     */
    @Override
    public boolean includeAuth() {
        return true;
    }

    @Override
    public String path() {
        return "/ridenow/award_status";
    }
}
