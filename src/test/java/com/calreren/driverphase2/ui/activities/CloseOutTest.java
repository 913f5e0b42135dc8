/*
 * Drives the app from login through the home list into the trip update form and the screens it
 * opens (time pickers, place search, attachments, signature, payment), checking what the screens
 * show and what the stub server stored. Every path goes through row, which scrolls the home list
 * until a trip's row is laid out, then through update or closeOut and opened to get the next
 * screen. When a screen finishes, back or done must close it and bring its opener to the front
 * before that opener is used again. Dialogs are read as ShadowDialog's latest dialog, so steps
 * idle before reading one.
 */
package com.calreren.driverphase2.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calreren.driverphase2.AppTestCase;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.models.Attachment;
import com.calreren.driverphase2.models.TripSummary;
import com.dradavex.stickyswipelist.StickySwipeListVew;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Updating and closing out a trip (UpdateTripActivity and the screens it opens), from the app's start. */
public class CloseOutTest extends AppTestCase {

    @Test
    public void closeOutFormShowsTheServersChargesMileageTimesAndNotes() {
        // The fields are filled from the server's stored trip: the tolls charge shows as dollars
        // with two decimals, and mileage shows as plain numbers.
        Activity update = closeOut(login(), "240121");

        assertEquals("$6.55", text(update, R.id.cost_tolls_value_input));
        assertEquals("18240", text(update, R.id.mile_in_value_input));
        assertEquals("18222", text(update, R.id.mile_out_value_input));
        // jsmith's TimeFormat is 12 h: the server's 07:20 shows as 7:20 AM, the picker is 12 h too
        assertEquals("7:20 AM", text(update, R.id.time_garout_input));
        assertEquals("8:50 AM", text(update, R.id.time_dropoff_input));
        // No garage-in time is stored for this trip, so its input starts empty.
        assertEquals("", text(update, R.id.time_garin_input));
        assertEquals("Passenger asked for a receipt by email.", text(update, R.id.notes_input));

        // The picker is a platform TimePickerDialog, so Robolectric can read its 12 h mode and set
        // its time directly.
        update.findViewById(R.id.time_spot_input).performClick();
        idle(100);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(picker).getIs24HourView());
        // 21:05 set in the picker comes back in the form's 12 h format: 21 minus 12 gives 9, after
        // noon, so 9:05 PM.
        picker.updateTime(21, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("9:05 PM", text(update, R.id.time_spot_input));

        // The add button fills in the current time, which the test can't fix, so only the shape of
        // the text is checked, along with the delete button now showing.
        update.findViewById(R.id.time_garin_add).performClick();
        assertTrue(text(update, R.id.time_garin_input).matches("\\d{1,2}:\\d\\d [AP]M"));
        assertEquals(View.VISIBLE, update.findViewById(R.id.time_garin_delete).getVisibility());

        // Deleting a time asks first; only after the positive button does the input empty and the
        // add button come back.
        update.findViewById(R.id.time_garout_delete).performClick();
        confirm();
        assertEquals("", text(update, R.id.time_garout_input));
        assertEquals(View.VISIBLE, update.findViewById(R.id.time_garout_add).getVisibility());

        // The clear icon also asks first: the text stays until the dialog is confirmed.
        tapClearIcon(update.findViewById(R.id.notes_input));
        assertEquals("Passenger asked for a receipt by email.", text(update, R.id.notes_input));
        confirm();
        assertEquals("", text(update, R.id.notes_input));
    }

