/*
 * Answers two questions about message threads: whether every message has been read, and whether
 * the thread links to a trip. A link needs a positive trip id plus a non-empty trip code and
 * confirmation number.
 */
package com.calreren.driverphase2.utils;

import android.text.TextUtils;

import com.calreren.driverphase2.models.Message;
import com.calreren.driverphase2.models.MessageThread;

public class MessageHelper {
    public static boolean isThreadRead(MessageThread thread) {
        // A null thread, a null message list and an empty list all count as read.
        if (thread == null || thread.Messages == null) {
            return true;
        }

        for (Message message : thread.Messages) {
            if (!message.IsRead) {
                return false;
            }
        }

        return true;
    }

    public static boolean isTripAttached(MessageThread thread) {
        return thread != null && isTripAttached(thread.TripId, thread.TripCode, thread.TripConfNumber);
    }

    public static boolean isTripAttached(long id, String tripCode, String tripConfNumber) {
        return id > 0
                && !TextUtils.isEmpty(tripCode)
                && !TextUtils.isEmpty(tripConfNumber);
    }
}
