/*
 * Reply wrapper holding one TripMiscellaneous, with no init method of its own.
 */
package com.calreren.driverphase2.models;

public class TripMiscellaneousResponse extends GenericResponse {
    public TripMiscellaneous TripMiscellaneous;
}
