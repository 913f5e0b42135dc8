/*
 * Holds a greeting sign's notes, yes-or-no value, image URI and its ordered text lines, each line
 * built by GreetingSignLines.init from one array element.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GreetingSignObject implements Serializable {

    public String imageUri;
    public String GreetingSignNotes;
    public String GreetingSignYesNo;
    public List<GreetingSignLines> Lines;

    public static GreetingSignObject init(JsonObject json) {
        GreetingSignObject gso = new GreetingSignObject();
        gso.GreetingSignNotes = JsonService.asString(JsonService.getProperty(json, "GreetingSignNotes"), null);
        // Kept as the string received, not converted to a boolean.
        gso.GreetingSignYesNo = JsonService.asString(JsonService.getProperty(json, "GreetingSignYesNo"), null);
        // Created before the array is read, so it is never null and holds lines in array order.
        gso.Lines = new ArrayList<>();
        JsonArray lines = JsonService.asJsonArray(JsonService.getProperty(json, "Lines"));
        if (lines != null) {
            for (JsonElement c : lines) {
                gso.Lines.add(GreetingSignLines.init(JsonService.asJsonObject(c)));
            }
        }
        gso.imageUri = JsonService.asString(JsonService.getProperty(json, "imageUri"), null);
        return gso;
    }

}
