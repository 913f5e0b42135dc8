/*
 * Request body naming a trip by id and code together with a status code, each marked @Expose.
 */
package com.calreren.driverphase2.models;

import com.google.gson.annotations.Expose;

public class TripStatusRequest {
    @Expose
    public long IdTrip;

    @Expose
    public String TripCode;

    @Expose
    public String TripStatusCode;
}
