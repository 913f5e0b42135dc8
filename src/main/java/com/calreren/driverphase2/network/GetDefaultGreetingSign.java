/*
 * GET request with no parameters to the greeting-sign route; the GreetingSign object of the reply
 * is parsed and fired.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.GreetingSignObject;
import com.calreren.driverphase2.network.base.BaseGetRequest;
import com.calreren.driverphase2.services.JsonService;

public class GetDefaultGreetingSign extends BaseGetRequest {
    @Override
    public void success(int statusCode, JsonObject jsonObj) {
        // Uses the same route as GetGreetingSign, but sends no trip parameters and fires a
        // different success event.
        NetworkEvents.getDefaultGreetingSignSuccess.fire(GreetingSignObject.init(JsonService.asJsonObject(JsonService.getProperty(jsonObj, "GreetingSign"))));
    }

    @Override
    public String path() {
        return "/trips/greeting_sign";
    }
}
