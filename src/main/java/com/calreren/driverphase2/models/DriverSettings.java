/*
 * Seven permission flags for the driver, read from JSON by init and held inside Driver. It is
 * Serializable so it can be passed through Java serialization.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;

import java.io.Serializable;

import static com.calreren.driverphase2.services.JsonService.*;

public class DriverSettings implements Serializable {

    public boolean IsAcceptingRideNowRequestsAllowed;
    public boolean IsClosingTripAllowed;
    public boolean IsEditingRateDataAllowed;
    public boolean IsEditingTripTimesAllowed;
    public boolean IsPaymentProcessingAllowed;
    public boolean IsViewingRateDataAllowed;
    public boolean IsViewingRideNowRateDataAllowed;

    /**
     * Each flag reads as false when its key is missing, so an empty or partial settings object
     * turns the matching options off.
     */
    public static DriverSettings init(JsonObject jo) {
        DriverSettings ds = new DriverSettings();
        ds.IsAcceptingRideNowRequestsAllowed  = asBoolean(getProperty(jo, "IsAcceptingRideNowRequestsAllowed"), false);
        ds.IsClosingTripAllowed               = asBoolean(getProperty(jo, "IsClosingTripAllowed"), false);
        ds.IsEditingRateDataAllowed           = asBoolean(getProperty(jo, "IsEditingRateDataAllowed"), false);
        ds.IsEditingTripTimesAllowed          = asBoolean(getProperty(jo, "IsEditingTripTimesAllowed"), false);
        ds.IsPaymentProcessingAllowed         = asBoolean(getProperty(jo, "IsPaymentProcessingAllowed"), false);
        ds.IsViewingRateDataAllowed           = asBoolean(getProperty(jo, "IsViewingRateDataAllowed"), false);
        ds.IsViewingRideNowRateDataAllowed    = asBoolean(getProperty(jo, "IsViewingRideNowRateDataAllowed"), false);
        return ds;
    }

}
