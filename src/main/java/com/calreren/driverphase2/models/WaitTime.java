/*
 * Pairs a trip summary with its wait-time reply; the no-argument constructor leaves both fields
 * null for later assignment.
 */
package com.calreren.driverphase2.models;

public class WaitTime {
    public TripSummary tripSummary;
    public WaitTimeResponse waitTimeResponse;


    public WaitTime() {
    }


    public WaitTime(TripSummary tripSummary, WaitTimeResponse waitTimeResponse) {
        this.tripSummary = tripSummary;
        this.waitTimeResponse = waitTimeResponse;
    }
}
