/*
 * Holds the list of cars parsed from the "Cars" JSON array, with each element handed to Car.init
 * in array order.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static com.calreren.driverphase2.services.JsonService.*;

public class CarLoadResponse extends GenericResponse {

    public List<Car> Cars;

    public static CarLoadResponse init(JsonObject jo) {
        CarLoadResponse response = new CarLoadResponse();
        // Created up front, so a response without a "Cars" array gives an empty list instead of
        // null.
        response.Cars = new ArrayList<>();
        JsonArray cars = asJsonArray(getProperty(jo, "Cars"));
        if(null != cars) {
            for(JsonElement jeCar : cars) {
                response.Cars.add(Car.init(asJsonObject(jeCar)));
            }
        }
        return response;
    }

}
