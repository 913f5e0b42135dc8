/*
 * Carries one push notification's fields, parsed either from a data Map or from an Android Bundle
 * of extras. Both constructors read the same thirteen keys and set a field only when its string is
 * non-empty, so absent keys leave numeric fields at 0 and text fields at null. Numeric keys go
 * through Long.parseLong, which throws NumberFormatException on a value such as "12a" and ends
 * construction. The string constants name type values; the constructors do not read them.
 */
package com.calreren.driverphase2.models;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Map;

public class GCMMessage implements Serializable {

    public static final String MESSAGE = "Message";
    public static final String INQUIRY_NOTIFY = "InquiryNotify";
    public static final String DRIVER_ASSIGN = "DriverAssign";
    public static final String DRIVER_UNASSIGN = "DriverUnassign";
    public static final String ASK_STATUS = "AskStatus";
    public static final String CLOSEOUT_REMIND = "CloseOutRemind";
    public static final String SETTLE_REMIND = "SettleRemind";
    public static final String TRIP_CHANGE = "TripChange";
    public static final String TRIP_CANCEL = "TripCancel";
    public static final String RIDE_NOW = "RideNow";
    public static final String RIDE_NOW_CANCEL = "RideNowCxl";
    public static final String WAIT_TIME_START = "StartWaitTime";
    public static final String WAIT_TIME_STOP = "StopWaitTime";
    public static final String HAS_PICKED_UP = "HasPickedUp";

    public long IdDriver;
    public long IdTrip;
    public String TripCode;

    public long IdMessage;
    public long IdThread;
    public String PnType;
    /**
     * Kept as the raw string received; no date parsing happens here.
     */
    public String ExpirationTime;
    public String TripStatusCode;

    public String bt1Txt;
    public String bt2Txt;
    /**
     * Whole units parsed with Long.parseLong; the unit is not fixed by this class.
     */
    public long TimeToRespond;

    public String message;

    /**
     * Stored as received, with no parsing.
     */
    public String payload;

    /**
     * Leaves every field at its Java default: 0 for numbers and null for strings.
     */
    public GCMMessage() {

    }

    /**
     * Expects a non-null map; a key missing from it yields null from get, which TextUtils.isEmpty
     * treats as empty, so the field is skipped.
     */
    public GCMMessage(Map<String, String> data) {
        // Example: IdDriver "42" sets 42, while "" leaves 0, so a missing key and an empty value
        // give the same result.
        if (! TextUtils.isEmpty(data.get("IdDriver"))) {
            this.IdDriver = Long.parseLong(data.get("IdDriver"));
        }
        if (! TextUtils.isEmpty(data.get("IdTrip"))) {
            this.IdTrip = Long.parseLong(data.get("IdTrip"));
        }
        if (! TextUtils.isEmpty(data.get("IdMessage"))) {
            this.IdMessage = Long.parseLong(data.get("IdMessage"));
        }
        if (! TextUtils.isEmpty(data.get("IdThread"))) {
            this.IdThread = Long.parseLong(data.get("IdThread"));
        }
        if (! TextUtils.isEmpty(data.get("TripCode"))) {
            this.TripCode = data.get("TripCode");
        }
        if (! TextUtils.isEmpty(data.get("PnType"))) {
            this.PnType = data.get("PnType");
        }
        if (! TextUtils.isEmpty(data.get("TripStatusCode"))) {
            this.TripStatusCode = data.get("TripStatusCode");
        }
        if (! TextUtils.isEmpty(data.get("bt1Txt"))) {
            this.bt1Txt = data.get("bt1Txt");
        }
        if (! TextUtils.isEmpty(data.get("bt2Txt"))) {
            this.bt2Txt = data.get("bt2Txt");
        }
        // Parsed like the ids, so "30" becomes 30 while a decimal such as "30.5" throws.
        if (! TextUtils.isEmpty(data.get("TimeToRespond"))) {
            this.TimeToRespond = Long.parseLong(data.get("TimeToRespond"));
        }
        if (! TextUtils.isEmpty(data.get("message"))) {
            this.message = data.get("message");
        }
        if (! TextUtils.isEmpty(data.get("payload"))) {
            this.payload = data.get("payload");
        }
        if (! TextUtils.isEmpty(data.get("ExpirationTime"))) {
            this.ExpirationTime = data.get("ExpirationTime");
        }
    }

    /**
     * Bundle.getString returns null when a key is absent or its value is not a String, so extras
     * stored as numbers rather than text are skipped and leave their fields unset.
     */
    public GCMMessage(Bundle extras) {
        if (! TextUtils.isEmpty(extras.getString("IdDriver"))) {
            this.IdDriver = Long.parseLong(extras.getString("IdDriver"));
        }
        if (! TextUtils.isEmpty(extras.getString("IdTrip"))) {
            this.IdTrip = Long.parseLong(extras.getString("IdTrip"));
        }
        if (! TextUtils.isEmpty(extras.getString("IdMessage"))) {
            this.IdMessage = Long.parseLong(extras.getString("IdMessage"));
        }
        if (! TextUtils.isEmpty(extras.getString("IdThread"))) {
            this.IdThread = Long.parseLong(extras.getString("IdThread"));
        }
        if (! TextUtils.isEmpty(extras.getString("TripCode"))) {
            this.TripCode = extras.getString("TripCode");
        }
        if (! TextUtils.isEmpty(extras.getString("PnType"))) {
            this.PnType = extras.getString("PnType");
        }
        if (! TextUtils.isEmpty(extras.getString("TripStatusCode"))) {
            this.TripStatusCode = extras.getString("TripStatusCode");
        }
        if (! TextUtils.isEmpty(extras.getString("bt1Txt"))) {
            this.bt1Txt = extras.getString("bt1Txt");
        }
        if (! TextUtils.isEmpty(extras.getString("bt2Txt"))) {
            this.bt2Txt = extras.getString("bt2Txt");
        }
        if (! TextUtils.isEmpty(extras.getString("TimeToRespond"))) {
            this.TimeToRespond = Long.parseLong(extras.getString("TimeToRespond"));
        }
        if (! TextUtils.isEmpty(extras.getString("message"))) {
            this.message = extras.getString("message");
        }
        if (! TextUtils.isEmpty(extras.getString("payload"))) {
            this.payload = extras.getString("payload");
        }
        if (! TextUtils.isEmpty(extras.getString("ExpirationTime"))) {
            this.ExpirationTime = extras.getString("ExpirationTime");
        }
    }

}
