/*
 * Result of a login: the session token, the date and time format strings, the current car id, two
 * boolean flags and the unread message count. It extends the shared response base and is
 * Serializable so it can be passed through Java serialization.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;

import java.io.Serializable;

import static com.calreren.driverphase2.services.JsonService.*;

public class AuthResponse extends GenericResponse implements Serializable {

    public String DateFormat;
    public long   IdCar;
    public boolean IsAcceptsRideNow;
    public boolean RememberPassword;
    public String TimeFormat;
    public String Token;
    public int UnreadMessageCount;

    public static AuthResponse init(JsonObject jo) {
        AuthResponse ar = new AuthResponse();
        ar.DateFormat         = asString(getProperty(jo, "DateFormat"), null);
        // IdCar falls back to 0 here, whereas Driver.init uses -1 for the same key. Code that
        // handles both types must not assume one sentinel for "no car".
        ar.IdCar              = asLong(getProperty(jo, "IdCar"), 0);
        ar.IsAcceptsRideNow   = asBoolean(getProperty(jo, "IsAcceptsRideNow"), false);
        ar.RememberPassword   = asBoolean(getProperty(jo, "RememberPassword"), false);
        ar.TimeFormat         = asString(getProperty(jo, "TimeFormat"), null);
        ar.Token              = asString(getProperty(jo, "Token"), null);
        ar.UnreadMessageCount = asInt(getProperty(jo, "UnreadMessageCount"), 0);
        return ar;
    }
}