    @Test
    public void saveStoresTheFormAndTheListsNotesOnlyUpdateKeepsTheCharges() {
        Activity home = login();
        Activity update = update(home, "240120");
        // Parking is typed in cents: 1200 here is stored by the server as 12.0.
        setText(update, R.id.cost_parking_value_input, "1200");
        setText(update, R.id.mile_in_value_input, "52011");
        update.findViewById(R.id.time_spot_add).performClick();
        setText(update, R.id.notes_input, "Gate 4");
        update.findViewById(R.id.submit_btn).performClick();
        // Saving finishes the form, so waiting on isFinishing lets the reads of trip 5004 below
        // see the save.
        waitUntil(update::isFinishing);

        JsonObject trip = server.trip(5004);
        assertEquals(12.0, trip.getAsJsonObject("TripCharges").get("Parking").getAsDouble(), 0);
        assertEquals(222.0, trip.get("TotalCharge").getAsDouble(), 0);
        assertEquals("52011", trip.getAsJsonObject("TripMiscellaneous").get("MillesIn").getAsString());
        // The time added with the spot button is stored as 24 h HH:mm, whatever format the form
        // displays.
        assertTrue(trip.getAsJsonObject("TripTimes").get("TripSpotTime").getAsString().matches("\\d\\d:\\d\\d"));
        assertEquals("Gate 4", trip.get("TripDriverNotes").getAsString());
        // A plain save leaves the trip open; the close-out path is what sets this to Yes, as the
        // next test shows.
        assertEquals("No", trip.get("TripCloseOut").getAsString());

        // The form is handed back to home before another row of the list is clicked.
        done(update);
        // The notes option on another trip's card edits the notes in a dialog, without opening the
        // form.
        row(home, "240117").findViewById(R.id.card_option_notes).performClick();
        idle(1000);
        MaterialDialog notes = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((TextView) notes.getCustomView().findViewById(R.id.notes_input)).setText("Call on arrival ");
        notes.getActionButton(DialogAction.POSITIVE).performClick();
        // The typed note ends with a space and the server is polled for it without that space, so
        // the note is trimmed on the way.
        waitUntil(() -> "Call on arrival".equals(server.trip(5001).get("TripDriverNotes").getAsString()));
        // Trip 5001's tolls are unchanged, so the notes-only save leaves its charges as they were.
        assertEquals(10.5, server.trip(5001).getAsJsonObject("TripCharges").get("Tolls").getAsDouble(), 0);
    }

    @Test
    public void closeOutClosesTheTripOrOpensThePaymentItRequires() {
        // The state is set on the server before login, so the home list loads trip 5004 already
        // closing.
        server.setTripState(5004, "driver_is_closing_job");
        Activity home = login();

        // 240120 is unpaid: payment is offered, the driver declines, the trip is saved and closed out
        Activity update = closeOut(home, "240120");
        update.findViewById(R.id.submit_btn).performClick();
        // Submitting a close-out asks for confirmation first; the payment offer comes only after
        // that dialog.
        confirm();
        idle(1000);
        MaterialDialog offer = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(update.getString(R.string.confirm_collect_payment), offer.getContentView().getText().toString());
        // Declining the payment still saves and closes the trip, which changes both TripCloseOut
        // and ReservationState on the server.
        offer.getActionButton(DialogAction.NEGATIVE).performClick();
        waitUntil(update::isFinishing);
        assertEquals("Yes", server.trip(5004).get("TripCloseOut").getAsString());
        assertEquals("closed_by_driver", server.trip(5004).get("ReservationState").getAsString());

        // 240121 is to be collected: saved, not closed out, and the payment screen opens
        done(update);
        // The same home opens a second close-out, which works because done brought home back to
        // the front.
        update = closeOut(home, "240121");
        update.findViewById(R.id.submit_btn).performClick();
        confirm();
        idle(1000);
        Activity payment = opened(update);
        assertTrue(payment instanceof PaymentActivity);
        // The payment screen is told payment is required, and the trip is saved but not closed
        // out.
        assertTrue(payment.getIntent().getBooleanExtra("paymentRequired", false));
        assertEquals("No", server.trip(5005).get("TripCloseOut").getAsString());
    }

    @Test
    public void extraStopIsPickedFromThePlacesSavedListedAndRemoved() {
        Activity home = login();
        Activity update = update(home, "240120");
        LinearLayout stops = update.findViewById(R.id.extra_stops_form);
        assertEquals(0, stops.getChildCount());  // the dispatcher's stop is not the driver's

        // The stops input opens a separate place-search screen, whose result returns to the form
        // through back.
        update.findViewById(R.id.stops_input).performClick();
        Activity select = opened(update);
        ListView places = select.findViewById(R.id.select_list);
        // Two typed letters leave the list empty after 1.5 s; three fill it, which is what the
        // wait below polls for.
        setText(select, R.id.search, "Em");
        idle(1500);
        assertEquals(0, places.getCount());
        setText(select, R.id.search, "Emp");
        waitUntil(() -> places.getCount() > 0);
        idle(100);
        // The search row shows the place's full name and address, while the form's stop row below
        // shows a shorter address label.
        assertEquals("Empire State Building, 350 5th Ave, New York, NY, US", text(places.getChildAt(0), R.id.address));
        places.getChildAt(0).performClick();
        waitUntil(select::isFinishing);
        back(select, update);
        assertEquals("350 5th Ave, New York, US", text(stops.getChildAt(0), R.id.stop_label));

        update.findViewById(R.id.submit_btn).performClick();
        waitUntil(update::isFinishing);
        // Only routings the driver added are counted, so the dispatcher's stop on the same trip is
        // left out.
        assertEquals(1, driverStops(5004).size());
        assertEquals("350 5th Ave, New York, US", driverStops(5004).get(0).get("RouteToDisplay").getAsString());

        done(update);
        // A fresh form loads the saved stop back from the server before it can be removed.
        update = update(home, "240120");
        stops = update.findViewById(R.id.extra_stops_form);
        assertEquals(1, stops.getChildCount());
        // Removal asks first and the row goes at once; the server loses the stop with the
        // following submit.
        stops.getChildAt(0).findViewById(R.id.remove_btn).performClick();
        confirm();
        assertEquals(0, stops.getChildCount());
        update.findViewById(R.id.submit_btn).performClick();
        waitUntil(update::isFinishing);
        assertEquals(0, driverStops(5004).size());
    }

