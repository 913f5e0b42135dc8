/*
 * Stand-in for the Google web APIs the app calls (Place Autocomplete, Place Details, Directions and
 * the Static Maps image), part of the replacement server (see StubServer); written for local runs
 * and tests. Places come from the small address book of the data file; a route is made of straight
 * legs between the requested points, with haversine distances, durations from an assumed speed and
 * polylines encoded from the coordinates. The static map is a plain solid-colour PNG.
 */
package com.calreren.driverphase2.stubserver;

import static com.calreren.driverphase2.stubserver.DispatchApi.obj;
import static com.calreren.driverphase2.stubserver.DispatchApi.str;

import com.calreren.driverphase2.stubserver.StubServer.ApiError;
import com.calreren.driverphase2.stubserver.StubServer.Raw;
import com.calreren.driverphase2.stubserver.StubServer.Req;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Routes each GET request by path to autocomplete, details, directions or staticMap. The first
 * three answer with JSON objects built from the address-book entries held in book, which never
 * changes after construction. staticMap instead returns raw PNG bytes. Directions turns each
 * requested text into a Point through resolve, which takes "lat,lng" as given or else picks the
 * best-scoring entry that one of its words identifies. It then builds one leg per consecutive pair
 * using haversine, compass, distance, duration and encode.
 */
class GoogleApi {
    /** Assumed average speed for durations: 40 km/h. */
    static final double SPEED_M_PER_S = 40 / 3.6;
    static final Pattern LAT_LNG = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*");
    /** Words too common to identify a place on their own. */
    static final Set<String> GENERIC = new HashSet<>(Arrays.asList("airport", "international", "county", "the", "of", "and",
            "hotel", "terminal", "st", "street", "ave", "avenue", "rd", "road", "e", "w", "n", "s", "east", "west", "north", "south"));

    private final List<JsonObject> book = new ArrayList<>();

    GoogleApi(JsonArray addressBook) {
        if (addressBook != null) {
            for (JsonElement e : addressBook) book.add(e.getAsJsonObject());
        }
    }

    Object handle(Req r) {
        if (!r.method.equals("GET")) throw new ApiError(405, 405, "GET only");
        switch (r.path) {
            case "/place/autocomplete/json": return autocomplete(r.query.get("input"));
            case "/place/details/json": return details(r.query.containsKey("placeid") ? r.query.get("placeid") : r.query.get("place_id"));
            case "/directions/json": return directions(r);
            case "/staticmap": return staticMap(r.query.get("size"), r.query.get("scale"));
            default: throw new ApiError(404, 404, "Not found: " + r.path);
        }
    }

    /* Places
     --------------------------------------------------------------------- */

    /** Entries where every typed word starts a word of the entry. */
    private JsonObject autocomplete(String input) {
        JsonArray predictions = new JsonArray();
        List<String> typed = tokens(input);
        if (typed.isEmpty()) return obj("predictions", predictions, "status", "INVALID_REQUEST");
        for (JsonObject e : book) {
            List<String> words = tokens(text(e));
            if (predictions.size() < 5 && typed.stream().allMatch(t -> words.stream().anyMatch(w -> w.startsWith(t)))) {
                JsonArray terms = new JsonArray();
                for (String part : nonEmpty(str(e, "Street"), str(e, "City"), str(e, "State"), str(e, "Country"))) {
                    terms.add(obj("value", part));
                }
                predictions.add(obj("description", String.join(", ", nonEmpty(str(e, "Name"), str(e, "Street"), str(e, "City"),
                        str(e, "State"), str(e, "Country"))), "place_id", str(e, "Id"), "types", types(e), "terms", terms));
            }
        }
        return obj("predictions", predictions, "status", predictions.size() > 0 ? "OK" : "ZERO_RESULTS");
    }

    private JsonObject details(String placeId) {
        if (placeId == null || placeId.isEmpty()) return obj("status", "INVALID_REQUEST");
        JsonObject e = book.stream().filter(b -> placeId.equals(str(b, "Id"))).findFirst().orElse(null);
        if (e == null) return obj("status", "NOT_FOUND");
        JsonArray components = new JsonArray();
        String street = DispatchApi.orEmpty(str(e, "Street"));
        Matcher m = Pattern.compile("(\\d+[A-Za-z-]*)\\s+(.+)").matcher(street);
        if (m.matches()) {
            components.add(component(m.group(1), m.group(1), "street_number"));
            components.add(component(m.group(2), m.group(2), "route"));
        } else if (!street.isEmpty()) {
            components.add(component(street, street, "route"));
        }
        components.add(component(str(e, "City"), str(e, "City"), "locality", "political"));
        components.add(component(str(e, "State"), str(e, "State"), "administrative_area_level_1", "political"));
        components.add(component(str(e, "Country"), str(e, "Country"), "country", "political"));
        components.add(component(str(e, "Zip"), str(e, "Zip"), "postal_code"));
        String name = str(e, "Name") != null && !str(e, "Name").isEmpty() ? str(e, "Name") : street;
        JsonObject result = obj("name", name, "place_id", str(e, "Id"), "formatted_address", address(e),
                "geometry", obj("location", location(lat(e), lng(e))), "address_components", components, "types", types(e));
        return obj("result", result, "status", "OK");
    }

