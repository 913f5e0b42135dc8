/*
 * Driver session profile. It holds the ids, display formats, token, user name and company,
 * ride-now and password flags, unread count, and nested driver and global settings, all built from
 * one JSON object by init. A nested mapping object supplies the default hourly service type. The
 * class extends the shared response base and is Serializable, so the profile can be passed through
 * Java serialization.
 */
package com.calreren.driverphase2.models;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

import static com.calreren.driverphase2.services.JsonService.*;

@SuppressWarnings("unused")
public class Driver extends GenericResponse implements Serializable {

    @Expose
    public long   IdDriver;

    public String Company;
    public String DateFormat;
    public long IdCar;
    public boolean IsAcceptsRideNow;
    public boolean RememberPassword;
    public String TimeFormat;
    public String Token;
    public int UnreadMessageCount;
    public String Username;
    public GlobalSettings GlobalSettings_2;
    public DriverSettings DriverSettings_2;

    public static Driver init(JsonObject jo) {
        Driver d = new Driver();
        d.IdDriver            = asLong(getProperty(jo, "IdDriver"), 0);
        // The string fields fall back to "" rather than null, unlike AuthResponse. After init,
        // getFullName never sees a null Company or Username.
        d.DateFormat          = asString(getProperty(jo, "DateFormat"), "");
        // A missing IdCar reads as -1, which keeps it apart from a real id; AuthResponse uses 0
        // for the same key.
        d.IdCar               = asLong(getProperty(jo, "IdCar"), -1);
        d.IsAcceptsRideNow    = asBoolean(getProperty(jo, "IsAcceptsRideNow"), false);
        d.RememberPassword    = asBoolean(getProperty(jo, "RememberPassword"), false);
        d.TimeFormat          = asString(getProperty(jo, "TimeFormat"), "");
        d.UnreadMessageCount  = asInt(getProperty(jo, "UnreadMessageCount"), 0);
        d.Token               = asString(getProperty(jo, "Token"), "");
        d.Username            = asString(getProperty(jo, "Username"), "");
        d.Company             = asString(getProperty(jo, "Company"), "");
        d.DriverSettings_2    = DriverSettings.init(asJsonObject(getProperty(jo, "DriverSettings")));
        d.GlobalSettings_2    = GlobalSettings.init(asJsonObject(getProperty(jo, "GlobalSettings")));
        // Two keys are passed to getProperty to reach a value inside the
        // "DefaultServiceTypesMapping" object. The write lands in the mapping instance that the
        // field initializer has already created, so there is no null to guard against here.
        d.DefaultServiceTypesMapping.DefaultHourlyServiceType = asString(getProperty(jo, "DefaultServiceTypesMapping", "DefaultHourlyServiceType"), "");
        return d;
    }

    /**
     * Joins the company and the user name with one space, skipping the space when the company part
     * is empty. Example: "North" and "driver7" give "North driver7"; "" and "driver7" give
     * "driver7"; both null give "".
     */
    public String getFullName() {
        StringBuilder builder = new StringBuilder();
        if (Company != null) builder.append(Company);
        if (Username != null) {
            if (!TextUtils.isEmpty(builder.toString())) builder.append(" ");
            builder.append(Username);
        }
        return builder.toString();
    }


    /* Service Types
     --------------------------------------------------------------------- */

    public static class DefaultServiceTypesMapping {
        public String DefaultHourlyServiceType;

        public DefaultServiceTypesMapping() {
            DefaultHourlyServiceType = "";
        }
    }
    /**
     * Created at construction, so the mapping exists before init writes into it and
     * getHourlyServiceType never dereferences null.
     */
    public DefaultServiceTypesMapping DefaultServiceTypesMapping = new DefaultServiceTypesMapping();

    public String getHourlyServiceType() {
        // The simple name resolves to the instance field, not to the nested class of the same
        // name, because a variable in scope takes precedence over a type in Java name resolution.
        return DefaultServiceTypesMapping.DefaultHourlyServiceType;
    }
}
