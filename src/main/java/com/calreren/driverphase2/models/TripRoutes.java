/*
 * Holds one route stop: address parts, latitude and longitude as doubles, a name, a type and four
 * misc strings. It declares no init method, unlike the JSON-parsed trip models.
 */
package com.calreren.driverphase2.models;

public class TripRoutes extends GenericResponse {
    public int IdTripRt;
    public String TripRtAddr1;
    public String TripRtAddr2;
    public String TripRtCity;
    public String TripRtCountry;
    public String TripRtCounty;
    public double TripRtLat;
    public double TripRtLng;
    public String TripRtLocation;
    public String TripRtMisc1;
    public String TripRtMisc2;
    public String TripRtMisc3;
    public String TripRtMisc4;
    public String TripRtName;
    public String TripRtState;
    public String TripRtType;
    public String TripRtZip;
}
