/*
 * Registers the two notification channels the app uses, and only on Android O or later; on older
 * versions the calls do nothing. The default channel has high importance and is the one
 * FcmMessagingService posts push notifications to. The foreground-service channel has low
 * importance and no vibration. Both channel ids are public constants that notification builders
 * must reference.
 */
package com.calreren.driverphase2.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.calreren.driverphase2.R;

public class NotificationHelper {
    /**
     * Notification builders pass this id, and it must match the channel created in
     * createDefaultChannel.
     */
    public static final String DEFAULT_CHANNEL_ID = "default_channel";

    public static final String FOREGROUND_SERVICE_CHANNEL_ID = "location_channel";

    /**
     * creates the notification channels used by the app
     */
    public static final void createNotificationChannels(Context context) {
        // Re-creating a channel with an existing id does not reset the importance the user has
        // chosen, so this can run more than once.
        createDefaultChannel(context);
        createForegroundServiceChannel(context);
    }

    /**
     * creates the notification channel for the foreground service, without vibration
     */
    private static void createForegroundServiceChannel(Context context) {
        // NotificationChannel exists only from API 26, so older devices skip channel creation
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.foreground_service_channel_name);
            String description = context.getString(R.string.foreground_service_channel_description);
            NotificationChannel channel = new NotificationChannel(FOREGROUND_SERVICE_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(false);
            channel.setDescription(description);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * creates the notification channel for all normal application notifications
     */
    private static void createDefaultChannel(Context context) {
        // IMPORTANCE_HIGH lets push notifications make sound and appear as heads-up alerts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.default_notification_channel_name);
            String description = context.getString(R.string.default_notification_channel_description);
            NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(description);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
