/*
 * Reply carrying one block of terms text: init reads the "Text" key, with null passed as its
 * default, into a new instance.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

import static com.calreren.driverphase2.services.JsonService.*;

public class TripTermsResponse extends GenericResponse {
    public String Text;

    public static TripTermsResponse init(JsonObject json) {
        TripTermsResponse obj = new TripTermsResponse();

        obj.Text = asString(JsonService.getProperty(json, "Text"), null);

        return obj;
    }
}
