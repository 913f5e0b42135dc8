/*
 * Tests the message thread list opened from the drawer. openMessages logs in, opens the messages
 * screen and keeps its list in a field. thread, row, lastMessage and menu all read that list
 * through its adapter. push sends push messages to FcmMessagingService. One test walks through
 * paging, a failed page load, a reload from a push, the row menu, pull to refresh, and a push of
 * another type.
 */
package com.calreren.driverphase2.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calreren.driverphase2.AppTestCase;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.models.MessageThread;
import com.calreren.driverphase2.notification.FcmMessagingService;
import com.calreren.driverphase2.ui.activities.HomeActivity;
import com.calreren.driverphase2.ui.activities.TripDetailsActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The thread list from the drawer's messages item: paging, refresh, unread marks, the row menu, pushes. */
public class MessagesFragmentTest extends AppTestCase {

    /**
     * Set by openMessages; every helper reads it.
     */
    private ListView list;

    @Test
    public void threadListPagesActsOnThreadsAndReloadsOnPush() {
        HomeActivity home = openMessages();

        // newest first: 303 (unread, trip), 302 (unread), 301 (read) ... a full page of 10
        assertEquals(10, list.getAdapter().getCount() - 1);
        assertEquals(303, thread(0).Id);
        // mark_read is gone on unread threads and shown on read ones.
        assertEquals(View.GONE, row(0).findViewById(R.id.mark_read).getVisibility());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.mark_read).getVisibility());

        // a page lost to a network error is asked for again on the next scroll
        System.setProperty("da.service.url", "http://127.0.0.1:1/da");
        list.setSelection(9);
        waitUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && ((MaterialDialog) d).getContentView().getText().toString().contains("ConnectException")));
        // Puts back the test server's URL, so the retry below can succeed.
        System.setProperty("da.service.url", server.serviceUrl());

        // scrolling to the end asks for the page after the last thread; a short page ends paging
        list.setSelection(9);
        // The retried page holds a single thread, so 11 threads in all.
        waitUntil(() -> list.getAdapter().getCount() - 1 == 11);
        assertEquals(201, thread(10).Id);

        // dispatch writes to thread 301 and its pushes, two in quick succession, reload the list in place
        // (scrolled down, the list stays shown and the next page follows the first again)
        server.dispatcherMessage(301, "Use gate 4");
        // Two pushes for the same thread, one after the other.
        push("Message", "301", "Dispatch wrote", 2);
        waitUntil(() -> "Use gate 4".equals(lastMessage(2)));
        // The new dispatcher message makes thread 301 unread again.
        assertEquals(View.GONE, row(2).findViewById(R.id.mark_read).getVisibility());
        // Waits so that any reload after the two pushes has run before the list is checked.
        idle(1000);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(11, list.getAdapter().getCount() - 1);
        assertEquals(201, thread(10).Id);

        // the row menu of an unread trip thread: acknowledge, show the trip, delete
        PopupMenu menu = menu(0);
        assertEquals(3, menu.getMenu().size());
        // Item 101 marks the thread read on the server, which shows the mark again.
        click(menu, 101);
        waitUntil(() -> server.thread(303).getAsJsonArray("Messages").get(0).getAsJsonObject().get("IsRead").getAsBoolean());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.mark_read).getVisibility());

        click(menu(0), 103);
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(TripDetailsActivity.class.getName(), details.getComponent().getClassName());
        // Item 103 opens the details of the thread's trip, 5004.
        assertEquals(5004, details.getLongExtra("id_trip", 0));

        click(menu(1), 102);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil(() -> server.thread(302).has("_Archived"));
        // Once 302 is deleted, 301 moves up to position 1.
        waitUntil(() -> thread(1).Id == 301);

        // pull to refresh loads the first page again, as the server has it now
        server.dispatcherMessage(201, "Shift note 12");
        ((MessagesFragment) home.getSupportFragmentManager().findFragmentByTag("MESSAGES")).onRefresh();
        // Refreshing drops the second page and shows the first 10 threads, with the new message on
        // thread 201.
        waitUntil(() -> list.getAdapter().getCount() - 1 == 10 && "Shift note 12".equals(lastMessage(9)));

        // other pushes are not taken for messages on this screen: they get the push dialog
        push("TripCancel", "0", "Trip 240177 was cancelled", 1);
        idle(300);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && "Trip 240177 was cancelled".equals(((MaterialDialog) d).getContentView().getText().toString())));
    }

    private HomeActivity openMessages() {
        HomeActivity home = (HomeActivity) login();
        ListView drawer = (ListView) home.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // The messages item is at position 3 in the drawer.
        drawer.performItemClick(null, 3, 0);
        idle(200);
        list = home.getSupportFragmentManager().findFragmentByTag("MESSAGES").getView().findViewById(R.id.content_holder);
        // More than one adapter item means threads have loaded.
        waitUntil(() -> list.getAdapter().getCount() > 1 && list.getVisibility() == View.VISIBLE);
        return home;
    }

    private MessageThread thread(int position) {
        return (MessageThread) list.getAdapter().getItem(position);
    }

    private View row(int position) {
        // A null convertView makes the adapter build a new row for the position, whether or not
        // that row is on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private String lastMessage(int position) {
        return ((TextView) row(position).findViewById(R.id.last_message)).getText().toString();
    }

    private PopupMenu menu(int position) {
        row(position).findViewById(R.id.thread_options).performClick();
        // Clicking the options button opens a popup menu, which Robolectric keeps as the latest
        // one.
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private void click(PopupMenu menu, int id) {
        // Calls the menu's click listener directly with the item of that id.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
        idle(100);
    }

    private void push(String type, String threadId, String text, int times) {
        // One service instance takes all the pushes of a call, as many times as asked.
        FcmMessagingService service = Robolectric.setupService(FcmMessagingService.class);
        for (int i = 0; i < times; i++) {
            service.onMessageReceived(new RemoteMessage.Builder("x").addData("PnType", type).addData("IdThread", threadId)
                    .addData("message", text).build());
        }
        // Lets the app handle the pushes before the test checks the screen.
        idle(300);
    }
}
