/*
 * Parses one page of the trip list: paging numbers, a total count, and one TripSummary per array
 * element built with the one-argument TripSummary.init.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

import java.util.ArrayList;
import java.util.List;

import static com.calreren.driverphase2.services.JsonService.*;

public class TripsResponse extends GenericResponse {
    public int PageIndex;
    public int PageSize;
    public List<TripSummary> Trips;
    public int TripsTotalCount;

    public static TripsResponse init(JsonObject json) {
        TripsResponse obj = new TripsResponse();

        obj.PageIndex = asInt(JsonService.getProperty(json, "PageIndex"), 0);
        obj.PageSize = asInt(JsonService.getProperty(json, "PageSize"), 0);

        // Trips is never null after init, because a null array skips the loop and leaves the list
        // empty. Example: three elements give a three-item list, while TripsTotalCount is read on
        // its own and may differ.
        obj.Trips = new ArrayList<>();
        JsonArray Trips = asJsonArray(JsonService.getProperty(json, "Trips"));
        if (Trips != null) {
            for (JsonElement item : Trips) {
                obj.Trips.add(TripSummary.init(asJsonObject(item)));
            }
        }

        obj.TripsTotalCount = asInt(JsonService.getProperty(json, "TripsTotalCount"), 0);

        return obj;
    }
}
