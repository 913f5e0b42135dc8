/*
 * Hosts the signed-in driver's main screen: a navigation drawer whose selections swap fragments
 * into one content container, plus routing of launch or re-delivered intent extras to trip
 * details, a message thread, the jobs or messages list, or a ride-now target. A static field
 * records whether an instance exists; onCreate sets it and onDestroy clears it. Each creation
 * starts a background task that empties a saved greeting-signature directory, cancelled when
 * restarted or on destroy. Logout runs through confirmLogout, a confirm dialog, the Logout request
 * and the LogoutSuccess event handler, and activity results are forwarded to attached fragments.
 */
package com.calreren.driverphase2.ui.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;

import com.calreren.driverphase2.Const;
import com.calreren.driverphase2.DriverAnywhere;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.GCMMessage;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.network.Logout;
import com.calreren.driverphase2.ui.fragments.CompletedJobsFragment;
import com.calreren.driverphase2.ui.fragments.GreetingSignListFragment;
import com.calreren.driverphase2.ui.fragments.JobsFragment;
import com.calreren.driverphase2.ui.fragments.MessagesFragment;
import com.calreren.driverphase2.ui.fragments.NavigationDrawerFragment;
import com.calreren.driverphase2.ui.fragments.ProfileFragment;
import com.calreren.driverphase2.utils.TripHelper;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.Subscribe;

