/*
 * Carries three encrypted track strings and a Ksn string, copied unchanged from JSON with null as
 * the fallback; the class itself does no decryption or checks. All four fields are @Expose-marked,
 * and the class is Serializable, as is PaymentProcessRequest, which holds it.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.calreren.driverphase2.services.JsonService;

import java.io.Serializable;

public class SwipedCreditCardData implements Serializable {
    @Expose
    public String EncryptedTrack1;
    @Expose
    public String EncryptedTrack2;
    @Expose
    public String EncryptedTrack3;
    @Expose
    public String Ksn;


    public static SwipedCreditCardData init(JsonObject json){
        SwipedCreditCardData model = new SwipedCreditCardData();
        model.EncryptedTrack1 = JsonService.asString(JsonService.getProperty(json, "EncryptedTrack1"), null);
        model.EncryptedTrack2 = JsonService.asString(JsonService.getProperty(json, "EncryptedTrack2"), null);
        model.EncryptedTrack3 = JsonService.asString(JsonService.getProperty(json, "EncryptedTrack3"), null);
        model.Ksn = JsonService.asString(JsonService.getProperty(json, "Ksn"), null);

        return model;
    }
}
