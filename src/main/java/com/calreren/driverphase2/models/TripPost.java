/*
 * Request body that sends a trip's charges, driver notes, miscellaneous data and times together,
 * each field marked @Expose for Gson.
 */
package com.calreren.driverphase2.models;

import com.google.gson.annotations.Expose;

public class TripPost extends GenericTripRequest {
    @Expose
    public TripCharges TripCharges;

    @Expose
    public String TripDriverNotes;

    @Expose
    public TripMiscellaneous TripMiscellaneous;

    @Expose
    public TripTimes TripTimes;
}
