/*
 * Parses the "Transitions" array into Transition objects, each of which in turn parses its own
 * DriverStatus list. One call therefore walks the whole nested structure.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TransitionResponse extends GenericResponse implements Serializable{
    public List<Transition> Transitions;

    public static TransitionResponse init(JsonObject json) {
        TransitionResponse response = new TransitionResponse();
        // Created up front, so Transitions is an empty list rather than null when the array is
        // missing.
        response.Transitions = new ArrayList<>();

        JsonArray array = JsonService.asJsonArray(JsonService.getProperty(json, "Transitions"));
        if (array != null) {
            for (JsonElement element : array) {
                response.Transitions.add(Transition.init(JsonService.asJsonObject(element)));
            }
        }

        return response;
    }
}
