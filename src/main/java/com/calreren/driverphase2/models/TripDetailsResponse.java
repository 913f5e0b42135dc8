/*
 * Wraps the trip-details reply: init passes the "Trip" property to TripDetails.init and stores the
 * result, the only field it sets.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

import static com.calreren.driverphase2.services.JsonService.*;

public class TripDetailsResponse extends GenericResponse {
    public TripDetails Trip;

    public static TripDetailsResponse init(JsonObject json) {
        TripDetailsResponse obj = new TripDetailsResponse();

        obj.Trip = TripDetails.init(asJsonObject(JsonService.getProperty(json, "Trip")));

        return obj;
    }
}
