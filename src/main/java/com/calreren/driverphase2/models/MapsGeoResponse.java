/*
 * Geocoding result shape: each results item holds a geometry whose location is a MapLocation.
 */
package com.calreren.driverphase2.models;

import java.util.List;

public class MapsGeoResponse {
    public List<MapsGeoItem> results;

    public class MapsGeoItem {
        public MapsGeometry geometry;
    }

    public static class MapsGeometry {
        public MapLocation location;
    }
}
