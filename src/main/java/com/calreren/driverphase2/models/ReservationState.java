/*
 * Pairs a reservation state string with the list of DriverStatus entries parsed from the
 * "Statuses" array, each one built through DriverStatus.init.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

import java.util.ArrayList;
import java.util.List;

public class ReservationState{
    public String ReservationState;
    public List<DriverStatus> Statuses;

    public static ReservationState init(JsonObject json) {
        ReservationState model = new ReservationState();
        model.ReservationState = JsonService.asString(JsonService.getProperty(json, "ReservationState"), null);

        //statuses
        model.Statuses = new ArrayList<>();
        // Statuses was created just above, so it ends as an empty list rather than null when
        // asJsonArray yields null. Callers can therefore iterate it without a null check.
        JsonArray array = JsonService.asJsonArray(JsonService.getProperty(json, "Statuses"));
        if (array != null) {
            for (JsonElement element : array) {
                model.Statuses.add(DriverStatus.init(JsonService.asJsonObject(element)));
            }
        }

        return model;
    }
}
