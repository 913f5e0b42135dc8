/*
 * Carries a trip id, a trip code and a yes/no answer, built either by the constructor or by init
 * from a JsonObject. The @Expose markers let a Gson instance that requires them include all three
 * fields.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.calreren.driverphase2.services.JsonService;

public class HasPickedUpRequest {
    @Expose
    public int IdTrip;
    @Expose
    public String TripCode;
    @Expose
    public boolean Answer;

    public HasPickedUpRequest() {

    }

    public HasPickedUpRequest(int idTrip, String tripCode, boolean answer) {
        IdTrip = idTrip;
        TripCode = tripCode;
        Answer = answer;
    }

    public static HasPickedUpRequest init(JsonObject jsonObject) {
        HasPickedUpRequest hasPickedUpRequest = new HasPickedUpRequest();

        // Each property goes through JsonService.getProperty and then a typed converter that is
        // passed a default: 0 for IdTrip, null for TripCode and false for Answer.
        hasPickedUpRequest.IdTrip = JsonService.asInt(JsonService.getProperty(jsonObject, "IdTrip"), 0);
        hasPickedUpRequest.TripCode = JsonService.asString(JsonService.getProperty(jsonObject, "TripCode"), null);
        hasPickedUpRequest.Answer = JsonService.asBoolean(JsonService.getProperty(jsonObject, "Answer"), false);

        return hasPickedUpRequest;
    }
}
