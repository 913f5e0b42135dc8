/*
 * Value object for a car, with a numeric id, a code, a title and a type. It can be built by hand
 * through three constructors or from JSON by init, and toString gives the label shown for the car.
 */
package com.calreren.driverphase2.models;

import android.text.TextUtils;

import com.google.gson.JsonObject;

import java.io.Serializable;

import static com.calreren.driverphase2.services.JsonService.*;

@SuppressWarnings("unused")
public class Car implements Serializable {

    /* Constants
     --------------------------------------------------------------------- */

    public static int ID_NONE = 0;

    /* Instance Variables
     --------------------------------------------------------------------- */

    public long IdCar;
    public String CarCode;
    public String CarTitle;
    public String CarType;

    /* Construction
     --------------------------------------------------------------------- */

    public Car() {
    }

    /**
     * Sets only the code. IdCar stays 0, and the title and type stay null.
     */
    public Car (String code) {
        CarCode = code;
    }

    public Car(long id, String code, String title, String type) {
        IdCar = id;
        CarCode = code;
        CarTitle = title;
        CarType = type;
    }

    /**
     * Missing keys yield IdCar 0 and null strings, so the toString fallbacks apply.
     */
    public static Car init(JsonObject jo) {
        Car car = new Car();
        car.IdCar = asLong(getProperty(jo, "IdCar"), 0);
        car.CarCode = asString(getProperty(jo, "CarCode"), null);
        car.CarTitle = asString(getProperty(jo, "CarTitle"), null);
        car.CarType = asString(getProperty(jo, "CarType"), null);

        return car;
    }

    @Override
    public String toString() {
        // Example: code "A1" with type "SUV" gives "A1 (SUV)". Code "A1" with type null or ""
        // gives "A1". Code and type both null give an empty string rather than "null".
        if (CarType != null && !TextUtils.isEmpty(CarType))
            return CarCode + " (" + CarType + ")";
        else if (CarCode != null)
            return CarCode;
        else
            return "";
    }

}
