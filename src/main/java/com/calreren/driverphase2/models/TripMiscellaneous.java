/*
 * Holds a trip's MillesIn, MillesOut and voucher strings. init reads them from JSON, and the
 * @Expose marks let Gson write the same fields when this object is sent inside TripPost.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.calreren.driverphase2.services.JsonService;

import java.io.Serializable;

import static com.calreren.driverphase2.services.JsonService.*;

public class TripMiscellaneous implements Serializable {
    @Expose
    public String MillesIn;

    @Expose
    public String MillesOut;

    @Expose
    public String TripVoucherNumber;

    public static TripMiscellaneous init(JsonObject json) {
        TripMiscellaneous obj = new TripMiscellaneous();

        // All three values are kept as text, so no numeric parsing happens here.
        obj.MillesIn = asString(JsonService.getProperty(json, "MillesIn"), null);
        obj.MillesOut = asString(JsonService.getProperty(json, "MillesOut"), null);
        obj.TripVoucherNumber = asString(JsonService.getProperty(json, "TripVoucherNumber"), null);

        return obj;
    }
}
