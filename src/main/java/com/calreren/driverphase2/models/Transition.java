/*
 * Parses a transition name, its DriverStatus list, a selected status and an isFake flag from JSON.
 * Every DriverStatus is built through DriverStatus.init.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents possible transition from the current driver status.
 */
public class Transition implements Serializable{
    public String Transition;
    public List<DriverStatus> Statuses;
    public DriverStatus selectedStatus;
    public boolean isFake;

    public static Transition init(JsonObject json) {
        Transition model = new Transition();
        model.Transition = JsonService.asString(JsonService.getProperty(json, "Transition"), null);
        // Set before the array lookup, so Statuses is empty rather than null when the key is
        // absent.
        model.Statuses = new ArrayList<>();

        JsonArray array = JsonService.asJsonArray(JsonService.getProperty(json, "Statuses"));
        if (array != null) {
            for (JsonElement element : array) {
                model.Statuses.add(DriverStatus.init(JsonService.asJsonObject(element)));
            }
        }

        // DriverStatus.init runs even when "selectedStatus" is missing, so what this field then
        // holds depends on how that method treats its input.
        model.selectedStatus = DriverStatus.init(JsonService.asJsonObject(JsonService.getProperty(json, "selectedStatus")));
        model.isFake = JsonService.asBoolean(JsonService.getProperty(json, "isFake"), false);

        return model;
    }
}
