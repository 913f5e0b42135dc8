/*
 * Posts the credentials with device and build details. success() parses the Driver, keeps its
 * Token as the access token and records the company, username and password before firing
 * loginSuccess, so anything reacting to the event already finds them in SettingsService. failure()
 * separates the outdated-app case from ordinary errors.
 */
package com.calreren.driverphase2.network;

import android.content.pm.PackageManager;
import android.os.Build;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.Const;
import com.calreren.driverphase2.DriverAnywhere;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.Driver;
import com.calreren.driverphase2.network.base.BasePostRequest;
import com.calreren.driverphase2.services.DriverService;
import com.calreren.driverphase2.services.SettingsService;

import java.util.HashMap;

/**
 * Logs the driver in. On success the token and the credentials are kept, the password in memory
 * only (the base request uses them for its silent re-login), and the Driver is fired. HTTP 426
 * means the app is too old.
 */
public class Login extends BasePostRequest {
    private String companyAlias;
    private String userName;
    private String password;

    public Login(String companyAlias, String userName, String password) {
        this.companyAlias = companyAlias;
        this.userName = userName;
        this.password = password;
    }

    @Override
    public HashMap<String, Object> params() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("CompanyAlias", companyAlias);
        params.put("UserName", userName);
        params.put("Password", password);
        params.put("DeviceId", DriverService.getGcmRegId());
        params.put("DeviceType", "Android");
        params.put("AppVersion", appVersion());
        // EnvType follows Const.DEBUG, so a debug build reports Debug.
        params.put("EnvType", Const.DEBUG ? "Debug" : "Release");
        params.put("OsVersion", Build.VERSION.RELEASE);
        // Manufacturer and model joined by one space.
        params.put("DeviceName", Build.MANUFACTURER + " " + Build.MODEL);
        return params;
    }

    @Override
    public void success(int statusCode, JsonObject jsonObj) {
        Driver driver = Driver.init(jsonObj);
        // Stored before the event fires, so requests started by loginSuccess handlers can already
        // use the token.
        SettingsService.setAccessToken(driver.Token);
        SettingsService.setLastCompanyName(companyAlias);
        SettingsService.setLastUsername(userName);
        SettingsService.setLastPassword(password);
        NetworkEvents.loginSuccess.fire(driver);
    }

    @Override
    public void failure(int errorCode, int statusCode, String message) {
        // Only 426 counts as outdated, and that event has no payload; every other status fires the
        // server's message.
        if (statusCode == 426) {
            NetworkEvents.appOutdatedLoginFailure.fire(null);
        } else {
            NetworkEvents.loginFailure.fire(message);
        }
    }

    @Override
    public boolean includeAuth() {
        return false;
    }

    @Override
    public String path() {
        return "/account/login";
    }

    /**
     * Version name from the package manager; if the app's own package is not found, an empty
     * string is sent.
     */
    private static String appVersion() {
        DriverAnywhere app = DriverAnywhere.getApp();
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
