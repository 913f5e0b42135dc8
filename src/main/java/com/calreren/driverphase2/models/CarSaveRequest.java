/*
 * Request body that carries the id of the car to save; IdCar is its only serialized field.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import static com.calreren.driverphase2.services.JsonService.*;

public class CarSaveRequest {

    @Expose
    public long IdCar;

    public CarSaveRequest() { }
    /**
     * Lets callers build the request straight from a known id without going through JSON.
     */
    public CarSaveRequest(long idCar) { this.IdCar = idCar; }

    public static CarSaveRequest init(JsonObject jo) {
        CarSaveRequest cr = new CarSaveRequest();
        cr.IdCar = asLong(getProperty(jo, "IdCar"), 0);
        return cr;
    }

}
