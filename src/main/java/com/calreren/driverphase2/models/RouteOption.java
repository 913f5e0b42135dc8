/*
 * Describes a named route choice with a type code, running either from the current location to a
 * destination, or from an origin to a destination, optionally through stops. The constructor used
 * decides myLocation, and which of origin and stops stay null.
 */
package com.calreren.driverphase2.models;

import java.util.List;

public class RouteOption {
    public String name;
    public Routing origin;
    public Routing destination;
    public List<Routing> stops;
    public String type;
    public boolean myLocation;

    /**
     * These are predefined codes; type is a free String, and nothing here checks it against them.
     */
    public static String MY_LOC_PU = "MY_LOC_PU";
    public static String MY_LOC_STOP = "MY_LOC_STOP";
    public static String MY_LOC_DO = "MY_LOC_DO";
    public static String PU_DO = "PU_DO";

    //from current location to destination
    public RouteOption(String routeName, Routing destination, String type)
    {
        // origin and stops are left null in this form.
        this.name = routeName;
        this.myLocation = true;
        this.destination = destination;
        this.type = type;
    }

    //from origin to destination
    public RouteOption(String name, Routing origin, Routing destination, boolean isMyLocation, String type){
        this.name = name;
        this.origin = origin;
        this.destination = destination;
        this.myLocation = isMyLocation;
        this.type = type;
    }

    //from origin to destination with stops
    public RouteOption(String name, Routing origin, Routing destination, List<Routing> stops, String type){
        this.name = name;
        this.origin = origin;
        this.destination = destination;
        this.stops = stops;
        // myLocation is forced false here, unlike the two-point constructor, where the caller
        // chooses it.
        myLocation = false;
        this.type = type;
    }
}
