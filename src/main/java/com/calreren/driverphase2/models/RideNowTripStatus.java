/*
 * Reads the same IdTrip, TripCode and Status keys as RNAssignResponse, but stores them in
 * lowercase id, code and status fields, with 0 and null as fallbacks. Unlike RNAssignResponse, it
 * carries no GenericResponse fields.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

public class RideNowTripStatus {
    public long id;
    public String code;
    public String status;

    public static RideNowTripStatus init(JsonObject json){
        RideNowTripStatus model = new RideNowTripStatus();
        model.id = JsonService.asLong(JsonService.getProperty(json, "IdTrip"), 0);
        model.code = JsonService.asString(JsonService.getProperty(json, "TripCode"), null);
        model.status = JsonService.asString(JsonService.getProperty(json, "Status"), null);

        return model;
    }
}
