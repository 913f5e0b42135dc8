/*
 * Models one extra trip-route stop; init fills it from a JSON object, passing 0, null and false as
 * the defaults for its three keys.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.calreren.driverphase2.services.JsonService;

import java.io.Serializable;

public class ExtraStop implements Serializable {

    @Expose
    public long IdTripRt;

    @Expose
    public String StopDescr;

    public boolean IsAddedByDriver;

    public static ExtraStop init(JsonObject json) {
        ExtraStop es = new ExtraStop();
        es.IdTripRt = JsonService.asLong(JsonService.getProperty(json, "IdTripRt"), 0);
        es.StopDescr = JsonService.asString(JsonService.getProperty(json, "StopDescr"), null);
        es.IsAddedByDriver = JsonService.asBoolean(JsonService.getProperty(json, "IsAddedByDriver"), false);
        return es;
    }

}
