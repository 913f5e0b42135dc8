/*
 * Static map and trip-display helpers with no state. They decode encoded polyline strings into
 * coordinate lists and build a Google Maps link from two routing endpoints, using TripHelper's
 * search addresses. They also format meters as miles and seconds as localized hours-and-minutes
 * text.
 */
package com.calreren.driverphase2.utils;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.models.RouteOption;
import com.calreren.driverphase2.models.Routing;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class MapHelper {
    /**
     * Follows the Google encoded polyline format. Each point is a latitude delta then a longitude
     * delta, each sent as 5-bit chunks offset by 63, low chunk first, with bit 0x20 set while more
     * chunks follow. Deltas add onto running totals in units of 1e-5 degrees. A string cut
     * mid-value throws StringIndexOutOfBoundsException from charAt.
     */
    public static List<LatLng> decodePoly(final String encodedPath) {
        int len = encodedPath.length();
        final List<LatLng> path = new ArrayList<>();
        int index = 0;
        int lat = 0;
        int lng = 0;

        while (index < len) {
            int result = 0;
            int shift = 0;
            int b;

            do {
                b = encodedPath.charAt(index++) - 63;
                result |= (b & 0x1F) << shift;
                shift += 5;
            } while (b >= 0x20);

            // Zigzag sign decoding: the low bit marks a negative value, stored inverted. Result 3
            // gives ~1 = -2; result 2 gives 1.
            int dLat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dLat;

            shift = 0;
            result = 0;

            do {
                b = encodedPath.charAt(index++) - 63;
                result |= (b & 0x1F) << shift;
                shift += 5;
            } while (b >= 0x20);

            int dLng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dLng;
            path.add(new LatLng((double) lat / 1E5, (double) lng / 1E5));
        }
        return path;
    }

    public static String getMapUrl(RouteOption selectedRoute, boolean purgeAddress) {
        // selectedRoute itself must not be null; its origin and destination may be.
        return getMapUrl(selectedRoute.origin, selectedRoute.destination, purgeAddress);
    }

    /**
     * Returns null unless both endpoints are present; the parameter values are URL-encoded as
     * UTF-8.
     */
    public static String getMapUrl(Routing origin, Routing destination, boolean purgeAddress) {
        String url = null;
        if (origin != null && destination != null) {
            String originAddress = TripHelper.getSearchAddress(origin, purgeAddress);
            String destinationAddress = TripHelper.getSearchAddress(destination, purgeAddress);
            List<NameValuePair> httpParams = new ArrayList<>();
            httpParams.add(new BasicNameValuePair("saddr", originAddress));
            httpParams.add(new BasicNameValuePair("daddr", destinationAddress));
            httpParams.add(new BasicNameValuePair("f", "d"));
            url = "https://maps.google.com?" + URLEncodedUtils.format(httpParams, "UTF-8");
        }

        return url;
    }

    public static String meter2Mile(long meterDistance){
        DecimalFormat df = new DecimalFormat("#.## mi");
        // 0.00062137 miles per meter: 5000 m gives 3.10685, printed as "3.11 mi" with at most two
        // decimals.
        double mileDistance = meterDistance * 0.00062137;
        return df.format(mileDistance);
    }

    public static String secondToTime(Context context, long dur) {
        long durInMillis;
        String value = "";
        durInMillis = dur * 1000;
        // Leftover seconds are dropped: 3725 s becomes 1 hour and 2 minutes.
        int hr = (int) TimeUnit.MILLISECONDS.toHours(durInMillis);
        int min = (int) (TimeUnit.MILLISECONDS.toMinutes(durInMillis)
                - TimeUnit.HOURS.toMinutes(hr));

        if (hr > 0) {
            value += context.getResources().getQuantityString(R.plurals.hours, hr, hr);
        }
        if (min > 0) {
            if (hr > 0) {
                value += " ";
            }
            value += context.getResources().getQuantityString(R.plurals.minutes, min, min);
        }

        // Durations under a minute, including 0, show as one minute rather than empty text.
        if (hr == 0 && min == 0) {
            value = context.getResources().getQuantityString(R.plurals.minutes, 1, 1);
        }

        return value;
    }
}
