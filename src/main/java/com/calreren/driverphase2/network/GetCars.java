/*
 * GET request for the list of cars, sent with authentication. action and canSetEmpty are never
 * sent; they ride along with the request and come back with the parsed Car list in the success
 * payload, so the listener learns which action and option the request was made with.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.Car;
import com.calreren.driverphase2.network.base.BaseGetRequest;
import com.calreren.driverphase2.services.JsonService;

import java.util.ArrayList;

public class GetCars extends BaseGetRequest {
    private int action;
    private boolean canSetEmpty;

    public GetCars(int action, boolean canSetEmpty) {
        this.action = action;
        this.canSetEmpty = canSetEmpty;
    }

    @Override
    public void success(int statusCode, JsonObject jsonObj) {
        // The list is empty, not null, when the reply has no Cars array; elements keep their array
        // order.
        ArrayList<Car> list = new ArrayList<>();
        JsonArray carArray = JsonService.asJsonArray(JsonService.getProperty(jsonObj, "Cars"));
        if (carArray != null) {
            for (JsonElement carElement: carArray) {
                Car car = Car.init(JsonService.asJsonObject(carElement));
                list.add(car);
            }
        }
        NetworkEvents.getCarsSuccess.fire(new SuccessResponse(action, canSetEmpty, list));
    }

    @Override
    public void failure(int errorCode, int statusCode, String message) {
        NetworkEvents.getCarsFailure.fire(message);
    }

    @Override
    public boolean includeAuth() {
        return true;
    }

    @Override
    public String path() {
        return "/cars";
    }

    /**
     * Success payload built only by this class; cars is the list built in success().
     */
    public static class SuccessResponse {
        public int action;
        public ArrayList<Car> cars;
        public boolean canSetEmpty;
        private SuccessResponse(int action, boolean canSetEmpty, ArrayList<Car> list) {
            this.action = action;
            this.canSetEmpty = canSetEmpty;
            this.cars = list;
        }
    }
}
