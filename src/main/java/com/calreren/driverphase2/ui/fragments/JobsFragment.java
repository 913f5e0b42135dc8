/*
 * Shows one tab of the driver's trips, chosen by the "action" argument (1 current, 2 completed, 3
 * past), as a swipeable list filtered by search criteria that are saved per tab. fetchTrips sends
 * an asynchronous SearchTrip request, and the event-bus handlers on(SearchTripsSuccess) and
 * on(SearchTripFailure) fill the adapter and update the title, empty state and paging footer. The
 * fields page, firstPage, loading, refreshing, canLoadMore and pendingConfNumber carry paging
 * state between each request and its response. Row actions from the adapter go to the hosting
 * BaseActionBarActivity, which reports results back through the listener interfaces this fragment
 * registers. Local broadcasts for push messages and car changes trigger a reload or a redraw.
 */
package com.calreren.driverphase2.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dradavex.stickyswipelist.StickySwipeListVew;
import com.dradavex.stickyswipelist.SwipeListView;
import com.calreren.driverphase2.Const;
import com.calreren.driverphase2.DriverAnywhere;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.adapters.JobsAdapter;
import com.calreren.driverphase2.events.EventBus;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.GCMMessage;
import com.calreren.driverphase2.models.RouteOption;
import com.calreren.driverphase2.models.Routing;
import com.calreren.driverphase2.models.SearchCriteria;
import com.calreren.driverphase2.models.Transition;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.models.TripsResponse;
import com.calreren.driverphase2.models.WaitTime;
import com.calreren.driverphase2.network.GetWaitTime;
import com.calreren.driverphase2.network.SearchTrip;
import com.calreren.driverphase2.services.DriverService;
import com.calreren.driverphase2.ui.activities.BaseActionBarActivity;
import com.calreren.driverphase2.ui.activities.HomeActivity;
import com.calreren.driverphase2.ui.activities.SearchActivity;
import com.calreren.driverphase2.ui.activities.TripDetailsActivity;
import com.calreren.driverphase2.ui.views.SuperSwipeToRefresh;
import com.calreren.driverphase2.utils.DateHelper;
import com.calreren.driverphase2.utils.MapDirectionsUtils;
import com.calreren.driverphase2.utils.MapHelper;
import com.calreren.driverphase2.utils.TripHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;

/**
 * The fragment registers as trip-change and duty-status listener in onAttach, and as job-refresh
 * listener only between onResume and onPause, so the activity reaches it through three separate
 * hooks.
 */
