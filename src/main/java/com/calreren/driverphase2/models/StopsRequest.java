/*
 * Lists extra stops for one trip, identified by id and code. init rebuilds it from JSON, turning
 * each element of the "Stops" array into an ExtraStop in array order.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.calreren.driverphase2.services.JsonService;

import java.util.ArrayList;
import java.util.List;

public class StopsRequest {
    @Expose
    public long IdTrip;
    @Expose
    public String TripCode;
    @Expose
    public List<ExtraStop> Stops;

    public static StopsRequest init(JsonObject json){
        StopsRequest model = new StopsRequest();
        model.IdTrip = JsonService.asLong(JsonService.getProperty(json, "IdTrip"), 0);
        model.TripCode = JsonService.asString(JsonService.getProperty(json, "TripCode"), null);

        // The list is created before the lookup, so Stops is never null after init, even when the
        // key is absent.
        model.Stops = new ArrayList<>();
        JsonArray array = JsonService.asJsonArray(JsonService.getProperty(json, "Stops"));
        if (array != null) {
            for (JsonElement element : array) {
                model.Stops.add(ExtraStop.init(JsonService.asJsonObject(element)));
            }
        }

        return model;
    }
}
