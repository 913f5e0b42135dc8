/*
 * Turns a JSON reply into a list of flight statuses, building each entry with FlightStatus.init
 * from one array element.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

import java.util.ArrayList;
import java.util.List;

/**
 * init reads only the FlightStatuses key, so the inherited ErrorCode and ErrorText stay 0 and null
 * on objects it builds.
 */
public class FlightStatusResponse extends GenericResponse {

    public List<FlightStatus> FlightStatuses;

    /**
     * FlightStatuses is never null. It stays empty when the key is absent or not an array.
     */
    public static FlightStatusResponse init(JsonObject json) {
        FlightStatusResponse resp = new FlightStatusResponse();
        resp.FlightStatuses = new ArrayList<>();
        JsonArray flightStatuses = JsonService.asJsonArray(JsonService.getProperty(json, "FlightStatuses"));
        if (flightStatuses != null) {
            // Entries keep the array's order.
            for (JsonElement s : flightStatuses) {
                FlightStatus flightStatus = FlightStatus.init(JsonService.asJsonObject(s));
                resp.FlightStatuses.add(flightStatus);
            }
        }
        return resp;
    }

}
