/*
 * Holds a trip's extra charges: five amounts as doubles, plus description strings for the two misc
 * amounts. All fields are @Expose-marked for Gson and can be read back from JSON.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.calreren.driverphase2.services.JsonService;

import java.io.Serializable;

public class TripCharges implements Serializable {
    @Expose
    public double ExtraGr;
    @Expose
    public double Misc1;
    @Expose
    public String Misc1Descr;
    @Expose
    public double Misc2;
    @Expose
    public String Misc2Descr;
    @Expose
    public double Parking;
    @Expose
    public double Tolls;

    public static TripCharges init(JsonObject json){
        TripCharges model = new TripCharges();
        // Amounts use 0 as the fallback and descriptions use null. For example, a missing Misc1
        // gives 0.0, with Misc1Descr null if its key is missing too.
        model.ExtraGr = JsonService.asDouble(JsonService.getProperty(json, "ExtraGr"), 0);
        model.Misc1 = JsonService.asDouble(JsonService.getProperty(json, "Misc1"), 0);
        model.Misc1Descr = JsonService.asString(JsonService.getProperty(json, "Misc1Descr"), null);
        model.Misc2 = JsonService.asDouble(JsonService.getProperty(json, "Misc2"), 0);
        model.Misc2Descr = JsonService.asString(JsonService.getProperty(json, "Misc2Descr"), null);
        model.Parking = JsonService.asDouble(JsonService.getProperty(json, "Parking"), 0);
        model.Tolls = JsonService.asDouble(JsonService.getProperty(json, "Tolls"), 0);

        return model;
    }
}
