/*
 * Drives a two-page picker: page 0 lists transitions and page 1 lists the statuses of the
 * transition tapped there. A tap on a transition with more than one status fills page 1's list and
 * moves the pager to it; otherwise the transition is reported to the listener at once. The two
 * pages' click handlers share selectedTransition and statusAdapter, so page 1 must have been
 * instantiated for its list to be refreshed, and setPager must be called for the page switch to
 * happen.
 */
package com.calreren.driverphase2.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calreren.driverphase2.R;
import com.calreren.driverphase2.models.Transition;

import java.util.List;

public class StatusSelectAdapter extends PagerAdapter {

	public interface TransitionSelectedListener {
		public void onTransitionSelected(Transition transition);
	}

	/**
	 * Created only when page 1 is instantiated, so page-0 clicks check it for null before
	 * refreshing it.
	 */
	private StatusAdapter statusAdapter;
	private TransitionsAdapter transitionsAdapter;
	
	private Context context;
	private List<Transition> transitions;
	private LayoutInflater inflater;
	private TransitionSelectedListener listener;
	/**
	 * Set by page-0 clicks and read by page-1 clicks, so a transition must be picked on page 0
	 * before a status can be picked.
	 */
	private Transition selectedTransition;

	/**
	 * Optional; without it a multi-status pick fills page 1 but stays on page 0.
	 */
	private ViewPager pager;
	
	
	public StatusSelectAdapter(Context context, List<Transition> transitions) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.transitions = transitions;
	}
	
	public void setPager(ViewPager pager) {
		this.pager = pager;
	}
	
	@Override
	public int getCount() {
		// Fixed at two: transitions, then statuses.
		return 2;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the inflated view itself as the page key, so an identity check
		// is enough.
		return view == object;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		if (position == 0) {
			return "Date";
		}
		else if (position == 1) {
			return "Time";
		}
		// Any other position falls back to the base class title.
		return super.getPageTitle(position);
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = inflater.inflate(R.layout.status_change_list, null);
		container.addView(v, 0);
		
		final ListView listView = (ListView)v.findViewById(R.id.listview);

		
		if (position == 0) {
			// A fresh adapter is built each time page 0 is created, over the same transitions
			// list.
			transitionsAdapter = new TransitionsAdapter(context, transitions);
			listView.setAdapter(transitionsAdapter);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Header rows are subtracted so the row maps to its list index; with one
					// header, row 1 gives transitions.get(0).
					selectedTransition = transitions.get(position - listView.getHeaderViewsCount());
					// Several statuses: the report waits until a status is chosen on page 1.
					if (selectedTransition.Statuses != null && selectedTransition.Statuses.size() > 1) {
						//select next page
						if (statusAdapter != null) {
							statusAdapter.updateList(selectedTransition.Statuses);
						}
						if (pager != null) {
							pager.setCurrentItem(1);						
						}
					}
					else if (selectedTransition.Statuses != null && selectedTransition.Statuses.size() > 0) {
						// Exactly one status: it is chosen automatically and reported right away.
						selectedTransition.selectedStatus = selectedTransition.Statuses.get(0);
						
						if (listener != null) {
							listener.onTransitionSelected(selectedTransition);
						}
					}
					else {
						// Null or empty Statuses: reported with selectedStatus left as it was.
						if (listener != null) {
							listener.onTransitionSelected(selectedTransition);
						}					
					}
				}
			});
		}
		else if (position == 1) {
			// Replacing the field lets later page-0 clicks refresh this page's list.
			statusAdapter = new StatusAdapter(context);
			listView.setAdapter(statusAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Indexes the Statuses list that page 0 passed to updateList, using the same
					// header adjustment.
					selectedTransition.selectedStatus = selectedTransition.Statuses.get(position  - listView.getHeaderViewsCount());
				
					if (listener != null) {
						listener.onTransitionSelected(selectedTransition);
					}					
				}
			});
		}
	    return v;
	 }
	
	  @Override
	  public void destroyItem(ViewGroup container, int position, Object object) {
	     // Removes the view that instantiateItem returned as the page key.
	     container.removeView((View)object);
	  }

	public void setTransitionSelectedListener(TransitionSelectedListener listener) {
		this.listener = listener;
	}
}
