/*
 * Tests the trip search from the home screen's filter bar, from opening the search screen to the
 * filtered list it gives. openSearch clicks the filter bar and opens the intent it started. submit
 * presses the search's submit button and hands its result back to home with that same intent. Each
 * search therefore must be opened with openSearch before it is submitted. confs reads the
 * confirmation numbers of the trips shown in home's list, and the tests wait on it until the list
 * changes.
 */
package com.calreren.driverphase2.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calreren.driverphase2.AppTestCase;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.models.TripSummary;
import com.dradavex.stickyswipelist.StickySwipeListVew;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The trip search opened from the upcoming trips' filter bar, and the list it gives. */
public class TripSearchTest extends AppTestCase {

    /**
     * Set by each test after login; openSearch, submit and confs all read it.
     */
    private HomeActivity home;
    /**
     * Set by openSearch and reused by submit, so the result goes back to the request that started
     * the search screen.
     */
    private Intent request;

    @Test
    public void searchByDateRangeLastNameAndConfirmationNumber() {
        home = (HomeActivity) login();
        SearchActivity search = openSearch();
        // A new search starts on this preset range.
        assertEquals("Today and tomorrow", text(search.findViewById(R.id.date_range_input)));
        // upcoming trips can be searched from yesterday on
        search.findViewById(R.id.date_from_input).performClick();
        // Gives the date picker dialog time to show before the latest dialog is read.
        idle(100);
        DatePickerDialog from = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's minimum date is in epoch milliseconds; day turns it into a local date for
        // the comparison.
        assertEquals(LocalDate.now().minusDays(1), day(from.getDatePicker().getMinDate()));
        from.dismiss();
        pickEndDate(search, LocalDate.now().plusDays(2));
        // Changing an end date by hand turns the range into "Custom".
        assertEquals("Custom", text(search.findViewById(R.id.date_range_input)));
        ((EditText) search.findViewById(R.id.last_name_input)).setText("Rossi");
        submit(search);
        // Only trip 240203 matches the last name in this range.
        waitUntil(() -> confs().equals(Arrays.asList("240203")));
        // The title counts the trips found, here one.
        assertEquals("Jobs (1)", home.getSupportActionBar().getTitle().toString());
        assertTrue(text(home.findViewById(R.id.filter_range_title)).endsWith(", Rossi"));

        // reopened with what it was given; now by confirmation number
        search = openSearch();
        // The search screen reopens with the previous criteria.
        assertEquals("Custom", text(search.findViewById(R.id.date_range_input)));
        assertEquals("Rossi", text(search.findViewById(R.id.last_name_input)));
        ((EditText) search.findViewById(R.id.last_name_input)).setText("");
        ((EditText) search.findViewById(R.id.confirmation_number_input)).setText("240119");
        submit(search);
        waitUntil(() -> confs().equals(Arrays.asList("240119")));
        // A confirmation number replaces the name as the suffix of the filter bar title.
        assertTrue(text(home.findViewById(R.id.filter_range_title)).endsWith(", #240119"));

        // nothing found: the empty state, whose button edits the search
        search = openSearch();
        ((EditText) search.findViewById(R.id.confirmation_number_input)).setText("999999");
        submit(search);
        // An empty result shows the list's empty view instead of rows.
        waitUntil(() -> home.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(0, confs().size());
        home.findViewById(R.id.edit_search_btn).performClick();
        // The empty view's button starts the search screen again.
        assertEquals(SearchActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upcomingTripsPageInAsTheListScrollsToItsEnd() {
        home = (HomeActivity) login();
        SearchActivity search = openSearch();
        pickEndDate(search, LocalDate.now().plusDays(2));
        submit(search);
        // the first page of 10 holds one trip the driver is closing, not shown
        waitUntil(() -> confs().size() == 9);
        // The title counts 11 trips, more than the 9 rows shown, because only the first page has
        // loaded and one trip on it is hidden.
        assertEquals("Jobs (11)", home.getSupportActionBar().getTitle().toString());

        ListView list = ((StickySwipeListVew) home.findViewById(R.id.content_holder)).getWrappedList();
        // Selecting the last shown row brings the list to its end, which loads the next page.
        list.setSelection(8);
        waitUntil(() -> confs().size() == 10);
        // The second page adds one trip, so 10 of the 11 are shown: all but the hidden one.
        assertEquals("240205", confs().get(9));
        // No more pages remain, so the footer is hidden.
        assertEquals(View.GONE, home.findViewById(R.id.footer_holder).getVisibility());
    }

    private SearchActivity openSearch() {
        home.findViewById(R.id.filter_range_holder).performClick();
        request = shadowOf(home).getNextStartedActivity();
        return open(SearchActivity.class, request);
    }

    private void submit(SearchActivity search) {
        search.findViewById(R.id.submit_btn).performClick();
        // Submitting must close the search screen, or no result would be returned.
        assertTrue(search.isFinishing());
        // Robolectric does not deliver activity results by itself, so the search's result code and
        // intent are passed to home here.
        shadowOf(home).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
    }

    private void pickEndDate(SearchActivity search, LocalDate date) {
        search.findViewById(R.id.date_to_input).performClick();
        idle(100);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so March, which is 3 in LocalDate, is passed as 2.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the list time to react to the new end date before the test goes on.
        idle(100);
    }

    private List<String> confs() {
        ListView list = ((StickySwipeListVew) home.findViewById(R.id.content_holder)).getWrappedList();
        List<String> confs = new ArrayList<>();
        for (int p = 0; p < list.getCount(); p++) {
            // Only TripSummary items are counted; items of other types in the list are skipped.
            if (list.getItemAtPosition(p) instanceof TripSummary) {
                confs.add(((TripSummary) list.getItemAtPosition(p)).TripConfNumber);
            }
        }
        return confs;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static LocalDate day(long millis) {
        // Turns epoch milliseconds into a date in the system time zone, the same zone
        // LocalDate.now uses, so the two can be compared.
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
