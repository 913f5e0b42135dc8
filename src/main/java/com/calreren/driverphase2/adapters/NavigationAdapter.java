/*
 * Drives a navigation drawer list in which row 0 uses a profile layout and every later row uses a
 * plain item layout. Each NavigationItem supplies an icon, a title, an optional subtitle and an
 * action code. For the jobs and messages actions, the icon is swapped for an alert variant while
 * the item's showNotification flag is set. showNotification and hideNotification flip that flag on
 * the item that matches an action code, then redraw the list.
 */
package com.calreren.driverphase2.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calreren.driverphase2.R;
import com.calreren.driverphase2.models.NavigationItem;
import com.calreren.driverphase2.ui.fragments.NavigationDrawerFragment;

import java.util.List;

public class NavigationAdapter extends BaseAdapter {

    private List<NavigationItem> items;
    private LayoutInflater inflater;

    public NavigationAdapter(Context context, List<NavigationItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public void setList(List<NavigationItem> list) {
        // Held by reference, so later notification updates change the items in the caller's list
        // as well.
        this.items = list;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public NavigationItem getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends on position, not on item content, so whichever item is first always
        // gets the profile layout.
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        // Two types, so ListView never recycles the profile row as an ordinary item or the
        // reverse.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NavigationRowHolder holder;
        if (convertView == null) {
            if (getItemViewType(position) == 0) {
                convertView = this.inflater.inflate(R.layout.navigation_profile_item, parent, false);
            } else {
                convertView = this.inflater.inflate(R.layout.navigation_item, parent, false);
            }
            holder = new NavigationRowHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (NavigationRowHolder) convertView.getTag();
        }

        NavigationItem item = this.items.get(position);
        // The jobs and messages actions ignore item.icon and pick their own drawable from
        // showNotification; every other action uses item.icon directly.
        if (item.action == NavigationDrawerFragment.NAV_ACTION_JOBS) {
            if (items.get(position).showNotification) {
                holder.icon.setImageResource(R.drawable.ic_jobs_alert);
            } else {
                holder.icon.setImageResource(R.drawable.ic_jobs);
            }
        } else if (item.action == NavigationDrawerFragment.NAV_ACTION_MESSAGES) {
            if (items.get(position).showNotification) {
                holder.icon.setImageResource(R.drawable.ic_messages_alert);
            } else {
                holder.icon.setImageResource(R.drawable.ic_messages);
            }
        } else {
            holder.icon.setImageResource(item.icon);
        }

        // Both layouts must contain the title, subtitle and icon ids, since every bind uses all
        // three.
        holder.title.setText(item.title);

        if (!TextUtils.isEmpty(item.subtitle)) {
            holder.subtitle.setText(item.subtitle);
            holder.subtitle.setVisibility(View.VISIBLE);
        } else {
            holder.subtitle.setVisibility(View.GONE);
        }

        return convertView;
    }

    public void showNotification(int code) {
        updateNotification(code, true);
    }

    public void hideNotification(int code) {
        updateNotification(code, false);
    }

    /**
     * Only the first item with a matching action is changed; an unknown code changes nothing but
     * still triggers a redraw.
     */
    private void updateNotification(int code, boolean value) {
        for (NavigationItem item : items) {
            if (item.action == code) {
                item.showNotification = value;
                break;
            }
        }
        notifyDataSetChanged();
    }

    static class NavigationRowHolder {
        public TextView title;
        public TextView subtitle;
        public ProgressBar progress;
        public ImageView icon;

        public NavigationRowHolder(View convertView) {
            this.title = convertView.findViewById(R.id.title);
            this.subtitle = convertView.findViewById(R.id.subtitle);
            this.progress = convertView.findViewById(R.id.progress);
            this.icon = convertView.findViewById(R.id.icon);
        }
    }
}
