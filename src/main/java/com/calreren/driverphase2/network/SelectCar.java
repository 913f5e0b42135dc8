/*
 * Posts the id of the chosen car to /cars/select. The server reply is not read. On success the Car
 * and action given to the constructor are fired back unchanged, so the listener knows which
 * selection succeeded; on failure only the error text is fired.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.Car;
import com.calreren.driverphase2.network.base.BasePostRequest;

import java.util.HashMap;

/**
 * Selects the driver's car (IdCar 0 = no car). The car and the caller's action come back on success.
 */
public class SelectCar extends BasePostRequest {
    private Car car;
    /**
     * Never sent to the server; it only travels back in SuccessResponse.
     */
    private int action;

    public SelectCar(Car car, int action) {
        this.car = car;
        this.action = action;
    }

    @Override
    public HashMap<String, Object> params() {
        HashMap<String, Object> params = new HashMap<>();
        // car must not be null, because its IdCar is read here when the request is sent.
        params.put("IdCar", car.IdCar);
        return params;
    }

    @Override
    public void success(int statusCode, JsonObject jsonObj) {
        NetworkEvents.selectCarSuccess.fire(new SuccessResponse(car, action));
    }

    @Override
    public void failure(int errorCode, int statusCode, String message) {
        NetworkEvents.selectCarFailure.fire(message);
    }

    @Override
    public String path() {
        return "/cars/select";
    }

    public static class SuccessResponse {
        public Car car;
        public int action;

        private SuccessResponse(Car car, int action) {
            this.car = car;
            this.action = action;
        }
    }
}
