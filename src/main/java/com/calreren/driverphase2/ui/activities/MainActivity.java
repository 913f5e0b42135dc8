/*
 * Splash screen that initializes the app and, two seconds after Play services are found available,
 * routes the driver: with a stored driver and a valid session it sends a TokenCheck and goes home
 * on success, otherwise it goes to login. Token-check, re-login and network failures also lead to
 * login, a re-login failure logging the driver out first. Launch extras are forwarded to
 * HomeActivity so the intent that opened the app is handled there. The pending route is removed on
 * destroy so it cannot fire afterwards.
 */
package com.calreren.driverphase2.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import com.appsee.Appsee;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.calreren.driverphase2.Const;
import com.calreren.driverphase2.DriverAnywhere;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.Driver;
import com.calreren.driverphase2.models.GCMMessage;
import com.calreren.driverphase2.network.TokenCheck;
import com.calreren.driverphase2.services.DriverService;

import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;

import timber.log.Timber;

public class MainActivity extends BaseActionBarActivity {

    /**
     * Runs the delayed route on the main thread; routeScheduled is never reset, so onCreate and
     * onResume together post it at most once per instance.
     */
    private final Handler handler = new Handler();
    private final Runnable routeRunnable = new Runnable() {
        @Override
        public void run() {
            route();
        }
    };
    private TextView versionView;
    private boolean routeScheduled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        DriverAnywhere.getApp().initApp();

        if (canAppSee()) {
            Appsee.start(Const.APPSEE_KEY);
        }

        versionView = (TextView) findViewById(R.id.version_name);

        if (checkPlayServices()) {
            Timber.d("FCM %s", DriverService.getGcmRegId());
            // Routing is scheduled only when Play services are available. The check in onResume
            // schedules it once they are, after the user fixed them from the dialog.
            routeScheduled = true;
            handler.postDelayed(routeRunnable, 2000);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (checkPlayServices() && !routeScheduled) {
            routeScheduled = true;
            handler.postDelayed(routeRunnable, 2000);
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(routeRunnable);
        super.onDestroy();
    }

    private void route() {
        if (DriverService.getDriver() != null && sessionValid()) {
            new TokenCheck().execute();
        } else {
            goToLogin();
        }

    }

    @Subscribe
    public void on(NetworkEvents.TokenCheckSuccess event) {
        DriverService.setLastLogin(new DateTime().getMillis());
        goToHome();
    }

    @Subscribe
    public void on(NetworkEvents.TokenCheckFailure event) {
        goToLogin();
    }

    @Override
    @Subscribe
    public void on(NetworkEvents.ReloginFailure event) {
        DriverAnywhere.getApp().logout(false);
        goToLogin();
    }

    @Override
    @Subscribe
    public void on(NetworkEvents.NetworkFailure event) {
        goToLogin();
    }

    /**
     * A LoginSuccess event also leads home, after storing its driver and the login time.
     */
    @Subscribe
    public void on(NetworkEvents.LoginSuccess event) {
        DriverService.setDriver(event.content);
        DriverService.setLastLogin(new DateTime().getMillis());
        goToHome();
    }

    /**
     * Stops the GPS service (failures only logged) and replaces the splash with login.
     */
    private void goToLogin() {
        try {
            stopGPSService();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void goToHome() {
        if (canAppSee()) {
            Driver driver = DriverService.getDriver();
            if (driver != null) {
                Appsee.setUserId(driver.Company + ":" + driver.IdDriver);
            }
        }

        updateLocationService();

        Intent intent = new Intent(this, HomeActivity.class);
        // Extras are copied only when present, so a plain launch starts HomeActivity with none and
        // its intent handling does nothing.
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }

    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // A user-recoverable error shows Play services' fix dialog with request code 9000 and
        // returns false so nothing is scheduled yet; an unrecoverable one closes the splash.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        9000).show();
            } else {
                if (Const.DEBUG) {
                    Log.e("DriverAnywhere", "This device is not supported.");
                }
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    public void trackScreenView() {
        if (mTracker != null) {
            mTracker.setScreenName("Splash");
        }
        super.trackScreenView();
    }

    @Override
    protected void setAppBackground() {
        // this is supposed to be left empty
    }

    @Override
    protected void setAppForeground() {
        // this is supposed to be left empty
    }

    @Override
    protected void onGcmReceived(GCMMessage message) {
    }

    @Override
    protected void sessionCheck() {
        // nothing to do here, this is supposed to be empty
    }

    @Override
    protected void sessionSave() {
        // nothing to do here, this is supposed to be empty
    }
}
