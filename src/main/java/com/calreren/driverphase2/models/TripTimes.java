/*
 * Holds a trip's time values as strings. init reads each one from JSON, and the @Expose marks let
 * Gson write the same fields when this object is sent inside TripPost.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.calreren.driverphase2.services.JsonService;

import java.io.Serializable;

import static com.calreren.driverphase2.services.JsonService.*;

public class TripTimes implements Serializable {
    @Expose
    public String TripDOTime;

    @Expose
    public String TripETAToPickup;

    @Expose
    public String TripGarageTimeIn;

    @Expose
    public String TripGarageTimeOut;

    @Expose
    public String TripInCarTime;

    @Expose
    public String TripSpotTime;

    public static TripTimes init(JsonObject json) {
        TripTimes obj = new TripTimes();

        // All six values stay as the raw JSON text, with null passed as default, so any time
        // arithmetic has to parse them first.
        obj.TripDOTime = asString(JsonService.getProperty(json, "TripDOTime"), null);
        obj.TripETAToPickup = asString(JsonService.getProperty(json, "TripETAToPickup"), null);
        obj.TripGarageTimeIn = asString(JsonService.getProperty(json, "TripGarageTimeIn"), null);
        obj.TripGarageTimeOut = asString(JsonService.getProperty(json, "TripGarageTimeOut"), null);
        obj.TripInCarTime = asString(JsonService.getProperty(json, "TripInCarTime"), null);
        obj.TripSpotTime = asString(JsonService.getProperty(json, "TripSpotTime"), null);

        return obj;
    }
}
