/*
 * GET request for one page of messages in an inbox thread, with the thread id in the route and
 * sinceId, untilId and limit as query parameters. On success the parsed MessagesResponse is fired
 * together with the sinceId it answers, and on failure the server message is forwarded.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.MessagesResponse;
import com.calreren.driverphase2.network.base.BaseGetRequest;

import java.util.HashMap;

public class GetMessages extends BaseGetRequest {
    private long threadId;
    private long sinceId;
    private long untilId;
    private int limit;

    public GetMessages(long threadId, long sinceId, long untilId, int limit) {
        this.threadId = threadId;
        this.sinceId = sinceId;
        this.untilId = untilId;
        this.limit = limit;
    }

    @Override
    public String path() {
        return "/inbox/threads/" + threadId + "/messages";
    }

    @Override
    public HashMap<String, Object> urlParams() {
        HashMap<String, Object> params = new HashMap<>();
        // Same paging rules as GetMessageThreads: ids of zero or less are omitted, and a zero
        // limit becomes 10 and is stored back into the field. For example, (5, 0, 0, 0) requests
        // /inbox/threads/5/messages with only limit=10.
        if (sinceId > 0) {
            params.put("sinceId", Long.toString(sinceId));
        }
        if (untilId > 0) {
            params.put("untilId", Long.toString(untilId));
        }
        if (limit == 0) {
            limit = 10;
        }
        params.put("limit", Integer.toString(limit));
        return params;
    }

    @Override
    public void success(int statusCode, JsonObject jsonObj) {
        // sinceId is echoed unchanged so listeners can match the reply to the request; untilId and
        // limit are not echoed.
        NetworkEvents.getMessagesSuccess.fire(new SuccessResponse(sinceId, MessagesResponse.init(jsonObj)));
    }

    @Override
    public void failure(int errorCode, int statusCode, String message) {
        NetworkEvents.getMessagesFailure.fire(message);
    }

    public static class SuccessResponse {
        public long sinceId;
        public MessagesResponse response;

        public SuccessResponse(long sinceId, MessagesResponse response) {
            this.sinceId = sinceId;
            this.response = response;
        }
    }
}
