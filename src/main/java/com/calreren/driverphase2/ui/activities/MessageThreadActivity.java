/*
 * Shows one message thread and lets the driver reply. Loading runs through GetMessages and the
 * network events. reload() resets the paging state and asks for the newest page. The success
 * handler either replaces the list or puts an older page on top, and the scroll listener asks for
 * the next older page when the top row comes into view. Sending adds a local placeholder, posts
 * SendMessage and reloads silently on success, and a push for this thread triggers the same silent
 * reload. The flags initialLoad, hasMorePages and isLoading are shared by these paths and decide
 * which of them runs.
 */
package com.calreren.driverphase2.ui.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.calreren.driverphase2.R;
import com.calreren.driverphase2.adapters.MessageAdapter;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.GCMMessage;
import com.calreren.driverphase2.models.Message;
import com.calreren.driverphase2.models.MessageThread;
import com.calreren.driverphase2.models.MessagesResponse;
import com.calreren.driverphase2.network.GetMessages;
import com.calreren.driverphase2.network.SendMessage;
import com.calreren.driverphase2.utils.MessageHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

/**
 * The messages of one thread, oldest at the top, and a reply box. It is opened with the thread
 * under "thread", or from a push with only its id under "id_thread". Pages come newest first and
 * older ones are requested by the Id of the oldest message shown; a page shorter than pageSize
 * ends paging.
 */
public class MessageThreadActivity extends BaseActionBarActivity implements BaseActionBarActivity.MessageThreadListener {
    private ListView messagesList;
    private EditText messageInput;
    private Button sendButton;

    private MessageAdapter adapter;
    /**
     * Backs the adapter and is kept oldest first, with local placeholders appended at the end;
     * every change is followed by notifyDataSetChanged().
     */
    private List<Message> messages = new ArrayList<>();

    /**
     * May hold only an Id at first; TripId and Messages are then filled in from the newest page.
     */
    private MessageThread thread;

    /**
     * Used both as the page size requested and as the threshold for hasMorePages.
     */
    private int pageSize = 10;
    /**
     * True from reload() until the next page arrives, which forces that page to replace the list.
     */
    private boolean initialLoad;
    private boolean hasMorePages = true;
    /**
     * Stops the scroll listener from asking for a page while another is in flight.
     */
    private boolean isLoading;

