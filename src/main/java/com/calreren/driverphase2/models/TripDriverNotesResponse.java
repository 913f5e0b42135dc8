/*
 * Reply to a driver-notes call: init reads only the "TripDriverNotes" string, with null passed as
 * its default, into a new instance.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

import static com.calreren.driverphase2.services.JsonService.*;

public class TripDriverNotesResponse extends GenericResponse {
    public String TripDriverNotes;

    public static TripDriverNotesResponse init(JsonObject json) {
        TripDriverNotesResponse obj = new TripDriverNotesResponse();
        obj.TripDriverNotes = asString(JsonService.getProperty(json, "TripDriverNotes"), null);

        return obj;
    }
}
