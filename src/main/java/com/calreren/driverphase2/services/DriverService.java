/*
 * Provides static accessors for driver session data, built on SettingsService's shared-preferences
 * save and load helpers. Objects are stored as JSON, and Strings are stored as they are. Absent
 * values come back as null objects or the given defaults.
 */
package com.calreren.driverphase2.services;

import com.calreren.driverphase2.models.Car;
import com.calreren.driverphase2.models.Driver;
import com.calreren.driverphase2.models.SavedRoutes;

public class DriverService extends SettingsService {
    public static void setDriver(final Driver driver) {
        save("driver", driver);
    }

    /**
     * Returns null when no driver is saved. FcmMessagingService treats null as "not logged in".
     */
    public static Driver getDriver() {
        return load("driver", Driver.class);
    }

    public static void setLastLogin(final long ts) {
        save("lastLogin", ts);
    }

    public static long getLastLogin() {
        return loadLong("lastLogin", 0L);
    }

    public static void setCar(final Car car) {
        // When a driver is saved, its IdCar is updated to match before the car itself is stored. A
        // null car sets IdCar to Car.ID_NONE.
        final Driver driver = getDriver();
        if (driver != null) {
            driver.IdCar = car != null ? car.IdCar : Car.ID_NONE;
            setDriver(driver);
        }
        save("car", car);
    }

    public static Car getCar() {
        return load("car", Car.class);
    }


    public static void setOnDuty(final boolean onDuty) {
        save("onDuty", onDuty);
    }

    public static boolean getOnDuty() {
        return loadBoolean("onDuty", false);
    }

    public static void setGcmRegId(final String gcmRegId) {
        save("gcmRegId", gcmRegId);
    }

    public static String getGcmRegId() {
        // Returns an empty string when no token has been stored.
        return load("gcmRegId");
    }

    public static void setGcmAppVersion(final int gcmAppVersion) {
        save("gcmAppVersion", gcmAppVersion);
    }

    public static int getGcmAppVersion() {
        // Integer.MIN_VALUE marks that no version has been stored yet.
        return loadInt("gcmAppVersion", Integer.MIN_VALUE);
    }

    public static void setSavedRoutes(final SavedRoutes savedRoutes) {
        save("savedRoutes", savedRoutes);
    }

    public static SavedRoutes getSavedRoutes() {
        return load("savedRoutes", SavedRoutes.class);
    }
}
