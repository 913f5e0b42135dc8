/*
 * Converts one leg object of a directions response into typed fields. Distance and duration go
 * through MapTextValue, the start and end points through MapLocation, and the addresses stay
 * strings. Each element of steps goes through MapSteps.init. MapRoute builds its legs list with
 * this method.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for Map legs field from routes
 */

public class MapLegs {

    public MapTextValue distance;
    public MapTextValue duration;
    public String end_address;
    public MapLocation end_location;
    public String start_address;
    public MapLocation start_location;
    public List<MapSteps> steps;

    public static MapLegs init(JsonObject jsonObject) {
        MapLegs mapLegs = new MapLegs();

        mapLegs.distance = MapTextValue.init(JsonService.asJsonObject(JsonService.getProperty(jsonObject, "distance")));
        mapLegs.duration = MapTextValue.init(JsonService.asJsonObject(JsonService.getProperty(jsonObject, "duration")));

        mapLegs.end_address = JsonService.asString(JsonService.getProperty(jsonObject, "end_address"), null);
        mapLegs.end_location = MapLocation.init(JsonService.asJsonObject(JsonService.getProperty(jsonObject, "end_location")));

        mapLegs.start_address = JsonService.asString(JsonService.getProperty(jsonObject, "start_address"), null);
        mapLegs.start_location = MapLocation.init(JsonService.asJsonObject(JsonService.getProperty(jsonObject, "start_location")));

        // steps is always a new list. When asJsonArray returns null for the steps property, the
        // list stays empty rather than null, so callers can iterate it without a null check.
        // Elements are added in array order, each converted with asJsonObject before
        // MapSteps.init.
        mapLegs.steps = new ArrayList<>();
        JsonArray jsonSteps = JsonService.asJsonArray(JsonService.getProperty(jsonObject, "steps"));
        if (jsonSteps != null)
            for (com.google.gson.JsonElement jsonElement : jsonSteps)
                mapLegs.steps.add(MapSteps.init(JsonService.asJsonObject(jsonElement)));

        return mapLegs;
    }
}
