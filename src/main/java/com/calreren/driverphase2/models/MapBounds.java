/*
 * Parses a bounds object into two MapLocation corners, read from its northeast and southwest
 * properties.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

/**
 * Class for Bounds of Google maps api
 */

public class MapBounds {
    /**
     * Both corners are package-private, so only code in this package can read them.
     */
    MapLocation northeast;
    MapLocation southwest;

    public static MapBounds init(JsonObject jsonObject) {
        MapBounds mapBounds = new MapBounds();

        mapBounds.northeast = MapLocation.init(JsonService.asJsonObject(JsonService.getProperty(jsonObject, "northeast")));
        mapBounds.southwest = MapLocation.init(JsonService.asJsonObject(JsonService.getProperty(jsonObject, "southwest")));

        return mapBounds;
    }
}
