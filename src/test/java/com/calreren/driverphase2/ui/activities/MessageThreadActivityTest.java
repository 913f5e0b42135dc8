/*
 * Tests the message thread screen against the server field: thread contents, paging back,
 * acknowledgements, replies and failures. openFromList, or the message push, opens a
 * MessageThreadActivity and stores its list in the list field, which text() reads by building each
 * row through the adapter. push() first writes a dispatcher message on the server, then delivers
 * "Message" pushes to FcmMessagingService, so a reload finds the new text. dialog() finds shown
 * MaterialDialogs by their content, and array() and message() read a thread's JSON as the server
 * holds it.
 */
package com.calreren.driverphase2.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calreren.driverphase2.AppTestCase;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.notification.FcmMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** A message thread: opened from the list or a push, its pages, its rows, acknowledging and replying. */
public class MessageThreadActivityTest extends AppTestCase {

    /**
     * Set by openFromList or directly in a test; text() reads it, so it must be set before any row
     * is checked.
     */
    private ListView list;

    @Test
    public void threadFromListShowsBothSidesAndAcknowledges() {
        openFromList(1); // 302: dispatch, driver, unread dispatch

        assertEquals(3, list.getAdapter().getCount());
        // Dispatch and driver rows use different view types, 0 and 1.
        assertEquals(0, list.getAdapter().getItemViewType(0));
        assertEquals(1, list.getAdapter().getItemViewType(1));
        assertEquals("Noted.", text(1, R.id.message_text));
        assertEquals("Pickup is now 15:30, same place.", text(2, R.id.message_text));
        assertTrue(text(2, R.id.message_time).length() > 0);

        // Opening the thread marks the unread message 3023 read on the server. message() returns
        // null for an unknown id, which would throw inside the wait.
        waitUntil(() -> message(server.thread(302), 3023).get("IsRead").getAsBoolean());
    }

    @Test
    public void messagePushOpensThreadByIdAndPagesBack() {
        Activity home = login();
        // The push shows a dialog over home with the message text; its positive button opens the
        // thread.
        push(201, "Shift note 12", 1);
        dialog("Shift note 12").getActionButton(DialogAction.POSITIVE).performClick();

        idle(100);
        MessageThreadActivity thread = (MessageThreadActivity) nextOver(nextOver(home)); // home, then the thread
        list = thread.findViewById(R.id.content_holder);
        // The first page is the newest one and fills at least 10 rows, with the newest message
        // last.
        waitUntil(() -> list.getAdapter().getCount() >= 10);
        assertEquals("Shift note 12", text(list.getAdapter().getCount() - 1, R.id.message_text));
        // Index 11 is the twelfth and newest message in the server's thread, which opening must
        // mark as read.
        waitUntil(() -> array(server.thread(201)).get(11).getAsJsonObject().get("IsRead").getAsBoolean());

        // the top row in view asks for the older page; the short page ends paging
        list.setSelection(0);
        // The first page held 10 and the older page 2, so 12 rows in all; a page shorter than the
        // first ends paging.
        waitUntil(() -> list.getAdapter().getCount() == 12);
        assertEquals("Shift note 1", text(0, R.id.message_text));

        // new messages in this thread reload it from the newest page, which replaces what is shown
        // also when two pushes come in quick succession
        push(201, "Shift note 13", 2);
        waitUntil(() -> "Shift note 13".equals(text(list.getAdapter().getCount() - 1, R.id.message_text)));
        idle(1000);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("Shift note 4", text(0, R.id.message_text));
    }

    @Test
    public void replyShowsSendingThenTheStoredMessage() {
        MessageThreadActivity thread = openFromList(2); // 301, read
        EditText input = thread.findViewById(R.id.message_input);

        // A reply of only spaces is not sent: no row is added and the server thread still holds
        // one message.
        input.setText("   ");
        thread.findViewById(R.id.send_btn).performClick();
        idle(300);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, array(server.thread(301)).size());

        input.setText("On my way");
        thread.findViewById(R.id.send_btn).performClick();
        // The placeholder row appears at once with "Sending..." as its time, and the input is
        // cleared before the server answers.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Sending...", text(1, R.id.message_time));
        assertEquals("", input.getText().toString());

