/*
 * Adds driver, device and expiration strings to GenericResponse; it has no init method.
 */
package com.calreren.driverphase2.models;

public class TokenCheckResponse extends GenericResponse {
    public String Affiliate;
    public String DeviceToken;
    public String DeviceType;
    public String ExpirationDateUTC;
    public long IdDriver;
}