    /**
     * A single instance, attached and removed as paging allows.
     */
    private final EndlessScrollListener scrollListener = new EndlessScrollListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_thread);

        messagesList = (ListView) findViewById(R.id.content_holder);
        messageInput = (EditText) findViewById(R.id.message_input);
        sendButton = (Button) findViewById(R.id.send_btn);

        // A push carries only the thread id. The rest of the thread is filled from the first page.
        thread = (MessageThread) getIntent().getSerializableExtra("thread");
        if (thread == null) {
            thread = new MessageThread();
            // 0 when neither extra is present.
            thread.Id = getIntent().getLongExtra("id_thread", 0);
        }

        adapter = new MessageAdapter(this, messages);
        messagesList.setAdapter(adapter);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });

        // Registers this activity as the MessageThreadListener whose callbacks are implemented
        // below.
        setMessageThreadListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume restarts from the newest page.
        reload(false);
    }

    @Override
    protected void onGcmReceived(GCMMessage message) {
        // A new message in this thread reloads it; every other push is handled as usual.
        if ("Message".equalsIgnoreCase(message.PnType) && message.IdThread == thread.Id) {
            onNewMessageReceived();
        } else {
            super.onGcmReceived(message);
        }
    }

    @Override
    public void onNewMessageReceived() {
        // The reload is silent, so the rows shown stay until the new page replaces them; the sound
        // plays at once.
        reload(true);
        playNotificationSound();
    }

    @Override
    public void onThreadAcknowledged(MessageThread messageThread) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onThreadDeleted(MessageThread messageThread) {

    }

    private void reload(boolean silent) {
        if (!silent) {
            // A visible reload hides the content until the page arrives, while a silent one keeps
            // it on screen.
            showContent(false);
        }

        // No older page is requested while the newest one is loading.
        messagesList.setOnScrollListener(null);

        initialLoad = true;
        // Reset so that the first page decides afresh whether older pages exist.
        hasMorePages = true;

        fetchMessages(0);
    }

    /**
     * An untilId of zero asks for the newest page.
     */
    private void fetchMessages(long untilId) {
        // Set before the request and cleared only by the GetMessages success or failure handler.
        isLoading = true;
        new GetMessages(thread.Id, 0, untilId, pageSize).execute();
    }

    @Subscribe
    public void on(NetworkEvents.GetMessagesSuccess event) {
        isLoading = false;
        MessagesResponse response = event.content.response;

        List<Message> page = new ArrayList<>(response.Messages);
        // The server sends newest first, and reversing gives the oldest-first order shown, e.g.
        // ids 30..21 become 21..30.
        Collections.reverse(page);
        // A full page means there may be more: 10 messages with pageSize 10 keep paging, while 7
        // stop it.
        hasMorePages = response.Messages.size() >= pageSize;

        // The newest page replaces what is shown, also when it answers a reload after an earlier
        // one: only an older page ends with a message older than the oldest one shown.
        if (initialLoad || messages.isEmpty() || !page.isEmpty() && page.get(page.size() - 1).Id >= messages.get(0).Id) {
            messages.clear();
            messages.addAll(page);
            adapter.notifyDataSetChanged();
            // Scrolls to the newest message at the bottom.
            messagesList.setSelection(messages.size() - 1);

            thread.TripId = response.TripId;
            // Kept in the server's newest-first order, unlike the list shown.
            thread.Messages = response.Messages;
            // An unread thread is acknowledged once it is shown.
            if (!MessageHelper.isThreadRead(thread)) {
                acknowledgeThread(thread);
            }

            // Attached once the list has moved to the newest row, so that it does not ask for an
            // older page straight away.
            if (hasMorePages) {
                messagesList.post(new Runnable() {
                    @Override
                    public void run() {
                        messagesList.setOnScrollListener(scrollListener);
                    }
                });
            }
            showContent(true);
        } else {
            // An older page goes on top, and the rows shown before stay in place.
            messages.addAll(0, page);
            adapter.notifyDataSetChanged();
            // Selecting index page.size() keeps the row that was on top in place; after 10 rows
            // are prepended, the old first row is at index 10.
            messagesList.setSelection(page.size());

            if (!hasMorePages) {
                // Once the oldest page has arrived, onScroll stops asking for more.
                messagesList.setOnScrollListener(null);
            }
        }

        // Cleared after either branch, so later pages are judged by their ids.
        initialLoad = false;
    }

    @Subscribe
    public void on(NetworkEvents.GetMessagesFailure event) {
        // Cleared so that a later scroll can try again; the content is shown even if the list is
        // empty.
        isLoading = false;
        showContent(true);
        showErrorMessage(event.content);
    }

    /**
     * Shows the reply at once as a "sending" placeholder and sends it as an answer to the newest
     * message. An empty reply is not sent.
     */
    private void sendMessage() {
        String text = messageInput.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }

        // The last non-placeholder in the oldest-first list is the newest real message; the parent
        // id is 0 when there is none.
        long parentMessageId = 0;
        for (Message message : messages) {
            if (!message.IsFake) {
                parentMessageId = message.Id;
            }
        }

        Message fake = new Message();
        fake.ThreadId = thread.Id;
        fake.SenderType = "driver";
        fake.Text = text;
        // Marks the placeholder so that it is skipped when a parent is picked.
        fake.IsFake = true;
        messages.add(fake);
        adapter.notifyDataSetChanged();
        messagesList.setSelection(messages.size() - 1);
        // The input is cleared before the reply is sent, so the typed text is not restored on
        // failure.
        messageInput.setText("");

        // When the screen was opened from a push, thread.TripId comes from the newest page.
        new SendMessage(thread.Id, thread.TripId, parentMessageId, text).execute();
    }

    @Subscribe
    public void on(NetworkEvents.SendMessageSuccess event) {
        // After the adapter's cleanFake(), a silent reload fetches the newest page, which replaces
        // the whole list.
        adapter.cleanFake();
        reload(true);
    }

    @Subscribe
    public void on(NetworkEvents.SendMessageFailure event) {
        // Only the error is shown; the reply that failed is not queued again.
        adapter.cleanFake();
        showErrorMessage(event.content);
    }

    @Override
    public void trackScreenView() {
        // The screen name is set only when the tracker exists.
        if (mTracker != null) {
            mTracker.setScreenName("Message Thread");
        }
        super.trackScreenView();
    }

    class EndlessScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The next older page loads once the top row is in view.
            if (hasMorePages && !isLoading && firstVisibleItem == 0 && totalItemCount > 0) {
                fetchMessages(messages.get(0).Id);
            }
        }
    }
}
