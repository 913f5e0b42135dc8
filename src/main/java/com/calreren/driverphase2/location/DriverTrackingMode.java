/*
 * Lists the three driver tracking states, each carrying the fused-location request priority it
 * maps to; OffDuty trades accuracy for battery.
 */
package com.calreren.driverphase2.location;

import com.google.android.gms.location.LocationRequest;

public enum DriverTrackingMode {
    InJob(LocationRequest.PRIORITY_HIGH_ACCURACY),
    OnDuty(LocationRequest.PRIORITY_HIGH_ACCURACY),
    OffDuty(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

    private int priority;

    public int getPriority() {
        return priority;
    }

    DriverTrackingMode(int priority) {
        this.priority = priority;
    }
}