public class HomeActivity extends BaseActionBarActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    /**
     * Only its null-ness is read, through isInstanciated; onDestroy sets it back to null.
     */
    private static HomeActivity instance;
    private Toolbar toolbar;
    private NavigationDrawerFragment drawerFragment;
    /**
     * Current action-bar title; setTitle replaces it and shows it at once.
     */
    private CharSequence title;
    /**
     * The last cleanup task started, kept so it can be cancelled before a new one starts and when
     * the activity is destroyed.
     */
    private AsyncTask<Void, Void, Void> cleanTask;

    public static boolean isInstanciated() {
        return instance != null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        instance = this;
        toolbar = (Toolbar) findViewById(R.id.ab_toolbar);
        setSupportActionBar(toolbar);
        // The drawer fragment is declared in the layout, so it can be found only after
        // setContentView has inflated it.
        drawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        title = getTitle();
        // Set up the drawer.
        drawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), toolbar);

        // Extras from the launching intent are handled here, once: not again when the activity is
        // recreated. Intents delivered to an already running instance arrive through onNewIntent.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
        if (Const.DEBUG) {
            Log.i("DriverAnywhere", "CREATE INTENT");
        }
        // Runs on every creation, including recreation after a configuration change, so the
        // greeting directory is emptied each time this screen is built.
        cleanSignatures();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleIntent(intent);
        if (Const.DEBUG) {
            Log.i("DriverAnywhere", "NEW INTENT");
        }
    }

    /**
     * Each handled action replaces whatever fragment is in R.id.container. The tags let other code
     * find the shown list, as onGcmReceived does with "MESSAGES". The "action" argument is 1 for
     * the upcoming list and 2 for the completed list.
     */
    @Override
    public void onNavigationDrawerItemSelected(int action) {
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Any other action leaves the content unchanged.
        switch (action) {
            case NavigationDrawerFragment.NAV_ACTION_PROFILE:
                fragmentManager.beginTransaction().replace(R.id.container, ProfileFragment.newInstance(new Bundle())).commit();
                trackScreenView("Profile");
                break;
            case NavigationDrawerFragment.NAV_ACTION_JOBS:
                Bundle upcomingArgs = new Bundle();
                upcomingArgs.putInt("action", 1);
                fragmentManager.beginTransaction()
                        .replace(R.id.container, JobsFragment.newInstance(upcomingArgs), "JOBS").commit();
                trackScreenView("Upcoming Trips");
                break;
            case NavigationDrawerFragment.NAV_ACTION_COMPLETED_JOBS:
                Bundle completedArgs = new Bundle();
                completedArgs.putInt("action", 2);
                fragmentManager.beginTransaction().replace(R.id.container, CompletedJobsFragment.newInstance(completedArgs), "COMPLETED").commit();
                break;
            case NavigationDrawerFragment.NAV_ACTION_MESSAGES:
                fragmentManager.beginTransaction().replace(R.id.container, MessagesFragment.newInstance(new Bundle()), "MESSAGES").commit();
                trackScreenView("Messages List");
                break;
            case NavigationDrawerFragment.NAV_ACTION_GREETING_SIGN:
                fragmentManager.beginTransaction().replace(R.id.container, GreetingSignListFragment.newInstance(new Bundle()), "GREETING_SING").commit();
                trackScreenView("Greeting Sign List");
                break;
        }
    }

    @Override
    public void trackScreenView() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are forwarded by hand to every fragment that is attached and not being removed
        // or detached, including the result of the ride-now target started with request code 225.
        // getFragments may return null or hold null entries, hence both checks.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isAdded() && !fragment.isRemoving() && !fragment.isDetached()) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling with interruption stops a cleanup still running so it does not outlive the
        // activity.
        if (cleanTask != null) {
            cleanTask.cancel(true);
        }
        instance = null;
        super.onDestroy();
    }

    public void setTitle(String titleText) {
        title = titleText;
        getSupportActionBar().setTitle(title);
    }

    /**
     * Logout is refused with an alert while any active job is a GL or DEBC trip; the loop stops at
     * the first such job. With no active jobs, or only other kinds, the driver must confirm, and
     * only confirming sends the logout request.
     */
    public void confirmLogout() {
        boolean checkLogout = false;
        for (TripSummary summary : DriverAnywhere.getApp().activeJobs) {
            if (TripHelper.isGlTrip(summary) || TripHelper.isDEBCTrip(summary)) {
                checkLogout = true;
                break;
            }
        }

        if (checkLogout) {
            showAlertDialog(getString(R.string.logout_not_possible_error));
        } else {
            showConfirmDialog(getString(R.string.confirm_logout), new ConfirmDialogListener() {
                @Override
                public void onConfirmed() {
                    requestLogout();
                }

                @Override
                public void onCanceled() {
                }
            });
        }
    }

    /**
     * Refreshes the drawer after a duty change; any exception from the drawer is only printed, so
     * the change still completes.
     */
    @Override
    protected void onDutyStateChanged() {
        super.onDutyStateChanged();
        try {
            if (drawerFragment != null) {
                drawerFragment.updateUI();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the loading dialog and starts the Logout request. LogoutSuccess below finishes the
     * logout.
     */
    private void requestLogout() {
        showLoadingDialog();
        new Logout().execute();
    }

    /**
     * Posted when the Logout request succeeds; hides the dialog shown by requestLogout and
     * finishes the local logout through doLogout.
     */
    @Subscribe
    public void on(NetworkEvents.LogoutSuccess event) {
        dismissLoadingDialog();
        doLogout();
    }

    /**
     * Dispatches on the "action" extra, compared ignoring case; a missing or empty action does
     * nothing. Example: "DriverAssign" with id_trip 42 and trip_code "A1" opens
     * TripDetailsActivity for trip 42 with reload_jobs true and shows the jobs list behind it;
     * with id_trip 0 or an empty trip_code nothing happens.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getStringExtra("action");
        if (!TextUtils.isEmpty(action)) {
            if ("TripChange".equalsIgnoreCase(action) || "DriverAssign".equalsIgnoreCase(action)) {
                if (intent.getLongExtra("id_trip", 0) != 0 && !TextUtils.isEmpty(intent.getStringExtra("trip_code"))) {
                    Bundle args = new Bundle();
                    args.putLong("id_trip", intent.getLongExtra("id_trip", 0));
                    args.putString("trip_code", intent.getStringExtra("trip_code"));
                    args.putBoolean("completed", false);
                    args.putInt("action", 1);
                    args.putBoolean("reload_jobs", true);

                    Intent jobDetails = new Intent(this, TripDetailsActivity.class);
                    jobDetails.putExtras(args);
                    startActivity(jobDetails);

                    onNavigationDrawerItemSelected(NavigationDrawerFragment.NAV_ACTION_JOBS);
                }
            } else if ("DriverUnassign".equalsIgnoreCase(action) || "TripCancel".equalsIgnoreCase(action)) {
                onNavigationDrawerItemSelected(NavigationDrawerFragment.NAV_ACTION_JOBS);
            } else if ("Message".equalsIgnoreCase(action)) {
                // A positive id_thread opens that thread directly with every original extra
                // copied; zero or missing shows the messages list instead.
                if (intent.getLongExtra("id_thread", 0L) > 0) {
                    Intent thread = new Intent(this, MessageThreadActivity.class);
                    thread.putExtras(intent.getExtras());
                    startActivity(thread);
                } else {
                    onNavigationDrawerItemSelected(NavigationDrawerFragment.NAV_ACTION_MESSAGES);
                }
            } else if ("RideNow".equalsIgnoreCase(action)) {
                GCMMessage message = (GCMMessage) intent.getSerializableExtra("gcm");
                Intent target = NotificationActivity.getTargetActivity(this, message);
                // The target opens only when the payload type is also RideNow and IdTrip is
                // non-zero. Its result returns with request code 225 and is passed on to the
                // fragments.
                if ("RideNow".equalsIgnoreCase(message.PnType) && message.IdTrip != 0) {
                    startActivityForResult(target, 225);
                    overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_fade_out);
                }
            }
        }
    }

    // clean saved signatures
    public void cleanSignatures() {
        // An earlier cleanup is cancelled first, so at most one task started here runs at a time.
        if (cleanTask != null) {
            cleanTask.cancel(true);
        }

        cleanTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    File dir;

                    // Uses the app's external pictures directory when external storage is mounted,
                    // else the internal files directory; either way the target is a
                    // "<package>/greeting" subdirectory below it.
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        dir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/"
                                + getPackageName() + "/greeting");
                    } else {
                        dir = new File(getFilesDir() + "/"
                                + getPackageName() + "/greeting");
                    }

                    // Only the contents are deleted; the directory itself stays. A missing
                    // directory is skipped.
                    if (dir.exists() && dir.isDirectory()) {
                        FileUtils.cleanDirectory(dir);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                onCleanFinished(unused);
            }

            protected void onCleanFinished(Void unused) {
                super.onPostExecute(unused);
            }
        };

        cleanTask.execute();
    }

    /**
     * While the messages list fragment is present, a "Message" push only notifies
     * messageThreadListener, if set, instead of the default handling. Every other push, or a
     * message when that list is absent, goes to the superclass.
     */
    @Override
    protected void onGcmReceived(GCMMessage message) {
        // special rules just for this activity
        if ("Message".equalsIgnoreCase(message.PnType) && getSupportFragmentManager().findFragmentByTag("MESSAGES") != null) {
            if (messageThreadListener != null) {
                messageThreadListener.onNewMessageReceived();
            }
        } else {
            super.onGcmReceived(message);
        }
    }
}
