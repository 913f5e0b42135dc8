/*
 * Holds one message thread tied to a trip. init reads the trip details, each Messages element
 * through Message.init, a total count, paging through MessagePaging.init and a read flag. Equality
 * and hashing use only Id, so two threads with the same Id match in sets and lists even when their
 * messages differ.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MessageThread implements Serializable {
    public long Id;
    public long TripId;
    public String TripCode;
    public String TripConfNumber;
    public String TripPuDate;
    public String TripPuTime;
    public List<Message> Messages;
    /**
     * MessagesTotalCount is read from its own property, so nothing ties it to Messages.size().
     */
    public long MessagesTotalCount;
    public MessagePaging Paging;
    public boolean IsRead;

    public static MessageThread init(JsonObject jsonObject) {
        MessageThread messageThread = new MessageThread();

        messageThread.Id = JsonService.asLong(JsonService.getProperty(jsonObject, "Id"), 0);
        messageThread.TripId = JsonService.asLong(JsonService.getProperty(jsonObject, "TripId"), 0);
        messageThread.TripCode = JsonService.asString(JsonService.getProperty(jsonObject, "TripCode"), null);
        messageThread.TripConfNumber = JsonService.asString(JsonService.getProperty(jsonObject, "TripConfNumber"), null);
        messageThread.TripPuDate = JsonService.asString(JsonService.getProperty(jsonObject, "TripPuDate"), null);
        messageThread.TripPuTime = JsonService.asString(JsonService.getProperty(jsonObject, "TripPuTime"), null);

        // Messages is always a list after init, empty when asJsonArray returns null.
        messageThread.Messages = new ArrayList<>();
        JsonArray jsonMessages = JsonService.asJsonArray(JsonService.getProperty(jsonObject, "Messages"));
        if (jsonMessages != null)
            for (com.google.gson.JsonElement jsonElement : jsonMessages)
                messageThread.Messages.add(Message.init(JsonService.asJsonObject(jsonElement)));

        messageThread.MessagesTotalCount = JsonService.asLong(JsonService.getProperty(jsonObject, "MessagesTotalCount"), 0);
        messageThread.Paging = MessagePaging.init(JsonService.asJsonObject(JsonService.getProperty(jsonObject, "Paging")));
        messageThread.IsRead = JsonService.asBoolean(JsonService.getProperty(jsonObject, "IsRead"), false);

        return messageThread;
    }

    /**
     * Returns the element at index 0, or null when the list is null or empty; the list keeps the
     * order of the JSON array.
     */
    public Message getLastMessage() {

        return Messages != null && Messages.size() > 0
                ? Messages.get(0)
                : null;
    }

    /**
     * Sets IsRead on each message but leaves the thread's own IsRead field unchanged.
     */
    public void markAsRead() {
        if (Messages != null)
            for (Message m : Messages)
                m.IsRead = true;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null, so equals(null) returns false.
        if (!(obj instanceof MessageThread))
            return false;

        return Id == ((MessageThread) obj).Id;
    }

    @Override
    public int hashCode() {
        // Adds 159 (53 * 3) to the hash of Id's decimal string, so Id 0 yields 159. Equal Ids give
        // equal hashes, which matches equals.
        return 53 * 3 +
                (Id != 0 ? Long.toString(Id).hashCode() : 0);
    }
}
