/*
 * POST request that adds extra stops to a trip. params() turns each ExtraStop into a small map of
 * its IdTripRt and StopDescr. Success fires an event with no payload, and failure fires one
 * carrying the server message.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.ExtraStop;
import com.calreren.driverphase2.network.base.BasePostRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddExtraStops extends BasePostRequest {
    private long tripId;
    private String tripCode;
    private List<ExtraStop> stops;

    public AddExtraStops(long tripId, String tripCode, List<ExtraStop> stops) {
        this.tripId = tripId;
        this.tripCode = tripCode;
        this.stops = stops;
    }

    @Override
    public HashMap<String, Object> params() {
        HashMap<String, Object> params = new HashMap<>();
        // IdTrip goes in as a long here, not as the decimal string the other trip requests use.
        params.put("IdTrip", tripId);
        params.put("TripCode", tripCode);
        ArrayList<Object> stopParams = new ArrayList<>();
        // A null stop list still sends Stops, as an empty array, rather than leaving the key out;
        // the order of the stops is kept.
        if (stops != null) {
            for (ExtraStop stop: stops) {
                HashMap<String, Object> stopParam = new HashMap<>();
                stopParam.put("IdTripRt", stop.IdTripRt);
                stopParam.put("StopDescr", stop.StopDescr);
                stopParams.add(stopParam);
            }
        }
        params.put("Stops", stopParams);
        return params;
    }

    @Override
    public void success(int statusCode, JsonObject jsonObj) {
        NetworkEvents.addExtraStopsSuccess.fire(null);
    }

    @Override
    public void failure(int errorCode, int statusCode, String message) {
        NetworkEvents.addExtraStopsFailure.fire(message);
    }

    @Override
    public String path() {
        return "/stops/add";
    }
}
