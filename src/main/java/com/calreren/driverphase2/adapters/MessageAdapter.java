/*
 * Shows a message conversation in a ListView with two row types: messages whose SenderType equals
 * "driver", in any case, use the message_item_right layout, and all others use message_item_left.
 * Messages flagged IsFake show the localized sending label with animated dots instead of a
 * timestamp, and cleanFake removes them from the shared list in place.
 */
package com.calreren.driverphase2.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calreren.driverphase2.R;
import com.calreren.driverphase2.models.Message;
import com.calreren.driverphase2.utils.TripHelper;

import java.util.ArrayList;
import java.util.List;

import net.frakbot.jumpingbeans.JumpingBeans;

/**
 * Adapter for message box.
 */
public class MessageAdapter extends BaseAdapter {

    private Context context;

    private JumpingBeans jumpingDots;
    private List<Message> messages;

    private String sendingText;

    private LayoutInflater inflater;

    public MessageAdapter(Context context, List<Message> messages) {
        this.context = context;
        this.messages = messages;
        this.inflater = LayoutInflater.from(context);

        this.sendingText = context.getString(R.string.sending);
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns, so ListView keeps separate recycle
        // pools and never hands a left-layout row to a driver message.
        return 2;
    }

    @Override
    public int getCount() {
        return this.messages.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Calling equalsIgnoreCase on the literal tolerates a null SenderType, which falls through
        // to type 0.
        if ("driver".equalsIgnoreCase(messages.get(position).SenderType)) {
            return 1;
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageRowHolder holder;
        if (convertView == null) {
            // ListView recycles rows by getItemViewType, so a reused convertView already has the
            // right layout and the choice is made only on inflation.
            if (getItemViewType(position) == 1) {
                convertView = this.inflater.inflate(R.layout.message_item_right, null, false);
            } else {
                convertView = this.inflater.inflate(R.layout.message_item_left, null, false);
            }

            holder = new MessageRowHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MessageRowHolder) convertView.getTag();
        }

        Message message = this.messages.get(position);
        if (!TextUtils.isEmpty(message.Text)) {
            holder.text.setText(message.Text);
        } else {
            holder.text.setText("");
        }

        // Every branch overwrites the time text, so a recycled row never keeps the previous
        // message's timestamp. jumpingDots holds only the JumpingBeans instance from the most
        // recently bound fake row.
        if (message.IsFake) {
            holder.time.setText(this.sendingText);
            jumpingDots = JumpingBeans.with(holder.time).appendJumpingDots().build();
        } else {
            if (!TextUtils.isEmpty(message.CreatedAt)) {
                holder.time.setText(TripHelper.getSignatureTime(message.CreatedAt));
            } else {
                holder.time.setText("");
            }
        }
        return convertView;
    }

    /**
     * Filters in place rather than reassigning: surviving messages are copied out, then the same
     * list object is cleared and refilled, so a caller holding that list also sees the fake
     * entries gone. Real messages keep their order; for example, [A, fake, B] becomes [A, B].
     */
    public void cleanFake() {
        List<Message> list = new ArrayList<>();
        for (Message message : this.messages) {
            if (!message.IsFake) {
                list.add(message);
            }
        }
        this.messages.clear();
        this.messages.addAll(list);
        notifyDataSetChanged();
    }

    class MessageRowHolder {
        public ImageView avatar;
        public TextView text;
        public TextView time;

        public MessageRowHolder(View convertView) {
            this.avatar = convertView.findViewById(R.id.avatar);
            this.text = convertView.findViewById(R.id.message_text);
            this.time = convertView.findViewById(R.id.message_time);
        }
    }
}
