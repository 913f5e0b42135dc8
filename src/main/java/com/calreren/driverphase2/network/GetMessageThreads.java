/*
 * GET request for one page of inbox threads. urlParams() builds the paging query from sinceId,
 * untilId and limit. success() wraps the parsed MessageThreadsResponse together with two of the
 * constructor values, isSilent and untilId. isSilent is never sent to the server.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.MessageThreadsResponse;
import com.calreren.driverphase2.network.base.BaseGetRequest;

import java.util.HashMap;

public class GetMessageThreads extends BaseGetRequest {

    private long sinceId;
    private long untilId;
    private int limit;
    private boolean isSilent;

    public GetMessageThreads(long sinceId, long untilId, int limit, boolean isSilent) {
        this.sinceId = sinceId;
        this.untilId = untilId;
        this.limit = limit;
        this.isSilent = isSilent;
    }

    @Override
    public HashMap<String, Object> urlParams() {
        HashMap<String, Object> params = new HashMap<>();
        // Ids of zero or less are left out of the query, so GetMessageThreads(0, 0, 0, false)
        // sends only limit.
        if (sinceId > 0) {
            params.put("sinceId", Long.toString(sinceId));
        }
        if (untilId > 0) {
            params.put("untilId", Long.toString(untilId));
        }
        // A zero limit is replaced by 10 in the field itself, so later calls also see 10. For
        // example, a limit of 0 sends limit=10, while a negative limit is sent as given.
        if (limit == 0) {
            limit = 10;
        }
        params.put("limit", Integer.toString(limit));
        return params;
    }

    @Override
    public void success(int statusCode, JsonObject jsonObj) {
        // isSilent and untilId are echoed back so listeners know how the request was made and
        // which page the result answers (0 for the first).
        NetworkEvents.getMessageThreadsSuccess.fire(new SuccessResponse(MessageThreadsResponse.init(jsonObj), isSilent, untilId));
    }

    @Override
    public void failure(int errorCode, int statusCode, String message) {
        NetworkEvents.getMessageThreadFailure.fire(message);
    }

    @Override
    public String path() {
        return "/inbox/threads";
    }

    /**
     * Success payload that only this class builds, through its private constructor.
     */
    public static class SuccessResponse {
        public MessageThreadsResponse response;
        public boolean isSilent;
        public long untilId;

        private SuccessResponse(MessageThreadsResponse response, boolean isSilent, long untilId) {
            this.response = response;
            this.isSilent = isSilent;
            this.untilId = untilId;
        }
    }
}
