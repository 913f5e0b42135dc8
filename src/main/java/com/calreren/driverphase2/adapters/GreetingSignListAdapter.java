/*
 * Lists trips for the greeting sign screen. Each row shows the passenger name, job time, pickup
 * and dropoff addresses and any greeting sign notes, plus a button that hands the row's
 * TripSummary to the registered GreetingSingListener. TripHelper does the text formatting and
 * picks the pickup and dropoff routings, while this adapter decides which parts are visible. The
 * public list field is read on every getCount and getView, and the adapter never calls
 * notifyDataSetChanged itself, so a caller that changes the list has to call it.
 */
package com.calreren.driverphase2.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.calreren.driverphase2.R;
import com.calreren.driverphase2.models.Routing;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.utils.TripHelper;

import java.util.List;

public class GreetingSignListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Held by reference and public; the adapter never copies it.
     */
    public List<TripSummary> list;
    private GreetingSingListener listener;

    public GreetingSignListAdapter(Context context, List<TripSummary> list) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public TripSummary getItem(int position) {
        return this.list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TripRowHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.greeting_sing_list_item, null, false);
            holder = new TripRowHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (TripRowHolder) convertView.getTag();
        }

        // Final so that the click listener below captures this row's trip; the button gets a new
        // listener on each bind, so a tap on a recycled row reports the trip it currently shows.
        final TripSummary trip = list.get(position);

        holder.passengerName.setText(TripHelper.getPassengerName(this.context, trip));
        holder.jobTime.setText(TripHelper.getTripDateTime(this.context, trip));

        // An address line is shown only when its routing exists and passes
        // TripHelper.isValidRouting; with no routings at all, both lines are hidden. The result of
        // TripHelper.isGlTrip(trip) is passed to getCardAddress for both lines.
        if (trip.TripRoutings != null && trip.TripRoutings.size() > 0) {
            Routing pickup = TripHelper.getPickup(trip);
            if (pickup != null && TripHelper.isValidRouting(pickup)) {
                holder.pickupAddress.setText(TripHelper.getCardAddress(pickup, TripHelper.isGlTrip(trip)));
                holder.pickupAddress.setVisibility(View.VISIBLE);
            } else {
                holder.pickupAddress.setVisibility(View.GONE);
            }

            Routing dropoff = TripHelper.getDropoff(trip);
            if (dropoff != null && TripHelper.isValidRouting(dropoff)) {
                holder.dropoffAddress.setText(TripHelper.getCardAddress(dropoff, TripHelper.isGlTrip(trip)));
                holder.dropoffAddress.setVisibility(View.VISIBLE);
            } else {
                holder.dropoffAddress.setVisibility(View.GONE);
            }
        } else {
            holder.pickupAddress.setVisibility(View.GONE);
            holder.dropoffAddress.setVisibility(View.GONE);
        }

        // Null or empty notes hide the whole notes container, not just the text view.
        if (!TextUtils.isEmpty(trip.GreetingSignNotes)) {
            holder.notes.setText(trip.GreetingSignNotes);
            holder.notesHolder.setVisibility(View.VISIBLE);
        } else {
            holder.notesHolder.setVisibility(View.GONE);
        }

        holder.showSignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener field is read at click time, so a listener set after rows were
                // bound still receives taps.
                if (listener != null) {
                    listener.onSignOpened(trip);
                }
            }
        });

        return convertView;
    }

    public void setGreetingSingListener(GreetingSingListener listener) {
        this.listener = listener;
    }

    static class TripRowHolder {
        public TextView passengerName;
        public TextView jobTime;
        public TextView pickupAddress;
        public TextView dropoffAddress;
        public View notesHolder;
        public TextView notes;
        public Button showSignButton;

        public TripRowHolder(View convertView) {
            this.passengerName = convertView.findViewById(R.id.passenger_name);
            this.jobTime = convertView.findViewById(R.id.job_time);
            this.pickupAddress = convertView.findViewById(R.id.pickup_address);
            this.dropoffAddress = convertView.findViewById(R.id.dropoff_address);
            this.notesHolder = convertView.findViewById(R.id.notes_holder);
            this.notes = convertView.findViewById(R.id.notes);
            this.showSignButton = convertView.findViewById(R.id.show_greeting_sign_btn);
        }
    }

    /**
     * The single callback, fired from a row's show-sign button with that row's trip.
     */
    public static interface GreetingSingListener {
        void onSignOpened(TripSummary trip);
    }
}
