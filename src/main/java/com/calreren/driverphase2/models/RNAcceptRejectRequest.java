/*
 * Carries only a trip id, which is set once through the constructor.
 */
package com.calreren.driverphase2.models;

import com.google.gson.annotations.Expose;

public class RNAcceptRejectRequest {
    @Expose
    public long IdTrip;

    public RNAcceptRejectRequest(long IdTrip) {
        this.IdTrip = IdTrip;
    }
}
