/*
 * Sends a typed term to the Google Place Autocomplete API and fires the predictions as a list of
 * GoogleAutocompleteAddress. Failures go to the base apiFailure handler.
 */
package com.calreren.driverphase2.network.nonapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.GoogleAutocompleteAddress;
import com.calreren.driverphase2.services.JsonService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Asks Google Place Autocomplete for the addresses matching a typed term.
 */
public class SearchGoogleAddresses extends GoogleRequest {
    private String term;

    public SearchGoogleAddresses(String term) {
        this.term = term;
    }

    @Override
    public HashMap<String, Object> urlParams() {
        HashMap<String, Object> params = new HashMap<>();
        // A null term is left out of the query by the base GET request.
        params.put("input", term);
        params.put("key", key());
        return params;
    }

    @Override
    public void success(int statusCode, JsonObject jsonObj) {
        List<GoogleAutocompleteAddress> list = new ArrayList<>();
        // asJsonArray gives null when predictions is missing or not an array. The empty list is
        // still fired in that case, so listeners always receive a list.
        JsonArray predictions = JsonService.asJsonArray(JsonService.getProperty(jsonObj, "predictions"));
        if (predictions != null) {
            for (JsonElement prediction : predictions) {
                // Each element is converted in the server's order.
                list.add(GoogleAutocompleteAddress.init(JsonService.asJsonObject(prediction)));
            }
        }
        NetworkEvents.googleAddressSuccess.fire(list);
    }

    @Override
    public String path() {
        return "/maps/api/place/autocomplete/json";
    }
}
