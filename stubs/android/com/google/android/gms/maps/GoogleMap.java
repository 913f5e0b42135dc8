// Stand-in for Google Play services Maps: a map that draws nothing but keeps what is put on it
// (markers, polylines, padding, camera, UI settings) so a test can read it back. The my-location
// layer hands on to the platform LocationManager: while enabled it listens to the GPS provider on
// the main looper and passes each fix to the OnMyLocationChangeListener.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    /** Interval of the my-location layer's fixes, in milliseconds. */
    private static final long MY_LOCATION_INTERVAL = 1000;

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final LocationManager locationManager;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final Rect padding = new Rect();
    private CameraUpdate camera;
    private boolean myLocationEnabled;
    private Location myLocation;
    private OnMyLocationChangeListener myLocationChangeListener;

    private final LocationListener myLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
            if (myLocationChangeListener != null) {
                myLocationChangeListener.onMyLocationChange(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    GoogleMap(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        // Only stored: nothing is offset here, while the library shifts its controls and the
        // camera's centre by the padding.
        padding.set(left, top, right, bottom);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Like the real map, this needs the location permission (a SecurityException otherwise). */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) return;
        if (enabled) {
            // Takes GPS fixes only, once a second, where the library's layer takes its fixes from
            // the fused provider and draws a dot for them.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MY_LOCATION_INTERVAL, 0f,
                    myLocationListener, Looper.getMainLooper());
        } else {
            locationManager.removeUpdates(myLocationListener);
        }
        myLocationEnabled = enabled;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    /** The layer's latest fix, else the platform's last known one; null while the layer is off. */
    public Location getMyLocation() {
        if (!myLocationEnabled) return null;
        if (myLocation != null) return myLocation;
        Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return last != null ? last : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    public void moveCamera(CameraUpdate update) {
        // Only recorded: the library throws IllegalStateException for a bounds move while the map
        // has no size, and that never happens here.
        camera = update;
    }

    public void clear() {
        // The library also removes circles, polygons and overlays; this map keeps only markers and
        // polylines.
        markers.clear();
        polylines.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    // Read-back for tests (not in the real API).

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }

    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<Polyline>(polylines));
    }

    public Rect getPadding() {
        return new Rect(padding);
    }

    /** The last camera move, or null before the first. */
    public CameraUpdate getCamera() {
        return camera;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }
}
