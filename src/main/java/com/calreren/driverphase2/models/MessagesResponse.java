/*
 * Parses the messages of one trip into a GenericResponse subtype. It reads the trip identifiers,
 * the pickup date and time strings, each Messages element through Message.init, a total count,
 * paging through MessagePaging.init and a read flag. The fields mirror MessageThread without its
 * Id, and none of MessageThread's helper methods are defined here.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

import java.util.ArrayList;
import java.util.List;

public class MessagesResponse extends GenericResponse {
    public long TripId;
    public String TripCode;
    public String TripConfNumber;
    public String TripPuDate;
    public String TripPuTime;
    public List<Message> Messages;
    public long MessagesTotalCount;
    public MessagePaging Paging;
    public boolean IsRead;

    public static MessagesResponse init(JsonObject jsonObject) {
        MessagesResponse messagesResponse = new MessagesResponse();

        messagesResponse.TripId = JsonService.asLong(JsonService.getProperty(jsonObject, "TripId"), 0);
        messagesResponse.TripCode = JsonService.asString(JsonService.getProperty(jsonObject, "TripCode"), null);
        messagesResponse.TripConfNumber = JsonService.asString(JsonService.getProperty(jsonObject, "TripConfNumber"), null);
        messagesResponse.TripPuDate = JsonService.asString(JsonService.getProperty(jsonObject, "TripPuDate"), null);
        messagesResponse.TripPuTime = JsonService.asString(JsonService.getProperty(jsonObject, "TripPuTime"), null);

        // Messages is never null after init; a null from asJsonArray leaves it empty. Elements
        // keep array order, each converted with asJsonObject first.
        messagesResponse.Messages = new ArrayList<>();
        JsonArray jsonMessages = JsonService.asJsonArray(JsonService.getProperty(jsonObject, "Messages"));
        if (jsonMessages != null)
            for (com.google.gson.JsonElement jsonElement : jsonMessages)
                messagesResponse.Messages.add(Message.init(JsonService.asJsonObject(jsonElement)));

        // MessagesTotalCount comes from its own property, so it may differ from Messages.size().
        messagesResponse.MessagesTotalCount = JsonService.asLong(JsonService.getProperty(jsonObject, "MessagesTotalCount"), 0);
        messagesResponse.Paging = MessagePaging.init(JsonService.asJsonObject(JsonService.getProperty(jsonObject, "Paging")));
        messagesResponse.IsRead = JsonService.asBoolean(JsonService.getProperty(jsonObject, "IsRead"), false);

        return messagesResponse;
    }
}