    @Test
    public void photoFromTheCameraIsUploadedViewedAndRemovedAndOneFromTheGalleryAdded() throws Exception {
        Activity home = login();
        Activity update = update(home, "240120");
        LinearLayout attachments = update.findViewById(R.id.attachments_holder_form);

        // the camera writes the photo where the FileProvider Uri of the request points
        Activity add = attachFrom(update, 0);
        // Option 0 makes the add screen start the camera by itself, so its first started intent is
        // the capture request.
        Intent camera = shadowOf(add).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // (the stream is closed, not the descriptor: closing a ParcelFileDescriptor needs java.io opened on the JVM)
        try (OutputStream out = new FileOutputStream(add.getContentResolver().openFileDescriptor(output, "w").getFileDescriptor())) {
            out.write(jpeg(64, 48));
        }
        // The camera result carries no data Intent: the photo is found at the output Uri written
        // above.
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
        idle(300);
        assertNotNull(((ImageView) add.findViewById(R.id.file_preview)).getDrawable());
        // the device turned: the photo stays for the upload and the camera does not open again
        add.recreate();
        idle(300);
        // After recreate the add reference still points to the old instance; the shadow's
        // controller field gives the instance created in its place.
        add = ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(add), "controller")).get();
        // The new instance starts no activity, so the camera isn't asked again after the turn.
        assertNull(shadowOf(add).getNextStartedActivity());
        setText(add, R.id.filename_input, "Toll receipt");
        add.findViewById(R.id.upload_btn).performClick();
        waitUntil(add::isFinishing);
        back(add, update);
        assertEquals("Toll receipt", text(attachments.getChildAt(0), R.id.attachment_title));
        // The server keeps the upload as the trip's first attachment, with category image and the
        // typed name as its description.
        JsonObject stored = server.trip(5004).getAsJsonArray("_Attachments").get(0).getAsJsonObject();
        assertEquals("image", stored.get("Category").getAsString());
        assertEquals("Toll receipt", stored.get("Description").getAsString());

        // viewed with zoom, the image loaded from the server's Url
        attachments.getChildAt(0).findViewById(R.id.attachment_title).performClick();
        Activity view = opened(update);
        ImageViewTouch image = view.findViewById(R.id.attachment_image);
        waitUntil(() -> image.getDrawable() != null);
        idle(200);
        assertEquals(840, image.getDrawable().getIntrinsicWidth());  // the photo as uploaded: scaled to 840 px
        // The viewer's action bar title is the attachment's description.
        assertEquals("Toll receipt", ((AttachmentActivity) view).getSupportActionBar().getTitle());
        // The viewer is finished by hand and returns no result, so done, not back, hands control
        // to the form.
        view.finish();
        done(view);

        // Removing asks first; the row goes once the app has removed it, the wait allows for that,
        // and the server's list is empty afterwards.
        attachments.getChildAt(0).findViewById(R.id.remove_btn).performClick();
        confirm();
        waitUntil(() -> attachments.getChildCount() == 0);
        assertEquals(0, server.trip(5004).getAsJsonArray("_Attachments").size());

        // the gallery's pick is copied and uploaded the same way
        File picked = new File(update.getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), jpeg(32, 32));
        add = attachFrom(update, 1);
        Intent gallery = shadowOf(add).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // Unlike the camera, the gallery returns its choice as the result Intent's data.
        shadowOf(add).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle(300);
        setText(add, R.id.filename_input, "Luggage");
        add.findViewById(R.id.upload_btn).performClick();
        waitUntil(add::isFinishing);
        back(add, update);
        assertEquals("Luggage", text(attachments.getChildAt(0), R.id.attachment_title));
    }

    @Test
    public void attachmentWhoseImageFailsToLoadSaysSo() {
        login();
        Attachment lost = new Attachment();
        // The Url names a file on the stub server that no test ever stored.
        lost.Url = server.serviceUrl() + "/files/99.jpg";
        // The viewer is opened straight with the attachment extra, not from the form.
        Activity view = open(AttachmentActivity.class, new Intent(RuntimeEnvironment.getApplication(), AttachmentActivity.class)
                .putExtra("attachment", lost));
        String error = view.getString(R.string.common_error);
        // Every shown dialog is searched, not only the latest, so the error is found whichever
        // dialog came last.
        waitUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof MaterialDialog && d.isShowing()
                && error.contentEquals(((MaterialDialog) d).getContentView().getText())));
    }

    @Test
    public void signatureUnderTheTripsTermsIsUploadedListedReplacedAndRemoved() {
        Activity home = login();
        Activity update = update(home, "240120");
        LinearLayout signatures = update.findViewById(R.id.signature_holder_form);

        update.findViewById(R.id.signature_file_btn).performClick();
        Activity sign = opened(update);
        // The note opens the trip's terms; they must still arrive and show when the app comes back
        // from the background.
        sign.findViewById(R.id.signature_note).performClick();
        toBackground();  // the terms arrive while the screen is away
        idle(1500);
        toForeground();
        idle(1500);
        assertTrue(text(sign, R.id.terms_text).contains("Trip 240120 for Claire Dubois is operated by"));
        // Closing the terms returns to the signature pad.
        sign.findViewById(R.id.close_btn).performClick();
        idle(300);
        signAndAgree(sign);
        back(sign, update);
        // The signature row shows a fixed title and a label starting with a dash separator.
        assertEquals(sign.getString(R.string.signature_added), text(signatures.getChildAt(0), R.id.attachment_title));
        assertTrue(text(signatures.getChildAt(0), R.id.attachment_label).startsWith(" - "));
        JsonArray stored = server.trip(5004).getAsJsonArray("_Attachments");
        // The upload is stored under its own category, apart from image attachments.
        assertEquals("signature_of_terms", stored.get(0).getAsJsonObject().get("Category").getAsString());

        // signing again replaces the signature
        update.findViewById(R.id.signature_file_btn).performClick();
        sign = opened(update);
        signAndAgree(sign);
        // Replacing keeps one attachment, but one that differs from the first signature's stored
        // entry.
        waitUntil(() -> server.trip(5004).getAsJsonArray("_Attachments").size() == 1
                && !stored.get(0).equals(server.trip(5004).getAsJsonArray("_Attachments").get(0)));
        back(sign, update);

        // a trip change reloads it as one row; its removal on the server takes the row away
        push("PnType", "TripChange", "IdTrip", "5004", "TripCode", "FC5004", "message", "Drop-off changed");
        idle(1500);
        assertEquals(1, signatures.getChildCount());
        signatures.getChildAt(0).findViewById(R.id.remove_btn).performClick();
        confirm();
        waitUntil(() -> signatures.getChildCount() == 0);
        assertEquals(0, server.trip(5004).getAsJsonArray("_Attachments").size());
    }

    /* Helpers
     --------------------------------------------------------------------- */

    /** A stroke on the signature pad, then the agree button; waits for the screen to close. */
    private void signAndAgree(Activity sign) {
        View pad = sign.findViewById(R.id.signature_pad);
        // Agree starts disabled and enables only once the pad holds a stroke.
        assertFalse(sign.findViewById(R.id.agree_btn).isEnabled());
        // All events share the down time t; the stroke starts at (20,20) and takes ten moves 20 ms
        // apart, 15 px right and 8 px down each, so move 10 lands at (170,100) at t+200, and the
        // up follows there at t+220.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int i = 1; i <= 10; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 20 + 15 * i, 20 + 8 * i, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 170, 100, 0));
        assertTrue(sign.findViewById(R.id.agree_btn).isEnabled());
        sign.findViewById(R.id.agree_btn).performClick();
        waitUntil(sign::isFinishing);
    }

    /** The attach button's menu: row 0 takes a picture, row 1 chooses from the gallery. */
    private Activity attachFrom(Activity update, int option) {
        update.findViewById(R.id.attach_file_btn).performClick();
        // Idling first lets the menu's RecyclerView lay out its rows;
        // findViewHolderForAdapterPosition returns null for a row that isn't laid out.
        idle(200);
        RecyclerView options = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        options.findViewHolderForAdapterPosition(option).itemView.performClick();
        // The chosen row starts the add screen; the idle after it lets that screen start its
        // camera or gallery request.
        Activity add = nextOver(update);
        idle(200);
        return add;
    }

    /** A real small JPEG. */
    private static byte[] jpeg(int width, int height) throws Exception {
        // RGB without alpha, which the JDK's JPEG writer can encode; the one set pixel keeps the
        // image from being a single colour.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0xFF8800);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * Collects the server's routings of the trip flagged IsAddedByDriver; every routing must carry
     * that flag for getAsBoolean to work, and an empty list means the driver added no stops.
     */
    private List<JsonObject> driverStops(long idTrip) {
        List<JsonObject> stops = new ArrayList<>();
        for (JsonElement routing : server.trip(idTrip).getAsJsonArray("TripRoutings")) {
            if (routing.getAsJsonObject().get("IsAddedByDriver").getAsBoolean()) {
                stops.add(routing.getAsJsonObject());
            }
        }
        return stops;
    }

    /** Hands the finished screen's result to the one that opened it, which comes back to the front. */
    private void back(Activity finished, Activity opener) {
        close(finished);
        // The opener receives the finished screen's result the way onActivityResult would, with
        // the finished screen's own intent as the request.
        shadowOf(opener).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        toForeground();
        idle(300);
    }

    /** The finished screen closes and the one under it comes back to the front. */
    private void done(Activity finished) {
        // No result is delivered: for screens whose result the opener doesn't use.
        close(finished);
        toForeground();
        idle(300);
    }

    private static void setText(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** From home: the drawer's completed jobs, its close-out tab, the trip's close-out button. */
    private Activity closeOut(Activity home, String conf) {
        // The drawer fragment's view is the ListView; position 2 is its third entry, clicked
        // without a view.
        ListView drawer = (ListView) ((HomeActivity) home).getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        drawer.performItemClick(null, 2, 0);
        idle(300);
        // The row is looked up after the tab switch, so the close-out button belongs to the
        // close-out list.
        row(home, conf).findViewById(R.id.closeout_button).performClick();
        return opened(home);
    }

    /** From home: the trip's update button. */
    private Activity update(Activity home, String conf) {
        row(home, conf).findViewById(R.id.update_btn).performClick();
        return opened(home);
    }

    /** The list row (header and card) of the trip, scrolled into view once the list shows it. */
    private View row(Activity home, String conf) {
        // The sticky list wraps a ListView, whose adapter items and laid-out children are searched
        // separately below.
        ListView list = ((StickySwipeListVew) home.findViewById(R.id.content_holder)).getWrappedList();
        // A one-element array lets the lambda hand the found row out.
        View[] row = new View[1];
        waitUntil(() -> {
            // The first pass scrolls to the trip's item by adapter position, e.g. the TripSummary
            // whose TripConfNumber is 240120, so the ListView lays it out.
            for (int p = 0; p < list.getCount(); p++) {
                Object item = list.getItemAtPosition(p);
                if (item instanceof TripSummary && conf.equals(((TripSummary) item).TripConfNumber)) {
                    list.setSelection(p);
                    idle(100);
                }
            }
            // The second pass looks among laid-out children for a job_id reading "#" plus the
            // number, e.g. #240120, only while the list is shown; the last match wins.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView jobId = list.getChildAt(i).findViewById(R.id.job_id);
                if (jobId != null && ("#" + conf).contentEquals(jobId.getText()) && list.isShown()) {
                    row[0] = list.getChildAt(i);
                }
            }
            return row[0] != null;
        });
        return row[0];
    }

    /** The screen the activity opened, with its loads done. */
    private Activity opened(Activity from) {
        Activity screen = nextOver(from);
        assertNotNull(screen);
        // 1.5 s of idle lets the new screen's loads finish before it is used.
        idle(1500);
        return screen;
    }

    /** Presses the positive button of the dialog showing last. */
    private void confirm() {
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Failing here when no MaterialDialog is showing keeps the click off a dialog already
        // dismissed.
        assertTrue(dialog instanceof MaterialDialog && dialog.isShowing());
        ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE).performClick();
        idle(200);
    }

    /** A tap on the clear icon at the right end of a ClearEditText. */
    private static void tapClearIcon(View input) {
        long t = SystemClock.uptimeMillis();
        // The touch lands 2 px left of where the right padding starts, halfway down: a 300 px
        // field with 40 px right padding is touched at x 258.
        float x = input.getWidth() - input.getPaddingRight() - 2;
        input.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, input.getHeight() / 2f, 0));
        // Down and up 50 ms apart make a tap, not a long press.
        input.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, input.getHeight() / 2f, 0));
    }

    private static String text(Activity screen, int id) {
        // Searching from the decor view covers every view in the window, not only the content
        // view.
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        // The id must name a TextView under the view; otherwise the cast or getText fails the
        // test.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
