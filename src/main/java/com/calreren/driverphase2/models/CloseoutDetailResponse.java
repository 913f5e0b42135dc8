/*
 * Server answer for a trip closeout: whether closeout is required, the trip details, and the same
 * nested charges, miscellaneous data and times that CloseoutDetailRequest sends back.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;

import static com.calreren.driverphase2.services.JsonService.*;

public class CloseoutDetailResponse extends GenericResponse {

    public boolean RequireCloseOut;
    public TripDetails Trip;
    public TripCharges TripCharges_2;
    public TripMiscellaneous TripMiscellaneous_2;
    public TripTimes TripTimes_2;

    public static CloseoutDetailResponse init(JsonObject jo) {
        CloseoutDetailResponse cdr = new CloseoutDetailResponse();
        cdr.RequireCloseOut     = asBoolean(getProperty(jo, "RequireCloseOut"), false);
        // Each nested part comes from its own JSON sub-object through that type's init. A missing
        // RequireCloseOut reads as false.
        cdr.Trip                = TripDetails.init(asJsonObject(getProperty(jo, "Trip")));
        cdr.TripCharges_2       = TripCharges.init(asJsonObject(getProperty(jo, "TripCharges")));
        cdr.TripMiscellaneous_2 = TripMiscellaneous.init(asJsonObject(getProperty(jo, "TripMiscellaneous")));
        cdr.TripTimes_2         = TripTimes.init(asJsonObject(getProperty(jo, "TripTimes")));
        return cdr;
    }

}