    private static JsonObject component(String longName, String shortName, String... types) {
        JsonArray list = new JsonArray();
        for (String t : types) list.add(t);
        return obj("long_name", DispatchApi.orEmpty(longName), "short_name", DispatchApi.orEmpty(shortName), "types", list);
    }

    /* Directions
     --------------------------------------------------------------------- */

    private static class Point {
        final double lat;
        final double lng;
        final String address;
        final JsonObject entry;

        Point(double lat, double lng, String address, JsonObject entry) {
            this.lat = lat;
            this.lng = lng;
            this.address = address;
            this.entry = entry;
        }
    }

    /** origin, the waypoints ("a|b|c") and destination, joined by straight legs. */
    private JsonObject directions(Req r) {
        String origin = r.query.get("origin");
        String destination = r.query.get("destination");
        if (origin == null || origin.trim().isEmpty() || destination == null || destination.trim().isEmpty()) {
            return obj("routes", new JsonArray(), "status", "INVALID_REQUEST");
        }
        List<String> wanted = new ArrayList<>();
        wanted.add(origin);
        String waypoints = r.query.get("waypoints");
        if (waypoints != null) {
            for (String w : waypoints.split("\\|")) {
                w = w.trim();
                if (w.startsWith("via:")) w = w.substring(4);
                // A "via:" waypoint is kept here as an ordinary stop that starts and ends its own
                // leg, unlike the Directions API, where a via point only shapes the route and does
                // not split it into legs. An "optimize:" token is simply dropped.
                if (!w.isEmpty() && !w.startsWith("optimize:")) wanted.add(w);
            }
        }
        wanted.add(destination);
        List<Point> points = new ArrayList<>();
        JsonArray geocoded = new JsonArray();
        for (String text : wanted) {
            Point p = resolve(text);
            geocoded.add(p == null ? obj("geocoder_status", "ZERO_RESULTS")
                    : obj("geocoder_status", "OK", "place_id", p.entry == null ? "" : str(p.entry, "Id")));
            points.add(p);
        }
        if (points.contains(null)) {
            return obj("geocoded_waypoints", geocoded, "routes", new JsonArray(), "status", "NOT_FOUND");
        }
        JsonArray legs = new JsonArray();
        JsonArray order = new JsonArray();
        double north = -90, south = 90, east = -180, west = 180;
        for (int i = 0; i < points.size(); i++) {
            Point p = points.get(i);
            north = Math.max(north, p.lat);
            south = Math.min(south, p.lat);
            east = Math.max(east, p.lng);
            west = Math.min(west, p.lng);
            if (i == 0) continue;
            Point from = points.get(i - 1);
            double meters = haversine(from.lat, from.lng, p.lat, p.lng);
            long seconds = Math.round(meters / SPEED_M_PER_S);
            JsonObject step = obj("distance", distance(meters), "duration", duration(seconds),
                    "start_location", location(from.lat, from.lng), "end_location", location(p.lat, p.lng),
                    "html_instructions", "Head <b>" + compass(from, p) + "</b> toward <b>" + p.address + "</b>",
                    "maneuver", "straight", "polyline", obj("points", encode(List.of(from, p))), "travel_mode", "DRIVING");
            JsonArray steps = new JsonArray();
            steps.add(step);
            legs.add(obj("distance", distance(meters), "duration", duration(seconds), "start_address", from.address,
                    "end_address", p.address, "start_location", location(from.lat, from.lng), "end_location", location(p.lat, p.lng),
                    "steps", steps));
            // The waypoint_order is always the request order (for two waypoints it is 0, 1),
            // unlike the Directions API, which reorders the waypoints when optimize:true is given.
            if (i < points.size() - 1) order.add(i - 1);
        }
        JsonObject route = obj("bounds", obj("northeast", location(north, east), "southwest", location(south, west)),
                "copyrights", "Route data: local stand-in", "legs", legs, "overview_polyline", obj("points", encode(points)),
                "summary", "Straight legs", "warnings", new JsonArray(), "waypoint_order", order);
        JsonArray routes = new JsonArray();
        routes.add(route);
        return obj("geocoded_waypoints", geocoded, "routes", routes, "status", "OK");
    }

