/*
 * Holds build switches and default base URLs. The URL constants are only defaults: serviceUrl()
 * and googleApiUrl() read the system property on every call, so a property set at any time applies
 * to later calls.
 */
package com.calreren.driverphase2;

/**
 * Build constants. The service and Google API base URLs can be pointed elsewhere with the system
 * properties da.service.url and da.google.url; serviceUrl() and googleApiUrl() give the values in effect.
 */
public final class Const {
    /**
     * Read in this document to plant Timber's debug tree at start-up and to report EnvType at
     * login.
     */
    public static final boolean DEBUG = true;

    public static final boolean APPSEE = false;

    public static final String APPSEE_KEY = "appsee-key";

    public static final String SERVICE_URL = "https://webservices.fleetco.example/da";

    public static final String GOOGLE_API_URL = "https://maps.googleapis.com";

    public static String serviceUrl() {
        return System.getProperty("da.service.url", SERVICE_URL);
    }

    public static String googleApiUrl() {
        return System.getProperty("da.google.url", GOOGLE_API_URL);
    }
}
