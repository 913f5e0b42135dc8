/*
 * Parses one step of a leg. Distance and duration go through MapTextValue, the start and end
 * points through MapLocation, and the polyline through MapsPolyline. Three strings hold the
 * instructions, the maneuver and an extra icon name. MapLegs.init calls this method once per steps
 * element.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

/**
 * Class for steps field from legs of google maps api json
 */

public class MapSteps {
    public MapTextValue distance;
    public MapTextValue duration;
    public MapLocation start_location;
    public MapLocation end_location;
    public String html_instructions;
    public MapsPolyline polyline;
    public String maneuver;
    public String extraIcon;


    public static MapSteps init(JsonObject jsonObject) {
        MapSteps mapSteps = new MapSteps();

        mapSteps.distance = MapTextValue.init(JsonService.asJsonObject(JsonService.getProperty(jsonObject, "distance")));
        mapSteps.duration = MapTextValue.init(JsonService.asJsonObject(JsonService.getProperty(jsonObject, "duration")));
        mapSteps.start_location = MapLocation.init(JsonService.asJsonObject(JsonService.getProperty(jsonObject, "start_location")));
        mapSteps.end_location = MapLocation.init(JsonService.asJsonObject(JsonService.getProperty(jsonObject, "end_location")));
        // html_instructions is kept as the raw string, with any markup left in place.
        mapSteps.html_instructions = JsonService.asString(JsonService.getProperty(jsonObject, "html_instructions"), null);
        mapSteps.maneuver = JsonService.asString(JsonService.getProperty(jsonObject, "maneuver"), null);
        // extraIcon is read under its own key, with null as the default, like maneuver.
        mapSteps.extraIcon = JsonService.asString(JsonService.getProperty(jsonObject, "extraIcon"), null);
        mapSteps.polyline = MapsPolyline.init(JsonService.asJsonObject(JsonService.getProperty(jsonObject, "polyline")));

        return mapSteps;
    }
}
