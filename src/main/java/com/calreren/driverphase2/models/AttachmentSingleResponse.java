/*
 * Wraps a single attachment in the shared response base type. It fills Attachment_2 by passing the
 * JSON object under the "Attachment" key to Attachment.init.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;

import static com.calreren.driverphase2.services.JsonService.*;

public class AttachmentSingleResponse extends GenericResponse {

    public Attachment Attachment_2;

    public static AttachmentSingleResponse init(JsonObject jo) {
        AttachmentSingleResponse r = new AttachmentSingleResponse();
        r.Attachment_2 = Attachment.init(asJsonObject(getProperty(jo, "Attachment")));
        return r;
    }

}
