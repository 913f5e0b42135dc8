/*
 * Wraps one RNTripDetails parsed from the "TripInfo" key. RNTripDetails.init runs even when that
 * key is absent.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

public class RNTripDetailsResponse extends GenericResponse{
    public RNTripDetails TripInfo;

    public static RNTripDetailsResponse init(JsonObject json){
        RNTripDetailsResponse response = new RNTripDetailsResponse();

        response.TripInfo = RNTripDetails.init(JsonService.asJsonObject(JsonService.getProperty(json, "TripInfo")));

        return response;
    }
}
