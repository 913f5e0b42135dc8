package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

/**
 * Class of polyline field from steps of google maps api
 */

public class MapsPolyline {
    public String points;

    /**
     * points holds the encoded polyline string. It stays null when absent, so check it before
     * decoding.
     */
    public static MapsPolyline init(JsonObject jsonObject) {
        MapsPolyline mapsPolyline = new MapsPolyline();

        mapsPolyline.points = JsonService.asString(JsonService.getProperty(jsonObject, "points"), null);

        return mapsPolyline;
    }
}
