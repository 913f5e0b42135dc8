/*
 * Tests the home screen's trip lists: upcoming trips with sticky headers and reloads, the two
 * completed-jobs tabs, accepting and rejecting offered trips, and the actions on a trip's card.
 * list returns the ListView inside the sticky list. confs and row read trips by confirmation
 * number, and row scrolls the trip's row into view first. bar finds the undo bar. swipeLeft and
 * pullDown send touch events that act like a finger. pullDown also ends the refresh spinner's
 * animation by hand, because under Robolectric nothing is drawn to end it.
 */
package com.calreren.driverphase2.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.calreren.driverphase2.AppTestCase;
import com.calreren.driverphase2.DriverAnywhere;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.notification.FcmMessagingService;
import com.calreren.driverphase2.ui.activities.HomeActivity;
import com.calreren.driverphase2.ui.activities.MapsActivity;
import com.calreren.driverphase2.ui.activities.SearchActivity;
import com.calreren.driverphase2.ui.activities.UpdateTripActivity;
import com.calreren.driverphase2.ui.views.bar.UndoBarView;
import com.dradavex.stickyswipelist.StickySwipeListVew;

import java.lang.reflect.Method;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The trip lists of the home screen: upcoming and completed trips, accept/reject, the row actions. */
public class TripsListTest extends AppTestCase {

    /**
     * Set by each test after login; the helpers read it.
     */
    private HomeActivity home;

    @Test
    public void upcomingTripsShowInTheStickyListAndReloadOnPullPushAndResume() throws Exception {
        home = (HomeActivity) login();
        // 240121 is being closed by the driver: counted by the server, not shown
        assertEquals("Jobs (6)", home.getSupportActionBar().getTitle().toString());
        // Five trips are shown in this order, while the title counts six.
        assertEquals(Arrays.asList("240117", "240120", "240118", "240119", "GL-77310"), confs());
        assertTrue(DriverAnywhere.getApp().isInJob());
        // Trip 5004 is the driver's active job.
        assertEquals(5004L, DriverAnywhere.getApp().activeJobs.iterator().next().IdTrip);

        // scrolled into the second trip, its header stays pinned on top
        StickySwipeListVew sticky = home.findViewById(R.id.content_holder);
        // Scrolls 40 pixels into the second trip, so its header would go off the top unless it
        // stays pinned.
        list().setSelectionFromTop(1, -40);
        idle(200);
        // The sticky list's second child is the header pinned on top.
        assertEquals("#240120", ((TextView) sticky.getChildAt(1).findViewById(R.id.job_id)).getText().toString());
        assertEquals(View.VISIBLE, sticky.getChildAt(1).getVisibility());

        // dispatch cancels a trip; pulling down the list at its top shows it (not while scrolled)
        server.setTripState(5001, "cancelled");
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipe_view);
        // While scrolled, a pull does not start a refresh.
        pullDown();
        assertFalse(swipe.isRefreshing());
        list().setSelection(0);
        idle(200);
        pullDown();
        // At the top a pull reloads the list, and the cancelled trip drops from five to four.
        waitUntil(() -> confs().size() == 4);
        assertFalse(confs().contains("240117"));

        // a push announcing a cancelled trip reloads the list in front
        server.setTripState(5008, "cancelled");
        // The push's data is given as key, value pairs.
        push("PnType", "TripCancel", "IdTrip", "5008", "TripCode", "FC5008", "message", "Trip cancelled");
        // The cancelled trip drops the list to three.
        waitUntil(() -> confs().size() == 3);

