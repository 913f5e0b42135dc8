/*
 * GET request for a trip's greeting sign: it sends the trip id and code and fires the parsed
 * GreetingSign object of the reply.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.GreetingSignObject;
import com.calreren.driverphase2.network.base.BaseGetRequest;
import com.calreren.driverphase2.services.JsonService;

import java.util.HashMap;

public class GetGreetingSign extends BaseGetRequest {
    private long tripId;
    private String tripCode;

    public GetGreetingSign(long tripId, String tripCode) {
        this.tripId = tripId;
        this.tripCode = tripCode;
    }

    @Override
    public HashMap<String, Object> urlParams() {
        HashMap<String, Object> params = new HashMap<>();
        // The keys here are idTrip and tripCode in lower camel case, unlike the IdTrip and
        // TripCode keys of the other trip requests.
        params.put("idTrip", Long.toString(tripId));
        params.put("tripCode", tripCode);
        return params;
    }

    @Override
    public void success(int statusCode, JsonObject jsonObj) {
        // Shares its route with GetDefaultGreetingSign; the parameters sent and the event fired
        // tell the two apart.
        NetworkEvents.greetingSignSuccess.fire(GreetingSignObject.init(JsonService.asJsonObject(JsonService.getProperty(jsonObj, "GreetingSign"))));
    }

    @Override
    public String path() {
        return "/trips/greeting_sign";
    }
}
