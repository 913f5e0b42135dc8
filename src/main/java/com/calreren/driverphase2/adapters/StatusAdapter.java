/*
 * Shows driver status choices as single-line rows, each row's text1 label set to the status's
 * StatusDescription. updateList copies the given entries into the adapter's own list, replacing
 * the previous ones, and then redraws.
 */
package com.calreren.driverphase2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calreren.driverphase2.R;
import com.calreren.driverphase2.models.DriverStatus;

import java.util.ArrayList;
import java.util.List;

public class StatusAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    private List<DriverStatus> statuses;

    public StatusAdapter(Context context) {
        this.inflater =  LayoutInflater.from(context);
        this.statuses = new ArrayList<>();
    }

    /**
     * Clears, then addAll into the adapter's own list, so the caller's list object is not kept and
     * later changes to it have no effect until updateList is called again. An empty list empties
     * the adapter.
     */
    public void updateList(List<DriverStatus> list) {
        this.statuses.clear();
        this.statuses.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.statuses.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        StatusRowHolder holder;
        if (convertView == null) {
            // No parent is passed, so layout_ attributes on the root of transition_list_item are
            // not applied.
            convertView = this.inflater.inflate(R.layout.transition_list_item, null);
            holder = new StatusRowHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (StatusRowHolder) convertView.getTag();
        }

        DriverStatus status = statuses.get(position);
        // When StatusDescription is null, the label is cleared, so a recycled row shows no other status.
        if (status.StatusDescription != null) {
            holder.label.setText(status.StatusDescription);
        } else {
            holder.label.setText("");
        }

        return convertView;
    }

    static class StatusRowHolder {
        public final TextView label;

        public StatusRowHolder(View view) {
            // transition_list_item must contain a TextView with android.R.id.text1, since getView
            // sets its text on every bind.
            this.label = view.findViewById(android.R.id.text1);
        }
    }
}