public class JobsFragment extends BaseFragment
        implements SwipeRefreshLayout.OnRefreshListener, BaseActionBarActivity.DutyStatusListener, BaseActionBarActivity.JobRefreshListener, BaseActionBarActivity.TripChangeListener {
    private TextView filterRangeTitle;
    private StickySwipeListVew tripList;
    private JobsAdapter adapter;
    /**
     * Tab code read from the arguments. It selects the trip type sent to the server, the layout,
     * the paging mode, the default date range and the key under which criteria are saved.
     */
    private int action;
    /**
     * Count shown in the title; set from each successful response.
     */
    private int jobCount;
    private View filterRangeHolder;
    private Button retryButton;
    private Button editSearchButton;
    private SuperSwipeToRefresh swipeRefresh;
    private View footerHolder;
    /**
     * 1-based page sent with the next request. It advances only after a successful response that
     * leaves rows in the list.
     */
    private int page = 1;
    /**
     * Rows requested per page; history tabs raise it to 1000 in onActivityCreated.
     */
    private int pageSize = 10;
    /**
     * True until the response to the first page is handled; while true, a response replaces the
     * list instead of appending to it.
     */
    private boolean firstPage = true;
    private boolean canLoadMore;
    /**
     * Set for as long as a request is outstanding so the scroll listener cannot start a second
     * one.
     */
    private boolean loading;
    /**
     * Set by reloadJobs so that existing rows stay visible while a reload of a non-empty list
     * runs.
     */
    private boolean refreshing = false;
    /**
     * Confirmation number of the trip to scroll to after the next response; cleared after every
     * success or failure.
     */
    private String pendingConfNumber;
    /**
     * Found in onPrepareOptionsMenu; stays null until the menu is prepared, and onDutyChanged
     * falls back to invalidating the menu.
     */
    private SwitchCompat dutySwitch;
    private SearchCriteria searchCriteria;

    /**
     * The Bundle must not be null because onCreate reads "action" from getArguments(); a missing
     * key falls back to 1.
     */
    public static JobsFragment newInstance(Bundle args) {
        JobsFragment fragment = new JobsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Default 1 makes a fragment without an explicit action behave as the current-jobs tab.
        action = getArguments().getInt("action", 1);
        // Criteria must exist before onActivityCreated, which builds the filter title and sends
        // the first request from them.
        initSearchCriteria();

        // Both receivers are registered in onCreate and unregistered in onDestroy, so they stay
        // live while the fragment is paused or has no view; each handler checks isAdded itself.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(gcmReceiver,
                new IntentFilter("com.calreren.driverphase2.GcmReceivedIntent"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(carChangedReceiver,
                new IntentFilter("com.calreren.drivephase2.CarChangedIntent"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_jobs, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Resources and strings used below need an attached fragment, so an unattached call
        // returns early.
        if (!isAdded()) {
            return;
        }

        MenuItem dutySwitchItem = menu.findItem(R.id.action_duty);
        if (dutySwitchItem != null && dutySwitchItem.getActionView() != null) {
            // The switch reference is kept so onDutyChanged can restyle it without rebuilding the
            // menu.
            dutySwitch = (SwitchCompat) dutySwitchItem.getActionView().findViewById(R.id.duty_switch);
            if (dutySwitch != null) {
                boolean onDuty = DriverService.getOnDuty();
                dutySwitch.setChecked(onDuty);
                // Cyan marks on duty and white marks off duty; onDutyChanged repeats this styling
                // and the two must stay in step.
                dutySwitch.setTextColor(onDuty ? getResources().getColor(R.color.cyan) : getResources().getColor(R.color.white));
                dutySwitch.setText(getString(onDuty ? R.string.on_duty_caps : R.string.off_duty_caps));
                if (getActivity() instanceof BaseActionBarActivity) {
                    ((BaseActionBarActivity) getActivity()).setDutySwitchListener(dutySwitch);
                }
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // History tabs (2 and 3) inflate a lighter layout; every other action gets the full one.
        if (isHistoryMode()) {
            return inflater.inflate(R.layout.fragment_jobs_light, container, false);
        }
        return inflater.inflate(R.layout.fragment_jobs, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        filterRangeTitle = (TextView) view.findViewById(R.id.filter_range_title);
        tripList = (StickySwipeListVew) view.findViewById(R.id.content_holder);
        tripList.setDrawingListUnderStickyHeader(false);

        // The footer shows while a later page loads. It is added here with isSelectable false,
        // before the adapter is set in onActivityCreated.
        View footer = getActivity().getLayoutInflater().inflate(R.layout.endless_list_footer, null, false);
        footerHolder = footer.findViewById(R.id.footer_holder);
        tripList.getWrappedList().addFooterView(footer, null, false);


        filterRangeHolder = view.findViewById(R.id.filter_range_holder);
        retryButton = (Button) view.findViewById(R.id.retry_btn);
        editSearchButton = (Button) view.findViewById(R.id.edit_search_btn);

        swipeRefresh = (SuperSwipeToRefresh) view.findViewById(R.id.swipe_view);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The swipe offset leaves room for the job options panel: on a 1080 px wide screen with a
        // 300 px options width the offset is 780. Any failure, including the cast of the wrapped
        // list, is printed and the default offset is kept.
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int swipeWidth = metrics.widthPixels - getResources().getDimensionPixelSize(R.dimen.job_options_width);
            ((SwipeListView) tripList.getWrappedList()).setOffsetLeft(swipeWidth);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Content starts hidden and the empty state shown until the first response arrives.
        showContent(false, false);
        showEmpty(true, false);
        // Row actions the adapter reports come back through this listener and are forwarded mostly
        // to the hosting activity.
        adapter = new JobsAdapter(getActivity(), tripList, action);
        adapter.setTripListener(new JobsAdapter.TripListener() {
            @Override
            public void tripAccepted(TripSummary tripSummary) {
                acceptTrip(tripSummary);
            }

            @Override
            public void tripRejected(TripSummary tripSummary) {
                rejectTrip(tripSummary);
            }

            @Override
            public void tripCloseout(TripSummary tripSummary) {
                closeoutTrip(tripSummary);
            }

            @Override
            public void changeStatus(TripSummary tripSummary) {
                // A status change is forwarded only when the activity's canUpdateStatus allows it
                // for that trip.
                if (canChangeStatus(tripSummary)) {
                    updateJobStatus(tripSummary);
                }
            }

            @Override
            public void tripEdited(TripSummary tripSummary) {
                editTrip(tripSummary);
            }

            @Override
            public void detailsSelected(TripSummary tripSummary) {
                showDetails(tripSummary);
            }

            @Override
            public void carSelected() {
                selectCar();
            }

            @Override
            public void mapSelected(TripSummary tripSummary) {
                showMap(tripSummary);
            }

            @Override
            public void openMapsSelected(TripSummary tripSummary) {
                openInMaps(tripSummary);
            }

            @Override
            public void flightInfoSelected(TripSummary tripSummary, int legIndex) {
                showFlightInfo(tripSummary, legIndex);
            }

            @Override
            public void attachmentSelected(TripSummary tripSummary) {
                if (getActivity() instanceof BaseActionBarActivity) {
                    ((BaseActionBarActivity) getActivity()).showUploadMenu(tripSummary);
                }
            }

            @Override
            public void greetingSignSelected(TripSummary tripSummary) {
                if (getActivity() instanceof BaseActionBarActivity) {
                    ((BaseActionBarActivity) getActivity()).startGreetingSignActivity(tripSummary);
                }
            }

            @Override
            public void notesSelected(TripSummary tripSummary) {
                if (getActivity() instanceof BaseActionBarActivity) {
                    ((BaseActionBarActivity) getActivity()).showNotesDialog(tripSummary);
                }
            }

            @Override
            public void collectPayment(TripSummary tripSummary) {
                if (getActivity() instanceof BaseActionBarActivity) {
                    ((BaseActionBarActivity) getActivity()).startCollectPaymentActivity(tripSummary);
                }
            }
        });
        tripList.setAdapter(adapter);
        // History tabs load everything as one 1000-row page and get no scroll listener. Only
        // action 1 gets endless scrolling; any other value gets neither.
        if (isHistoryMode()) {
            pageSize = 1000;
        } else if (action == 1) {
            tripList.setOnScrollListener(new EndlessScrollListener());
        }

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadJobs();
            }
        });
        editSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilter();
            }
        });
        // Needs filterRangeTitle, which onViewCreated sets.
        updateFilterTitle();
        filterRangeHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilter();
            }
        });


        swipeRefresh.setOnRefreshListener(this);
        // Initial load; firstPage is still true, so the response replaces the list.
        fetchTrips();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration lasts only from resume to pause, which scopes the on(...) event handlers to
        // that window.
        EventBus.register(this);
        // Rebuilds the menu so the duty switch shows the current duty state.
        supportInvalidateOptionsMenu();
        updateTitle();
        // Lets the activity call update() while this fragment is resumed; onPause clears it.
        if (getActivity() instanceof BaseActionBarActivity) {
            ((BaseActionBarActivity) getActivity()).jobRefreshListener = this;
        }

        // The app-wide reload flag is consumed here: one reload, then it is cleared so the next
        // resume only redraws. A screen that a forced logout is closing redraws nothing.
        if (DriverAnywhere.getApp().shouldReloadJobs) {
            onRefresh();
            DriverAnywhere.getApp().shouldReloadJobs = false;
        } else if (adapter != null && !getActivity().isFinishing()) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.unregister(this);
        if (getActivity() instanceof BaseActionBarActivity) {
            ((BaseActionBarActivity) getActivity()).jobRefreshListener = null;
        }
    }

    @Override
    public void update() {
        onRefresh();
        DriverAnywhere.getApp().shouldReloadJobs = false;
    }

    @Override
    public void onRefresh() {
        reloadJobs();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (Const.DEBUG) {
            Log.i("DriverAnywhere", "ACTIVITY RESULT RQ" + requestCode + " RC" + resultCode);
        }

        // Only successful results are handled; cancelled or failed ones change nothing.
        if (resultCode == Activity.RESULT_OK) {
            // 123 is the request code startFilterActivity uses. Missing extras default to range 2
            // and dates of 0, which setSearchCriteria treats as keeping the existing dates.
            if (requestCode == 123) {
                setSearchCriteria(data.getIntExtra("date_range", 2),
                        data.getLongExtra("date_start", 0), data.getLongExtra("date_end", 0),
                        data.getStringExtra("last_name"), data.getStringExtra("conf_number"));
            }

            if (requestCode == 121) {
                if (Const.DEBUG) {
                    Log.i("DriverAnywhere", "CAR CHANGED");
                }
                // This result only redraws rows; the list is not fetched again.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // Either of these results reloads the list from page 1.
            if (requestCode == 125 || requestCode == 126) {
                reloadJobs();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Listeners are added before super.onAttach, and onDetach removes them before
        // super.onDetach while getActivity still returns the host.
        if (activity instanceof BaseActionBarActivity) {
            ((BaseActionBarActivity) activity).setTripChangeListener(this);
        }
        if (activity instanceof BaseActionBarActivity) {
            ((BaseActionBarActivity) activity).setDutyStatusListener(this);
        }
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        if (getActivity() instanceof BaseActionBarActivity) {
            ((BaseActionBarActivity) getActivity()).removeTripChangeListener(this);
        }
        if (getActivity() instanceof BaseActionBarActivity) {
            ((BaseActionBarActivity) getActivity()).removeDutyStatusListener(this);
        }
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Matches the registrations in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gcmReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(carChangedReceiver);
        super.onDestroy();
    }

    private void initSearchCriteria() {
        // Saved criteria are keyed by the tab code as a string, for example "2", so each tab keeps
        // its own filter.
        searchCriteria = DriverAnywhere.getApp().getSearchCriteria(Integer.toString(action));
        if (searchCriteria == null) {
            searchCriteria = new SearchCriteria();

            // Defaults when nothing is saved: tab 2 uses range -2 from 24 hours ago to now; tab 3
            // uses range -15 from the first day of the current month to now; any other tab uses
            // range 2 from now to 24 hours later.
            if (action == 2) {
                searchCriteria.currDateRange = -2;
                searchCriteria.searchEndDate = new DateTime();
                searchCriteria.searchStartDate = searchCriteria.searchEndDate.minusDays(1);
            } else if (action == 3) {
                searchCriteria.currDateRange = -15;
                searchCriteria.searchEndDate = new DateTime();
                searchCriteria.searchStartDate = DateHelper.getFirstDayOfMonth(searchCriteria.searchEndDate);
            } else {
                searchCriteria.currDateRange = 2;
                searchCriteria.searchStartDate = new DateTime();
                searchCriteria.searchEndDate = searchCriteria.searchStartDate.plusDays(1);
            }
        }
    }

    /**
     * dateRange is the date range code; the tab's action field is the storage key below. A date of
     * 0 keeps the existing one.
     */
    public void setSearchCriteria(int dateRange, long startDate, long endDate, String passengerName, String confNumber) {
        // Name and confirmation number are overwritten even when null, which clears an earlier
        // filter value.
        searchCriteria.currDateRange = dateRange;
        if (startDate != 0) {
            searchCriteria.searchStartDate = new DateTime(startDate);
        }
        if (endDate != 0) {
            searchCriteria.searchEndDate = new DateTime(endDate);
        }
        searchCriteria.searchPassengerName = passengerName;
        searchCriteria.searchConfNumber = confNumber;

        // Saved under this tab's key so initSearchCriteria finds it when the fragment is
        // recreated.
        DriverAnywhere.getApp().setSearchCriteria(Integer.toString(this.action), searchCriteria);
        updateFilterTitle();
        reloadJobs();
    }

    private void updateFilterTitle() {
        String descr = "";
        // Known range codes map to fixed labels; any other code, such as a custom range, is shown
        // as the actual start and end dates. Example: range 2 with passenger name N and
        // confirmation C gives the today-and-tomorrow label followed by ", N, #C".
        if (searchCriteria.currDateRange == 1) {
            descr = getString(R.string.today);
        } else if (searchCriteria.currDateRange == 2) {
            descr = getString(R.string.today_tomorrow);
        } else if (searchCriteria.currDateRange == 3) {
            descr = getString(R.string.this_week);
        } else if (searchCriteria.currDateRange == -2) {
            descr = getString(R.string.today_yesterday);
        } else if (searchCriteria.currDateRange == -3) {
            descr = getString(R.string.last_week);
        } else if (searchCriteria.currDateRange == -15) {
            descr = getString(R.string.month_to_date);
        } else if (searchCriteria.currDateRange == -30) {
            descr = getString(R.string.past_30_days);
        } else if (searchCriteria.currDateRange == -60) {
            descr = getString(R.string.past_60_days);
        } else if (searchCriteria.currDateRange == -90) {
            descr = getString(R.string.past_90_days);
        } else {
            descr = DateHelper.getFilterRange(searchCriteria.searchStartDate, searchCriteria.searchEndDate);
        }

        if (!TextUtils.isEmpty(searchCriteria.searchPassengerName)) {
            descr += ", " + searchCriteria.searchPassengerName;
        }

        if (!TextUtils.isEmpty(searchCriteria.searchConfNumber)) {
            descr += ", #" + searchCriteria.searchConfNumber;
        }

        filterRangeTitle.setText(descr);
    }

    private void reloadJobs() {
        // Restarts paging at page 1. refreshing keeps the current rows on screen while the request
        // runs, and firstPage makes the response replace them.
        firstPage = true;
        refreshing = true;
        page = 1;
        fetchTrips();
    }

    private void fetchTrips() {
        // Cleared only by the success or failure handler, which keeps the scroll listener idle
        // until the request finishes.
        loading = true;
        supportInvalidateOptionsMenu();

        // For the first page the content is hidden unless this is a refresh of a list that already
        // has rows; for later pages only the loading footer is shown.
        if (firstPage) {
            if (!refreshing || adapter.getCount() == 0) {
                showContent(false);
            }
        } else {
            footerHolder.setVisibility(View.VISIBLE);
        }

        SearchTrip.TripType tripType = null;
        // tripType stays null for any action other than 1, 2 or 3.
        switch (action) {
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
        // Dates go through DateHelper.getFilterDate and the request runs asynchronously; its
        // result comes back only through the event-bus handlers below.
        SearchTrip searchTrip = new SearchTrip(tripType, page, pageSize, DateHelper.getFilterDate(searchCriteria.searchStartDate),
                DateHelper.getFilterDate(searchCriteria.searchEndDate), null, searchCriteria.searchPassengerName, searchCriteria.searchConfNumber);
        searchTrip.execute();
    }

    @Subscribe
    public void on(final NetworkEvents.SearchTripsSuccess event) {
        TripsResponse response = event.content;
        // loading, refreshing and the swipe spinner are reset before the response is checked, so
        // an error response also ends the loading state.
        loading = false;
        refreshing = false;
        supportInvalidateOptionsMenu();
        swipeRefresh.setRefreshing(false);

        // A response counts only with ErrorCode 0 and a non-null Trips list. Otherwise paging
        // stops, but the first-page bookkeeping after this block still runs.
        if (response != null && response.ErrorCode == 0 && response.Trips != null) {
            // The first page replaces the adapter contents; later pages are appended.
            if (firstPage) {
                adapter.clearList();
            }

            List<TripSummary> tripsToShow = new ArrayList<>();
            HashSet<TripSummary> activeJobs = new HashSet<>();
            boolean inProgress = false;
            String inProgressTrip = "";
            // Trips in progress are collected from every tab's response and replace the app-wide
            // active set, which then sets the in-job flag. The set holds only this response's
            // trips.
            for (TripSummary tripSummary : response.Trips) {
                if (TripHelper.tripInProgress(tripSummary)) {
                    activeJobs.add(tripSummary);
                }

                // The current tab hides trips the driver has closed, remembers the last
                // in-progress trip, and requests a wait time for a trip in either waiting state
                // while no wait time is stored.
                if (action == 1) {
                    if (!TripHelper.driverClosedJob(tripSummary)) {
                        tripsToShow.add(tripSummary);
                        if (TripHelper.tripInProgress(tripSummary)) {
                            inProgress = true;
                            inProgressTrip = tripSummary.TripConfNumber;
                        }

                        if (DriverAnywhere.getApp().getWaitTime() == null && ("driver_is_waiting_at_pickup".equalsIgnoreCase(tripSummary.ReservationState) ||
                                "driver_is_waiting_for_passenger".equalsIgnoreCase(tripSummary.ReservationState))) {
                            fetchWaitTime(tripSummary);
                        }
                    }
                } else if (action == 2) {
                    tripsToShow.add(tripSummary);
                } else if (action == 3) {
                    tripsToShow.add(tripSummary);
                }
            }
            DriverAnywhere.getApp().activeJobs = activeJobs;
            DriverAnywhere.getApp().setInJob(DriverAnywhere.getApp().activeJobs.size() > 0);
            // History tabs show the rows in the reverse of the server's order.
            if (isHistoryMode()) {
                Collections.reverse(tripsToShow);
            }
            adapter.addList(tripsToShow);
            // Applied only after a first page that produced rows.
            if (firstPage && adapter.getCount() > 0) {
                tripList.resetAll();
            }

            if (getActivity() instanceof BaseActionBarActivity) {
                ((BaseActionBarActivity) getActivity()).updateLocationService();
            }
            // Passes the last in-progress trip found in this response.
            if (inProgress) {
                ((BaseActionBarActivity) getActivity()).setOnDutyIfNeeded(inProgressTrip);
            }
            // History tabs count the rows shown; the current tab uses the server's total across
            // all pages, so 10 rows of a 37-trip result still give a count of 37.
            jobCount = isHistoryMode() ? tripsToShow.size() : response.TripsTotalCount;
            updateTitle();

            // An empty first page hides the list and shows the empty state; page and canLoadMore
            // are left unchanged, so scrolling loads nothing more.
            if (firstPage && tripsToShow.size() == 0) {
                tripList.setVisibility(View.GONE);
                showEmpty(true);
            } else {
                if (firstPage) {
                    tripList.scrollTo(0, 0);
                }
                // Finds the pending trip's index in this response's rows; with no match the
                // position stays 0 and the list selects its top.
                if (!TextUtils.isEmpty(pendingConfNumber)) {
                    // Scroll to the pending trip
                    int position = 0;
                    for (TripSummary tripSummary : tripsToShow) {
                        if (pendingConfNumber.equalsIgnoreCase(tripSummary.TripConfNumber)) {
                            position = tripsToShow.indexOf(tripSummary);
                            break;
                        }
                    }
                    try {
                        tripList.setSelection(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                tripList.setVisibility(View.VISIBLE);
                showEmpty(false, false);
                // Each response that shows rows moves to the next page and allows scrolling to
                // fetch it.
                page++;
                canLoadMore = true;
            }

            // A page shorter than pageSize marks the end: with pageSize 10 and 7 trips returned,
            // the footer hides and paging stops. The count is taken before closed jobs are
            // filtered out.
            if (response.Trips.size() < pageSize) {
                hideFooter();
            }
        } else {
            hideFooter();
        }
        // The first-page flag is cleared for both valid and invalid responses, so the next fetch
        // appends.
        if (firstPage) {
            showContent(true);
            firstPage = false;
        }
        // Cleared whether or not the trip was found, so a later reload does not scroll to it
        // again.
        pendingConfNumber = null;
    }

    @Subscribe
    public void on(NetworkEvents.SearchTripFailure event) {
        loading = false;
        refreshing = false;
        supportInvalidateOptionsMenu();
        swipeRefresh.setRefreshing(false);
        if (firstPage) {
            showContent(true);
            firstPage = false;
        }
        pendingConfNumber = null;

        // The error text from the event is shown by the host activity.
        if (getActivity() instanceof BaseActionBarActivity) {
            ((BaseActionBarActivity) getActivity()).showErrorMessage(event.content);
        }
    }

    private void updateTitle() {
        // Only the current-jobs tab sets the title; a count of 0 leaves the plain title.
        if (action == 1) {
            String newTitle = getString(R.string.nav_action_jobs);
            if (jobCount > 0) {
                newTitle += " (" + jobCount + ")";
            }
            if (getActivity() instanceof HomeActivity) {
                ((HomeActivity) getActivity()).setTitle(newTitle);
            }
        }
    }

    /**
     * The activity performs the accept; the list is reloaded later only if the activity calls
     * onTripAccepted with refresh set.
     */
    private void acceptTrip(TripSummary tripSummary) {
        if (getActivity() instanceof BaseActionBarActivity) {
            ((BaseActionBarActivity) getActivity()).acceptTrip(tripSummary);
        }
        adapter.notifyDataSetChanged();
    }

    private void rejectTrip(TripSummary tripSummary) {
        if (getActivity() instanceof BaseActionBarActivity) {
            ((BaseActionBarActivity) getActivity()).rejectTrip(tripSummary);
        }
        adapter.notifyDataSetChanged();
    }

    private void updateJobStatus(TripSummary tripSummary) {
        if (getActivity() instanceof BaseActionBarActivity) {
            ((HomeActivity) getActivity()).updateJobStatus(tripSummary);
        }
        adapter.notifyDataSetChanged();
    }

    private void openFilter() {
        // Passes the confirmation number before the last name, in the order startFilterActivity
        // declares.
        startFilterActivity(action, searchCriteria.currDateRange, searchCriteria.searchStartDate, searchCriteria.searchEndDate, searchCriteria.searchConfNumber, searchCriteria.searchPassengerName);
    }

    private void editTrip(TripSummary tripSummary) {
        if (getActivity() instanceof BaseActionBarActivity) {
            ((BaseActionBarActivity) getActivity()).startUpdateTripActivity(tripSummary.IdTrip, tripSummary.TripCode);
        }
    }

    private void showDetails(TripSummary tripSummary) {
        Bundle extras = new Bundle();
        extras.putLong("id_trip", tripSummary.IdTrip);
        extras.putString("trip_code", tripSummary.TripCode);
        extras.putBoolean("completed", isHistoryMode());
        extras.putInt("action", action);
        Intent intent = new Intent(getActivity(), TripDetailsActivity.class);
        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * Dates are sent as epoch milliseconds, so both must be non-null. The search screen is started
     * from the activity with code 123, the code onActivityResult checks.
     */
    public void startFilterActivity(int actionType, int dateRange, DateTime startDate, DateTime endDate, String confNumber, String lastName) {
        Bundle extras = new Bundle();
        extras.putInt("action", actionType);
        extras.putInt("date_range", dateRange);
        extras.putLong("date_start", startDate.toDate().getTime());
        extras.putLong("date_end", endDate.toDate().getTime());
        if (confNumber != null) {
            extras.putString("conf_number", confNumber);
        }
        if (lastName != null) {
            extras.putString("last_name", lastName);
        }

        Intent intent = new Intent(getActivity(), SearchActivity.class);
        intent.putExtras(extras);
        getActivity().startActivityForResult(intent, 123);
    }

    private void openInMaps(final TripSummary tripSummary) {
        // Options in order: pickup to dropoff when there is a dropoff; then, with a known last
        // location, location to pickup, to each stop numbered from 1, and to dropoff. A trip with
        // a dropoff, two stops and a known location yields five items.
        final List<RouteOption> options = new ArrayList<>();
        if (TripHelper.getDropoff(tripSummary) != null) {
            options.add(new RouteOption(getString(R.string.pu_do), TripHelper.getPickup(tripSummary), TripHelper.getDropoff(tripSummary), false, RouteOption.PU_DO));
        }
        if (DriverAnywhere.getApp().getLastLocation() != null) {
            Routing route = new Routing("My Location", DriverAnywhere.getApp().getLastLocation().getLatitude(), DriverAnywhere.getApp().getLastLocation().getLongitude());
            options.add(new RouteOption(getString(R.string.ro_myloc_pu), route, TripHelper.getPickup(tripSummary), true, RouteOption.MY_LOC_PU));

            List<Routing> stops = TripHelper.getStops(tripSummary, true);
            if (stops != null) {
                for (int i = 0; i < stops.size(); i++) {
                    options.add(new RouteOption(String.format(getString(R.string.ro_myloc_st), Integer.toString((i + 1))), route, stops.get(i), true, RouteOption.MY_LOC_STOP));
                }
            }
            if (TripHelper.getDropoff(tripSummary) != null) {
                options.add(new RouteOption(getString(R.string.ro_myloc_do), route, TripHelper.getDropoff(tripSummary), true, RouteOption.MY_LOC_DO));
            }
        }

        String[] items = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            items[i] = options.get(i).name;
        }

        // With no dropoff and no known location the list is empty and no dialog is shown.
        if (items.length > 0) {
            new MaterialDialog.Builder(getActivity())
                    .items(items)
                    .title(R.string.action_open_in_maps)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                            ((BaseActionBarActivity) getActivity()).startOpenInMapsUrl(MapHelper.getMapUrl(options.get(which), TripHelper.isGlTrip(tripSummary)));
                        }
                    })
                    .negativeText(R.string.cancel)
                    .show();
        }
    }

    private void showMap(final TripSummary tripSummary) {
        RoutePickerDialogFragment.RouteSelectionListener listener = new RoutePickerDialogFragment.RouteSelectionListener() {
            @Override
            public void onRouteSelected(Routing selectedRoute) {
                // A null route opens a route preview of the trip; otherwise directions go to the
                // chosen route.
                if(selectedRoute != null) {
                    MapDirectionsUtils.openMapsWithDirections(selectedRoute, tripSummary, JobsFragment.this.getContext());
                }
                else {
                    MapDirectionsUtils.openMapsWithRoutePreview(tripSummary, JobsFragment.this.getContext());
                }
            }
        };
        RoutePickerDialogFragment dialog = RoutePickerDialogFragment.create(tripSummary, listener);

        // The dialog is shown only while a fragment manager is available.
        if (getFragmentManager() != null) {
            dialog.show(getFragmentManager(), dialog.getClass().getName());
        }
    }

    /**
     * Loads the next page when the user nears the end of the list; attached only for action 1.
     */
    class EndlessScrollListener implements AbsListView.OnScrollListener {
        private EndlessScrollListener() {}

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (canLoadMore && !loading) {
                // Fires when the items past the visible window are no more than first visible plus
                // 3. Example: total 11, visible 5, first 4 gives 6 <= 7, so it fetches; with first
                // 2, 6 <= 5 is false.
                boolean loadMore = totalItemCount - visibleItemCount <= (firstVisibleItem + 3);
                if (loadMore) {
                    fetchTrips();
                }
            }
        }
    }

    /**
     * Tabs 2 and 3 share the history behaviour: light layout, one large page, reversed order and a
     * count of shown rows.
     */
    private boolean isHistoryMode() {
        return action == 2 || action == 3;
    }

    @Override
    public void onTripAccepted(TripSummary tripSummary, boolean refresh) {
        // With refresh set the list reloads and scrolls to the accepted trip; without it nothing
        // changes here.
        if (refresh) {
            pendingConfNumber = tripSummary.TripConfNumber;
            reloadJobs();
        }
    }

    @Override
    public void onTripRejected(TripSummary tripSummary, boolean refresh) {
        if (refresh) {
            reloadJobs();
        }
    }

    @Override
    public void onTripHide(TripSummary tripSummary) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTripUndo(TripSummary tripSummary) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTripUpdateStart(TripSummary tripSummary) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTripUpdate(TripSummary tripSummary, Transition transition, boolean refresh, boolean shouldHide) {
        // A refresh reloads and scrolls back to the updated trip; otherwise the rows are only
        // redrawn.
        if (refresh) {
            pendingConfNumber = tripSummary.TripConfNumber;
            reloadJobs();
        } else {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onWaitTimeUpdate(TripSummary tripSummary) {
        // Always reloads and scrolls to the trip whose wait time changed.
        pendingConfNumber = tripSummary.TripConfNumber;
        reloadJobs();
    }

    @Override
    public void onDutyChanged() {
        // Restyles the stored switch when it exists; otherwise invalidating the menu lets
        // onPrepareOptionsMenu find and style it.
        if (dutySwitch != null) {
            boolean onDuty = DriverService.getOnDuty();
            dutySwitch.setChecked(onDuty);
            dutySwitch.setTextColor(onDuty ? getResources().getColor(R.color.cyan) : getResources().getColor(R.color.white));
            dutySwitch.setText(getString(onDuty ? R.string.on_duty_caps : R.string.off_duty_caps));
        } else {
            supportInvalidateOptionsMenu();
        }
    }

    private boolean canChangeStatus(TripSummary tripSummary) {
        return ((BaseActionBarActivity) getActivity()).canUpdateStatus(tripSummary);
    }

    private void closeoutTrip(TripSummary tripSummary) {
        if (getActivity() instanceof BaseActionBarActivity) {
            ((BaseActionBarActivity) getActivity()).startCloseoutTripActivity(tripSummary.IdTrip, tripSummary.TripCode);
        }
    }

    private void selectCar() {
        if (getActivity() instanceof BaseActionBarActivity) {
            ((BaseActionBarActivity) getActivity()).startCarSearchModal(0, true);
        }
    }

    private void showFlightInfo(TripSummary tripSummary, int position) {
        if (getActivity() instanceof BaseActionBarActivity) {
            ((BaseActionBarActivity) getActivity()).startFlightInfoActivity(tripSummary, position);
        }
    }

    private void hideFooter() {
        // Also stops endless scrolling, which only a successful response that shows rows turns
        // back on.
        canLoadMore = false;
        footerHolder.setVisibility(View.GONE);
    }

    private void fetchWaitTime(TripSummary tripSummary) {
        // The trip travels with the request so the success event can build the WaitTime for the
        // same trip.
        new GetWaitTime(tripSummary.IdTrip, tripSummary.TripCode, tripSummary).execute();
    }

    @Subscribe
    public void on(NetworkEvents.GetWaitTimeSuccess event) {
        // Only a response with an open wait time is stored and starts the wait-time service. Once
        // stored, later success handlers skip new wait-time requests.
        if (event.content.response != null
                && event.content.response.OpenWaitTime) {
            WaitTime waitTime = new WaitTime(event.content.tripSummary,
                    event.content.response);
            DriverAnywhere.getApp().setWaitTime(waitTime);

            if (getActivity() instanceof BaseActionBarActivity) {
                ((BaseActionBarActivity) getActivity()).startWaitTimeService();
            }
        }
    }

    private final BroadcastReceiver carChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only redraws rows, and only while attached, because the receiver stays registered
            // until onDestroy.
            if (isAdded() && adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final BroadcastReceiver gcmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignored while detached, since onRefresh touches views and the adapter.
            if (!isAdded()) {
                return;
            }
            if (intent != null && intent.getExtras() != null && intent.getSerializableExtra("gcm") != null) {

                try {
                    GCMMessage message = (GCMMessage) intent.getSerializableExtra("gcm");

                    if (message != null && message.PnType != null) {
                        // Only these five push types reload the list from page 1; any other type
                        // is ignored. A failed cast of the extra is caught and printed.
                        if ("TripChange".equalsIgnoreCase(message.PnType)
                                || "RideNowCxl".equalsIgnoreCase(message.PnType)
                                || "DriverAssign".equalsIgnoreCase(message.PnType)
                                || "DriverUnassign".equalsIgnoreCase(message.PnType)
                                || "TripCancel".equalsIgnoreCase(message.PnType)) {
                            onRefresh();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
