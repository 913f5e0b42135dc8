/*
 * Posts no parameters. Success fires the new duty state, true, mirroring PutOffDuty. Failure fires
 * the server's message.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.network.base.BasePostRequest;

/**
 * Puts the driver on duty.
 */
public class PutOnDuty extends BasePostRequest {

    @Override
    public void success(int statusCode, JsonObject jsonObj) {
        NetworkEvents.putOnDutySuccess.fire(true);
    }

    @Override
    public void failure(int errorCode, int statusCode, String message) {
        NetworkEvents.putOnDutyFailure.fire(message);
    }

    @Override
    public String path() {
        return "/account/on_duty";
    }
}
