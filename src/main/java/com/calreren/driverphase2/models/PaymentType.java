/*
 * Pairs a payment code with its name, both read as strings from JSON with null passed as the
 * fallback value.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

import java.io.Serializable;

public class PaymentType implements Serializable {
    public String PaymentCode;
    public String PaymentName;

    public static PaymentType init(JsonObject jsonObject){
        PaymentType model = new PaymentType();
        model.PaymentCode = JsonService.asString(JsonService.getProperty(jsonObject, "PaymentCode"), null);
        model.PaymentName = JsonService.asString(JsonService.getProperty(jsonObject, "PaymentName"), null);
        return model;
    }
}
