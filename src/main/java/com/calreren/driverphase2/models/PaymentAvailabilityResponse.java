/*
 * Adds two payment flags, IsAvailable and IsRequired, to GenericResponse.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

public class PaymentAvailabilityResponse extends GenericResponse {
    public boolean IsAvailable;
    public boolean IsRequired;

    public static PaymentAvailabilityResponse init(JsonObject jsonObject) {
        PaymentAvailabilityResponse paymentAvailabilityResponse = new PaymentAvailabilityResponse();

        // Both flags pass false as the default value, and init sets no inherited GenericResponse
        // field.
        paymentAvailabilityResponse.IsAvailable = JsonService.asBoolean(JsonService.getProperty(jsonObject, "IsAvailable"), false);
        paymentAvailabilityResponse.IsRequired = JsonService.asBoolean(JsonService.getProperty(jsonObject, "IsRequired"), false);

        return paymentAvailabilityResponse;
    }
}
