/*
 * Reply wrapper holding one TripTimes, with no init method of its own.
 */
package com.calreren.driverphase2.models;

public class TripTimesResponse extends GenericResponse {
    public TripTimes TripTimes;
}
