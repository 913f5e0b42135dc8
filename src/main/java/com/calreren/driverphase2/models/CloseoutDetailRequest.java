/*
 * Request payload for closing out a trip: the trip's id, code and two note strings, plus nested
 * charges, miscellaneous data and times. init fills each nested part by passing the matching JSON
 * object to that type's own init. All fields carry @Expose for Gson.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import static com.calreren.driverphase2.services.JsonService.*;

public class CloseoutDetailRequest extends GenericResponse {

    @Expose
    public long IdTrip;

    @Expose
    public String TripCode;

    @Expose
    public String TripDriverNotes;

    @Expose
    public String TripNotes;

    /**
     * The _2 fields are read from keys without the suffix ("TripCharges", "TripMiscellaneous",
     * "TripTimes"), so the field names and JSON keys differ.
     */
    @Expose
    public TripCharges TripCharges_2;

    @Expose
    public TripMiscellaneous TripMiscellaneous_2;

    @Expose
    public TripTimes TripTimes_2;

    public static CloseoutDetailRequest init(JsonObject jo) {
        CloseoutDetailRequest cdr = new CloseoutDetailRequest();
        cdr.IdTrip              = asLong(getProperty(jo, "IdTrip"), 0);
        cdr.TripCode            = asString(getProperty(jo, "TripCode"), null);
        cdr.TripDriverNotes     = asString(getProperty(jo, "TripDriverNotes"), null);
        cdr.TripNotes           = asString(getProperty(jo, "TripNotes"), null);
        // The nested objects are filled in the same order as their fields are declared, each from
        // its own sub-object of the JSON.
        cdr.TripCharges_2       = TripCharges.init(asJsonObject(getProperty(jo, "TripCharges")));
        cdr.TripMiscellaneous_2 = TripMiscellaneous.init(asJsonObject(getProperty(jo, "TripMiscellaneous")));
        cdr.TripTimes_2         = TripTimes.init(asJsonObject(getProperty(jo, "TripTimes")));
        return cdr;
    }

}
