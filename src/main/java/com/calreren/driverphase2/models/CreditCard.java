/*
 * Card details as seven strings plus a numeric id, read from JSON by init. Every field carries
 * @Expose, so all of them are written when Gson is set to honour that annotation. It is
 * Serializable so it can be passed through Java serialization.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

import static com.calreren.driverphase2.services.JsonService.*;

public class CreditCard implements Serializable {

    @Expose
    public long Id;

    @Expose
    public String Cvc;

    @Expose
    public String ExpDate;

    /**
     * LastFourNumber and Number are separate fields, read independently; neither is derived from
     * the other here.
     */
    @Expose
    public String LastFourNumber;

    @Expose
    public String Name;

    @Expose
    public String Number;

    @Expose
    public String Type;

    @Expose
    public String Zip;

    public static CreditCard init(JsonObject jo) {
        CreditCard cc = new CreditCard();
        cc.Id               = asLong(getProperty(jo, "Id"), 0);
        cc.Cvc              = asString(getProperty(jo, "Cvc"), null);
        cc.ExpDate          = asString(getProperty(jo, "ExpDate"), null);
        cc.LastFourNumber   = asString(getProperty(jo, "LastFourNumber"), null);
        cc.Name             = asString(getProperty(jo, "Name"), null);
        cc.Number           = asString(getProperty(jo, "Number"), null);
        cc.Type             = asString(getProperty(jo, "Type"), null);
        cc.Zip              = asString(getProperty(jo, "Zip"), null);

        return cc;
    }

}
