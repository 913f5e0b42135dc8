/*
 * GET request for a trip's attachments, with the trip id in the route. The Attachments array of
 * the reply is parsed element by element into an ordered list, and on failure the server message
 * is forwarded.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.Attachment;
import com.calreren.driverphase2.network.base.BaseGetRequest;
import com.calreren.driverphase2.services.JsonService;

import java.util.ArrayList;

public class GetAttachments extends BaseGetRequest {
    private long tripId;

    public GetAttachments(long tripId) {
        this.tripId = tripId;
    }

    @Override
    public String path() {
        return "/trips/" + tripId + "/attachments/get";
    }

    @Override
    public void success(int statusCode, JsonObject obj) {
        // A reply without an Attachments array still fires the success event, with an empty list,
        // so listeners never receive null.
        ArrayList<Attachment> list = new ArrayList<>();
        JsonArray array = JsonService.asJsonArray(JsonService.getProperty(obj, "Attachments"));
        if (array != null) {
            for (JsonElement attachment : array) {
                list.add(Attachment.init(JsonService.asJsonObject(attachment)));
            }
        }
        NetworkEvents.getAttachmentsSuccess.fire(list);
    }

    @Override
    public void failure(int errorCode, int statusCode, String message) {
        NetworkEvents.getAttachmentFailure.fire(message);
    }
}
