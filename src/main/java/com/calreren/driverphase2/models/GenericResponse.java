/*
 * Base reply holding ErrorCode and ErrorText; init reads both keys from JSON with 0 and null as
 * defaults, and FlightStatusResponse extends it.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

public class GenericResponse {

    public int ErrorCode;

    public String ErrorText;

    public static GenericResponse init(JsonObject json) {
        GenericResponse resp = new GenericResponse();
        resp.ErrorCode = JsonService.asInt(JsonService.getProperty(json, "ErrorCode"), 0);
        resp.ErrorText = JsonService.asString(JsonService.getProperty(json, "ErrorText"), null);
        return resp;
    }

}
