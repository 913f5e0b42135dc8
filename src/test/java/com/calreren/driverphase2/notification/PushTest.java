/*
 * Drives the app's Firebase messaging service with push payloads and checks what the driver gets,
 * through Robolectric's shadow notification manager. Pushes are key/value pairs. In the background
 * they become notifications: trip pushes go under id 2 and messages under id 1, and a later push
 * in the same group replaces the earlier one. In the foreground a dialog is shown instead and
 * nothing is posted. A tap is replayed by opening NotificationActivity with the content intent's
 * saved intent, and a button press by sending its PendingIntent.
 */
package com.calreren.driverphase2.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calreren.driverphase2.AppTestCase;
import com.calreren.driverphase2.DriverAnywhere;
import com.calreren.driverphase2.services.DriverService;
import com.calreren.driverphase2.services.SettingsService;
import com.calreren.driverphase2.ui.activities.DirectOfferActivity;
import com.calreren.driverphase2.ui.activities.MessageThreadActivity;
import com.calreren.driverphase2.ui.activities.NotificationActivity;
import com.calreren.driverphase2.ui.activities.TripDetailsActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Pushes handed to the Firebase service, and what the driver gets from them. */
public class PushTest extends AppTestCase {

    @Test
    public void backgroundPushesBecomeNotificationsWithTheirButtons() {
        login();
        // In the background, pushes are posted as notifications instead of dialogs.
        toBackground();

        push("PnType", "DriverAssign", "IdTrip", "5001", "TripCode", "FC5001", "message", "New trip at 15:30");
        Notification assigned = notification(2);
        assertEquals(NotificationHelper.DEFAULT_CHANNEL_ID, assigned.getChannelId());
        assertNotNull(manager().getNotificationChannel(NotificationHelper.DEFAULT_CHANNEL_ID));
        assertEquals("New job", assigned.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(Arrays.asList("View job", "Later"), buttons(assigned));
        // An assignment also marks the job list for reloading.
        assertTrue(DriverAnywhere.getApp().shouldReloadJobs);

        // a cancelled trip replaces it, with only the dismiss button, which tapping also does
        push("PnType", "TripCancel", "IdTrip", "5001", "TripCode", "FC5001", "message", "Trip cancelled");
        Notification cancelled = notification(2);
        assertEquals(Arrays.asList("Dismiss"), buttons(cancelled));
        assertSame(cancelled.actions[0].actionIntent, cancelled.contentIntent);

        push("PnType", "Message", "IdThread", "302", "message", "Pickup moved");
        // Messages use id 1, so this one sits beside the trip notification under id 2 instead of
        // replacing it.
        assertEquals(Arrays.asList("View message", "Acknowledge", "Later"), buttons(notification(1)));

        // a start of wait time is dropped; a stop asks Yes/No, as the driver is in a job (trip 240120)
        push("PnType", "StartWaitTime", "IdTrip", "5004", "TripCode", "FC5004", "message", "Start wait time?");
        // Id 2 still holds the cancellation text, which shows that the StartWaitTime push posted
        // nothing.
        assertEquals("Trip cancelled", notification(2).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        push("PnType", "StopWaitTime", "IdTrip", "5004", "TripCode", "FC5004", "message", "Stop wait time?");
        assertEquals(Arrays.asList("Yes", "No"), buttons(notification(2)));
    }

    @Test
    public void newTokenIsStoredAndClearsTheSessionToken() {
        login();
        // Creates the service as the system would, then calls onNewToken directly, the callback
        // FirebaseMessagingService receives when the push token changes.
        Robolectric.buildService(FcmMessagingService.class).create().get().onNewToken("fcm-token-2");

        assertEquals("fcm-token-2", DriverService.getGcmRegId());
        // A new push token also clears the stored session token to the empty string.
        assertEquals("", SettingsService.getAccessToken());
    }

    @Test
    public void foregroundPushShowsTheDialogWhoseViewOpensTheTrip() {
        // The app stays in the foreground after login, so the push below is shown as a dialog on
        // the current screen.
        Activity home = login();

        push("PnType", "TripChange", "IdTrip", "5001", "TripCode", "FC5001", "message", "Pickup is now 15:30");
        MaterialDialog dialog = shownDialog("Trip updated");
        assertEquals("Pickup is now 15:30", dialog.getContentView().getText().toString());
        // No notification is posted while a dialog is shown.
        assertEquals(0, shadowOf(manager()).size());

        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The dialog's positive button starts TripDetailsActivity with the push's trip id as a
        // long extra.
        Activity details = follow(home);
        assertTrue(details instanceof TripDetailsActivity);
        assertEquals(5001L, details.getIntent().getLongExtra("id_trip", 0));
    }

    @Test
    public void tappedNotificationOpensItsScreenWithTheLatestMessage() {
        login();
        toBackground();
        push("PnType", "Message", "IdThread", "302", "message", "Pickup moved");
        push("PnType", "Message", "IdThread", "303", "message", "Flight is late");

        // NotificationActivity is opened with the intent the tap would deliver; it forwards to the
        // thread screen and removes notification 1.
        Activity thread = follow(open(NotificationActivity.class, tapped(notification(1))));
        assertTrue(thread instanceof MessageThreadActivity);
        // Both messages share id 1, so the notification carries the later thread, 303.
        assertEquals(303L, thread.getIntent().getLongExtra("id_thread", 0));
        assertNull(shadowOf(manager()).getNotification(1));

        // Back to the background so the next push is again posted as a notification.
        toBackground();
        push("PnType", "RideNow", "IdTrip", "7001", "TimeToRespond", "45", "message", "Ride now: Grand Central");
        Activity offer = follow(open(NotificationActivity.class, tapped(notification(2))));
        assertTrue(offer instanceof DirectOfferActivity);
        // The offer screen stays open instead of finishing at once.
        assertFalse(offer.isFinishing());
    }

    @Test
    public void notificationButtonsAcknowledgeTheLatestThreadAndDismiss() throws Exception {
        login();
        toBackground();
        push("PnType", "Message", "IdThread", "302", "message", "Pickup moved");
        push("PnType", "Message", "IdThread", "303", "message", "Flight is late");

        // actions[1] is Acknowledge, in the order View message, Acknowledge, Later; it marks only
        // the latest thread, 303, read on the server and removes the notification.
        notification(1).actions[1].actionIntent.send();
        waitUntil(() -> allRead(server.thread(303)));
        assertFalse(allRead(server.thread(302)));
        assertNull(shadowOf(manager()).getNotification(1));

        push("PnType", "TripChange", "IdTrip", "5001", "TripCode", "FC5001", "message", "Pickup is now 15:30");
        // The trip notification's second button only removes it, so a short idle is enough before
        // checking.
        notification(2).actions[1].actionIntent.send();
        idle(100);
        assertNull(shadowOf(manager()).getNotification(2));
    }

    /**
     * ShadowDialog remembers every dialog ever shown, so this keeps one still showing with this
     * exact title, and fails at once instead of waiting.
     */
    private static MaterialDialog shownDialog(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof MaterialDialog
                    && title.equals(((MaterialDialog) dialog).getTitleView().getText().toString())) {
                return (MaterialDialog) dialog;
            }
        }
        throw new AssertionError("no dialog " + title);
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Fails with the id in the message when nothing is posted under it, so callers always get a
     * non-null notification.
     */
    private static Notification notification(int id) {
        Notification notification = shadowOf(manager()).getNotification(id);
        assertNotNull("no notification " + id, notification);
        return notification;
    }

    /**
     * Button titles in display order, compared against expected lists.
     */
    private static List<String> buttons(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    /**
     * The intent the content PendingIntent holds; reading it does not send it.
     */
    private static Intent tapped(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /**
     * True when every message in the server's copy of the thread has IsRead set; an empty Messages
     * array counts as all read.
     */
    private static boolean allRead(JsonObject thread) {
        for (JsonElement message : thread.getAsJsonArray("Messages")) {
            if (!message.getAsJsonObject().get("IsRead").getAsBoolean()) {
                return false;
            }
        }
        return true;
    }
}
