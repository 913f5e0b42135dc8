/*
 * Holds one chat message: ids, sender details, text, a creation timestamp string, and read and
 * fake flags. It is Serializable because MessageThread, which holds a list of messages, is
 * Serializable too.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

import java.io.Serializable;

public class Message implements Serializable {
    public long Id;
    public long ThreadId;
    public String SenderName;
    public String SenderType;
    public String Text;
    public String CreatedAt;
    public boolean IsRead;
    public boolean IsFake;

    public static Message init(JsonObject jsonObject) {
        Message message = new Message();

        // Ids default to 0, strings to null and both flags to false. CreatedAt stays a plain
        // string and is not parsed into a date here.
        message.ThreadId = JsonService.asLong(JsonService.getProperty(jsonObject, "ThreadId"), 0);
        message.Id = JsonService.asLong(JsonService.getProperty(jsonObject, "Id"), 0);
        message.SenderName = JsonService.asString(JsonService.getProperty(jsonObject, "SenderName"),null);
        message.SenderType = JsonService.asString(JsonService.getProperty(jsonObject, "SenderType"),null);
        message.Text = JsonService.asString(JsonService.getProperty(jsonObject, "Text"),null);
        message.CreatedAt = JsonService.asString(JsonService.getProperty(jsonObject, "CreatedAt"),null);
        message.IsRead = JsonService.asBoolean(JsonService.getProperty(jsonObject, "IsRead"), false);
        message.IsFake = JsonService.asBoolean(JsonService.getProperty(jsonObject, "IsFake"), false);

        return message;
    }
}
