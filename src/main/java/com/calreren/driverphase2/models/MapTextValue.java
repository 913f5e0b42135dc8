package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

/**
 * Class of Google maps api text - value pair field type for distance, duration
 */

public class MapTextValue {
    public String text;
    public long value;

    /**
     * text is the display form. value is the numeric form, read as a long that falls back to 0.
     */
    public static MapTextValue init(JsonObject jsonObject) {
        MapTextValue mapTextValue = new MapTextValue();

        mapTextValue.text = JsonService.asString(JsonService.getProperty(jsonObject, "text"), null);
        mapTextValue.value = JsonService.asLong(JsonService.getProperty(jsonObject, "value"), 0);

        return mapTextValue;
    }
}