        // in the background it is only noted, and the list reloads when the driver is back
        toBackground();
        server.setTripState(5003, "cancelled");
        push("PnType", "DriverUnassign", "IdTrip", "5003", "TripCode", "FC5003", "message", "Trip removed");
        // In the background the push only sets this flag.
        assertTrue(DriverAnywhere.getApp().shouldReloadJobs);
        toForeground();
        waitUntil(() -> confs().equals(Arrays.asList("240120", "240118")));
        assertEquals("Jobs (3)", home.getSupportActionBar().getTitle().toString());
        // The flag is cleared once the list has reloaded on return.
        assertFalse(DriverAnywhere.getApp().shouldReloadJobs);
    }

    @Test
    public void completedJobsShowInTheirTwoTabsEachWithItsOwnSearch() {
        home = (HomeActivity) login();
        ListView drawer = (ListView) home.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // The completed jobs item is at position 2 in the drawer.
        drawer.performItemClick(null, 2, 0);
        // close-out tab: trips completed today and yesterday; the one still to close out offers it
        waitUntil(() -> confs().equals(Arrays.asList("240101", "240121")));
        assertEquals("Completed jobs", home.getSupportActionBar().getTitle().toString());
        assertEquals("Today and yesterday", text(home.findViewById(R.id.filter_range_title)));
        // Only a trip that still needs closing out shows the close-out button.
        assertEquals(View.GONE, row("240101").findViewById(R.id.closeout_button).getVisibility());
        row("240121").findViewById(R.id.closeout_button).performClick();
        Intent closeout = shadowOf(home).getNextStartedActivity();
        assertEquals(UpdateTripActivity.class.getName(), closeout.getComponent().getClassName());
        // The close-out opens the update screen for trip 240121, whose id is 5005.
        assertEquals(5005L, closeout.getLongExtra("id_trip", 0));

        // history tab: past trips, searched over the past 30 days with dates up to today only
        home.findViewById(R.id.tab_history).performClick();
        idle(300);
        assertEquals("Month to date", text(home.findViewById(R.id.filter_range_title)));
        home.findViewById(R.id.filter_range_holder).performClick();
        Intent request = shadowOf(home).getNextStartedActivity();
        SearchActivity search = open(SearchActivity.class, request);
        search.findViewById(R.id.date_to_input).performClick();
        idle(100);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The history tab's search cannot pick an end date after today.
        assertEquals(LocalDate.now(), day(picker.getDatePicker().getMaxDate()));
        picker.dismiss();
        search.findViewById(R.id.date_range_input).performClick();
        PopupMenu ranges = ShadowPopupMenu.getLatestPopupMenu();
        // Picks "Past 30 days" by calling the range menu's listener directly.
        shadowOf(ranges).getOnMenuItemClickListener().onMenuItemClick(ranges.getMenu().findItem(R.id.past_30));
        search.findViewById(R.id.submit_btn).performClick();
        // Robolectric does not deliver the search's result on its own, so it is handed to home
        // here.
        shadowOf(home).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        waitUntil(() -> confs().equals(Arrays.asList("240095", "240101")));
        assertEquals("Past 30 days", text(home.findViewById(R.id.filter_range_title)));

        // the close-out tab kept its own range
        home.findViewById(R.id.tab_closeout).performClick();
        idle(300);
        // Each tab keeps its own range.
        assertEquals("Today and yesterday", text(home.findViewById(R.id.filter_range_title)));
    }

    @Test
    public void offeredTripsAreAcceptedOrRejectedWhenTheUndoBarRunsOut() {
        home = (HomeActivity) login();
        // reject, then undo within the countdown: nothing is sent
        row("240119").findViewById(R.id.reject_button).performClick();
        idle(100);
        // The undo bar counts down from 3 seconds.
        assertEquals("Rejecting trip in 3\u2026", text(bar().findViewById(R.id.undobar_message)));
        // The button stays off while its action is pending.
        assertFalse(row("240119").findViewById(R.id.reject_button).isEnabled());
        bar().findViewById(R.id.undobar_button).performClick();
        // Waiting past the countdown shows that the undone reject was never sent.
        idle(4000);
        assertEquals("offered", state(5003));
        assertTrue(row("240119").findViewById(R.id.reject_button).isEnabled());

        // rejected when the countdown ends: the trip leaves the list
        row("240119").findViewById(R.id.reject_button).performClick();
        // The reject goes through once the countdown ends.
        waitUntil(() -> !confs().contains("240119"));
        assertEquals("rejected", state(5003));
        assertEquals("Rejected", text(bar().findViewById(R.id.undobar_message)));

        // dispatch withdrew the offer meanwhile: the driver is told, the trip is unchanged
        server.setTripState(5002, "assigned");
        row("240118").findViewById(R.id.accept_button).performClick();
        // The server rejects the accept because the trip is no longer offered, and a dialog says
        // so.
        waitUntil(() -> shows("Trip 240118 is no longer offered"));
        assertTrue(row("240118").findViewById(R.id.accept_button).isEnabled());

        // offered again and accepted: the list shows it accepted
        server.setTripState(5002, "offered");
        row("240118").findViewById(R.id.accept_button).performClick();
        waitUntil(() -> "accepted".equals(state(5002)));
        // An accepted trip hides its accept and reject buttons.
        waitUntil(() -> row("240118").findViewById(R.id.accept_reject_holder).getVisibility() == View.GONE);
        assertEquals("Accepted", text(bar().findViewById(R.id.undobar_message)));
    }

    @Test
    public void rowActionsNavigateAndOpenTheDetailsToCallThePassenger() {
        home = (HomeActivity) login();
        // swiped open, the card shows its options; maps opens from pickup to drop-off
        View row = row("240117");
        swipeLeft(row);
        // A negative X shift means the front view moved left and uncovered the options.
        assertTrue(row.findViewById(R.id.swipelist_frontview).getTranslationX() < 0);
        row.findViewById(R.id.card_option_map).performClick();
        MaterialDialog choices = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Open in maps", text(choices.getTitleView()));
        idle(100);
        // The first maps choice opens Google Maps.
        choices.getRecyclerView().findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent maps = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
        // The link goes from the pickup address to the drop-off.
        assertTrue(maps.getDataString(), maps.getDataString().contains("saddr=350+5th+Ave"));
        assertTrue(maps.getDataString(), maps.getDataString().contains("daddr=JFK"));

        // the route picker: a stop goes to maps for directions, the whole route to the app's map
        row.findViewById(R.id.trip_location_card).performClick();
        idle(100);
        RecyclerView stops = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        // The route picker lists 3 items.
        assertEquals(3, stops.getAdapter().getItemCount());
        stops.findViewHolderForAdapterPosition(1).itemView.performClick();
        maps = shadowOf(home).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
        // The stop at position 1 opens Google Maps with directions to it.
        assertTrue(maps.getDataString(), maps.getDataString().contains("daddr=JFK"));
        row.findViewById(R.id.trip_location_card).performClick();
        idle(100);
        stops = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        stops.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent preview = shadowOf(home).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), preview.getComponent().getClassName());
        // The last item opens the app's own map for trip 5001.
        assertEquals(5001L, preview.getLongExtra("id_trip", 0));

        // the details card opens the trip, whose phone row dials a passenger
        row.findViewById(R.id.card_details_content).performClick();
        Activity details = next(home);
        // The phone row shows only after the trip details have loaded.
        waitUntil(() -> details.findViewById(R.id.trip_phone_holder).getVisibility() == View.VISIBLE);
        details.findViewById(R.id.trip_phone_holder).performClick();
        MaterialDialog numbers = (MaterialDialog) ShadowDialog.getLatestDialog();
        idle(100);
        numbers.getRecyclerView().findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent dial = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The first number is put in the dialer and not called.
        assertEquals("tel:+1 212 555 0142", dial.getDataString());
    }

    private ListView list() {
        return ((StickySwipeListVew) home.findViewById(R.id.content_holder)).getWrappedList();
    }

    /** The confirmation numbers of the trips the list holds, in order. */
    private List<String> confs() {
        // Only TripSummary items count; items of other types, such as headers, are skipped.
        List<String> confs = new ArrayList<>();
        for (int p = 0; p < list().getCount(); p++) {
            Object item = list().getItemAtPosition(p);
            if (item instanceof TripSummary) {
                confs.add(((TripSummary) item).TripConfNumber);
            }
        }
        return confs;
    }

    /** The list's row of the trip, scrolled into view. */
    private View row(String conf) {
        ListView list = list();
        // Fails the test when the trip is not in the list.
        int position = confs().indexOf(conf);
        assertTrue("no row " + conf, position >= 0);
        list.setSelection(position);
        // Child views cover only the visible rows, so the child index is the position minus the
        // first visible position.
        waitUntil(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The undo bar shown last. */
    private View bar() {
        ViewGroup content = home.findViewById(android.R.id.content);
        // Searches from the last child to the first, so the bar added last is found first.
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            if (content.getChildAt(i) instanceof UndoBarView) {
                return content.getChildAt(i);
            }
        }
        throw new AssertionError("no undo bar");
    }

    /** Whether a dialog with this content is showing. */
    private static boolean shows(String content) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only MaterialDialogs are compared, because only they have a content view to read.
            if (dialog.isShowing() && dialog instanceof MaterialDialog
                    && content.equals(text(((MaterialDialog) dialog).getContentView()))) {
                return true;
            }
        }
        return false;
    }

    private String state(long idTrip) {
        return server.trip(idTrip).get("ReservationState").getAsString();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static LocalDate day(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private void swipeLeft(View row) {
        ListView list = list();
        // The touch runs across the middle of the row.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Starts 10 pixels from the right edge, moves left 20 pixels at a time and lifts at x = 1.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, list.getWidth() - 10, y, 0));
        for (int x = list.getWidth() - 30; x > 0; x -= 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 1, y, 0));
        idle(500);
    }

    /** A pull down the list; the spinner's animation end, which only drawing reports, is reported here. */
    private void pullDown() throws Exception {
        SwipeRefreshLayout view = home.findViewById(R.id.swipe_view);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        // Moves down from y = 20 to 440 in 40 pixel steps, far enough to start a refresh.
        for (int y = 40; y <= 440; y += 40) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 440, 0));
        idle(300);
        // onAnimationEnd is not public on View, so it is called by reflection.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        // The spinner is whichever of the first two children is not the list, child 1 when child 0
        // is the content holder, and its animation end lets the refresh go on.
        animationEnd.invoke(view.getChildAt(view.getChildAt(0).getId() == R.id.content_holder ? 1 : 0));
    }
}
