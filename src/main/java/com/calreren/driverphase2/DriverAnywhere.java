/*
 * Keeps per-process session state in one Application singleton. onCreate publishes the instance,
 * and getApp() returns null before that has run. initApp() and logout() both go through
 * clearSessionState(), so a fresh start and a logout leave the same empty in-memory state.
 * logout() also clears the driver, token, duty flag and saved routes held by the service classes.
 * Saved routes live in DriverService rather than here, so they survive initApp() but not logout().
 */
package com.calreren.driverphase2;

import android.app.Application;
import android.location.Location;

import com.calreren.driverphase2.models.SavedRoutes;
import com.calreren.driverphase2.models.SearchCriteria;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.models.WaitTime;
import com.calreren.driverphase2.notification.NotificationHelper;
import com.calreren.driverphase2.services.DriverService;
import com.calreren.driverphase2.services.SettingsService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import timber.log.Timber;

/**
 * The application: reachable from anywhere through getApp(), it holds the in-memory state of the
 * session (jobs, wait time, search criteria, last location) and clears it at logout.
 */
public class DriverAnywhere extends Application {
    private static final String TRACKING_ID = "UA-000000-1";

    /**
     * Set once in onCreate and never cleared.
     */
    private static DriverAnywhere instance;

    public boolean appInForeground;
    public boolean shouldReloadJobs;
    public long currUpdateJob;
    public boolean isInOffer;
    /**
     * Replaced rather than cleared on session reset, so a reference taken earlier keeps the old
     * jobs.
     */
    public Set<TripSummary> activeJobs = new HashSet<>();

    private boolean inJob;
    private WaitTime waitTime;
    private Location lastLocation;
    /**
     * Cleared in place at session reset, so the map object itself is never replaced; keys are
     * whatever strings callers choose.
     */
    private HashMap<String, SearchCriteria> searchCriteria = new HashMap<>();
    private Tracker tracker;

    public static DriverAnywhere getApp() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (Const.DEBUG) {
            Timber.plant(new Timber.DebugTree());
        }
        // Channels are created at process start so that notifications posted later, including from
        // broadcast receivers, already have a channel.
        NotificationHelper.createNotificationChannels(this);
    }

    /**
     * Called by the splash at each start, which begins a new session flow.
     */
    public void initApp() {
        clearSessionState();
    }

    /**
     * Ends the session: driver, token, duty and the in-memory state are cleared. forceLogout is
     * true when the driver logged out without remember-me, and then the stored credentials go too.
     */
    public void logout(boolean forceLogout) {
        DriverService.setDriver(null);
        SettingsService.setAccessToken(null);
        DriverService.setOnDuty(false);
        DriverService.setSavedRoutes(null);
        if (forceLogout) {
            SettingsService.setLastCompanyName(null);
            SettingsService.setLastUsername(null);
            SettingsService.setLastPassword(null);
        }
        clearSessionState();
    }

    private void clearSessionState() {
        // The wait time is dropped first; WaitTimeService sees null on its next tick and stops
        // itself.
        clearWaitTime();
        inJob = false;
        // A new set instead of clear(), which leaves any set handed out earlier untouched.
        activeJobs = new HashSet<>();
        searchCriteria.clear();
        currUpdateJob = 0;
        shouldReloadJobs = false;
    }

    /**
     * Synchronized so that two threads asking at once cannot each build a tracker; the first call
     * creates it and later calls return the same one.
     */
    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        }
        return tracker;
    }

    public boolean isInJob() {
        return inJob;
    }

    public void setInJob(boolean inJob) {
        this.inJob = inJob;
    }

    public WaitTime getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(WaitTime waitTime) {
        this.waitTime = waitTime;
    }

    public void clearWaitTime() {
        waitTime = null;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public void setLastLocation(Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    /**
     * The route the driver picked on the map for a trip; 0 when none was saved.
     */
    public int getSavedRoute(long idTrip) {
        // Read through DriverService on each call, so after logout has set the saved routes to
        // null this returns 0 for every trip.
        SavedRoutes savedRoutes = DriverService.getSavedRoutes();
        return savedRoutes != null ? savedRoutes.getRoute(idTrip) : 0;
    }

    public void saveRoute(long idTrip, int routeIndex) {
        // Read, add, write back: the first saved route creates the SavedRoutes object, and the
        // whole object is stored again after each add.
        SavedRoutes savedRoutes = DriverService.getSavedRoutes();
        if (savedRoutes == null) {
            savedRoutes = new SavedRoutes();
        }
        savedRoutes.addRoute(idTrip, routeIndex);
        DriverService.setSavedRoutes(savedRoutes);
    }

    public SearchCriteria getSearchCriteria(String key) {
        // Null for a key never set, or for any key after a session reset.
        return searchCriteria.get(key);
    }

    public void setSearchCriteria(String key, SearchCriteria criteria) {
        searchCriteria.put(key, criteria);
    }
}
