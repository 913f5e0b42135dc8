package com.calreren.driverphase2.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

import java.util.ArrayList;
import java.util.List;

/**
 * Parsed wait-time state for one reservation. Missing string fields become null and missing flags
 * become false.
 */
public class WaitTimeResponse extends GenericResponse {
    public String DateTimeStart;
    public String ElapsedTime;
    public boolean IsPrePickup;
    public boolean OpenWaitTime;
    public String ReservationState;
    public List<WaitTimeItem> WaitTimes;

    public static WaitTimeResponse init(JsonObject obj)
    {
        WaitTimeResponse o = new WaitTimeResponse();
        o.DateTimeStart = JsonService.asString(JsonService.getProperty(obj, "DateTimeStart"), null);
        o.ElapsedTime = JsonService.asString(JsonService.getProperty(obj, "ElapsedTime"), null);
        o.IsPrePickup = JsonService.asBoolean(JsonService.getProperty(obj, "IsPrePickup"), false);
        o.OpenWaitTime = JsonService.asBoolean(JsonService.getProperty(obj, "OpenWaitTime"), false);
        o.ReservationState = JsonService.asString(JsonService.getProperty(obj, "ReservationState"), null);

        // WaitTimes is never null. It stays empty when the "WaitTimes" property is absent or not
        // an array.
        o.WaitTimes = new ArrayList<>();
        JsonArray jsonArray = JsonService.asJsonArray(JsonService.getProperty(obj, "WaitTimes"));
        if (jsonArray != null)
            for (JsonElement element : jsonArray) {
                // Each array element is parsed in order, so list order matches the server order.
                WaitTimeItem item = WaitTimeItem.init(JsonService.asJsonObject(element));
                o.WaitTimes.add(item);
            }

        return o;
    }
}
