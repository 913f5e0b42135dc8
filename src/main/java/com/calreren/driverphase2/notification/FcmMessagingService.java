/*
 * Receives Firebase push tokens and data messages for the driver app. A new token is stored
 * through DriverService and the saved access token is cleared. Each message is parsed into a
 * GCMMessage and dropped if no driver is saved or if it is a wait-time message that does not
 * apply. A "RideNowCxl" message is dispatched 12 seconds late; every other message that passes is
 * dispatched at once. Dispatch sends a local broadcast when the app is in the foreground, and
 * otherwise builds a system notification. The state this shares lives on the DriverAnywhere app
 * object: appInForeground, currUpdateJob, isInJob() and shouldReloadJobs.
 */
package com.calreren.driverphase2.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calreren.driverphase2.AcknowledgeReceiver;
import com.calreren.driverphase2.DriverAnywhere;
import com.calreren.driverphase2.NotificationReceiver;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.models.GCMMessage;
import com.calreren.driverphase2.services.DriverService;
import com.calreren.driverphase2.ui.activities.NotificationActivity;

import java.util.Map;

import timber.log.Timber;

/**
 * incoming tokens are persisted in the driver settings service
 *
 * incoming messages are forwarded to a local receiver if the app
 * is in the foreground, otherwise they are shown as notifications
 */

