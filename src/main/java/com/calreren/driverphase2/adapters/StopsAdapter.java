/*
 * Lists a trip's routing stops, numbering them from 1 and showing each address from TripHelper. A
 * tap on a row's maps button passes that row's Routing to the listener. Row views are recycled,
 * with a StopHolder kept in each view's tag.
 */
package com.calreren.driverphase2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.calreren.driverphase2.R;
import com.calreren.driverphase2.models.Routing;
import com.calreren.driverphase2.utils.TripHelper;

import java.util.List;

public class StopsAdapter extends BaseAdapter {

	/**
	 * Caches the row's child views so recycled rows skip findViewById.
	 */
	static class StopHolder {
		private TextView stopIdView;
		private TextView stopNameView;
		private Button openInMapsButton;
		
		public StopHolder(View v) {
			stopIdView = (TextView)v.findViewById(R.id.stop_id);
			stopNameView = (TextView)v.findViewById(R.id. stop_name);
			openInMapsButton = (Button)v.findViewById(R.id.open_in_maps);
		}
	}
	
	public interface StopsListener {
		public void onOpenInMaps(Routing stop);
	}

	private LayoutInflater inflater;
	private List<Routing> routings;
	private StopsListener listener;
	
	public StopsAdapter(Context context, List<Routing> routings) {
		inflater = LayoutInflater.from(context);
		this.routings = routings;
	}
	
	@Override
	public int getCount() {
		return routings.size();
	}

	@Override
	public Routing getItem(int position) {
		return routings.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		StopHolder holder;

		// New rows inflate and tag a holder; recycled rows reuse the holder from their tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.stops_item, null, false);
			holder = new StopHolder(convertView);
			convertView.setTag(holder);
		}
		else {
			holder = (StopHolder)convertView.getTag();
		}
	
		final Routing routing = routings.get(position);
		// Shown number is 1-based: position 0 displays "1".
		holder.stopIdView.setText( Integer.toString(position + 1));
		holder.stopNameView.setText(TripHelper.getStopAddress(routing));
		// A new click listener is set on every bind so a recycled button reports the routing of
		// its current row, not the row it showed before.
		holder.openInMapsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps do nothing until setListener has been called.
				if (listener != null) {
					listener.onOpenInMaps(routing);
				}
			}
		});
		
		return convertView;
	}

	public void setListener(StopsListener l) {
		listener = l;
	}


}
