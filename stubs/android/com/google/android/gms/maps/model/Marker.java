// Stand-in for Google Play services Maps: a marker on the map, as added from its MarkerOptions.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final boolean flat;
    private final BitmapDescriptor icon;

    /**
     * Takes a null position, which the library's addMarker rejects with an
     * IllegalArgumentException.
     */
    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.title = options.title;
        this.flat = options.flat;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public boolean isFlat() {
        return flat;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
