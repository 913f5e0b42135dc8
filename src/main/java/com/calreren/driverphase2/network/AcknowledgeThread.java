/*
 * POST request that marks one inbox thread as acknowledged. The thread id goes into the route
 * rather than a parameter, and on success both the id and the caller's MessageThread are echoed to
 * listeners.
 */
package com.calreren.driverphase2.network;

import android.support.annotation.Nullable;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.MessageThread;
import com.calreren.driverphase2.network.base.BasePostRequest;

public class AcknowledgeThread extends BasePostRequest {
    private long threadId;
    private MessageThread messageThread;

    public AcknowledgeThread(long threadId, MessageThread messageThread) {
        this.threadId = threadId;
        this.messageThread = messageThread;
    }

    @Override
    public String path() {
        // For threadId 7 the route is /inbox/threads/7/acknowledge.
        return "/inbox/threads/" + threadId + "/acknowledge";
    }

    @Override
    public void success(int statusCode, JsonObject jsonObj) {
        NetworkEvents.acknowledgeMessageThreadSuccess.fire(new ResponseSuccess(threadId, messageThread));
    }

    /**
     * Success payload; messageThread may be null, so listeners should key on threadId.
     */
    public static class ResponseSuccess {
        public long threadId;
        @Nullable
        public MessageThread messageThread;

        public ResponseSuccess(long threadId, @Nullable MessageThread messageThread) {
            this.threadId = threadId;
            this.messageThread = messageThread;
        }
    }
}
