/*
 * Lists trips as greeting sign entries and opens the sign activity for a tapped trip. loadTrips
 * sends a SearchTrip request for a window from one day before to one day after the current time.
 * Results and failures come back as EventBus events, which are received while the fragment is
 * resumed. The resetList flag marks a first or refreshed load: it clears the list and toggles the
 * loading view. The loading flag hides the "new sign" menu item while a request is in flight.
 */
package com.calreren.driverphase2.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calreren.driverphase2.R;
import com.calreren.driverphase2.adapters.GreetingSignListAdapter;
import com.calreren.driverphase2.events.EventBus;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.models.TripsResponse;
import com.calreren.driverphase2.network.SearchTrip;
import com.calreren.driverphase2.ui.activities.BaseActionBarActivity;
import com.calreren.driverphase2.ui.activities.HomeActivity;
import com.calreren.driverphase2.utils.DateHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;

public class GreetingSignListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private GreetingSignListAdapter adapter;
    /**
     * The page number starts at 1, goes back to 1 on refresh, and advances after each successful
     * non-empty response.
     */
    private int page = 1;
    private boolean pageLoaded;
    private int pageSize = 100;
    /**
     * Values 1, 2 and 3 map to the Current, Completed and Past trip types in loadTrips; any other
     * value sends a null type.
     */
    private int tripFilter = 1;
    /**
     * Stays true until a response or failure for the current load has been handled.
     */
    private boolean resetList = true;
    private DateTime startDate;
    private DateTime endDate;
    private List<TripSummary> trips = new ArrayList<>();
    private ListView listView;
    private View headerView;

    private SwipeRefreshLayout swipeRefresh;
    private boolean loading;

    public static GreetingSignListFragment newInstance(Bundle args) {
        GreetingSignListFragment fragment = new GreetingSignListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_greeting_sign_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_view);
        listView = (ListView) view.findViewById(R.id.content_holder);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        swipeRefresh.setOnRefreshListener(this);

        // The header is inflated without a parent and added as non-selectable. It is added before
        // setAdapter because older ListView versions require that order.
        headerView = getActivity().getLayoutInflater().inflate(R.layout.greeting_sign_list_header, null, false);
        listView.addHeaderView(headerView, null, false);
        // The adapter holds the same trips list that the event handler changes, so
        // notifyDataSetChanged is enough to refresh the list.
        adapter = new GreetingSignListAdapter(getActivity(), trips);
        adapter.setGreetingSingListener(new GreetingSignListAdapter.GreetingSingListener() {
            @Override
            public void onSignOpened(TripSummary trip) {
                if (getActivity() instanceof BaseActionBarActivity) {
                    ((BaseActionBarActivity) getActivity()).startGreetingSignActivity(trip);
                }
            }
        });

        listView.setAdapter(adapter);
        loadTrips();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.register(this);
        supportInvalidateOptionsMenu();
        updateTitle();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.unregister(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_greeting_sing_list, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (!isAdded()) {
            return;
        }
        if (menu.findItem(R.id.action_new) != null) {
            // Hiding "new" while loading relies on the supportInvalidateOptionsMenu calls made
            // wherever the loading flag changes.
            menu.findItem(R.id.action_new).setVisible(!loading);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_new:
                if (getActivity() instanceof BaseActionBarActivity) {
                    ((BaseActionBarActivity) getActivity()).startNewGreetingSignActivity(null);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateTitle() {
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).setTitle(getString(R.string.nav_action_greeting_sign));
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh restarts from page 1 and replaces the current list.
        resetPaging();
    }

    private void resetPaging() {
        resetList = true;
        page = 1;
        loadTrips();
    }

    private void loadTrips() {
        loading = true;
        supportInvalidateOptionsMenu();
        if (resetList) {
            showContent(false);
        }
        // The window is recomputed for every request. For example, a request at noon covers noon
        // yesterday to noon tomorrow, formatted through DateHelper.getFilterDate.
        endDate = new DateTime().plusDays(1);
        startDate = new DateTime().minusDays(1);

        SearchTrip.TripType tripType = null;
        switch (tripFilter) {
            case 1:
                tripType = SearchTrip.TripType.Current;
                break;
            case 2:
                tripType = SearchTrip.TripType.Completed;
                break;
            case 3:
                tripType = SearchTrip.TripType.Past;
                break;
        }
        new SearchTrip(tripType, page, pageSize, DateHelper.getFilterDate(startDate), DateHelper.getFilterDate(endDate), null, null, null).execute();
    }

    @Subscribe
    public void on(NetworkEvents.SearchTripsSuccess event) {
        TripsResponse tripResponse = event.content;
        loading = false;
        supportInvalidateOptionsMenu();
        swipeRefresh.setRefreshing(false);
        // Only ErrorCode 0 with a non-null Trips list changes the list. Any other response keeps
        // the current items, but the spinner is still stopped and the loading view still cleared.
        if (tripResponse != null && tripResponse.ErrorCode == 0) {
            if (tripResponse.Trips != null) {
                if (resetList) {
                    trips.clear();
                }
                for (TripSummary trip : tripResponse.Trips) {
                    // Trips in the closed or closed_by_driver state, matched case-insensitively,
                    // are left out of the list.
                    if ("closed".equalsIgnoreCase(trip.ReservationState) || "closed_by_driver".equalsIgnoreCase(trip.ReservationState)) {
                        continue;
                    }
                    trips.add(trip);
                }
                adapter.notifyDataSetChanged();
                // An empty result on a reset load hides the list and shows the empty state, and
                // the page is not advanced.
                if (resetList && trips.size() == 0) {
                    listView.setVisibility(View.GONE);
                    showEmpty(true);
                } else {
                    if (resetList) {
                        listView.scrollTo(0, 0);
                    }
                    listView.setVisibility(View.VISIBLE);
                    showEmpty(false, false);
                    page++;
                    pageLoaded = true;
                }
            }
        }
        // resetList is cleared only after the response has been handled, so a later response with
        // resetList still false would append to the list instead of clearing it.
        if (resetList) {
            showContent(true);
            resetList = false;
        }
    }

    @Subscribe
    public void on(NetworkEvents.SearchTripFailure event) {
        loading = false;
        supportInvalidateOptionsMenu();
        swipeRefresh.setRefreshing(false);
        // A failure still ends a reset load, clearing the loading view, before the error message
        // is shown.
        if (resetList) {
            showContent(true);
            resetList = false;
        }
        if (getActivity() instanceof BaseActionBarActivity) {
            ((BaseActionBarActivity) getActivity()).showErrorMessage(event.content);
        }
    }
}
