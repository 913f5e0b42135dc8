/*
 * Static helpers that work out the current tracking mode from duty and job state, start the GPS
 * service through an activity, and check the device location settings. The two public checks pick
 * an implementation by API level. From KitKat on they read the single LOCATION_MODE setting.
 * Earlier devices inspect the allowed-providers string and the location manager's enabled
 * providers instead. The setting-based readers return false when the setting cannot be read.
 */
package com.calreren.driverphase2.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.calreren.driverphase2.DriverAnywhere;
import com.calreren.driverphase2.services.DriverService;
import com.calreren.driverphase2.ui.activities.BaseActionBarActivity;

public class LocationHelper {

    /**
     * Off duty always wins: the job flag is checked only while on duty, so a driver in a job but
     * off duty still gets OffDuty.
     */
    public static DriverTrackingMode driverTrackingMode() {
        if (DriverService.getOnDuty()) {
            if (DriverAnywhere.getApp().isInJob()) {
                return DriverTrackingMode.InJob;
            } else {
                return DriverTrackingMode.OnDuty;
            }
        } else {
            return DriverTrackingMode.OffDuty;
        }
    }

    public static void setupLocationService(BaseActionBarActivity activity) {
        activity.startGPSService();
    }

    public static boolean isLocationEnabled(Context context) {
        // KITKAT is API 19, where LOCATION_MODE was introduced; older devices fall back to the
        // provider lists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return isLocationEnabledSettings(context);
        } else {
            return isLocationEnabledLegacy(context);
        }
    }

    /**
     * True when the GPS or network provider appears in the allowed-providers setting, or else in
     * the location manager's list of enabled providers.
     */
    private static boolean isLocationEnabledLegacy(Context context) {
        String locationProviders;
        LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        // && binds tighter than ||, so this reads as (the setting lists GPS or network) or (the
        // manager enables GPS or network); getProviders(true) may be called up to three times.
        return locationProviders != null &&
                (locationProviders.contains(LocationManager.GPS_PROVIDER) ||
                        locationProviders.contains(LocationManager.NETWORK_PROVIDER)) ||
                (manager.getProviders(true) != null &&
                        (manager.getProviders(true).contains(LocationManager.GPS_PROVIDER) ||
                        manager.getProviders(true).contains(LocationManager.NETWORK_PROVIDER)));
    }

    private static boolean isLocationEnabledSettings(Context context) {
        int locationMode = 0;
        try {
            // Any failure to read the setting, such as a missing setting, is reported as location
            // disabled rather than thrown.
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // Any mode other than off counts, so sensors-only, battery-saving and high-accuracy modes
        // all return true.
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    public static boolean isHighAccuracyEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return isHighAccuracySettings(context);
        } else {
            return isHighAccuracyLegacy(context);
        }
    }

    /**
     * Here high accuracy means GPS and network providers are both listed, in the allowed-providers
     * setting or in the manager's list of enabled providers.
     */
    private static boolean isHighAccuracyLegacy(Context context) {
        String locationProviders;
        LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        // With && above ||, either source alone is enough, but within one source both providers
        // must appear; a setting string listing only gps falls through to the manager list.
        return locationProviders != null &&
                locationProviders.contains(LocationManager.GPS_PROVIDER) &&
                locationProviders.contains(LocationManager.NETWORK_PROVIDER) ||
                (manager.getProviders(true) != null &&
                        manager.getProviders(true).contains(LocationManager.GPS_PROVIDER) &&
                        manager.getProviders(true).contains(LocationManager.NETWORK_PROVIDER));
    }

    private static boolean isHighAccuracySettings(Context context) {
        int locationMode = 0;
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // Only high-accuracy mode passes; battery-saving and sensors-only modes return false, as
        // does an unreadable setting.
        return locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
    }
}
