/*
 * GET request for the flight statuses tied to a trip identified by id and code. Each element of
 * the reply's FlightStatuses array is parsed into a FlightStatus, and the resulting list is fired
 * on success.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.FlightStatus;
import com.calreren.driverphase2.network.base.BaseGetRequest;
import com.calreren.driverphase2.services.JsonService;

import java.util.ArrayList;
import java.util.HashMap;

public class GetFlightStatus extends BaseGetRequest {
    private long tripId;
    private String tripCode;

    public GetFlightStatus(long tripId, String tripCode) {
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
        // The list starts empty, so a reply without FlightStatuses still fires success, with zero
        // entries rather than null; the array may hold several statuses, and all of them are kept
        // in order.
        ArrayList<FlightStatus> list = new ArrayList<>();
        JsonArray flightStatuses = JsonService.asJsonArray(JsonService.getProperty(jsonObj, "FlightStatuses"));
        if (flightStatuses != null) {
            for (JsonElement element: flightStatuses) {
                FlightStatus flightStatus = FlightStatus.init(JsonService.asJsonObject(element));
                list.add(flightStatus);
            }
        }
        NetworkEvents.getFlightStatusSuccess.fire(list);
    }

    @Override
    public String path() {
        return "/trips/flight_status";
    }
}
