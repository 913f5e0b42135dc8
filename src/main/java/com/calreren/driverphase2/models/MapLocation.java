/*
 * Reads lat and lng from a JsonObject as doubles with 0.0 as the default. A coordinate that takes
 * the default cannot be told apart from a real 0.0.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

/**
 * General class for location of google maps api
 */

public class MapLocation {
    public double lat;
    public double lng;

    public static MapLocation init(JsonObject jsonObject) {
        MapLocation mapLocation = new MapLocation();

        mapLocation.lat = JsonService.asDouble(JsonService.getProperty(jsonObject, "lat"), 0.0);
        mapLocation.lng = JsonService.asDouble(JsonService.getProperty(jsonObject, "lng"), 0.0);

        return mapLocation;
    }
}
