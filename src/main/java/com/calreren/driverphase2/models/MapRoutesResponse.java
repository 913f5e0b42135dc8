/*
 * Top of the directions parsing chain: init turns the routes array into MapRoute objects, which in
 * turn parse bounds, legs and steps.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for google maps routes api response
 */

public class MapRoutesResponse {
    public List<MapRoute> routes;

    public static MapRoutesResponse init(JsonObject jsonObject) {
        MapRoutesResponse mapRoutesResponse = new MapRoutesResponse();

        // routes is never null after init; a null from asJsonArray leaves it empty.
        mapRoutesResponse.routes = new ArrayList<>();
        JsonArray jsonRoutes = JsonService.asJsonArray(JsonService.getProperty(jsonObject, "routes"));
        if (jsonRoutes != null)
            for (com.google.gson.JsonElement jsonElement : jsonRoutes)
                mapRoutesResponse.routes.add(MapRoute.init(JsonService.asJsonObject(jsonElement)));

        return mapRoutesResponse;
    }
}
