/*
 * Groups a trip id and a trip code with a TripTimes value; no parsing logic.
 */
package com.calreren.driverphase2.models;

public class LogTimeSaveRequest {
    public int IdTrip;
    public String TripCode;
    public TripTimes TripTimes;
}
