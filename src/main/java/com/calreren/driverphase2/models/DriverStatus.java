/*
 * A driver status: a numeric id and a description read from JSON by init. equals and hashCode are
 * keyed on the id alone.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;

import java.io.Serializable;

import static com.calreren.driverphase2.services.JsonService.*;

public class DriverStatus implements Serializable {

    public long StatusId;
    public String StatusDescription;

    public static DriverStatus init(JsonObject jo) {
        DriverStatus ds = new DriverStatus();
        ds.StatusId = asLong(getProperty(jo, "StatusId"), 0);
        ds.StatusDescription = asString(getProperty(jo, "StatusDescription"), null);
        return ds;
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof DriverStatus)) return false;
        // The instanceof check also rejects null. The getClass check then makes an instance of a
        // subclass unequal even when the ids match.
        if (getClass() != o.getClass()) return false;
        return (this.StatusId == ((DriverStatus) o).StatusId);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR of its upper and lower halves, matching the
        // id-only equals. Example: id 5 gives 5; id 2^32+1 gives 0.
        return (int) (StatusId ^ (StatusId >>> 32));
    }
}
