/*
 * POST request that archives one inbox thread, with the id in the route (/inbox/threads/7/archive
 * for id 7). On success listeners receive the id together with the MessageThread passed in, which
 * is never sent to the server.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.MessageThread;
import com.calreren.driverphase2.network.base.BasePostRequest;

public class ArchiveThread extends BasePostRequest {
    private long threadId;
    private MessageThread messageThread;

    public ArchiveThread(long threadId, MessageThread messageThread) {
        this.threadId = threadId;
        this.messageThread = messageThread;
    }

    @Override
    public String path() {
        return "/inbox/threads/" + threadId + "/archive";
    }

    @Override
    public void success(int statusCode, JsonObject jsonObj) {
        NetworkEvents.archiveMessageThreadSuccess.fire(new SuccessResponse(threadId, messageThread));
    }

    /**
     * Built only here, through the private constructor, so listeners get back the same thread
     * object the caller supplied.
     */
    public static class SuccessResponse {
        public long threadId;
        public MessageThread messageThread;

        private SuccessResponse(long threadId, MessageThread messageThread) {
            this.threadId = threadId;
            this.messageThread = messageThread;
        }
    }
}
