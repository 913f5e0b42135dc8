/*
 * GET request for the extra stops of a trip identified by id and code. The Stops array of the
 * reply becomes a list of ExtraStop in array order, and that list is fired on success.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.ExtraStop;
import com.calreren.driverphase2.network.base.BaseGetRequest;
import com.calreren.driverphase2.services.JsonService;

import java.util.ArrayList;
import java.util.HashMap;

public class GetExtraStops extends BaseGetRequest {
    private long tripId;
    private String tripCode;

    public GetExtraStops(long tripId, String tripCode) {
        this.tripId = tripId;
        this.tripCode = tripCode;
    }

    @Override
    public HashMap<String, Object> urlParams() {
        HashMap<String, Object> params = new HashMap<>();
        // The id is sent as a decimal string and the code as given, under the same key names
        // AddExtraStops uses in its body.
        params.put("IdTrip", Long.toString(tripId));
        params.put("TripCode", tripCode);
        return params;
    }

    @Override
    public void success(int statusCode, JsonObject jsonObj) {
        // A reply without a Stops array gives an empty list, not null; no failure hook is
        // overridden in this class.
        ArrayList<ExtraStop> list = new ArrayList<>();
        JsonArray stops = JsonService.asJsonArray(JsonService.getProperty(jsonObj, "Stops"));
        if (stops != null) {
            for (JsonElement stop: stops) {
                ExtraStop extraStop = ExtraStop.init(JsonService.asJsonObject(stop));
                list.add(extraStop);
            }
        }
        NetworkEvents.getExtraStopsSuccess.fire(list);
    }

    @Override
    public String path() {
        return "/stops";
    }
}
