/*
 * Holds one GPS fix with its car and trip ids, accuracy, speed, direction and a status flag; init
 * reads each key from JSON with 0, false or null as defaults.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.calreren.driverphase2.services.JsonService;

public class GpsRequest {

    @Expose
    public String Direction;

    @Expose
    public String GpsSource;

    @Expose
    public double HorizontalAccuracy;

    @Expose
    public long IdCar;

    @Expose
    public long IdTrip;

    @Expose
    public double Lat;

    @Expose
    public double Lng;

    @Expose
    public boolean RNStatus;

    @Expose
    public double Speed;

    /**
     * Spelled as the key init reads, so renaming it changes the key on both the read and any Gson
     * write.
     */
    @Expose
    public double VericalAccuracy;

    public static GpsRequest init(JsonObject json) {
        GpsRequest req = new GpsRequest();
        req.Direction = JsonService.asString(JsonService.getProperty(json, "Direction"), null);
        req.GpsSource = JsonService.asString(JsonService.getProperty(json, "GpsSource"), null);
        req.HorizontalAccuracy = JsonService.asDouble(JsonService.getProperty(json, "HorizontalAccuracy"), 0);
        req.IdCar = JsonService.asLong(JsonService.getProperty(json, "IdCar"), 0);
        req.IdTrip = JsonService.asLong(JsonService.getProperty(json, "IdTrip"), 0);
        req.Lat = JsonService.asDouble(JsonService.getProperty(json, "Lat"), 0);
        req.Lng = JsonService.asDouble(JsonService.getProperty(json, "Lng"), 0);
        req.RNStatus = JsonService.asBoolean(JsonService.getProperty(json, "RNStatus"), false);
        req.Speed = JsonService.asDouble(JsonService.getProperty(json, "Speed"), 0);
        req.VericalAccuracy = JsonService.asDouble(JsonService.getProperty(json, "VericalAccuracy"), 0);
        return req;
    }

}