public class FcmMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Timber.d("onNewToken: %s", token);

        // A null token leaves both stored values unchanged.
        if (token != null) {
            // store the new token and reset the access token
            DriverService.setGcmRegId(token);
            DriverService.setAccessToken("");
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Timber.d("Push notification received: %s", message.getData());

        // With no data map there is nothing to parse into a GCMMessage, so the message is only
        // logged.
        final Map<String, String> data = message.getData();
        if (data == null) {
            Timber.e("Push notification malformed data.");
            return;
        }

        // ignore messages if the driver is not logged in
        if (DriverService.getDriver() == null) {
            return;
        }

        // parse data
        final GCMMessage gcmMessage = new GCMMessage(data);

        // start wait time messages are always ignored; stop wait time only while in a job
        if ("StartWaitTime".equalsIgnoreCase(gcmMessage.PnType)) {
            return;
        }
        else if ("StopWaitTime".equalsIgnoreCase(gcmMessage.PnType)) {
            // A "StopWaitTime" message gets past this point only while a job is active, and the
            // trip check below applies next.
            if (!DriverAnywhere.getApp().isInJob()) {
                return;
            }
        }

        // ignore stop wait time messages for another trip than the current job (if there is one)
        if ("StopWaitTime".equalsIgnoreCase(gcmMessage.PnType)) {
            // A currUpdateJob of 0 means no current trip is known, so any trip id passes.
            if (DriverAnywhere.getApp().currUpdateJob != 0 && gcmMessage.IdTrip != DriverAnywhere.getApp().currUpdateJob) {
                return;
            }
        }

        // cancelled ride now: send delayed notification
        if ("RideNowCxl".equalsIgnoreCase(gcmMessage.PnType)) {
            // The handler runs on the main looper, so the delayed dispatch runs on the main thread
            // after 1000 * 12L = 12000 ms. appInForeground is read when that dispatch runs, not
            // when the message arrived.
            final Handler handler = new Handler(getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    dispatchMessage(gcmMessage);
                }
            }, 1000 * 12L);
        }
        else {
            dispatchMessage(gcmMessage);
        }
    }

    /**
     * send the GCM data to the local receiver (app in foreground)
     * or show a notification (app in background)
     */
    private void dispatchMessage(final GCMMessage gcmMessage) {
        // The same GCMMessage goes either to in-app receivers or to a notification, never to both.
        if (DriverAnywhere.getApp().appInForeground) {
            // Receivers registered with LocalBroadcastManager for this action read the message
            // from the "gcm" extra. putSerializable requires GCMMessage to be Serializable.
            final Intent intent = new Intent("com.calreren.driverphase2.GcmReceivedIntent");
            final Bundle bundle = new Bundle();
            bundle.putSerializable("gcm", gcmMessage);
            intent.putExtras(bundle);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        else {
            // post the notification
            showNotification(gcmMessage.message, gcmMessage);
        }
    }

    /**
     * handles showing all different notifications
     * texts are taken from the strings xml
     */
    private void showNotification(String message, GCMMessage gcmData) {
        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationManager.notify replaces a shown notification that has the same id. Message
        // notifications therefore replace each other under id 1, and every other type shares id 2.
        int id = 2;
        if ("Message".equalsIgnoreCase(gcmData.PnType))
            id = 1; // id 1 is used only for Message notifications

        // These are the defaults. Each branch below overrides them, and custom bt1Txt and bt2Txt
        // from the message take precedence where a branch checks them.
        String title = getString(R.string.app_name);
        String bt1 = getString(R.string.view);
        String bt2 = getString(R.string.dismiss);

        // A type's first matching branch wins. For example, a "DriverAssign" message with IdTrip 0
        // matches no other type name, so it falls to the final else and gets view/dismiss buttons.
        if ("DriverAssign".equalsIgnoreCase(gcmData.PnType) && gcmData.IdTrip != 0L && !TextUtils.isEmpty(gcmData.TripCode)) {
            title = getString(R.string.new_job);
            bt1 = !TextUtils.isEmpty(gcmData.bt1Txt) ? gcmData.bt1Txt : getString(R.string.view_job);
            bt2 = !TextUtils.isEmpty(gcmData.bt2Txt) ? gcmData.bt2Txt : getString(R.string.view_later);
            // Each trip-changing type sets shouldReloadJobs so the app knows its job list is
            // stale.
            DriverAnywhere.getApp().shouldReloadJobs = true;
        }
        else if ("DriverUnassign".equalsIgnoreCase(gcmData.PnType)) {
            title = getString(R.string.trip_updated);
            bt2 = getString(R.string.dismiss);
            // A null bt1 skips the view action below, leaving only the dismiss button.
            bt1 = null;
            DriverAnywhere.getApp().shouldReloadJobs = true;
        }
        else if ("TripChange".equalsIgnoreCase(gcmData.PnType) && gcmData.IdTrip != 0L && !TextUtils.isEmpty(gcmData.TripCode)) {
            title = getString(R.string.trip_updated);
            DriverAnywhere.getApp().shouldReloadJobs = true;
        }
        else if ("TripCancel".equalsIgnoreCase(gcmData.PnType)) {
            title = getString(R.string.trip_updated);
            bt2 = getString(R.string.dismiss);
            bt1 = null;
            DriverAnywhere.getApp().shouldReloadJobs = true;
        }
        else if ("AskStatus".equalsIgnoreCase(gcmData.PnType) && gcmData.IdTrip != 0L && !TextUtils.isEmpty(gcmData.TripCode) && !TextUtils.isEmpty(gcmData.TripStatusCode)) {
            title = getString(R.string.trip_updated);
        }
        else if ("Message".equalsIgnoreCase(gcmData.PnType)) {
            title = getString(R.string.new_message);
            bt1 = !TextUtils.isEmpty(gcmData.bt1Txt) ? gcmData.bt1Txt : getString(R.string.view_message);
            bt2 = !TextUtils.isEmpty(gcmData.bt2Txt) ? gcmData.bt2Txt : getString(R.string.view_later);
        }
        else if ("SettleRemind".equalsIgnoreCase(gcmData.PnType)) {
            // TimeToRespond is written into gcmData before getContentIntent receives it, so the
            // default reaches NotificationActivity.
            bt1 = !TextUtils.isEmpty(gcmData.bt1Txt) ? gcmData.bt1Txt : getString(R.string.settle_now);
            bt2 = !TextUtils.isEmpty(gcmData.bt2Txt) ? gcmData.bt2Txt : getString(R.string.settle_later);
            // display for 60 seconds if absent
            if (gcmData.TimeToRespond == 0)
                gcmData.TimeToRespond = 60;
        }
        else if ("StartWaitTime".equalsIgnoreCase(gcmData.PnType) ||
                 "StopWaitTime".equalsIgnoreCase(gcmData.PnType)) {
            // Yes/no answers default here, with a 60-second response time when none was sent.
            bt1 = !TextUtils.isEmpty(gcmData.bt1Txt) ? gcmData.bt1Txt : getString(R.string.yes);
            bt2 = !TextUtils.isEmpty(gcmData.bt2Txt) ? gcmData.bt2Txt : getString(R.string.no);
            // display for 60 seconds if absent
            if (gcmData.TimeToRespond == 0)
                gcmData.TimeToRespond = 60;
        }
        else if ("AskStatus".equalsIgnoreCase(gcmData.PnType)) {
            bt1 = !TextUtils.isEmpty(gcmData.bt1Txt) ? gcmData.bt1Txt : getString(R.string.yes);
            bt2 = !TextUtils.isEmpty(gcmData.bt2Txt) ? gcmData.bt2Txt : getString(R.string.no);
            // display for 120 seconds if absent
            if (gcmData.TimeToRespond == 0)
                gcmData.TimeToRespond = 120;
        }
        else {
            bt1 = !TextUtils.isEmpty(gcmData.bt1Txt) ? gcmData.bt1Txt : getString(R.string.view);
            bt2 = !TextUtils.isEmpty(gcmData.bt2Txt) ? gcmData.bt2Txt : getString(R.string.dismiss);
        }

        // On Android O and later this channel must already have been created by
        // NotificationHelper.createNotificationChannels. BigTextStyle shows the whole message when
        // expanded, and setLights blinks the colour on and off for 1000 ms each.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationHelper.DEFAULT_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setColor(0xFFFE4E01)
                .setLights(0xFFFE4E01, 1000, 1000)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        // The same pending intent serves the view action and, for most types, tapping the
        // notification body.
        final PendingIntent pendingIntent = NotificationActivity.getContentIntent(id, getApplicationContext(), gcmData);
        if (bt1 != null)
            builder.addAction(0, bt1, pendingIntent);

        // Only Message notifications get the acknowledge action, which broadcasts the notification
        // id and thread id to AcknowledgeReceiver.
        if ("Message".equalsIgnoreCase(gcmData.PnType)) {
            Intent acknowledge = new Intent(this, AcknowledgeReceiver.class);
            acknowledge.putExtra("notification_id", id);
            acknowledge.putExtra("thread_id", gcmData.IdThread);
            // The request code is the notification id. FLAG_UPDATE_CURRENT refreshes the extras of
            // a matching pending intent that already exists.
            PendingIntent pendingIntentYes = PendingIntent.getBroadcast(this, id, acknowledge, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(0, getString(R.string.msg_action_ack), pendingIntentYes);
        }

        // Every branch leaves bt2 non-null, so the dismiss action is always added last, after view
        // and acknowledge.
        Intent dismiss = new Intent(this, NotificationReceiver.class);
        dismiss.putExtra("notification_id", id);
        PendingIntent pendingIntentNo = PendingIntent.getBroadcast(this, id, dismiss, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(0, bt2, pendingIntentNo);

        // tapping an unassigned or cancelled trip notification dismisses it
        builder.setContentIntent("DriverUnassign".equalsIgnoreCase(gcmData.PnType) ||
                                 "TripCancel".equalsIgnoreCase(gcmData.PnType) ? pendingIntentNo : pendingIntent);

        // send notification
        final Notification notification = builder.build();
        // FLAG_AUTO_CANCEL removes the notification when it is tapped. Sound and vibration are
        // added to the built notification's defaults.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        manager.notify(id, notification);
    }
}
