/*
 * One timed wait interval: start and stop are stored as the JSON strings, and Duration is read on
 * its own as a long with 0 passed as default rather than computed from the two times.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

import java.io.Serializable;

import static com.calreren.driverphase2.services.JsonService.*;

public class WaitTimeItem implements Serializable {
    public String DateTimeStart;
    public String DateTimeStop;
    public long Duration;

    public static WaitTimeItem init(JsonObject json) {
        WaitTimeItem obj = new WaitTimeItem();

        obj.DateTimeStart = asString(JsonService.getProperty(json, "DateTimeStart"), null);
        obj.DateTimeStop = asString(JsonService.getProperty(json, "DateTimeStop"), null);
        obj.Duration = asLong(JsonService.getProperty(json, "Duration"), 0);

        return obj;
    }
}
