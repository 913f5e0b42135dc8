/*
 * Names both the trip and the attachment in the path and posts no body parameters. Success fires
 * the attachment id kept from the constructor, not anything read from the response, so a handler
 * can drop that one item.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.network.base.BasePostRequest;

/**
 * Removes one attachment from a trip. The removed attachment's id is fired on success.
 */
public class RemoveAttachment extends BasePostRequest {
    private long tripId;
    private long attachmentId;

    public RemoveAttachment(long tripId, long attachmentId) {
        this.tripId = tripId;
        this.attachmentId = attachmentId;
    }

    @Override
    public void success(int statusCode, JsonObject jsonObj) {
        NetworkEvents.removeAttachmentSuccess.fire(attachmentId);
    }

    @Override
    public String path() {
        // Trip 7 and attachment 15 give /trips/7/attachments/15/remove.
        return "/trips/" + tripId + "/attachments/" + attachmentId + "/remove";
    }
}
