/*
 * Shared steps for tests of a trip's details, status and wait time, run on a 3000 dp tall screen
 * so the home list lays out every trip row at once and row can find one without scrolling. The
 * dialog helpers poll ShadowDialog's latest dialog until it shows an expected title or content,
 * then act on it, so pick and confirm both rest on dialog's wait. reseed and loginOnDuty set up
 * state: the first restarts the stub server from its seed file with one trip changed, and the
 * second carries a login through the on-duty prompts until the server records the driver on duty.
 */
package com.calreren.driverphase2.ui.activities;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calreren.driverphase2.AppTestCase;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.stubserver.StubServer;
import com.dradavex.stickyswipelist.StickySwipeListVew;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Helpers of the trip details, status and wait time tests: a tall screen lays out every row of the trip list. */
@Config(qualifiers = "w400dp-h3000dp")
public abstract class DetailsTestCase extends AppTestCase {

    /** The home list's row of the trip with the confirmation number (null while the list doesn't show it). */
    protected static View row(Activity home, String confNumber) {
        // Returns at once, without waiting or scrolling, which relies on the tall screen set in
        // the class's Config.
        ListView list = ((StickySwipeListVew) home.findViewById(R.id.content_holder)).getWrappedList();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView id = list.getChildAt(i).findViewById(R.id.job_id);
            if (id != null && id.getText().toString().equals("#" + confNumber)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Opens the trip's details from its row and waits until they are shown. */
    protected TripDetailsActivity details(Activity home, String confNumber) {
        // row must find the trip, or the click fails on a null view; the wait then holds until the
        // details screen shows the same job number.
        row(home, confNumber).findViewById(R.id.card_details_content).performClick();
        TripDetailsActivity details = (TripDetailsActivity) next(home);
        waitUntil(() -> text(details, R.id.job_id).equals("#" + confNumber));
        return details;
    }

    protected static String text(Activity screen, int id) {
        return text(screen.findViewById(id));
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The latest dialog, once it shows the text as its title or content. */
    protected MaterialDialog dialog(String text) {
        // Polls until the latest dialog is a showing MaterialDialog whose content or title text
        // equals the given text exactly.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()
                && (text(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView()).equals(text)
                || text(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView()).equals(text)));
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks the item of the latest dialog, a single choice list with the title. */
    protected void pick(String title, int item) {
        MaterialDialog picker = dialog(title);
        // The index is set straight on the dialog instead of tapping a list row, then the positive
        // button submits it.
        picker.setSelectedIndex(item);
        picker.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** Confirms the latest dialog, once it shows the text. */
    protected void confirm(String text) {
        dialog(text).getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** The first view under the root of the type that is shown (null when none is). */
    protected static <T extends View> T shown(View root, Class<T> type) {
        // The root is checked before its children, so an outer match wins over inner ones.
        if (type.isInstance(root) && root.isShown()) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            // Children are visited last first, so among siblings the one drawn on top is found
            // first.
            for (int i = ((ViewGroup) root).getChildCount() - 1; i >= 0; i--) {
                T found = shown(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the list's row at the position. */
    protected static void clickItem(ListView list, int position) {
        assertNotNull(list.getChildAt(position));
        // The same number serves as child index and list position, which holds only while the
        // list's first visible row is position 0.
        list.performItemClick(list.getChildAt(position), position, 0);
    }

    /** The trip's state and status on the server. */
    protected String serverState(long idTrip) {
        JsonObject trip = server.trip(idTrip);
        // E.g. a trip in state closed_by_driver gives that state, a space, then its TripStatus.
        return trip.get("ReservationState").getAsString() + " " + trip.get("TripStatus").getAsString();
    }

    /** Restarts the server from the seed data with keys of one trip replaced by those of the JSON object. */
    protected void reseed(long idTrip, String changes) throws Exception {
        // The seed file is read afresh as UTF-8 each time, so the changes of earlier reseeds don't
        // carry over.
        JsonObject seed = new JsonParser().parse(new String(Files.readAllBytes(StubServer.DEFAULT_DATA), "UTF-8")).getAsJsonObject();
        for (JsonElement trip : seed.getAsJsonArray("Trips")) {
            if (trip.getAsJsonObject().get("IdTrip").getAsLong() == idTrip) {
                for (Map.Entry<String, JsonElement> change : new JsonParser().parse(changes).getAsJsonObject().entrySet()) {
                    // JsonObject.add replaces a key the trip already has and adds one it lacks; if
                    // no trip has the id, the seed is restarted unchanged.
                    trip.getAsJsonObject().add(change.getKey(), change.getValue());
                }
            }
        }
        restartServer(seed.toString());
    }

    /** Logs in with high-accuracy location on and, as the app asks for the trip in progress, goes on duty with the first car. */
    protected Activity loginOnDuty(String user, String password, String inProgressConf) {
        // The high-accuracy location mode is set before the login, so it is already on when the
        // on-duty prompts start.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        Activity home = login(COMPANY, user, password);
        // The first prompt names the trip in progress, so its text must match with inProgressConf
        // filled in.
        confirm(home.getString(R.string.active_on_duty, inProgressConf));
        pick(home.getString(R.string.title_activity_car_search), 0);
        // Home is returned only once the server has the driver on duty.
        waitUntil(() -> server.isOnDuty(user));
        return home;
    }
}
