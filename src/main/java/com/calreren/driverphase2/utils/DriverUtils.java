/*
 * Null-safe permission and setting checks on a Driver. Each check returns false when the driver or
 * the settings object it reads is null, and otherwise returns the stored flag. The direct-bill
 * payment check reads GlobalSettings_2; the other permission checks read DriverSettings_2.
 */
package com.calreren.driverphase2.utils;

import com.calreren.driverphase2.models.Car;
import com.calreren.driverphase2.models.Driver;

public class DriverUtils {
    public static boolean hasCar(Driver driver) {
        // A car id equal to Car.ID_NONE counts as no car.
        return driver != null && driver.IdCar != Car.ID_NONE;
    }

    public static boolean canTakePayment(Driver driver) {
        if (driver == null || driver.DriverSettings_2 == null) {
            return false;
        }

        return driver.DriverSettings_2.IsPaymentProcessingAllowed;
    }

    public static boolean canTakePaymentDirect(Driver driver) {
        if (driver == null || driver.GlobalSettings_2 == null) {
            return false;
        }

        return driver.GlobalSettings_2.IsPaymentProcessingAllowedForDirectBill;
    }

    public static boolean canCloseout(Driver driver) {
        if (driver == null || driver.DriverSettings_2 == null) {
            return false;
        }

        return driver.DriverSettings_2.IsClosingTripAllowed;
    }

    public static boolean canViewRateData(Driver driver) {
        if (driver == null || driver.DriverSettings_2 == null) {
            return false;
        }

        return driver.DriverSettings_2.IsViewingRateDataAllowed;
    }

    public static boolean canEditRateData(Driver driver) {
        if (driver == null || driver.DriverSettings_2 == null) {
            return false;
        }

        return driver.DriverSettings_2.IsEditingRateDataAllowed;
    }

    public static boolean canEditTripTimes(Driver driver) {
        if (driver == null || driver.DriverSettings_2 == null) {
            return false;
        }

        return driver.DriverSettings_2.IsEditingTripTimesAllowed;
    }

    public static boolean time24hMode(Driver driver) {
        if (driver == null || driver.TimeFormat == null) {
            return false;
        }

        // Only this format string, compared without regard to case, turns on 24-hour mode; any
        // other value means 12-hour.
        return "H:M24".equalsIgnoreCase(driver.TimeFormat);
    }
}
