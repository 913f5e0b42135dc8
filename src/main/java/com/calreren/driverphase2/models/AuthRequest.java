/*
 * Login request that carries the company alias, the user's credentials, and device, app and OS
 * details. All nine fields carry @Expose, so every one is written when Gson is set to honour that
 * annotation.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import static com.calreren.driverphase2.services.JsonService.*;

public class AuthRequest {

    @Expose
    public String CompanyAlias;

    @Expose
    public String UserName;

    @Expose
    public String Password;

    @Expose
    public String DeviceId;

    @Expose
    public String DeviceType;

    @Expose
    public String AppVersion;

    @Expose
    public String EnvType;

    @Expose
    public String OsVersion;

    @Expose
    public String DeviceName;

    /**
     * Mirrors the serialized fields for the reverse direction. Each key read as null when it is
     * missing, so a partial object yields a request with null gaps and no error.
     */
    public static AuthRequest init(JsonObject jo) {
        AuthRequest ar = new AuthRequest();
        ar.CompanyAlias = asString(getProperty(jo, "CompanyAlias"), null);
        ar.UserName     = asString(getProperty(jo, "UserName"), null);
        ar.Password     = asString(getProperty(jo, "Password"), null);
        ar.DeviceId     = asString(getProperty(jo, "DeviceId"), null);
        ar.DeviceType   = asString(getProperty(jo, "DeviceType"), null);
        ar.AppVersion   = asString(getProperty(jo, "AppVersion"), null);
        ar.EnvType      = asString(getProperty(jo, "EnvType"), null);
        ar.OsVersion    = asString(getProperty(jo, "OsVersion"), null);
        ar.DeviceName   = asString(getProperty(jo, "DeviceName"), null);

        return ar;
    }
}
