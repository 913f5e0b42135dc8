/*
 * Holds a list of attachments parsed from the "Attachments" JSON array, one Attachment.init call
 * per element.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static com.calreren.driverphase2.services.JsonService.*;

public class AttachmentsResponse extends GenericResponse {

    public List<Attachment> Attachments;

    public static AttachmentsResponse init(JsonObject jo) {
        AttachmentsResponse response = new AttachmentsResponse();
        // The list is created before parsing, so callers get an empty list rather than null when
        // the array is absent.
        response.Attachments = new ArrayList<>();
        JsonArray attachments = asJsonArray(getProperty(jo, "Attachments"));
        if(null != attachments) {
            for (JsonElement jeAttachment : attachments) {
                // Elements are appended in array order, so list positions match the JSON.
                response.Attachments.add(Attachment.init(asJsonObject(jeAttachment)));
            }
        }
        return response;
    }

}
