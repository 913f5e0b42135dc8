/*
 * Parses a trip's reservation state and its list of transitions, building each entry with
 * Transition.init.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

import java.util.ArrayList;
import java.util.List;

import static com.calreren.driverphase2.services.JsonService.*;

public class TripStateListResponse extends GenericResponse {
    public String ReservationState;
    public List<Transition> Transitions;

    public static TripStateListResponse init(JsonObject json) {
        TripStateListResponse obj = new TripStateListResponse();

        obj.ReservationState = asString(JsonService.getProperty(json, "ReservationState"), null);

        // Transitions is never null after init: when asJsonArray gives null, the loop is skipped
        // and the freshly created list stays empty.
        obj.Transitions = new ArrayList<>();
        JsonArray transitions = asJsonArray(JsonService.getProperty(json, "Transitions"));
        if (transitions != null) {
            for (JsonElement item : transitions) {
                obj.Transitions.add(Transition.init(asJsonObject(item)));
            }
        }

        return obj;
    }
}
