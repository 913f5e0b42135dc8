/*
 * Reads a trip id, trip code and status string from JSON into fields added to GenericResponse,
 * with 0 and null passed as fallbacks. RideNowTripStatus reads the same three keys into
 * differently named fields.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

public class RNAssignResponse extends GenericResponse{
    public long IdTrip;
    public String TripCode;
    public String Status;

    public static RNAssignResponse init(JsonObject json){
        RNAssignResponse response = new RNAssignResponse();
        response.IdTrip = JsonService.asLong(JsonService.getProperty(json, "IdTrip"), 0);
        response.TripCode = JsonService.asString(JsonService.getProperty(json, "TripCode"), null);
        response.Status = JsonService.asString(JsonService.getProperty(json, "Status"), null);

        return response;
    }
}
