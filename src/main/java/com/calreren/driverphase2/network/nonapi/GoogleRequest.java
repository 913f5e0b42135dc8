/*
 * Points GET requests at the Google API base URL instead of the app's service and turns off the
 * bearer header, which also turns off the 401 relogin. key() reads the Maps key from the app's
 * string resources.
 */
package com.calreren.driverphase2.network.nonapi;

import com.calreren.driverphase2.Const;
import com.calreren.driverphase2.DriverAnywhere;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.network.base.BaseGetRequest;

/**
 * A GET on the Google web APIs: the Google base URL, no auth header; key() is the app's API key.
 */
abstract class GoogleRequest extends BaseGetRequest {

    @Override
    protected String baseUrl() {
        return Const.googleApiUrl();
    }

    @Override
    public boolean includeAuth() {
        return false;
    }

    static String key() {
        return DriverAnywhere.getApp().getString(R.string.google_maps_key);
    }
}
