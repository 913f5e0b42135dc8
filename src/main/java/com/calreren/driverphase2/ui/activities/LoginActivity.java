/*
 * Collects company, username and password and sends a Login request once location and storage
 * permissions are granted and all three fields are non-blank. Permissions are checked on every
 * start and again at the tap; a tap that triggers a permission request is remembered in
 * loginPending so login resumes from onRequestPermissionsResult. Results arrive as event-bus
 * events: success stores the driver, login time and remember-me choice and opens HomeActivity,
 * failures show messages, and an outdated app offers a store link. Push messages and session
 * checks and saves are ignored here.
 */
package com.calreren.driverphase2.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.appsee.Appsee;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.Driver;
import com.calreren.driverphase2.models.GCMMessage;
import com.calreren.driverphase2.network.Login;
import com.calreren.driverphase2.services.DriverService;
import com.calreren.driverphase2.services.SettingsService;

import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;

public class LoginActivity extends BaseActionBarActivity {
    private EditText companyInput;
    private EditText usernameInput;
    private EditText passwordInput;
    private CheckBox rememberCheckBox;
    private Button loginButton;
    /**
     * True only between a login tap and the next permission result, so a grant from onStart's own
     * request does not start a login.
     */
    private boolean loginPending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        companyInput = (EditText) findViewById(R.id.company);
        usernameInput = (EditText) findViewById(R.id.username);
        passwordInput = (EditText) findViewById(R.id.password);

        rememberCheckBox = (CheckBox) findViewById(R.id.remember_input);
        loginButton = (Button) findViewById(R.id.login_btn);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before the check, so if a permission dialog appears, the result handler
                // knows to continue the login.
                loginPending = true;
                if (!ensurePermissions()) {
                    attemptLogin();
                }
            }
        });

        if (canAppSee()) {
            // Marks the password field as sensitive for the session-recording library.
            Appsee.markViewAsSensitive(passwordInput);
        }

        restoreRememberedFields();
    }

    @Override
    public void onStart() {
        super.onStart();
        ensurePermissions();
    }

    private void restoreRememberedFields() {
        boolean rememberMe = SettingsService.getRememberMe();
        String companyName = SettingsService.getLastCompanyName();
        String userName = SettingsService.getLastUsername();

        // Saved company and username fill the fields only when remember-me was on; the password is
        // never restored.
        if (rememberMe) {
            companyInput.setText(companyName);
            usernameInput.setText(userName);
            rememberCheckBox.setChecked(rememberMe);
        }
    }

    private void attemptLogin() {
        // With any field blank nothing happens and no message is shown.
        if (hasRequiredFields()) {
            performLogin();
        }
    }

    /**
     * Each field is trimmed first, so whitespace-only input such as "  " counts as empty.
     */
    private boolean hasRequiredFields() {
        return (
                !TextUtils.isEmpty(companyInput.getText().toString().trim()) &&
                        !TextUtils.isEmpty(usernameInput.getText().toString().trim()) &&
                        !TextUtils.isEmpty(passwordInput.getText().toString().trim())
        );
    }

    private void performLogin() {
        showLoadingDialog();
        new Login(
                companyInput.getText().toString().trim(),
                usernameInput.getText().toString().trim(),
                passwordInput.getText().toString().trim()
        ).execute();
    }

    @Subscribe
    public void on(final NetworkEvents.LoginSuccess event) {
        // A success event with null content is treated as a failure. Remember-me is saved only on
        // a real success, and the car is reset before the home screen opens.
        Driver driver = event.content;
        if (driver != null) {
            DriverService.setDriver(driver);
            DriverService.setLastLogin(new DateTime().getMillis());
            SettingsService.setRememberMe(rememberCheckBox.isChecked());
            dismissLoadingDialog();
            resetCar();
            openHome();
        } else {
            dismissLoadingDialog();
            showAlertDialog(getString(R.string.login_error));
        }
    }

    @Subscribe
    public void on(NetworkEvents.LoginFailure event) {
        dismissLoadingDialog();
        showErrorMessage(event.content);
    }

    @Subscribe
    public void on(NetworkEvents.AppOutdatedLoginFailure event) {
        dismissLoadingDialog();
        showConfirmDialog(
                getString(R.string.error_title),
                getString(R.string.app_update_msg),
                getString(R.string.update),
                getString(R.string.dismiss),
                false,
                new ConfirmDialogListener() {
                    @Override
                    public void onConfirmed() {
                        // Opens the store listing for this package and closes the login screen.
                        Intent intent = new Intent(Intent.ACTION_VIEW);//intent to launch market
                        intent.setData(Uri.parse("market://details?id=com.calreren.driverphase2"));
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onCanceled() {
                    }
                },
                "LOGIN_UPDATE_ERROR"
        );
    }

    @Override
    protected void onGcmReceived(GCMMessage message) {
    }

    private void openHome() {
        if (canAppSee()) {
            Driver driver = DriverService.getDriver();
            if (driver != null) {
                Appsee.setUserId(driver.Company + ":" + driver.IdDriver);
            }
        }

        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);

        finish();
    }

    @Override
    public void trackScreenView() {
        if (mTracker != null) {
            mTracker.setScreenName("Login");
        }
        super.trackScreenView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Request code 1111 matches ensurePermissions. Any denied permission shows an alert and
        // drops the pending login; for example fine location granted but storage denied aborts it.
        // An empty result array skips both paths and only clears loginPending.
        if (requestCode == 1111 && grantResults.length > 0) {

            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    dismissLoadingDialog();
                    showAlertDialog("You must allow app to access permissions to login");
                    loginPending = false;
                    return;
                }
            }

            if (loginPending) {
                attemptLogin();
            }
        }

        loginPending = false;
    }

    // returns true when a permission request was started
    private boolean ensurePermissions() {
        if (
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    1111
            );
        } else {
            return false;
        }

        return true;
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
