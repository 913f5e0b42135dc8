/*
 * Identifies a trip by id and code; init reads both from JSON, and both fields carry @Expose so
 * Gson writes them when it excludes unannotated fields.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.calreren.driverphase2.services.JsonService;

public class GenericTripRequest {

    @Expose
    public long IdTrip;

    @Expose
    public String TripCode;

    public static GenericTripRequest init(JsonObject json) {
        GenericTripRequest req = new GenericTripRequest();
        req.IdTrip = JsonService.asLong(JsonService.getProperty(json, "IdTrip"), 0);
        req.TripCode = JsonService.asString(JsonService.getProperty(json, "TripCode"), null);
        return req;
    }

}
