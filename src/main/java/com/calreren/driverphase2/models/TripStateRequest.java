/*
 * Request body carrying only a status id, set through the constructor and marked @Expose.
 */
package com.calreren.driverphase2.models;

import com.google.gson.annotations.Expose;

public class TripStateRequest {
    @Expose
    public long StatusId;

    public TripStateRequest(long statusId) {
        this.StatusId = statusId;
    }
}
