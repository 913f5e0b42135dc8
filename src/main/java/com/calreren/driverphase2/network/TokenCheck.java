/*
 * Sends a GET to the token-check path and signals only whether it succeeded: each outcome fires
 * its event with a null payload, and the response body, status and error text are ignored.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.network.base.BaseGetRequest;

public class TokenCheck extends BaseGetRequest  {

    @Override
    public void success(int statusCode, JsonObject response) {
        NetworkEvents.tokenCheckSuccess.fire(null);
    }

    @Override
    public void failure(int errorCode, int statusCode, String message) {
        NetworkEvents.tokenCheckFailure.fire(null);
    }

    @Override
    public String path() {
        return "/account/token_check";
    }
}
