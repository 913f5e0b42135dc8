/*
 * Identifies a trip by numeric id and code string. Both fields are marked for Gson, and init can
 * rebuild them from JSON with 0 and null as fallbacks.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.calreren.driverphase2.services.JsonService;

public class RemoveStopsRequest {
    @Expose
    public long IdTrip;
    @Expose
    public String TripCode;

    public static RemoveStopsRequest init(JsonObject json){
        RemoveStopsRequest model = new RemoveStopsRequest();
        model.IdTrip = JsonService.asLong(JsonService.getProperty(json, "IdTrip"), 0);
        model.TripCode = JsonService.asString(JsonService.getProperty(json, "TripCode"), null);

        return model;
    }
}
