/*
 * Drives a ride-now offer through Robolectric after login, in two ways. In the first, a RideNow
 * push arrives while the app is in the background, and the content intent of the posted
 * notification opens NotificationActivity, which starts the offer screen. In the second, the app
 * is in front, so the push starts the offer screen at once over home for a result. The player
 * field, filled by ShadowMediaPlayer's create listener, lets the test check the alert sound. Time
 * moves only when the main looper is idled, so countdowns and delayed steps advance exactly as far
 * as each idleFor call allows.
 */
package com.calreren.driverphase2.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calreren.driverphase2.AppTestCase;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.notification.FcmMessagingService;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** A ride-now offer (DirectOfferActivity) opened from its push and answered before its time runs out. */
public class DirectOfferTest extends AppTestCase {

    /**
     * Set by the create listener registered below to the last MediaPlayer created, so it stays
     * null until the offer screen builds its player.
     */
    private MediaPlayer player;

    @Test
    public void offerFromATappedPushCountsDownAndIsAwardedOnAccept() {
        login();
        // Media info for the asap sound's resource URI (2000 ms long) must be registered before
        // the offer screen creates its player, so ShadowMediaPlayer knows that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.calreren.driverphase2/" + R.raw.asap),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        toBackground();
        push("PnType", "RideNow", "IdTrip", "7001", "TimeToRespond", "120", "message", "Ride now: Grand Central");
        // The content PendingIntent of notification id 2 is unwrapped to its saved intent and
        // opened as NotificationActivity, acting as the user's tap on the notification.
        Activity trampoline = open(NotificationActivity.class, shadowOf(shadowOf(manager()).getNotification(2).contentIntent).getSavedIntent());
        Activity offer = next(trampoline);

        // The job details arrive asynchronously, so the test polls for the job id before asserting
        // on the other fields.
        waitUntil(() -> "#7001".equals(text(offer, R.id.job_id)));
        assertEquals("89 E 42nd St\nNew York\nNY 10017", text(offer, R.id.puckup_address));
        assertTrue(text(offer, R.id.job_description).startsWith("Lena Ortiz\n"));
        ImageView map = offer.findViewById(R.id.map_image);
        // Polls until the map view holds a decoded bitmap, so the width check does not see an
        // earlier drawable.
        waitUntil(() -> map.getDrawable() instanceof BitmapDrawable);
        assertEquals(400, ((BitmapDrawable) map.getDrawable()).getBitmap().getWidth()); // staticmap 200x200, scale 2
        assertTrue(player.isPlaying() && player.isLooping());
        // The countdown text is sampled, one second of main-looper time passes, and the new text
        // must sort lower as a plain string, which relies on both readings having the same width;
        // the failure message shows both readings.
        String left = text(offer, R.id.timeout);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(left + " then " + text(offer, R.id.timeout), text(offer, R.id.timeout).compareTo(left) < 0);

        // accepted: the sound stops; the award is asked for 30 s later, and the trip opens
        offer.findViewById(R.id.accept_button).performClick();
        // The accept call has reached the server once it reports trip 7001; the sound has stopped
        // by then.
        waitUntil(() -> server.trip(7001) != null);
        assertFalse(player.isPlaying());
        // Accepting does not close the offer: it stays open until the 30 s idle below lets the
        // delayed award step run.
        assertFalse(offer.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitUntil(offer::isFinishing);
        assertEquals("The trip is yours.", ShadowToast.getTextOfLatestToast());
        // Once the award arrives, a TripDetailsActivity is started with trip_code made of RN
        // followed by the trip id, and the offer finishes with RESULT_OK.
        Intent trip = shadowOf(offer).getNextStartedActivity();
        assertEquals(TripDetailsActivity.class.getName(), trip.getComponent().getClassName());
        assertEquals("RN7001", trip.getStringExtra("trip_code"));
        assertEquals(Activity.RESULT_OK, shadowOf(offer).getResultCode());
    }

    @Test
    public void rejectedOfferIsGoneWhenItsPushComesAgain() {
        Activity home = login();
        // in the foreground the offer opens at once, for result 225
        push("PnType", "RideNow", "IdTrip", "7001", "TimeToRespond", "120", "message", "Ride now: Grand Central");
        // With the app in front, the push starts the offer directly from home with request code
        // 225 rather than posting a notification first.
        assertEquals(225, shadowOf(home).getNextStartedActivityForResult().requestCode);
        Activity offer = nextOver(home);
        // Reject is enabled only after the offer has loaded, so clicking earlier would do nothing.
        waitUntil(() -> offer.findViewById(R.id.reject_button).isEnabled());
        offer.findViewById(R.id.reject_button).performClick();
        waitUntil(offer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(offer).getResultCode());
        // The rejected offer is closed and the app brought to the foreground again, so the
        // repeated push once more starts the offer straight over home.
        close(offer);
        toForeground();

        push("PnType", "RideNow", "IdTrip", "7001", "TimeToRespond", "120", "message", "Ride now: Grand Central");
        Activity again = nextOver(home);
        // A second push for an offer already rejected shows a MaterialDialog instead of the offer;
        // the wait needs it to be both the latest dialog and showing.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        MaterialDialog gone = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("This offer is no longer available", gone.getContentView().getText().toString());
        gone.getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming that dialog finishes the screen with RESULT_CANCELED, unlike the rejection
        // above, which returned RESULT_OK.
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    /**
     * The app's NotificationManager, through which shadowOf can look up notifications the code
     * posted.
     */
    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Assumes the id names a TextView in the activity; a missing view fails with a
     * NullPointerException and another view type with a ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
