/*
 * Holds two string lists, geo and poly, both created empty so callers can append at once.
 */
package com.calreren.driverphase2.models;

import java.util.ArrayList;
import java.util.List;

public class MapDirectionData {
    public List<String> geo;
    public List<String> poly;

    public MapDirectionData() {
        geo = new ArrayList<>();
        poly = new ArrayList<>();
    }
}
