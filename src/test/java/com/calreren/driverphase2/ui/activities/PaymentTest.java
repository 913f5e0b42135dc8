/*
 * Drives the driver app end to end under Robolectric against the stub server. Each test logs in,
 * walks from the jobs list's "collect payment" or from a completed trip's close-out into the
 * payment screen, enters an amount and a card or other method, and then checks both the screens
 * and the payments the stub server recorded. Card payments hand a PaymentProcessRequest to the
 * signature screen, where signAndAgree draws a stroke and agrees. Cash and check payments finish
 * on the payment screen itself. The default locale and the simulated reader are static, so tests
 * that change them put them back in a finally block to keep later tests unaffected.
 */
package com.calreren.driverphase2.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calreren.driverphase2.AppTestCase;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.models.PaymentProcessRequest;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.stubserver.StubServer;
import com.calreren.driverphase2.ui.fragments.UniMagFragment;
import com.dradavex.clearedittext.ClearEditText;
import com.dradavex.onelinecreditcard.CreditCardEditText;
import com.dradavex.stickyswipelist.StickySwipeListVew;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import IDTech.MSR.uniMag.uniMagReader;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Payments from the trip list (collect payment) and from close-out: the payment screen, keyed and swiped cards, submit. */
public class PaymentTest extends AppTestCase {

    /**
     * Covers the collect screen's amount field, the balance limit and a check payment.
     */
    @Test
    public void paymentScreenShowsProcessingDetailsAndTakesACheck() {
        // login() yields the home screen whose jobs list row() searches.
        Activity home = login();
        row(home, 5001).findViewById(R.id.card_option_collect).performClick();
        // Waits until the click has started an activity, so nextOver has one to open.
        waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Activity collect = nextOver(home);
        EditText amount = collect.findViewById(R.id.payment_input);
        // endsWith lets the currency prefix that the field adds pass the check.
        assertTrue(amount.getText().toString().endsWith("185.50")); // the balance the server gives
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE); // a device that groups with a space and has a decimal comma
        try {
            amount.setText("");
            // Digits fill from the cents, so typing 1 to 6 one key at a time gives 1234.56. It
            // still shows with a comma group and a dot under the French default, so the field's
            // format does not follow the default locale.
            type(amount, "123456");
            assertEquals("$1,234.56", amount.getText().toString());
            // In "$1,234.56" index 8 sits between the 5 and the 6, so deleting the range 7 to 8
            // removes the 5.
            amount.setSelection(8);
            amount.getText().delete(7, 8); // backspace on the 5: the cursor stays at the edit, the end
            // The remaining digits 12346 reformat as $123.46, which has one less separator. The
            // cursor therefore has to be moved to index 7 rather than kept at 8.
            assertEquals("$123.46", amount.getText().toString());
            assertEquals(7, amount.getSelectionStart());
        } finally {
            // Restored in finally so a failed assertion cannot leave the French default for the
            // tests that follow.
            Locale.setDefault(locale);
        }
        // 200.00 is above the 185.50 balance, so submit shows max_fare_error with the balance
        // formatted into it.
        amount.setText("200.00");
        collect.findViewById(R.id.submit_btn).performClick();
        assertEquals(collect.getString(R.string.max_fare_error, "$185.50"), dialogText());
        // 50.00 is within the balance, so this submit opens the payment screen.
        amount.setText("50.00");
        collect.findViewById(R.id.submit_btn).performClick();
        Activity payment = nextOver(collect);
        waitUntil(() -> payment.findViewById(R.id.submit_btn).isShown());

        assertEquals("$50.00", text(payment, R.id.trip_payment));
        assertTrue(payment.findViewById(R.id.swipe_card_btn).isShown());
        // Submit stays disabled until a card or another method has been chosen.
        assertFalse(payment.findViewById(R.id.submit_btn).isEnabled());
        payment.findViewById(R.id.select_credit_card_btn).performClick();
        // The server's one stored card is listed as type, masked number and expiry, with the
        // holder on a second line.
        assertEquals(Arrays.asList("AX: xxxx-0005 06/31\nOmar Haddad"), latestDialog().getItems().stream().map(Object::toString).toList());
        choose(0);
        assertTrue(payment.findViewById(R.id.submit_btn).isEnabled());

