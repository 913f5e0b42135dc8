/*
 * Posts with no body parameters and fires logoutSuccess with a null payload; it clears no local
 * state itself.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.network.base.BasePostRequest;

/**
 * Ends the session on the server. Failures go to the default apiFailure.
 */
public class Logout extends BasePostRequest {

    @Override
    public void success(int statusCode, JsonObject jsonObj) {
        NetworkEvents.logoutSuccess.fire(null);
    }

    @Override
    public String path() {
        return "/account/logout";
    }
}
