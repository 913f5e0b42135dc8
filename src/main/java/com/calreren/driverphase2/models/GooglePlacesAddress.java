/*
 * Builds a postal address with coordinates from an Android Address, from an autocomplete
 * prediction's terms array, or from a place-details reply whose address components are matched by
 * type. The public factories create an instance and hand it to protected overloads that fill it,
 * and findString does the component lookups for the details path. Only the Address constructor
 * makes every text field non-null.
 */
package com.calreren.driverphase2.models;

import android.location.Address;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

import java.io.Serializable;

public class GooglePlacesAddress implements Serializable {

    public enum Type {
        Address,
        GoogleAddress,
        GooglePlaceDetail,
        NotSet
    }

    public Type type = Type.NotSet;
    public String id;
    public String street;
    public String city;
    public String postalCode;
    public String state;
    public String country;
    public double latitude;
    public double longitude;

    public GooglePlacesAddress() {
    }

    public GooglePlacesAddress(Address a) {
        this.street = a.getAddressLine(0);
        if (this.street == null) {
            this.street = a.getThoroughfare();
        }
        this.city = a.getLocality();
        if (this.city == null) {
            this.city = a.getSubLocality();
        }
        this.postalCode = a.getPostalCode();
        this.state = a.getAdminArea();
        this.country = a.getCountryCode(); // Use 2-letter code here
        this.latitude = a.getLatitude();
        this.longitude = a.getLongitude();

        // Normalising after all lookups keeps the fallbacks above working, since they test for
        // null.
        if (this.street == null) {
            this.street = "";
        }
        if (this.city == null) {
            this.city = "";
        }
        if (this.postalCode == null) {
            this.postalCode = "";
        }
        if (this.state == null) {
            this.state = "";
        }
        if (this.country == null) {
            this.country = "";
        }
    }

    public static GooglePlacesAddress initGoogleAddress(JsonObject json) {
        GooglePlacesAddress addr = new GooglePlacesAddress();
        initGoogleAddress(addr, json);
        return addr;
    }

    protected static void initGoogleAddress(GooglePlacesAddress addr, JsonObject json) {
        // This path sets no coordinates or postal code, so they stay 0 and null on a new instance.
        addr.id = JsonService.asString(JsonService.getProperty(json, "place_id"), "");
        // Terms map by position: Main St, Springfield, IL, USA give street, city, state and
        // country; a fifth term is ignored, and with two terms state and country stay null.
        JsonArray terms = JsonService.asJsonArray(JsonService.getProperty(json, "terms"));
        if (terms != null) {
            if (terms.size() > 0) {
                addr.street = JsonService.asString(JsonService.getProperty(JsonService.asJsonObject(terms.get(0)), "value"), "");
            }
            if (terms.size() > 1) {
                addr.city = JsonService.asString(JsonService.getProperty(JsonService.asJsonObject(terms.get(1)), "value"), "");
            }
            if (terms.size() > 2) {
                addr.state = JsonService.asString(JsonService.getProperty(JsonService.asJsonObject(terms.get(2)), "value"), "");
            }
            if (terms.size() > 3) {
                addr.country = JsonService.asString(JsonService.getProperty(JsonService.asJsonObject(terms.get(3)), "value"), "");
            }
        }
    }

    public static GooglePlacesAddress initGooglePlacesDetail(JsonObject json) {
        GooglePlacesAddress addr = new GooglePlacesAddress();
        initGooglePlacesDetail(addr, json);
        return addr;
    }

    protected static void initGooglePlacesDetail(GooglePlacesAddress addr, JsonObject json) {
        JsonObject result = JsonService.asJsonObject(JsonService.getProperty(json, "result"));
        // Coordinates are set only when the location object and its lat or lng key exist;
        // otherwise they keep their previous values, 0 on a new instance.
        JsonObject geom = JsonService.asJsonObject(JsonService.getProperty(result, "geometry", "location"));
        if (geom != null) {
            if (geom.has("lng")) {
                addr.longitude = JsonService.asDouble(JsonService.getProperty(geom, "lng"), 0);
            }
            if (geom.has("lat")) {
                addr.latitude = JsonService.asDouble(JsonService.getProperty(geom, "lat"), 0);
            }
        }

        // Reset before the components are read, so street is "" rather than a stale value when
        // address_components is missing; the other fields are not reset.
        addr.street = "";

        JsonArray acs = JsonService.asJsonArray(JsonService.getProperty(result, "address_components"));
        if (acs != null) {
            // Trimming drops the space when a part is empty: number "12" and route "Main St" give
            // "12 Main St", route alone gives "Main St", neither gives "".
            addr.street = (findString(acs, "street_number") + " " + findString(acs, "route")).trim();
            addr.city = "";
            // Candidate types are tried in this order and the first non-empty long name wins; when
            // none match, city ends as "" from the last lookup.
            String[] cities = new String[] {"locality", "sublocality_level_1", "sublocality", "administrative_area_level_3", "postal_town"};
            for (String c : cities) {
                addr.city = findString(acs, c);
                if (addr.city.length() > 0) {
                    break;
                }
            }
            addr.postalCode = findString(acs, "postal_code");
            addr.state = findString(acs, "administrative_area_level_1", false);
            // The short name is kept only up to 5 characters: "NY" for New York stays, while a
            // region whose short name is its full name becomes "".
            if (addr.state.length() > 5) {
                // Drop values too long to be a state code
                addr.state = "";
            }
            // Country uses the short name too.
            addr.country = findString(acs, "country", false);
        }
    }

    private static String findString(JsonArray acs, String type) {
        return findString(acs, type, true);
    }

    /**
     * Scans components in array order and returns the long or short name of the first one whose
     * types list contains type; the name defaults to "", and "" is also returned when nothing
     * matches or an argument is null.
     */
    private static String findString(JsonArray acs, String type, boolean useLongName) {
        if (acs == null || type == null) {
            return "";
        }
        for (JsonElement j : acs) {
            JsonArray types = JsonService.asJsonArray(JsonService.getProperty(JsonService.asJsonObject(j), "types"));
            JsonObject component = JsonService.asJsonObject(j);
            if (types != null) {
                for (JsonElement jc : types) {
                    if (type.equals(JsonService.asString(jc, null))) {
                        if (useLongName) {
                            return JsonService.asString(JsonService.getProperty(component, "long_name"), "");
                        } else {
                            return JsonService.asString(JsonService.getProperty(component, "short_name"), "");
                        }
                    }
                }
            }
        }
        return "";
    }

}
