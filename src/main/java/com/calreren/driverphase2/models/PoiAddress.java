/*
 * Extends a place-details address with a name. The inherited fields are filled first by
 * initGooglePlacesDetail, then name is read from the nested "result" object.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

import java.io.Serializable;

public class PoiAddress extends GooglePlacesAddress implements Serializable{
    public String name;
    public static PoiAddress init(JsonObject json) {
        PoiAddress model = new PoiAddress();
        initGooglePlacesDetail(model,json);

        // When resultObject is null, name is left null; otherwise an empty string is the fallback.
        JsonObject resultObject = JsonService.asJsonObject(JsonService.getProperty(json, "result"));
        if (resultObject != null) {
            model.name = JsonService.asString(JsonService.getProperty(resultObject, "name"), "");
        }

        return model;
    }
}
