/*
 * Request body for posting a message on a trip, possibly as a reply to an earlier message. The
 * fields marked @Expose are the ones Gson writes when it is set to honour that annotation.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import static com.calreren.driverphase2.services.JsonService.*;

public class AddMessageRequest {

    @Expose
    public int IdParentMessage;

    @Expose
    public int IdTrip;

    @Expose
    public String Message;

    public static AddMessageRequest init(JsonObject jo) {
        AddMessageRequest request = new AddMessageRequest();
        // Missing keys leave IdParentMessage and IdTrip at the 0 passed as fallback, and Message
        // at null.
        request.IdParentMessage = asInt(getProperty(jo, "IdParentMessage"), 0);
        request.IdTrip = asInt(getProperty(jo, "IdTrip"), 0);
        request.Message = asString(getProperty(jo, "Message"), null);
        return request;
    }

}
