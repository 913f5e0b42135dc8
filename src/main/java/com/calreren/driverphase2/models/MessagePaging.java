/*
 * Holds the Next and Previous paging strings, each read with null as the default. MessageThread,
 * MessageThreadsResponse and MessagesResponse use this class, and it is Serializable so a
 * MessageThread can be serialized.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

import java.io.Serializable;

public class MessagePaging implements Serializable {
    public String Next;
    public String Previous;

    public static MessagePaging init(JsonObject jsonObject) {
        MessagePaging messagePaging = new MessagePaging();

        messagePaging.Next = JsonService.asString(JsonService.getProperty(jsonObject, "Next"), null);
        messagePaging.Previous = JsonService.asString(JsonService.getProperty(jsonObject, "Previous"), null);

        return messagePaging;
    }
}
