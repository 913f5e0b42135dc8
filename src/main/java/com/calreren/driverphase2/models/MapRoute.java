package com.calreren.driverphase2.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for Google maps api routes field
 */

public class MapRoute {

    public MapBounds bounds;
    public List<MapLegs> legs;
    public String copyrights;

    public static MapRoute init(JsonObject jsonObject) {
        MapRoute mapRoute = new MapRoute();

        mapRoute.bounds = MapBounds.init(JsonService.asJsonObject(JsonService.getProperty(jsonObject, "bounds")));

        // legs starts as an empty list and stays empty, not null, when asJsonArray returns null
        // for the legs property.
        mapRoute.legs = new ArrayList<>();
        JsonArray jsonLegs = JsonService.asJsonArray(JsonService.getProperty(jsonObject, "legs"));
        if (jsonLegs != null)
            for (JsonElement jsonElement : jsonLegs)
                mapRoute.legs.add(MapLegs.init(JsonService.asJsonObject(jsonElement)));

        mapRoute.copyrights = JsonService.asString(JsonService.getProperty(jsonObject, "copyrights"), null);
        return mapRoute;
    }
}
