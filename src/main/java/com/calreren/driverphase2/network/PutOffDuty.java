/*
 * Posts no parameters. Success fires the new duty state, false, so a handler can tell which way it
 * went. Failure fires the server's message.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.network.base.BasePostRequest;

/**
 * Puts the driver off duty.
 */
public class PutOffDuty extends BasePostRequest {

    @Override
    public void success(int statusCode, JsonObject jsonObj) {
        NetworkEvents.putOffDutySuccess.fire(false);
    }

    @Override
    public void failure(int errorCode, int statusCode, String message) {
        NetworkEvents.putOffDutyFailure.fire(message);
    }

    @Override
    public String path() {
        return "/account/off_duty";
    }
}