    /** "lat,lng" is used as is; text is matched against the address book (null when nothing fits). */
    private Point resolve(String text) {
        Matcher m = LAT_LNG.matcher(text);
        if (m.matches()) {
            double lat = Double.parseDouble(m.group(1));
            double lng = Double.parseDouble(m.group(2));
            for (JsonObject e : book) {
                if (haversine(lat, lng, lat(e), lng(e)) < 150) return new Point(lat, lng, address(e), e);
            }
            return new Point(lat, lng, m.group(1) + "," + m.group(2), null);
        }
        Set<String> query = new HashSet<>(tokens(text));
        JsonObject best = null;
        int bestScore = 0;
        for (JsonObject e : book) {
            List<String> street = tokens(str(e, "Street"));
            List<String> own = tokens(DispatchApi.orEmpty(str(e, "Name")) + " " + DispatchApi.orEmpty(str(e, "Street")));
            boolean identified = !street.isEmpty() && query.containsAll(street)
                    || own.stream().anyMatch(w -> !GENERIC.contains(w) && query.contains(w));
            int score = (int) new HashSet<>(tokens(text(e))).stream().filter(query::contains).count();
            if (identified && score > bestScore) {
                best = e;
                bestScore = score;
            }
        }
        return best == null ? null : new Point(lat(best), lng(best), address(best), best);
    }

    static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String compass(Point from, Point to) {
        double y = Math.sin(Math.toRadians(to.lng - from.lng)) * Math.cos(Math.toRadians(to.lat));
        double x = Math.cos(Math.toRadians(from.lat)) * Math.sin(Math.toRadians(to.lat))
                - Math.sin(Math.toRadians(from.lat)) * Math.cos(Math.toRadians(to.lat)) * Math.cos(Math.toRadians(to.lng - from.lng));
        double bearing = (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
        String[] names = {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"};
        return names[(int) Math.round(bearing / 45) % 8];
    }

    private static JsonObject distance(double meters) {
        double miles = meters / 1609.344;
        String text = miles < 0.1 ? Math.round(meters * 3.28084) + " ft" : String.format(Locale.US, "%.1f mi", miles);
        return obj("text", text, "value", Math.round(meters));
    }

    private static JsonObject duration(long seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        String text = minutes < 60 ? minutes + (minutes == 1 ? " min" : " mins")
                : minutes / 60 + (minutes / 60 == 1 ? " hour " : " hours ") + minutes % 60 + (minutes % 60 == 1 ? " min" : " mins");
        return obj("text", text, "value", seconds);
    }

    /** Google's encoded polyline format: each delta of lat/lng in 1e-5 degrees, zig-zag, 5-bit chunks + 63. */
    static String encode(List<Point> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (Point p : points) {
            long lat = Math.round(p.lat * 1e5);
            long lng = Math.round(p.lng * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    /* Static map
     --------------------------------------------------------------------- */

    /** A solid blue-grey PNG of the requested size ("WxH", default 200x200) times scale (1 or 2). */
    private static Raw staticMap(String size, String scale) {
        int width = 200;
        int height = 200;
        Matcher m = Pattern.compile("(\\d+)x(\\d+)").matcher(size == null ? "" : size);
        if (m.matches()) {
            width = Integer.parseInt(m.group(1));
            height = Integer.parseInt(m.group(2));
        }
        int factor = "2".equals(scale) ? 2 : 1;
        width = Math.max(1, Math.min(640, width)) * factor;
        height = Math.max(1, Math.min(640, height)) * factor;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[width];
        Arrays.fill(row, 0xB0BEC5);
        for (int y = 0; y < height; y++) image.setRGB(0, y, width, 1, row, 0, width);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Raw("image/png", png.toByteArray());
    }

    /* Address book helpers
     --------------------------------------------------------------------- */

    private static String text(JsonObject e) {
        return String.join(" ", nonEmpty(str(e, "Name"), str(e, "Street"), str(e, "City"), str(e, "State"), str(e, "Zip"), str(e, "Country")));
    }

    private static String address(JsonObject e) {
        String stateZip = (DispatchApi.orEmpty(str(e, "State")) + " " + DispatchApi.orEmpty(str(e, "Zip"))).trim();
        List<String> parts = nonEmpty(str(e, "Street"), str(e, "City"), stateZip, str(e, "Country"));
        if (parts.isEmpty() || str(e, "Street") == null || str(e, "Street").isEmpty()) parts.add(0, str(e, "Name"));
        return String.join(", ", parts);
    }

    private static JsonArray types(JsonObject e) {
        return e.has("Types") ? e.getAsJsonArray("Types").deepCopy() : new JsonArray();
    }

    private static JsonObject location(double lat, double lng) {
        return obj("lat", lat, "lng", lng);
    }

    private static double lat(JsonObject e) {
        return e.get("Lat").getAsDouble();
    }

    private static double lng(JsonObject e) {
        return e.get("Lng").getAsDouble();
    }

    private static List<String> tokens(String text) {
        List<String> list = new ArrayList<>();
        if (text == null) return list;
        for (String t : text.toLowerCase(Locale.ROOT).split("[^a-z0-9]+")) if (!t.isEmpty()) list.add(t);
        return list;
    }

    private static List<String> nonEmpty(String... parts) {
        List<String> list = new ArrayList<>();
        for (String p : parts) if (p != null && !p.trim().isEmpty()) list.add(p.trim());
        return list;
    }
}
