/*
 * Holds an error code and text read from a JSON object, passing 0 and null to JsonService as the
 * defaults for the ErrorCode and ErrorText keys.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

public class GenericError {

    public int ErrorCode;
    public String ErrorText;

    public static GenericError init(JsonObject json) {
        GenericError err = new GenericError();
        err.ErrorCode = JsonService.asInt(JsonService.getProperty(json, "ErrorCode"), 0);
        err.ErrorText = JsonService.asString(JsonService.getProperty(json, "ErrorText"), null);
        return err;
    }

}