        waitUntil(() -> array(server.thread(301)).size() == 2);
        JsonObject sent = array(server.thread(301)).get(1).getAsJsonObject();
        assertEquals("On my way", sent.get("Text").getAsString());
        // The reply is stored with _IdParentMessage 3011.
        assertEquals("3011", sent.get("_IdParentMessage").getAsString());
        // the placeholder is dropped and the thread reloaded with the stored message
        waitUntil(() -> list.getAdapter().getCount() == 2 && !text(1, R.id.message_time).startsWith("Sending"));
        assertEquals("On my way", text(1, R.id.message_text));
    }

    @Test
    public void goneThreadShowsLoadAndSendFailures() {
        login();
        // The thread is opened directly by extras, action "Message" and id_thread 999, a thread
        // the server does not have.
        MessageThreadActivity thread = open(MessageThreadActivity.class,
                new Intent().putExtra("action", "Message").putExtra("id_thread", 999L));
        list = thread.findViewById(R.id.content_holder);
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        assertTrue(dialog("Thread 999 not found").isShowing());
        // The first failure dialog is dismissed. dialog() returns the last shown match, so
        // isShowing after the send can only be true for a new dialog.
        dialog("Thread 999 not found").dismiss();

        ((EditText) thread.findViewById(R.id.message_input)).setText("Hello?");
        thread.findViewById(R.id.send_btn).performClick();
        // The failed send leaves no row behind, not even the placeholder.
        waitUntil(() -> list.getAdapter().getCount() == 0);
        assertTrue(dialog("Thread 999 not found").isShowing());
    }

    private MessageThreadActivity openFromList(int row) {
        HomeActivity home = (HomeActivity) login();
        ListView drawer = (ListView) home.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Drawer position 3 opens the messages fragment, found by its "MESSAGES" tag.
        drawer.performItemClick(null, 3, 0);
        idle(200);
        ListView threads = home.getSupportFragmentManager().findFragmentByTag("MESSAGES").getView().findViewById(R.id.content_holder);
        waitUntil(() -> threads.getAdapter().getCount() > 1 && threads.getVisibility() == View.VISIBLE);
        // The row is built through the adapter and clicked as a view, which needs the click
        // listener to be set on the row view itself.
        threads.getAdapter().getView(row, null, threads).performClick();

        MessageThreadActivity thread = (MessageThreadActivity) nextOver(home);
        list = thread.findViewById(R.id.content_holder);
        waitUntil(() -> list.getAdapter().getCount() > 0 && list.getVisibility() == View.VISIBLE);
        return thread;
    }

    /** Dispatch writes to the thread and its "Message" push arrives, the given times one right after the other. */
    private void push(long threadId, String text, int times) {
        server.dispatcherMessage(threadId, text);
        // A fresh service is set up through Robolectric for each call, and the same message is
        // delivered the given number of times.
        FcmMessagingService service = Robolectric.setupService(FcmMessagingService.class);
        for (int i = 0; i < times; i++) {
            service.onMessageReceived(new RemoteMessage.Builder("x").addData("PnType", "Message")
                    .addData("IdThread", String.valueOf(threadId)).addData("message", text).build());
        }
        idle(300);
    }

    private String text(int position, int id) {
        // Builds a new row view on each call, so it reflects the adapter's current data, not what
        // was last laid out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** The latest dialog shown with this text. */
    private static MaterialDialog dialog(String content) {
        MaterialDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Every shown dialog is cast to MaterialDialog. Later matches replace earlier ones, so
            // the most recent dialog with this content wins, and none found fails the test.
            if (content.equals(((MaterialDialog) d).getContentView().getText().toString())) {
                found = (MaterialDialog) d;
            }
        }
        assertTrue("no dialog " + content, found != null);
        return found;
    }

    private static JsonArray array(JsonObject thread) {
        return thread.getAsJsonArray("Messages");
    }

    private static JsonObject message(JsonObject thread, long id) {
        for (int i = 0; i < array(thread).size(); i++) {
            // A linear scan by Id; null when no message matches.
            if (array(thread).get(i).getAsJsonObject().get("Id").getAsLong() == id) {
                return array(thread).get(i).getAsJsonObject();
            }
        }
        return null;
    }
}
