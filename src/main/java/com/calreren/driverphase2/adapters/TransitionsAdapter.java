/*
 * Renders each Transition as one text row whose label depends on how many statuses it holds. Rows
 * with several statuses get a right arrow to show that a second choice follows. Single-status rows
 * prefer the status description, and other rows use the TripTransitions name lookup. Rows are
 * recycled through a holder stored in the view tag.
 */
package com.calreren.driverphase2.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calreren.driverphase2.R;
import com.calreren.driverphase2.models.Transition;
import com.calreren.driverphase2.utils.TripTransitions;

import java.util.List;

public class TransitionsAdapter extends BaseAdapter {

	public interface TransitionAdapterListener {
		public void onTransitionSelected(Transition transition);
	}

	static class TransitionHolder {
		public final TextView label; 
		
		public TransitionHolder (View v) {
			// The row layout must contain a TextView with the platform id text1.
			label = (TextView)v.findViewById(android.R.id.text1);
		}
	}
	private TransitionAdapterListener listener;
	private LayoutInflater inflater;
	private List<Transition> transitions;
	
	public TransitionsAdapter(Context context, List<Transition> transitions) {
		inflater = LayoutInflater.from(context);
		this.transitions = transitions;
	}
	
	@Override
	public int getCount() {
		return transitions.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so callers read from their own transitions list by
		// index.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		TransitionHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.transition_list_item, null);
			holder = new TransitionHolder(convertView);
			convertView.setTag(holder);
		}
		else {
			holder = (TransitionHolder)convertView.getTag();
		}
		
		final Transition transition = transitions.get(position);
		// Starts empty, so a row whose lookups all fail shows blank text.
		String strTransition = "";
		// Several statuses: the label is the TripTransitions name for the transition code, plus a
		// right arrow.
		if (transition.Statuses != null && transition.Statuses.size() > 1) {
			if (transition.Transition != null && TripTransitions.getInstance().getTransition(transition.Transition) != null) {
				strTransition = TripTransitions.getInstance().getTransition(transition.Transition);
			}
			holder.label.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right, 0);
		}
		else if (transition.Statuses != null && transition.Statuses.size() > 0) {
			// Exactly one status: its description wins; only when it is empty does the name lookup
			// run.
			if (!TextUtils.isEmpty(transition.Statuses.get(0).StatusDescription)) {
				strTransition = transition.Statuses.get(0).StatusDescription;
			}
			if (TextUtils.isEmpty(strTransition)) {		
				if (transition.Transition != null && TripTransitions.getInstance().getTransition(transition.Transition) != null) {
					strTransition = TripTransitions.getInstance().getTransition(transition.Transition);
				}
			}
			// The drawable is reset in each branch because a recycled row could still carry the
			// arrow from a multi-status transition.
			holder.label.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		else {
			// No statuses: the label comes straight from the name lookup of transition.Transition.
			strTransition = TripTransitions.getInstance().getTransition(transition.Transition);
			holder.label.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
			
		holder.label.setText(strTransition);
		
		return convertView;
	}

	public void setTransitionAdapterListener(TransitionAdapterListener l) {
		listener = l;
	}

}
