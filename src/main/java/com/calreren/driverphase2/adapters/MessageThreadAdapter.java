/*
 * Lists message threads, each row showing a title, the last message text, a read mark and an
 * options button, with taps forwarded to a ThreadListener. MessageHelper decides whether a trip is
 * attached and whether the thread is read. Those two answers pick the title format, the row
 * background, the read mark and whether the options button appears. Title format strings are
 * loaded once in the constructor and filled in per row.
 */
package com.calreren.driverphase2.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calreren.driverphase2.R;
import com.calreren.driverphase2.models.MessageThread;
import com.calreren.driverphase2.utils.MessageHelper;

import java.util.List;

/**
 * Adapter for thread list.
 */

public class MessageThreadAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<MessageThread> threads;

    /**
     * threadNameTrip is formatted with the conf number and the total message count, and
     * threadNameTripEmpty with the count only, so each resource's placeholders must match those
     * arguments.
     */
    private String threadNameTrip;
    private String threadNameTripEmpty;

    private ThreadListener listener;
    
    public MessageThreadAdapter(Context context, List<MessageThread> threads) {
        this.inflater = LayoutInflater.from(context);
        this.threads = threads;

        threadNameTrip = context.getString(R.string.thread_name_trip);
        threadNameTripEmpty = context.getString(R.string.thread_name_trip_empty);
    }

    @Override
    public int getCount() {
        return this.threads.size();
    }

    @Override
    public MessageThread getItem(int position) {
        return this.threads.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ThreadRowHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.message_thread_item, null, false);
            holder = new ThreadRowHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ThreadRowHolder) convertView.getTag();
        }

        final MessageThread thread = this.threads.get(position);

        String title;
        if (MessageHelper.isTripAttached(thread)) {
            // If trip is attached to one of the threads conf number will be shown in the thread title
            title = String.format(threadNameTrip, thread.TripConfNumber, thread.MessagesTotalCount);
        } else {
            title = String.format(threadNameTripEmpty, thread.MessagesTotalCount);
        }
        // The formatted title is parsed as HTML, so markup inside the resource strings renders as
        // styling.
        holder.threadId.setText(Html.fromHtml(title));

        // A thread with no last message, or with empty text, gets a blank line, so a recycled row
        // never shows another thread's message.
        if (thread.getLastMessage() != null && !TextUtils.isEmpty(thread.getLastMessage().Text)) {
            holder.lastMessage.setText(thread.getLastMessage().Text);
        } else {
            holder.lastMessage.setText("");
        }

        // A read thread gets message_thread_bg and a visible read mark; an unread one gets
        // message_thread_on_bg and no mark.
        if (MessageHelper.isThreadRead(thread)) {
            holder.holderView.setBackgroundResource(R.drawable.message_thread_bg);
            holder.readMark.setVisibility(View.VISIBLE);
        } else {
            holder.holderView.setBackgroundResource(R.drawable.message_thread_on_bg);
            holder.readMark.setVisibility(View.GONE);
        }

        // The options button is hidden only for a read thread with no attached trip. For example,
        // read with a trip is visible, unread without a trip is visible, and read without a trip
        // is hidden.
        if (MessageHelper.isThreadRead(thread) && !MessageHelper.isTripAttached(thread)) {
            holder.optionsButton.setVisibility(View.GONE);
        } else {
            holder.optionsButton.setVisibility(View.VISIBLE);
        }

        // Both listeners are replaced on each bind so that a recycled row reports the thread now
        // at its position; the listener field is read at click time, so setMessageThreadListener
        // may be called after rows are bound.
        holder.holderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onThreadSelected(thread);
                }
            }
        });

        holder.optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The tapped options button itself is passed as the anchor view.
                    listener.onThreadOptionSelected(thread, v);
                }
            }
        });

        return convertView;
    }

    public void setMessageThreadListener(ThreadListener listener) {
        this.listener = listener;
    }

    class ThreadRowHolder {
        public View holderView;
        public TextView threadId;
        public TextView lastMessage;
        public ImageView readMark;
        public ImageButton optionsButton;

        public ThreadRowHolder(View convertView) {
            this.holderView = convertView.findViewById(R.id.message_thread_holder);
            this.threadId = convertView.findViewById(R.id.thread_id);
            this.lastMessage = convertView.findViewById(R.id.last_message);
            this.readMark = convertView.findViewById(R.id.mark_read);
            this.optionsButton = convertView.findViewById(R.id.thread_options);
        }
    }

    public interface ThreadListener {
        void onThreadSelected(MessageThread thread);
        void onThreadOptionSelected(MessageThread thread, View anchor);
    }
}
