/*
 * Parses a list of stops and a StopsExist flag from JSON, on top of GenericResponse.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

import java.util.ArrayList;
import java.util.List;

public class StopsResponse extends GenericResponse {
    public List<ExtraStop> Stops;
    public boolean StopsExist;

    public static StopsResponse init(JsonObject json){
        StopsResponse response = new StopsResponse();

        response.Stops = new ArrayList<>();
        JsonArray stopsArray = JsonService.asJsonArray(JsonService.getProperty(json, "Stops"));
        if (stopsArray != null) {
            for (JsonElement element : stopsArray) {
                response.Stops.add(ExtraStop.init(JsonService.asJsonObject(element)));
            }
        }

        // StopsExist is read from its own key rather than derived from the list. It can therefore
        // be false while Stops has entries, or true with an empty list.
        response.StopsExist = JsonService.asBoolean(JsonService.getProperty(json, "StopsExist"), false);
        return response;
    }
}
