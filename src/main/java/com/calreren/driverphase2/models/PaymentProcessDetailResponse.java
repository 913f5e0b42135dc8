/*
 * Parses payment details: the amount to charge and the total as doubles, credit cards built with
 * CreditCard.init, a swipe availability flag, and payment types built with PaymentType.init.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

import java.util.ArrayList;
import java.util.List;

public class PaymentProcessDetailResponse extends GenericResponse {
    public double AmountToCharge;
    public double TotalCharge;
    public List<CreditCard> CreditCards;
    public boolean IsSwipeAvailable;
    public List<PaymentType> PaymentTypes;

    public static PaymentProcessDetailResponse init(JsonObject jsonObject) {
        PaymentProcessDetailResponse paymentProcessDetailResponse = new PaymentProcessDetailResponse();

        // Both amounts are doubles with 0.0 as the default, so a value such as 0.1 is held as a
        // binary approximation.
        paymentProcessDetailResponse.AmountToCharge = JsonService.asDouble(JsonService.getProperty(jsonObject, "AmountToCharge"), 0.0);
        paymentProcessDetailResponse.TotalCharge = JsonService.asDouble(JsonService.getProperty(jsonObject, "TotalCharge"), 0.0);

        // CreditCards is always a list after init, empty when asJsonArray returns null for its
        // property; elements keep array order.
        paymentProcessDetailResponse.CreditCards = new ArrayList<>();
        JsonArray jsonCreditCards = JsonService.asJsonArray(JsonService.getProperty(jsonObject, "CreditCards"));
        if (jsonCreditCards != null)
            for (com.google.gson.JsonElement jsonElement : jsonCreditCards)
                paymentProcessDetailResponse.CreditCards.add(CreditCard.init(JsonService.asJsonObject(jsonElement)));

        paymentProcessDetailResponse.IsSwipeAvailable = JsonService.asBoolean(JsonService.getProperty(jsonObject, "IsSwipeAvailable"), false);

        // PaymentTypes follows the same rule: a new list, left empty when the property yields no
        // array, filled in array order.
        paymentProcessDetailResponse.PaymentTypes = new ArrayList<>();
        JsonArray jsonPaymentTypes = JsonService.asJsonArray(JsonService.getProperty(jsonObject, "PaymentTypes"));
        if (jsonPaymentTypes != null)
            for (com.google.gson.JsonElement jsonElement : jsonPaymentTypes)
                paymentProcessDetailResponse.PaymentTypes.add(PaymentType.init(JsonService.asJsonObject(jsonElement)));

        return paymentProcessDetailResponse;
    }
}
