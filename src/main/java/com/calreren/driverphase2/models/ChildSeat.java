/*
 * Describes child seats as a count plus a type string, read from JSON by init. It is Serializable
 * so it can be passed through Java serialization.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;

import java.io.Serializable;

import static com.calreren.driverphase2.services.JsonService.*;

@SuppressWarnings("unused")
public class ChildSeat implements Serializable {

    /* Instance Variables
     --------------------------------------------------------------------- */

    public int     Count;
    public String  Type;

    /* Construction
     --------------------------------------------------------------------- */

    public static ChildSeat init(JsonObject jo) {
        ChildSeat cs = new ChildSeat();
        // A missing Count reads as 0 and a missing Type as null, so "no seats" and "key absent"
        // look the same.
        cs.Count = asInt(getProperty(jo, "Count"), 0);
        cs.Type = asString(getProperty(jo, "Type"), null);
        return cs;
    }

}
