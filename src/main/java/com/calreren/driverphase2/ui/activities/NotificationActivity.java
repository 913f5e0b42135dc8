/*
 * Routes a tapped push notification. getContentIntent builds the PendingIntent that reopens this
 * activity with the message's extras and the notification id. onCreate cancels that notification
 * and forwards the extras. getTargetActivity picks the screen when HomeActivity is running. The
 * Bundle from getExtras is the contract with HomeActivity: "action", "id_trip", "trip_code",
 * "id_thread" and the serialized message under "gcm".
 */
package com.calreren.driverphase2.ui.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calreren.driverphase2.models.GCMMessage;

/**
 * Opened by a tapped push notification. It cancels the notification and passes the message on:
 * to the screen it targets when the app is running, otherwise through the splash screen, which
 * hands the extras to HomeActivity after login.
 */
public class NotificationActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing id yields 0, so the cancel then only affects a notification posted with id 0.
        manager.cancel(getIntent().getIntExtra("notification_id", 0));

        if (HomeActivity.isInstanciated()) {
            // The GCMMessage comes back from the "gcm" extra that getExtras wrote, and
            // getTargetActivity reads its fields, so the intent must carry it.
            startActivity(getTargetActivity(this, (GCMMessage) getIntent().getSerializableExtra("gcm")));
        }
        else {
            Intent intent = new Intent(this, MainActivity.class);
            // Every extra passes through unchanged, including notification_id and gcm, for the
            // splash screen to forward later.
            intent.putExtras(getIntent().getExtras());
            startActivity(intent);
        }
        // Finishing in both branches keeps this pass-through screen off the back stack.
        finish();
    }

    /**
     * A direct offer opens DirectOfferActivity. Every other message goes to the running
     * HomeActivity, which acts on "action" (the PnType) in onNewIntent.
     */
    public static Intent getTargetActivity(Context context, GCMMessage message) {
        Intent intent;
        if ("RideNow".equalsIgnoreCase(message.PnType)) {
            intent = new Intent(context, DirectOfferActivity.class);
            intent.putExtra("id_trip", message.IdTrip);
            intent.putExtra("time_to_respond", message.TimeToRespond);
        }
        else {
            intent = new Intent(context, HomeActivity.class);
            intent.putExtras(getExtras(message));
            // CLEAR_TOP with SINGLE_TOP brings the existing HomeActivity forward and drops the
            // activities above it. The intent then goes to onNewIntent instead of a new instance.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        return intent;
    }

    /**
     * Each notification id has its own PendingIntent, and its extras are replaced by the latest
     * message.
     */
    public static PendingIntent getContentIntent(int notificationId, Context context, GCMMessage message) {
        Intent intent = new Intent(context, NotificationActivity.class);
        intent.putExtras(getExtras(message));
        intent.putExtra("notification_id", notificationId);
        // Example: two messages posted under id 7 share one PendingIntent, so tapping either
        // notification opens the second message.
        return PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The extras HomeActivity.handleIntent reads.
     */
    private static Bundle getExtras(GCMMessage message) {
        Bundle bundle = new Bundle();
        bundle.putString("action", message.PnType);
        // IdTrip and IdThread are stored as longs, so readers must use getLong for these keys.
        bundle.putLong("id_trip", message.IdTrip);
        bundle.putString("trip_code", message.TripCode);
        bundle.putLong("id_thread", message.IdThread);
        bundle.putSerializable("gcm", message);
        return bundle;
    }
}
