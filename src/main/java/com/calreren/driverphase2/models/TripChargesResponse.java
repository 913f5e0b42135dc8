/*
 * Adds a package-private TripCharges field to GenericResponse; there is no init method.
 */
package com.calreren.driverphase2.models;

public class TripChargesResponse extends GenericResponse {
    TripCharges TripCharges;
}
