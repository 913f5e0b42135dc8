/*
 * GET request for a trip's driver notes, with the trip id and code as URL parameters.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.network.base.BaseGetRequest;

import java.util.HashMap;

public class GetDriverNotes extends BaseGetRequest {
    private long tripId;
    private String tripCode;

    public GetDriverNotes(long tripId, String tripCode) {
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
        // The reply body is not parsed; listeners receive null and learn only that the request
        // succeeded.
        NetworkEvents.getDriverNoteSuccess.fire(null);
    }

    @Override
    public String path() {
        return "/trips/driver_notes";
    }
}
