/*
 * Reads a payment result from JSON into the fields added to GenericResponse: a payment id and two
 * flags, with 0 and false passed as fallbacks. Fields inherited from GenericResponse are not
 * filled by this init.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

public class PaymentProcessResponse extends GenericResponse{
    public int IdPayment;
    public boolean IsSignatureRequired;
    public boolean ShowLockScreen;

    public static PaymentProcessResponse init(JsonObject jObject){
        PaymentProcessResponse response = new PaymentProcessResponse();
        response.IdPayment = JsonService.asInt(JsonService.getProperty(jObject, "IdPayment"), 0);
        response.IsSignatureRequired = JsonService.asBoolean(JsonService.getProperty(jObject, "IsSignatureRequired"), false);
        response.ShowLockScreen = JsonService.asBoolean(JsonService.getProperty(jObject, "ShowLockScreen"), false);

        return response;
    }
}
