/*
 * Reads two interval settings from a JsonObject, under the keys la_in_trip_interval and
 * la_on_duty_interval.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

public class LocationManagerConfig {

    public double inTripInterval;
    public double onDutyInterval;

    public static LocationManagerConfig init(JsonObject json) {

        LocationManagerConfig config = new LocationManagerConfig();
        // Both reads pass 15.0 as the default value.
        config.inTripInterval = JsonService.asDouble(JsonService.getProperty(json, "la_in_trip_interval"), 15.0);
        config.onDutyInterval = JsonService.asDouble(JsonService.getProperty(json, "la_on_duty_interval"), 15.0);

        return config;
    }
}
