/*
 * Holds one autocomplete prediction: its text, its place id and its type names, read from JSON by
 * init.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GoogleAutocompleteAddress implements Serializable {

    public String description;
    public String id;
    public List<String> types;

    public GoogleAutocompleteAddress() {
        types = new ArrayList<>();
    }

    public static GoogleAutocompleteAddress init(JsonObject json) {
        GoogleAutocompleteAddress address = new GoogleAutocompleteAddress();
        address.description = JsonService.asString(JsonService.getProperty(json, "description"), "");
        // The place_id key fills id, and both strings pass "" rather than null as default.
        address.id = JsonService.asString(JsonService.getProperty(json, "place_id"), "");
        JsonArray types = JsonService.asJsonArray(JsonService.getProperty(json, "types"));
        if (types != null) {
            for (JsonElement t : types) {
                // Appends to the list made in the constructor, one entry per element, with "" as
                // default so the count matches the array.
                address.types.add(JsonService.asString(t, ""));
            }
        }
        return address;
    }
}
