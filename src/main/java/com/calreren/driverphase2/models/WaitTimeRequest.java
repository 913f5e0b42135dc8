/*
 * Request body carrying only the trip id, marked @Expose for Gson.
 */
package com.calreren.driverphase2.models;

import com.google.gson.annotations.Expose;

public class WaitTimeRequest {
    @Expose
    public long IdTrip;
}
