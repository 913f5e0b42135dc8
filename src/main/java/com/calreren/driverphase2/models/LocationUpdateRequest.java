/*
 * Describes one location report: position, altitude, heading and speed as strings, a numeric
 * source code taken from an Android Location, accuracy, a client time and custom driver fields.
 * @Expose lets a Gson instance that requires it write every field.
 */
package com.calreren.driverphase2.models;

import android.location.Location;

import com.google.gson.annotations.Expose;

public class LocationUpdateRequest {

    @Expose
    public String latitude;
    @Expose
    public String longitude;

    @Expose
    public String altitude;
    @Expose
    public String direction;
    @Expose
    public String speed;

    @Expose
    public int source = 0; // 0 = GPS or fused provider, 1 = network provider, 2 = other provider or zero position
    @Expose
    public Accuracy accuracy;

    @Expose
    public String client_time;

    @Expose
    public CustomFields custom_fields;

    /**
     * "network" gives 1, exact "gps" or "fused" in any case gives 0, and any other provider, null
     * included, gives 2. Exactly 0.0 latitude and longitude then force 2, so a fused fix at (0,0)
     * gives 2. The location must not be null.
     */
    public void setSource(Location location) {
        if ("network".equals(location.getProvider())) {
            source = 1;
        } else if ("gps".equals(location.getProvider())){
            source = 0;
        } else if ("fused".equalsIgnoreCase(location.getProvider())){
            source = 0;
        } else {
            source = 2;
        }
        if (location.getLongitude() == 0.0 && location.getLatitude() == 0.0)
            source = 2;
    }

    /**
     * The vertical value starts as the string "0"; the horizontal value comes from the constructor
     * argument.
     */
    public static class Accuracy {
        @Expose
        public String vertical = "0";
        @Expose
        public String horizontal;

        public Accuracy(String median) {
            horizontal = median;
        }
    }

    public static class CustomFields {
        @Expose
        public String RNStatus;
        @Expose
        public long car_id;

        public CustomFields(String driverStatus, long carId) {
            RNStatus = driverStatus;
            car_id = carId;
        }
    }
}
