/*
 * Builds a payment request from a JSON object, reading each key into a public field with 0, false
 * or null passed as the fallback value. The nested card data and swiped-card data are handed to
 * CreditCard.init and SwipedCreditCardData.init. The @Expose marks pick which fields Gson writes
 * when it is set to honour them.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.calreren.driverphase2.services.JsonService;

import java.io.Serializable;

public class PaymentProcessRequest implements Serializable {
    @Expose
    public long IdTrip;
    @Expose
    public String TripCode;         //string
    @Expose
    public double AmountToCharge;   //double

    @Expose
    public CreditCard CreditCard_2;

    @Expose
    public boolean IsCcPayment;         //boolean
    @Expose
    public boolean IsCcSwiped;          //boolean
    @Expose
    public SwipedCreditCardData SwipedCreditCardData_2;
    @Expose
    public String PaymentTypeCode;  //string
    @Expose
    public String RefCheckNumber;   //string

    public static PaymentProcessRequest init(JsonObject json){
        PaymentProcessRequest response = new PaymentProcessRequest();

        response.IdTrip = JsonService.asLong(JsonService.getProperty(json, "IdTrip"), 0);
        response.TripCode = JsonService.asString(JsonService.getProperty(json, "TripCode"), null);
        response.AmountToCharge = JsonService.asDouble(JsonService.getProperty(json, "AmountToCharge"), 0);
        // The JSON key is "CreditCard" but the field is CreditCard_2, so renaming either side
        // breaks this mapping. CreditCard.init is called even when the key is absent.
        response.CreditCard_2 = CreditCard.init(JsonService.asJsonObject(JsonService.getProperty(json, "CreditCard")));
        response.IsCcPayment = JsonService.asBoolean(JsonService.getProperty(json, "IsCcPayment"), false);
        response.IsCcSwiped = JsonService.asBoolean(JsonService.getProperty(json, "IsCcSwiped"), false);
        response.PaymentTypeCode = JsonService.asString(JsonService.getProperty(json, "PaymentTypeCode"), null);
        response.RefCheckNumber = JsonService.asString(JsonService.getProperty(json, "RefCheckNumber"), null);
        // The same pattern applies here: the key "SwipedCreditCardData" fills the
        // SwipedCreditCardData_2 field.
        response.SwipedCreditCardData_2 = SwipedCreditCardData.init(JsonService.asJsonObject(JsonService.getProperty(json, "SwipedCreditCardData")));

        return response;
    }
}
