/*
 * Looks up one place by id through the Google Place Details API and fires the reply parsed as a
 * PoiAddress. Failures go to the base handler, which fires the message on the shared apiFailure
 * event.
 */
package com.calreren.driverphase2.network.nonapi;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.PoiAddress;

import java.util.HashMap;

/**
 * Asks Google Place Details for the address of one place.
 */
public class GetGooglePlaceDetails extends GoogleRequest {
    private String placeId;

    public GetGooglePlaceDetails(String placeId) {
        this.placeId = placeId;
    }

    @Override
    public HashMap<String, Object> urlParams() {
        HashMap<String, Object> params = new HashMap<>();
        // A null placeId is left out of the query by the base GET request.
        params.put("placeid", placeId);
        params.put("key", key());
        return params;
    }

    @Override
    public void success(int statusCode, JsonObject jsonObj) {
        NetworkEvents.googlePlaceDetailsSuccess.fire(PoiAddress.init(jsonObj));
    }

    @Override
    public String path() {
        return "/maps/api/place/details/json";
    }
}
