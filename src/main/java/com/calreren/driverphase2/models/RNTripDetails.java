/*
 * Flattens one trip offer from JSON. Scalar fields are read key by key with 0 or null as
 * fallbacks, and the TripRoutings array is turned into Routing objects through Routing.init. The
 * model is Serializable, so the routing list and each Routing must also serialize.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RNTripDetails implements Serializable{
    public long IdTrip;
    public double Lat;
    public double Lng;
    public double PaxRating;
    public long TimeToRespond;
    public String TripPUDate;
    public String TripPUTime;
    public String TripPassFName;
    public String TripPassLName;
    public String TripPassPhone;
    public List<Routing> TripRoutings;
    public double FareTotal;

    public static RNTripDetails init(JsonObject json){
        RNTripDetails model = new RNTripDetails();

        model.IdTrip = JsonService.asLong(JsonService.getProperty(json, "IdTrip"), 0);
        model.Lat = JsonService.asDouble(JsonService.getProperty(json, "Lat"), 0);
        model.Lng = JsonService.asDouble(JsonService.getProperty(json, "Lng"), 0);
        model.PaxRating = JsonService.asDouble(JsonService.getProperty(json, "PaxRating"), 0);
        model.TimeToRespond = JsonService.asLong(JsonService.getProperty(json, "TimeToRespond"), 0);
        model.TripPUDate = JsonService.asString(JsonService.getProperty(json, "TripPUDate"), null);
        model.TripPUTime = JsonService.asString(JsonService.getProperty(json, "TripPUTime"), null);
        model.TripPassLName = JsonService.asString(JsonService.getProperty(json, "TripPassLName"), null);
        model.TripPassFName = JsonService.asString(JsonService.getProperty(json, "TripPassFName"), null);
        model.TripPassPhone = JsonService.asString(JsonService.getProperty(json, "TripPassPhone"), null);

        // The list is created before the array is checked, so TripRoutings is never null after
        // init. When asJsonArray yields null for "TripRoutings", the list is simply empty.
        model.TripRoutings = new ArrayList<>();
        JsonArray array =  JsonService.asJsonArray(JsonService.getProperty(json, "TripRoutings"));
        if(array != null){
            for(JsonElement element : array){
                // Each element goes through asJsonObject and is appended in turn, so routing order
                // matches the JSON array. For example, a two-entry array puts its first entry at
                // TripRoutings.get(0).
                model.TripRoutings.add(Routing.init(JsonService.asJsonObject(element)));
            }
        }

        model.FareTotal = JsonService.asDouble(JsonService.getProperty(json, "FareTotal"), 0);

        return model;
    }
}
