/*
 * Builds the full trip record from a JSON object. It first fills every inherited TripSummary field
 * through the two-argument TripSummary.init, then reads the detail-only scalars with defaults of
 * 0, false or null. It then reads three nested sections, each of which stays null when its key is
 * absent.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

import java.io.Serializable;

import static com.calreren.driverphase2.services.JsonService.*;

public class TripDetails extends TripSummary implements Serializable {
    public long IdCar;
    public boolean IsGlTrip;
    public String Ocassion;
    public String PaxNotesAndPreferences;
    public String SpecialRequests;
    public TripCharges TripCharges;
    public TripMiscellaneous TripMiscellaneous;
    public TripTimes TripTimes;

    public static TripDetails init(JsonObject json) {
        TripDetails obj = new TripDetails();

        // The overload that fills an existing instance is used so the result stays a TripDetails;
        // the one-argument factory would build a plain TripSummary.
        TripSummary.init(obj, json);

        obj.IdCar = asLong(JsonService.getProperty(json, "IdCar"), 0);
        obj.IsGlTrip = asBoolean(JsonService.getProperty(json, "IsGlTrip"), false);
        obj.Ocassion = asString(JsonService.getProperty(json, "Ocassion"), null);
        obj.PaxNotesAndPreferences = asString(JsonService.getProperty(json, "PaxNotesAndPreferences"), null);
        obj.SpecialRequests = asString(JsonService.getProperty(json, "SpecialRequests"), null);

        // Each nested section is parsed only when exists reports its key, so a missing section
        // leaves the field null.
        if (exists(JsonService.getProperty(json, "TripCharges"))) {
            obj.TripCharges = com.calreren.driverphase2.models.TripCharges.init(asJsonObject(JsonService.getProperty(json, "TripCharges")));
        }

        if (exists(JsonService.getProperty(json, "TripMiscellaneous"))) {
            obj.TripMiscellaneous = com.calreren.driverphase2.models.TripMiscellaneous.init(asJsonObject(JsonService.getProperty(json, "TripMiscellaneous")));
        }

        if (exists(JsonService.getProperty(json, "TripTimes"))) {
            obj.TripTimes = com.calreren.driverphase2.models.TripTimes.init(asJsonObject(JsonService.getProperty(json, "TripTimes")));
        }

        return obj;
    }
}
