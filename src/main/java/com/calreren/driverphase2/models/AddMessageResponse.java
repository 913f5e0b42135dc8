/*
 * Result of adding a message. init reads the new message's IdMessage from JSON and falls back to 0
 * when the key is absent.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;

import static com.calreren.driverphase2.services.JsonService.*;

public class AddMessageResponse extends GenericResponse {

    public int IdMessage;

    public static AddMessageResponse init(JsonObject jo) {
        AddMessageResponse response = new AddMessageResponse();
        response.IdMessage = asInt(getProperty(jo, "IdMessage"), 0);
        return response;
    }

}
