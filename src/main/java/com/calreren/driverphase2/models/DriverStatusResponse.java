/*
 * Holds the list of driver statuses parsed from the "Statuses" JSON array, one DriverStatus.init
 * per element in array order.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static com.calreren.driverphase2.services.JsonService.*;

public class DriverStatusResponse extends GenericResponse {

    public List<DriverStatus> Statuses;

    public static DriverStatusResponse init(JsonObject jo) {
        DriverStatusResponse response = new DriverStatusResponse();
        // Created before parsing, so a missing array leaves an empty list. Because DriverStatus
        // equality uses the id, calls such as contains and indexOf on this list match by StatusId.
        response.Statuses = new ArrayList<>();
        JsonArray statuses = asJsonArray(getProperty(jo, "Statuses"));
        if(null != statuses) {
            for(JsonElement jeStatus : statuses) {
                response.Statuses.add(DriverStatus.init(asJsonObject(jeStatus)));
            }
        }
        return response;
    }

}
