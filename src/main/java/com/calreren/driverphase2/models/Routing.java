/*
 * Describes one point on a trip route: coordinates plus address, type, notes, time and optional
 * flight details. It can be built directly from an address and coordinates, or from JSON through
 * init, which fills only the text, flag and flight fields.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

import java.io.Serializable;

public class Routing implements Serializable {
    /**
     * Only the constructors set latitude and longitude. init never reads them, so a Routing parsed
     * from JSON has 0.0 for both.
     */
    public double latitude;
    public double longitude;
    public String RouteType;
    public String RouteLocation;
    public String RouteToDisplay;
    public String RouteNotes;
    public String RouteName;
    public String RouteAddress;
    public String RouteAddress2;
    public String RouteCity;
    public String RouteState;
    public String RouteZip;
    public String RouteCountry;
    public boolean IsAddedByDriver;


    public String RouteTimeIn;
    public RouteFlightInfo RouteFlightInfo_2; //route flight info

    /**
     * init uses this empty constructor; every field keeps its default until it is assigned.
     */
    public Routing(){}

    public Routing(double latitude, double longitude){
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * RouteAddress is the only address field this sets; city, state, zip and the rest stay null.
     */
    public Routing(String address, double latitude, double longitude){
        this.RouteAddress = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public static Routing init(JsonObject json){
        Routing model = new Routing();

        model.RouteType = JsonService.asString(JsonService.getProperty(json, "RouteType"), null);
        model.RouteLocation = JsonService.asString(JsonService.getProperty(json, "RouteLocation"), null);
        model.RouteToDisplay = JsonService.asString(JsonService.getProperty(json, "RouteToDisplay"), null);
        model.RouteNotes = JsonService.asString(JsonService.getProperty(json, "RouteNotes"), null);
        model.RouteName = JsonService.asString(JsonService.getProperty(json, "RouteName"), null);
        model.RouteAddress = JsonService.asString(JsonService.getProperty(json, "RouteAddress"), null);
        model.RouteAddress2 = JsonService.asString(JsonService.getProperty(json, "RouteAddress2"), null);
        model.RouteCity = JsonService.asString(JsonService.getProperty(json, "RouteCity"), null);
        model.RouteState = JsonService.asString(JsonService.getProperty(json, "RouteState"), null);
        model.RouteZip = JsonService.asString(JsonService.getProperty(json, "RouteZip"), null);
        model.RouteCountry = JsonService.asString(JsonService.getProperty(json, "RouteCountry"), null);
        model.IsAddedByDriver = JsonService.asBoolean(JsonService.getProperty(json, "IsAddedByDriver"), false);
        model.RouteTimeIn = JsonService.asString(JsonService.getProperty(json, "RouteTimeIn"), null);

        // Flight info is built only when JsonService.exists reports the key, so RouteFlightInfo_2
        // stays null for routes without it. This differs from the nested objects in
        // PaymentProcessRequest, which are always built.
        if(JsonService.exists(JsonService.getProperty(json, "RouteFlightInfo"))) {
            model.RouteFlightInfo_2 = RouteFlightInfo.init(JsonService.asJsonObject(JsonService.getProperty(json, "RouteFlightInfo")));
        }

        return model;
    }
}
