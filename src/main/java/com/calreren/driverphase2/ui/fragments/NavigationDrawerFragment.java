/*
 * Builds the navigation drawer list of five fixed entries (profile, jobs, completed jobs,
 * messages, greeting sign) and passes the chosen entry's action to the host activity, which must
 * implement NavigationDrawerCallbacks. The selected position survives recreation through the saved
 * instance state and is selected again in onCreate, so the host gets a callback as soon as the
 * fragment is created. The host must call setUp with the DrawerLayout and Toolbar before drawer
 * events, configuration changes or options items reach this fragment. A local broadcast about a
 * car change rebuilds the entries, which refreshes the profile name and the duty status.
 */
package com.calreren.driverphase2.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calreren.driverphase2.R;
import com.calreren.driverphase2.adapters.NavigationAdapter;
import com.calreren.driverphase2.models.Driver;
import com.calreren.driverphase2.models.NavigationItem;
import com.calreren.driverphase2.services.DriverService;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerFragment extends Fragment {
    /**
     * Action codes carried by each NavigationItem and passed to onNavigationDrawerItemSelected.
     * buildNavItems places them at list positions 0 to 4 in this order, so position p maps to
     * action p + 1.
     */
    public static final int NAV_ACTION_PROFILE = 1;
    public static final int NAV_ACTION_JOBS = 2;
    public static final int NAV_ACTION_COMPLETED_JOBS = 3;
    public static final int NAV_ACTION_MESSAGES = 4;
    public static final int NAV_ACTION_GREETING_SIGN = 5;

    private NavigationDrawerCallbacks callbacks;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private View fragmentContainerView;

    /**
     * A list position, not an action code; the default 1 selects the jobs entry on first creation.
     */
    private int selectedPosition = 1;
    private boolean fromSavedState;
    private List<NavigationItem> navItems;

    /**
     * Registered in onCreate and unregistered in onDestroy. The isAdded check skips the rebuild
     * once the fragment has left its activity.
     */
    private final BroadcastReceiver carChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }

            updateUI();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        buildNavItems();

        // On recreation the saved position replaces the default, so the host is told about the
        // restored entry again instead of jobs.
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
            fromSavedState = true;
        }

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(carChangedReceiver,
                new IntentFilter("com.calreren.drivephase2.CarChangedIntent"));

        // Runs before onCreateView and, unless setUp already ran, before the drawer exists, so
        // only the position and the callback take effect here. onCreateView checks the row later.
        selectItem(selectedPosition);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets onOptionsItemSelected receive the toolbar's home button so the drawer toggle can
        // handle it.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root is the ListView itself, which is returned as the fragment's view.
        drawerList = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        drawerList.setAdapter(new NavigationAdapter(getActivity(), navItems));
        drawerList.setItemChecked(selectedPosition, true);

        return drawerList;
    }

    public boolean isDrawerOpen() {
        // False until setUp has supplied a DrawerLayout.
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // The drawer's own view in the activity layout, used to close the drawer and to test
        // whether it is open.
        fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The drawer can open or close after the fragment is detached, when getActivity
                // would give null.
                if (!isAdded()) {
                    return;
                }

                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                getActivity().supportInvalidateOptionsMenu();
            }
        };

        // Posted so the sync runs after the DrawerLayout has restored its open or closed state,
        // which keeps the toolbar icon matching it.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    private void selectItem(int position) {
        selectedPosition = position;
        if (drawerList != null) {
            drawerList.setItemChecked(position, true);
        }

        // Choosing an entry closes the drawer; the null checks let this run before onCreateView
        // and setUp.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }

        if (callbacks != null) {
            // position must be 0 to 4, since get throws for anything outside the five entries.
            callbacks.onNavigationDrawerItemSelected(navItems.get(position).action);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the interface the host must implement.
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a selection made while detached does not reach the old activity.
        callbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Relies on setUp having created drawerToggle; the same holds in onOptionsItemSelected.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(carChangedReceiver);
        super.onDestroy();
    }

    private void buildNavItems() {
        navItems = new ArrayList<>();
        Driver driver = DriverService.getDriver();

        // Falls back to the profile label when no driver is stored or the name is empty.
        String title = driver == null || TextUtils.isEmpty(driver.getFullName()) ? getString(R.string.nav_action_profile) : driver.getFullName();
        String subtitle = getString(DriverService.getOnDuty() ? R.string.on_duty : R.string.off_duty);

        navItems.add(new NavigationItem(NAV_ACTION_PROFILE, R.drawable.ic_profile, title, subtitle, false, true));
        navItems.add(new NavigationItem(NAV_ACTION_JOBS, R.drawable.ic_jobs, getString(R.string.nav_action_jobs), null, false, true));
        navItems.add(new NavigationItem(NAV_ACTION_COMPLETED_JOBS, R.drawable.ic_completed_jobs, getString(R.string.nav_action_completed_jobs), null, false, true));
        navItems.add(new NavigationItem(NAV_ACTION_MESSAGES, R.drawable.ic_messages, getString(R.string.nav_action_messages), null, false, true));

        navItems.add(new NavigationItem(NAV_ACTION_GREETING_SIGN, R.drawable.ic_greeting_sign, getString(R.string.nav_action_greeting_sign), null, false, true));
    }

    public void updateUI() {
        buildNavItems();
        // drawerList is used without a null check, so this needs onCreateView to have run first.
        drawerList.setAdapter(new NavigationAdapter(getActivity(), navItems));
        drawerList.setItemChecked(selectedPosition, true);
    }

    public static interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int action);
    }
}