        // The main payment type dialog's item 1 switches to the non-card method, which starts out
        // as Cash.
        payment.findViewById(R.id.select_main_payment_type_holder).performClick();
        choose(1); // Cash/Check/Other
        assertEquals("Cash", text(payment, R.id.other_payment_type));
        payment.findViewById(R.id.other_payment_type_holder).performClick();
        assertEquals(Arrays.asList("Cash", "Check", "Voucher"), latestDialog().getItems().stream().map(Object::toString).toList());
        // Index 1 of Cash, Check and Voucher picks Check, and the number typed next becomes its
        // reference.
        choose(1);
        ((EditText) payment.findViewById(R.id.other_payment_type_input)).setText("1001");
        payment.findViewById(R.id.submit_btn).performClick();

        // no signature for a non-card payment (GlobalSettings): the flow runs on the payment screen
        waitUntil(() -> payment.getString(R.string.transaction_success).equals(dialogText()));
        // onlyPayment also asserts that exactly one payment was recorded, so a double submit would
        // fail here.
        JsonObject paid = onlyPayment(5001);
        assertEquals("CHECK", paid.get("Method").getAsString());
        assertEquals("1001", paid.get("RefCheckNumber").getAsString());
        assertEquals(50.0, paid.get("Amount").getAsDouble(), 0.001);
    }

    /**
     * Checks the add-card screen's number, expiry, CVC and ZIP rules, and the chosen card reaching
     * the signature screen.
     */
    @Test
    public void keyedCardIsCheckedAndChosen() {
        Activity payment = paymentFromList(5001);
        payment.findViewById(R.id.add_card_btn).performClick();
        // The request is peeked before next() takes the add screen, so the same intent can be
        // answered with receiveResult at the end.
        Intent request = shadowOf(payment).peekNextStartedActivityForResult().intent;
        Activity add = next(payment);
        CreditCardEditText number = add.findViewById(R.id.olcci_credit_card_input);
        View expiry = add.findViewById(R.id.olcci_expires_input);

        // Five digits starting with 4 are already enough for the field to report Visa.
        type(number, "41111");
        assertEquals("Visa", number.getTypeOfSelectedCreditCard());
        // Changing only the first digit to 9 clears the detected type, so detection is rerun on
        // every edit.
        number.getText().replace(0, 1, "9"); // no card starts with 9
        assertNull(number.getTypeOfSelectedCreditCard());
        number.setCreditCardNumber("9111111111111111111"); // 19 digits: four separators
        // With the spaces removed, all 19 digits come back, so the field keeps lengths past 16.
        assertEquals("9111111111111111111", number.getText().toString().replace(" ", ""));
        number.setText("");

        type(number, "4111111111111112"); // a Visa number failing the Luhn check
        // The expiry field stays hidden while the number fails validation.
        assertFalse(expiry.isShown());
        assertFalse(add.findViewById(R.id.submit_btn).isEnabled());
        // performClick calls the listener even on a disabled view, so this shows that the handler
        // itself rejects the number with a toast and keeps the screen open.
        add.findViewById(R.id.submit_btn).performClick();
        assertEquals(add.getString(R.string.cc_error), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        number.setText("");
        // A Visa number that passes the Luhn check.
        type(number, "4111111111111111");
        assertTrue(expiry.isShown());
        // Once the number is valid it collapses to its last four digits.
        assertEquals("1111", text(add, R.id.olcci_credit_card_short));
        type((EditText) expiry, "0120"); // expired: the last digit is refused
        // A slash is put in after the month, and the refused digit leaves the text at "01/2".
        assertEquals("01/2", ((EditText) expiry).getText().toString());
        ((EditText) expiry).setText("");
        type((EditText) expiry, "1239");
        assertEquals("12/39", ((EditText) expiry).getText().toString());
        type((EditText) add.findViewById(R.id.olcci_cvc_input), "123");
        // Number, expiry and CVC are not enough: submit waits for the ZIP as well.
        assertFalse(add.findViewById(R.id.submit_btn).isEnabled());
        type((EditText) add.findViewById(R.id.olcci_zip_input), "10118");
        assertTrue(add.findViewById(R.id.submit_btn).isEnabled());
        add.findViewById(R.id.submit_btn).performClick();
        // A valid card finishes the screen with its result set.
        assertTrue(add.isFinishing());

        // Delivers the add screen's result to the payment screen, as the framework would on
        // return.
        shadowOf(payment).receiveResult(request, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        // The new card becomes the selection, shown without a holder line.
        assertEquals("VI: xxxx-1111 12/39", text(payment, R.id.select_credit_card_btn));
        payment.findViewById(R.id.submit_btn).performClick();
        // a keyed card needs the signature (GlobalSettings): the request goes to the signature screen
        Activity signature = nextOver(payment);
        assertTrue(signature instanceof PaymentSignatureActivity);
        // The request travels as the serializable "payment" extra and carries the full number and
        // ZIP.
        PaymentProcessRequest sent = (PaymentProcessRequest) signature.getIntent().getSerializableExtra("payment");
        assertEquals("4111111111111111", sent.CreditCard_2.Number);
        assertEquals("10118", sent.CreditCard_2.Zip);
    }

    /**
     * Runs the swipe dialog through reader plug-in, timeout, unplug and replug, then pays with a
     * swiped frame.
     */
    @Test
    public void swipedCardIsReadAndPaid() {
        Activity payment = paymentFromList(5001);
        // The reader is plugged in before the click so the dialog starts with a reader present.
        // The finally block unplugs it because the simulated reader is static.
        uniMagReader.simulatePlugIn();
        try {
            payment.findViewById(R.id.swipe_card_btn).performClick();
            // Lets the dialog fragment be added before it is looked up by tag.
            idle(100);
            UniMagFragment dialog = (UniMagFragment) ((PaymentActivity) payment).getSupportFragmentManager()
                    .findFragmentByTag("CARD_SWIPE_DIALOG");
            waitUntil(() -> dialog.getView().findViewById(R.id.action_btn).isShown()); // media volume below maximum
            // Pressing the action button moves the dialog on to the swipe prompt.
            dialog.getView().findViewById(R.id.action_btn).performClick();
            waitUntil(() -> payment.getString(R.string.swipe_card_now).equals(swipeMessage(dialog)));
            uniMagReader.simulateTimeout(); // the swipe starts again
            idle(300);
            // After a timeout the dialog is back at the swipe prompt rather than showing an error.
            assertEquals(payment.getString(R.string.swipe_card_now), swipeMessage(dialog));
            uniMagReader.simulateUnplug();
            // Unplugging switches the dialog's title to the plug-in prompt, and plugging in again
            // resumes the swipe prompt.
            waitUntil(() -> payment.getString(R.string.swipe_plug_in_reader).equals(
                    ((TextView) dialog.getView().findViewById(R.id.dialog_title)).getText().toString()));
            uniMagReader.simulatePlugIn();
            waitUntil(() -> payment.getString(R.string.swipe_card_now).equals(swipeMessage(dialog)));

            // These are counting byte runs: track1 is 0xA0 to 0xB7 (three 8-byte blocks), track2
            // is 0x30 to 0x3F (two blocks) and the KSN is 0x60 to 0x69.
            byte[] track1 = bytes(0xA0, 24), track2 = bytes(0x30, 16), ksn = bytes(0x60, 10);
            uniMagReader.simulateSwipe(frame("%B4111^BERG/ANNA^3012?".getBytes(), ";4111=3012?".getBytes(), track1, track2, ksn));
            // A parsed swipe removes the dialog and moves on to signing.
            waitUntil(() -> !dialog.isAdded());
            Activity signature = nextOver(payment);
            PaymentProcessRequest sent = (PaymentProcessRequest) signature.getIntent().getSerializableExtra("payment");
            // The encrypted tracks and KSN are sent as uppercase hex, so track1 becomes
            // "A0A1A2…B7".
            assertEquals(hex(track1), sent.SwipedCreditCardData_2.EncryptedTrack1);
            assertEquals(hex(track2), sent.SwipedCreditCardData_2.EncryptedTrack2);
            assertEquals(hex(ksn), sent.SwipedCreditCardData_2.Ksn);

            signAndAgree(signature);
            waitUntil(() -> signature.getString(R.string.transaction_success).equals(dialogText()));
            // The server records the swiped card with method SWIPED.
            assertEquals("SWIPED", onlyPayment(5001).get("Method").getAsString());
        } finally {
            uniMagReader.simulateUnplug();
        }
    }

    /**
     * Pays a close-out with a stored card, visits the terms, signs, and checks the trip and
     * signature upload on the server.
     */
    @Test
    public void closeOutPaymentWithSignature() {
        Activity payment = paymentFromCloseout(5005);
        // The close-out amount is taken from the trip, not typed as on the collect path.
        assertEquals("$126.55", text(payment, R.id.trip_payment));
        payment.findViewById(R.id.select_credit_card_btn).performClick();
        choose(0); // VI 1111
        payment.findViewById(R.id.submit_btn).performClick();
        Activity signature = nextOver(payment);
        waitUntil(() -> signature.findViewById(R.id.signature_note).isShown());
        signature.findViewById(R.id.signature_note).performClick(); // the terms, then back to signing
        // Waits for the terms view to exist and show the trip's confirmation number before closing
        // it.
        waitUntil(() -> signature.findViewById(R.id.terms_text) != null && text(signature, R.id.terms_text).contains("240121"));
        signature.findViewById(R.id.close_btn).performClick();
        // The agree button is looked up again because the signing view is only present after
        // returning from the terms.
        waitUntil(() -> signature.findViewById(R.id.agree_btn) != null && signature.findViewById(R.id.agree_btn).isShown());
        assertFalse(signature.findViewById(R.id.gratuity_holder).isShown()); // none on a DA trip
        assertEquals("$126.55", text(signature, R.id.total_price));
        // Agree stays disabled until something is drawn on the pad.
        assertFalse(signature.findViewById(R.id.agree_btn).isEnabled());
        signAndAgree(signature);

        waitUntil(() -> signature.getString(R.string.transaction_success).equals(dialogText()));
        JsonObject paid = onlyPayment(5005);
        assertEquals(126.55, paid.get("Amount").getAsDouble(), 0.001);
        assertEquals("1111", paid.get("LastFour").getAsString());
        // After payment the trip is closed out by the driver and its balance is zero.
        JsonObject trip = server.trip(5005);
        assertEquals("Yes", trip.get("TripCloseOut").getAsString());
        assertEquals("closed_by_driver", trip.get("ReservationState").getAsString());
        assertEquals(0.0, trip.get("TripTotalBalance").getAsDouble(), 0.001);
        // The first attachment is the signature image, tied to the payment by its IdPayment.
        JsonObject upload = trip.getAsJsonArray("_Attachments").get(0).getAsJsonObject();
        assertEquals("signature_of_payment", upload.get("Category").getAsString());
        assertEquals(paid.get("IdPayment").getAsString(), upload.get("_ReferenceId").getAsString());
    }

    /**
     * Checks that retry after a refused card actually resends.
     */
    @Test
    public void refusedCardOffersRetryThatIsHeard() {
        Activity payment = paymentFromCloseout(5005);
        payment.findViewById(R.id.select_credit_card_btn).performClick();
        choose(1); // MC 4444, expired: the server refuses it
        payment.findViewById(R.id.submit_btn).performClick();
        Activity signature = nextOver(payment);
        waitUntil(() -> signature.findViewById(R.id.signature_pad).isShown());
        signAndAgree(signature);
        waitUntil(() -> signature.getString(R.string.common_error).equals(dialogText()));
        MaterialDialog failed = latestDialog();

        failed.getActionButton(DialogAction.POSITIVE).performClick(); // retry
        // Comparing dialog instances shows that a second error dialog appeared, so the retry
        // reached the server and was refused again.
        waitUntil(() -> latestDialog() != failed && signature.getString(R.string.common_error).equals(dialogText()));
        // Both refusals leave no payment recorded.
        assertEquals(0, server.payments(5005).size());
    }

    /**
     * Checks that the gratuity total survives the French locale, an empty "other" tip and a
     * refused payment.
     */
    @Test
    public void gratuityOnACloseOutKeepsItsTotalThroughAnEmptyOtherAndARefusal() throws Exception {
        // Loads the stub server's default seed so one trip can be changed before the server
        // restarts with it.
        JsonObject seed = new JsonParser().parse(new String(Files.readAllBytes(StubServer.DEFAULT_DATA), "UTF-8")).getAsJsonObject();
        for (JsonElement trip : seed.getAsJsonArray("Trips")) {
            if (trip.getAsJsonObject().get("IdTrip").getAsLong() == 5005) {
                trip.getAsJsonObject().addProperty("OriginatingFrom", 0); // not a DA trip: gratuity is offered
            }
        }
        // The server is restarted with the changed seed before login, so the app reads the altered
        // trip.
        restartServer(seed.toString());
        Activity payment = paymentFromCloseout(5005);
        payment.findViewById(R.id.select_credit_card_btn).performClick();
        choose(1); // MC 4444, expired: the server refuses it
        payment.findViewById(R.id.submit_btn).performClick();
        Activity signature = nextOver(payment);
        waitUntil(() -> signature.findViewById(R.id.gratuity_holder) != null && signature.findViewById(R.id.gratuity_holder).isShown());
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE); // a device with a decimal comma: the tip's cents are kept
        try {
            signature.findViewById(R.id.grat_15).performClick();
        } finally {
            Locale.setDefault(locale);
        }
        String withTip = text(signature, R.id.total_price);
        // 15% of 126.55 is 18.9825, and 126.55 + 18.9825 = 145.5325, shown as $145.53. A
        // comma-decimal parse that dropped the cents would show a different total.
        assertEquals("$145.53", withTip);
        signature.findViewById(R.id.grat_other).performClick();
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick(); // left empty: no gratuity
        // An empty "other" tip removes the gratuity, so the total returns to the base amount.
        assertEquals("$126.55", text(signature, R.id.total_price));

        signature.findViewById(R.id.grat_15).performClick();
        signAndAgree(signature);
        waitUntil(() -> signature.getString(R.string.common_error).equals(dialogText()));
        latestDialog().getActionButton(DialogAction.NEGATIVE).performClick(); // change payment
        signature.findViewById(R.id.grat_15).performClick();
        // After a refusal and returning to change payment, picking 15% again gives the same
        // $145.53, so the base amount was kept unchanged.
        assertEquals(withTip, text(signature, R.id.total_price));
    }

    @Test
    public void sendReceiptScreenInflates() {
        // An empty TripSummary is enough for the screen to inflate.
        Activity receipt = open(SendReceiptActivity.class, new Intent().putExtra("trip", new TripSummary()));
        assertTrue(receipt.findViewById(R.id.email_input) instanceof ClearEditText);
        assertTrue(receipt.findViewById(R.id.submit_btn).isShown());
        assertTrue(receipt.findViewById(R.id.cancel_btn).isShown());
    }

    /* The way in, as the driver goes
     --------------------------------------------------------------------- */

    /** Home list → the trip's "collect payment" → collect 50.00 → the payment screen, loaded. */
    private Activity paymentFromList(long idTrip) {
        // The home screen, from which the trip's row is found in the jobs list.
        Activity home = login();
        row(home, idTrip).findViewById(R.id.card_option_collect).performClick();
        // The collect screen has to be started before nextOver can open it.
        waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Activity collect = nextOver(home);
        ((EditText) collect.findViewById(R.id.payment_input)).setText("50.00");
        collect.findViewById(R.id.submit_btn).performClick();
        Activity payment = nextOver(collect);
        // A visible submit button marks the payment screen as loaded.
        waitUntil(() -> payment.findViewById(R.id.submit_btn).isShown());
        return payment;
    }

    /** Drawer "completed" → the trip's close-out → save (payment required) → the payment screen, loaded. */
    private Activity paymentFromCloseout(long idTrip) {
        // The home screen, whose navigation drawer leads to completed trips.
        Activity home = login();
        ((ListView) home.findViewById(R.id.navigation_drawer)).performItemClick(null, 2, 0);
        // The list reloads for the drawer choice, so the row is polled until the trip appears.
        waitUntil(() -> row(home, idTrip) != null);
        row(home, idTrip).findViewById(R.id.closeout_button).performClick();
        Activity update = nextOver(home);
        waitUntil(() -> update.findViewById(R.id.submit_btn).isShown());
        update.findViewById(R.id.submit_btn).performClick();
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick(); // confirm the close-out
        // Confirming starts the payment screen, so the update screen is polled for the started
        // activity.
        waitUntil(() -> shadowOf(update).peekNextStartedActivity() != null);
        Activity payment = nextOver(update);
        waitUntil(() -> payment.findViewById(R.id.submit_btn).isShown());
        return payment;
    }

    /** The trip's row in the jobs list on screen (null when not listed). */
    private static View row(Activity screen, long idTrip) {
        // The sticky swipe list wraps a plain ListView whose adapter holds the rows.
        ListView list = ((StickySwipeListVew) screen.findViewById(R.id.content_holder)).getWrappedList();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Items that are not TripSummary are skipped, so other rows in the adapter are never
            // matched.
            if (item instanceof TripSummary && ((TripSummary) item).IdTrip == idTrip) {
                // With a null convertView, getView builds a new row for that position instead of
                // returning the one on screen.
                return adapter.getView(i, null, list);
            }
        }
        return null;
    }

    /* Helpers
     --------------------------------------------------------------------- */

    private static MaterialDialog latestDialog() {
        // The cast fails if the latest dialog is not a MaterialDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** The content of the dialog on screen, or null. */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null rather than throwing for a missing, closed or contentless dialog, so
        // waitUntil can poll it at any time.
        if (!(dialog instanceof MaterialDialog) || !dialog.isShowing() || ((MaterialDialog) dialog).getContentView() == null) {
            return null;
        }
        return ((MaterialDialog) dialog).getContentView().getText().toString();
    }

    /** Picks a row of the list dialog on screen and confirms it. */
    private static void choose(int index) {
        MaterialDialog dialog = latestDialog();
        // Sets the row before pressing positive, as if the driver tapped it and confirmed.
        dialog.setSelectedIndex(index);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Types the text key by key at the cursor. */
    private static void type(EditText input, String text) {
        for (char c : text.toCharArray()) {
            // Inserts at the selection end so each key acts like typing at the cursor. Math.max
            // maps the -1 of an EditText with no selection to position 0.
            input.getText().insert(Math.max(input.getSelectionEnd(), 0), String.valueOf(c));
        }
    }

    private static void signAndAgree(Activity signature) {
        View pad = signature.findViewById(R.id.signature_pad);
        // One down, two moves and an up over 60 ms make a single stroke inside the pad, which is
        // what enables agree.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 40, 30, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 80, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 90, 25, 0));
        signature.findViewById(R.id.agree_btn).performClick();
    }

    private JsonObject onlyPayment(long idTrip) {
        // The payments the stub server recorded for the trip.
        JsonArray payments = server.payments(idTrip);
        assertEquals(1, payments.size());
        return payments.get(0).getAsJsonObject();
    }

    private static String swipeMessage(UniMagFragment dialog) {
        // The swipe dialog's status line, read on each poll.
        return ((TextView) dialog.getView().findViewById(R.id.info_message)).getText().toString();
    }

    /**
     * A reader's encrypted swipe frame: status bytes (tracks 1+2, encrypted in 8-byte blocks, KSN present), the
     * track lengths, the clear tracks, the encrypted tracks (padded to whole blocks) and the 10-byte KSN.
     */
    private static byte[] frame(byte[] clear1, byte[] clear2, byte[] encrypted1, byte[] encrypted2, byte[] ksn) {
        // The parts are written in the order the overview comment lists.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The (byte) casts keep only the low 8 bits of each clear-track length.
        out.writeBytes(new byte[]{0x02, 0, 0, (byte) 0x80, 0x1B, (byte) clear1.length, (byte) clear2.length, 0, 0x03, (byte) 0x83});
        out.writeBytes(clear1);
        out.writeBytes(clear2);
        out.writeBytes(encrypted1);
        out.writeBytes(encrypted2);
        out.writeBytes(ksn);
        return out.toByteArray();
    }

    private static byte[] bytes(int first, int count) {
        // Fills count bytes counting up from first. The (byte) cast wraps values above 0x7F, so
        // 0xA0 is stored as -96.
        byte[] data = new byte[count];
        for (int i = 0; i < count; i++) {
            data[i] = (byte) (first + i);
        }
        return data;
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Masking with 0xFF turns -96 back into 160, which prints as "A0" rather than a
            // sign-extended value.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
