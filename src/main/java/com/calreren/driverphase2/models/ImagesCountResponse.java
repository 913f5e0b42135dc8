/*
 * Adds a current and a maximum image count to GenericResponse; init parses both from a JsonObject.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

public class ImagesCountResponse extends GenericResponse {
    public int CurrentCount;
    public int MaxCount;

    public static ImagesCountResponse init(JsonObject jsonObject) {
        ImagesCountResponse imagesCountResponse = new ImagesCountResponse();

        // Both counts are read with 0 as the default value, and init sets no inherited
        // GenericResponse field.
        imagesCountResponse.CurrentCount = JsonService.asInt(JsonService.getProperty(jsonObject, "CurrentCount"), 0);
        imagesCountResponse.MaxCount = JsonService.asInt(JsonService.getProperty(jsonObject, "MaxCount"), 0);

        return imagesCountResponse;
    }
}
