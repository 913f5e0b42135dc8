/*
 * Request body carrying a trip's id, code and driver note text, each marked @Expose for Gson.
 */
package com.calreren.driverphase2.models;

import com.google.gson.annotations.Expose;

public class TripDriverNotesRequest {
    @Expose
    public long IdTrip;

    @Expose
    public String TripCode;

    @Expose
    public String TripDriverNotes;
}
