/*
 * Reply wrapper holding the list of TripRoutes stops under TripRts.
 */
package com.calreren.driverphase2.models;

import java.util.List;

public class TripRoutesResponse extends GenericResponse {
    public List<TripRoutes> TripRts;
}
