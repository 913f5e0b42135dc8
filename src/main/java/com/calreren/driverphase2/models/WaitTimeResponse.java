/*
 * Builds a wait-time model from a JSON object: the scalar fields are read one by one, each with a
 * fallback, and then every entry of the WaitTimes array becomes a WaitTimeItem, kept in array
 * order.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

import java.util.ArrayList;
import java.util.List;

public class WaitTimeResponse extends GenericResponse {
    public String DateTimeStart;
    public String ElapsedTime;
    public boolean IsPrePickup;
    public boolean OpenWaitTime;
    public String ReservationState;
    public List<WaitTimeItem> WaitTimes;

    /**
     * The second argument of each JsonService call is the fallback for that field: null for the
     * strings and false for the two flags.
     */
    public static WaitTimeResponse init(JsonObject json)
    {
        WaitTimeResponse response = new WaitTimeResponse();
        response.DateTimeStart = JsonService.asString(JsonService.getProperty(json, "DateTimeStart"), null);
        response.ElapsedTime = JsonService.asString(JsonService.getProperty(json, "ElapsedTime"), null);
        response.IsPrePickup = JsonService.asBoolean(JsonService.getProperty(json, "IsPrePickup"), false);
        response.OpenWaitTime = JsonService.asBoolean(JsonService.getProperty(json, "OpenWaitTime"), false);
        response.ReservationState = JsonService.asString(JsonService.getProperty(json, "ReservationState"), null);

        // The list is created before the array is read, so WaitTimes is never null; a reply
        // without a WaitTimes array gives an empty list.
        response.WaitTimes = new ArrayList<>();
        JsonArray jsonArray = JsonService.asJsonArray(JsonService.getProperty(json, "WaitTimes"));
        if (jsonArray != null)
            for (JsonElement element : jsonArray) {
                WaitTimeItem item = WaitTimeItem.init(JsonService.asJsonObject(element));
                response.WaitTimes.add(item);
            }

        return response;
    }
}
