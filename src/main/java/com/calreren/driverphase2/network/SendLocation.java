/*
 * Reports one GPS fix to /gps/update. The car id, ride-now flag and trip id are captured when the
 * object is built, from the current driver and the app's active jobs. The fix itself is read only
 * when params() runs on the request thread. On success the sent Location is fired back and the
 * reply is turned into a LocationManagerConfig for the location settings listeners; failures go to
 * the base handler.
 */
package com.calreren.driverphase2.network;

import android.location.Location;
import android.os.Build;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.DriverAnywhere;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.Driver;
import com.calreren.driverphase2.models.LocationManagerConfig;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.network.base.BasePostRequest;
import com.calreren.driverphase2.services.DriverService;

import java.util.HashMap;

/**
 * Sends one location fix with the driver's car, current job and ride-now flag. The reply carries
 * the location intervals, which are fired as a LocationManagerConfig.
 */
public class SendLocation extends BasePostRequest {
    private Location location;
    /**
     * Stays 0, with rideNow false, when no driver is loaded; tripId stays 0 when the app is not in
     * a job.
     */
    private long carId;
    private long tripId;
    private boolean rideNow;

    public SendLocation(Location location) {
        this.location = location;
        Driver driver = DriverService.getDriver();
        if (driver != null) {
            carId = driver.IdCar;
            rideNow = driver.IsAcceptsRideNow;
        }
        // The trip of the current job, if there is one.
        if (DriverAnywhere.getApp().isInJob()) {
            // Takes the first job in iteration order, so with several active jobs only that job's
            // trip is sent.
            for (TripSummary trip : DriverAnywhere.getApp().activeJobs) {
                tripId = trip.IdTrip;
                break;
            }
        }
    }

    @Override
    public HashMap<String, Object> params() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("Lat", location.getLatitude());
        params.put("Lng", location.getLongitude());
        // Speed and the accuracies are widened from float to double so they serialize as JSON
        // numbers, while the bearing goes as text, e.g. 90.5 gives "90.5".
        params.put("Speed", (double) location.getSpeed());
        params.put("Direction", Float.toString(location.getBearing()));
        params.put("HorizontalAccuracy", (double) location.getAccuracy());
        // Vertical accuracy is read only on API 26 (Android O) or later and only when the fix has
        // one; otherwise 0.0 is sent.
        params.put("VericalAccuracy", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()
                ? (double) location.getVerticalAccuracyMeters() : 0.0);
        params.put("GpsSource", location.getProvider());
        params.put("IdCar", carId);
        params.put("IdTrip", tripId);
        params.put("RNStatus", rideNow);
        return params;
    }

    @Override
    public void success(int statusCode, JsonObject jsonObj) {
        NetworkEvents.sendLocationSuccess.fire(location);
        NetworkEvents.locationManagerConfigUpdate.fire(LocationManagerConfig.init(jsonObj));
    }

    @Override
    public String path() {
        return "/gps/update";
    }
}
