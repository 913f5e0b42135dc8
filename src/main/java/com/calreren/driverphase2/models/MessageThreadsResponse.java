/*
 * Parses a page of message threads: paging links through MessagePaging.init, each Threads element
 * through MessageThread.init, and the overall thread count.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

import java.util.ArrayList;
import java.util.List;

public class MessageThreadsResponse extends GenericResponse {
    public MessagePaging Paging;
    public List<MessageThread> Threads;
    public long ThreadsTotalCount;

    public static MessageThreadsResponse init(JsonObject jsonObject) {
        MessageThreadsResponse messageThreadsResponse = new MessageThreadsResponse();

        messageThreadsResponse.Paging = MessagePaging.init(JsonService.asJsonObject(JsonService.getProperty(jsonObject, "Paging")));

        // Threads is always a list, empty when asJsonArray returns null. ThreadsTotalCount is read
        // separately and is not checked against the list size.
        messageThreadsResponse.Threads = new ArrayList<>();
        JsonArray jsonThreads = JsonService.asJsonArray(JsonService.getProperty(jsonObject, "Threads"));
        if (jsonThreads != null)
            for (com.google.gson.JsonElement jsonElement : jsonThreads)
                messageThreadsResponse.Threads.add(MessageThread.init(JsonService.asJsonObject(jsonElement)));

        messageThreadsResponse.ThreadsTotalCount = JsonService.asLong(JsonService.getProperty(jsonObject, "ThreadsTotalCount"), 0);

        return messageThreadsResponse;
    }
}
