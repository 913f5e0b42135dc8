/*
 * Posts a reply to /inbox/threads/{threadId}/messages/add. The thread id goes only in the path,
 * while the trip, the parent message and the text go in the JSON body. On success the id of the
 * new message is read from an AddMessageResponse and fired as a long; on failure the error text is
 * fired.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.AddMessageResponse;
import com.calreren.driverphase2.network.base.BasePostRequest;

import java.util.HashMap;

/**
 * Adds a message to a thread. The new message's id is fired on success.
 */
public class SendMessage extends BasePostRequest {
    private long threadId;
    private long tripId;
    /**
     * 0 when there is no earlier message to answer, which is what MessageThreadActivity sends for
     * an empty thread.
     */
    private long parentMessageId;
    private String message;

    public SendMessage(long threadId, long tripId, long parentMessageId, String message) {
        this.threadId = threadId;
        this.tripId = tripId;
        this.parentMessageId = parentMessageId;
        this.message = message;
    }

    @Override
    public HashMap<String, Object> params() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("IdParentMessage", parentMessageId);
        params.put("IdTrip", tripId);
        params.put("Message", message);
        return params;
    }

    @Override
    public void success(int statusCode, JsonObject jsonObj) {
        // The cast makes the event carry a long whatever the type of IdMessage.
        NetworkEvents.sendMessageSuccess.fire((long) AddMessageResponse.init(jsonObj).IdMessage);
    }

    @Override
    public void failure(int errorCode, int statusCode, String message) {
        NetworkEvents.sendMessageFailure.fire(message);
    }

    @Override
    public String path() {
        // Example: thread 42 gives /inbox/threads/42/messages/add.
        return "/inbox/threads/" + threadId + "/messages/add";
    }
}
