/*
 * The dispatch API of the replacement backend (see StubServer), written for local runs and tests;
 * it is not the real service. It answers the /da/... calls of the app's request classes, working on
 * in-memory state seeded from the data file. Keys that start with "_" in that state are the
 * server's own (passwords, owners, payments, wait times, ...) and are never sent.
 */
package com.calreren.driverphase2.stubserver;

import com.calreren.driverphase2.stubserver.StubServer.ApiError;
import com.calreren.driverphase2.stubserver.StubServer.Part;
import com.calreren.driverphase2.stubserver.StubServer.Raw;
import com.calreren.driverphase2.stubserver.StubServer.Req;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DispatchApi {
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final List<String> CLOSED = List.of("closed", "closed_by_driver", "cancelled");
    static final List<String> CLOSEOUT_STATES = List.of("driver_is_closing_job", "closed_by_driver", "closed");
    /** The transitions a driver may post from each ReservationState; the key is the state reached. */
    static final Map<String, List<String>> NEXT = Map.ofEntries(
            Map.entry("accepted", List.of("driver_is_on_the_way")),
            Map.entry("assigned", List.of("driver_is_on_the_way")),
            Map.entry("driver_is_on_the_way", List.of("driver_is_circling", "driver_is_at_pickup")),
            Map.entry("driver_is_circling", List.of("driver_is_at_pickup")),
            Map.entry("driver_is_at_pickup", List.of("driver_is_waiting_at_pickup", "driving_passenger")),
            Map.entry("driver_is_waiting_at_pickup", List.of("driving_passenger")),
            Map.entry("driving_passenger", List.of("driver_is_waiting_for_passenger", "driver_is_closing_job")),
            Map.entry("driver_is_waiting_for_passenger", List.of("driving_passenger", "driver_is_closing_job")),
            Map.entry("driver_is_closing_job", List.of("closed_by_driver")));
    /** TripDetails keys that a TripSummary (search result) leaves out. */
    static final List<String> DETAIL_KEYS = List.of("IdCar", "IsGlTrip", "Ocassion", "PaxNotesAndPreferences",
            "SpecialRequests", "TripCharges", "TripMiscellaneous", "TripTimes");
    static final List<String> CHARGE_AMOUNTS = List.of("ExtraGr", "Misc1", "Misc2", "Parking", "Tolls");
    static final List<String> TIME_KEYS = List.of("TripDOTime", "TripETAToPickup", "TripGarageTimeIn",
            "TripGarageTimeOut", "TripInCarTime", "TripSpotTime");
    static final List<String> CATEGORIES = List.of("image", "signature_of_terms", "signature_of_payment");
    static final String DIRECT_BILL = "Direct Bill/Invoice";

    final JsonObject company;
    final Map<String, JsonObject> drivers = new LinkedHashMap<>();
    final Map<Long, JsonObject> trips = new LinkedHashMap<>();
    final Map<Long, JsonObject> threads = new LinkedHashMap<>();
    final Map<Long, JsonObject> offers = new LinkedHashMap<>();
    final Map<Long, JsonObject> cards = new HashMap<>();
    final Map<Long, byte[]> files = new HashMap<>();
    final List<JsonObject> payments = new ArrayList<>();
    final Map<String, Session> sessions = new HashMap<>();
    String minAppVersion;
    private long lastId = 100000;

    static class Session {
        final JsonObject driver;
        final String deviceId;
        final String deviceType;
        final Instant loginAt = Instant.now();

        Session(JsonObject driver, String deviceId, String deviceType) {
            this.driver = driver;
            this.deviceId = deviceId;
            this.deviceType = deviceType;
        }
    }

    DispatchApi(JsonObject seed) {
        seed = resolveDates(seed.deepCopy()).getAsJsonObject();
        minAppVersion = str(seed, "MinAppVersion");
        company = seed.getAsJsonObject("Company");
        for (JsonObject d : objects(company, "Drivers")) drivers.put(lower(str(d, "Username")), d);
        for (JsonObject c : objects(company, "CreditCards")) cards.put(c.get("Id").getAsLong(), c);
        for (JsonObject t : objects(seed, "Trips")) {
            trips.put(t.get("IdTrip").getAsLong(), t);
            prepareTrip(t);
        }
        for (JsonObject th : objects(seed, "Threads")) threads.put(th.get("Id").getAsLong(), th);
        for (JsonObject o : objects(seed, "RideNowOffers")) offers.put(o.get("IdTrip").getAsLong(), o);
    }

    /** The routed call. The caller holds the lock on this object. */
    Object handle(Req r) {
        Matcher m;
        if ((m = match(r, "GET", "/files/(\\d+)\\.jpg")) != null) {
            byte[] data = files.get(Long.parseLong(m.group(1)));
            if (data == null) throw new ApiError(404, 4, "File not found");
            return new Raw("image/jpeg", data);
        }
        if (r.method.equals("POST") && r.path.equals("/account/login")) {
            return login(r);
        }
        Session s = r.token == null ? null : sessions.get(r.token);
        if (s == null) {
            throw new ApiError(401, 401, "Session expired");
        }
        JsonObject d = s.driver;
        switch (r.method + " " + r.path) {
            case "GET /account/token_check": return tokenCheck(s);
            case "POST /account/logout": sessions.remove(r.token); return new JsonObject();
            case "POST /account/on_duty": d.addProperty("_OnDuty", true); return new JsonObject();
            case "POST /account/off_duty": d.addProperty("_OnDuty", false); return new JsonObject();
            case "GET /cars": return cars();
            case "POST /cars/select": return selectCar(r, d);
            case "GET /trips/search": return search(r, d);
            case "GET /trips/details": return obj("Trip", clean(tripOf(r, d)));
            case "POST /trips/accept": return acceptOrReject(r, d, "accepted", "Yes");
            case "POST /trips/reject": return acceptOrReject(r, d, "rejected", "No");
            case "POST /trips/save": return save(r, d, false);
            case "POST /trips/save_and_closeout": return save(r, d, true);
            case "GET /trips/closeout/details_page": return closeoutDetails(tripOf(r, d));
            case "GET /trips/driver_notes": return obj("TripDriverNotes", orEmpty(str(tripOf(r, d), "TripDriverNotes")));
            case "GET /trips/flight_status": return flightStatus(tripOf(r, d));
            case "GET /trips/greeting_sign": return greetingSign(r, d);
            case "GET /trips/terms": return terms(tripOf(r, d));
            case "GET /stops": return stops(tripOf(r, d));
            case "POST /stops/add": return addStops(r, tripOf(r, d));
            case "POST /stops/remove": return removeStops(tripOf(r, d));
            case "POST /wait_time/start": return startWait(tripOf(r, d));
            case "POST /wait_time/stop": return stopWait(tripOf(r, d));
            case "GET /wait_time": return waitReply(tripOf(r, d));
            case "GET /payments/availability": return availability(tripOf(r, d), d);
            case "GET /payments/processing_details": return processingDetails(tripOf(r, d), d);
            case "POST /payments/process": return processPayment(r, d);
            case "GET /inbox/threads": return threads(r, d);
            case "GET /ridenow/tripinfo": return obj("TripInfo", clean(offerFor(d, r.longParam("IdTrip"))));
            case "POST /ridenow/accept": return acceptOffer(r, d);
            case "POST /ridenow/reject": return rejectOffer(r, d);
            case "GET /ridenow/award_status": return awardStatus(r, d);
            case "POST /gps/update": return gpsUpdate(r, d);
            default: break;
        }
        if ((m = match(r, "GET", "/trips/(\\d+)/transitions")) != null) {
            return stateReply(tripOf(d, Long.parseLong(m.group(1)), null));
        }
        if ((m = match(r, "GET", "/trips/(\\d+)/attachments/get")) != null) {
            return obj("Attachments", clean(array(tripOf(d, Long.parseLong(m.group(1)), null), "_Attachments")));
        }
        if ((m = match(r, "POST", "/trips/(\\d+)/attachments/save")) != null) {
            return saveAttachment(r, tripOf(d, Long.parseLong(m.group(1)), null));
        }
        if ((m = match(r, "POST", "/trips/(\\d+)/attachments/(\\d+)/remove")) != null) {
            return removeAttachment(tripOf(d, Long.parseLong(m.group(1)), null), Long.parseLong(m.group(2)));
        }
        if ((m = match(r, "POST", "/trips/(\\d+)/([a-z_]+)")) != null) {
            return postTransition(r, tripOf(d, Long.parseLong(m.group(1)), null), m.group(2));
        }
        if ((m = match(r, "GET", "/inbox/threads/(\\d+)/messages")) != null) {
            return messages(r, threadOf(d, Long.parseLong(m.group(1))));
        }
        if ((m = match(r, "POST", "/inbox/threads/(\\d+)/messages/add")) != null) {
            return sendMessage(r, d, threadOf(d, Long.parseLong(m.group(1))));
        }
        if ((m = match(r, "POST", "/inbox/threads/(\\d+)/acknowledge")) != null) {
            for (JsonObject message : objects(threadOf(d, Long.parseLong(m.group(1))), "Messages")) {
                message.addProperty("IsRead", true);
            }
            return new JsonObject();
        }
        if ((m = match(r, "POST", "/inbox/threads/(\\d+)/archive")) != null) {
            threadOf(d, Long.parseLong(m.group(1))).addProperty("_Archived", true);
            return new JsonObject();
        }
        throw new ApiError(404, 404, "No such endpoint: " + r.method + " " + r.path);
    }

    /** The seeded driver with this username (for the test API). */
    JsonObject driver(String username) {
        JsonObject d = drivers.get(lower(username));
        if (d == null) throw new IllegalArgumentException("No driver " + username);
        return d;
    }

    /* Account and cars
     --------------------------------------------------------------------- */

    private JsonObject login(Req r) {
        if (minAppVersion != null && compareVersions(r.param("AppVersion"), minAppVersion) < 0) {
            throw new ApiError(426, 426, "This version of the app is outdated. Please update it.");
        }
        String alias = r.param("CompanyAlias");
        String user = r.param("UserName");
        JsonObject d = user == null ? null : drivers.get(lower(user.trim()));
        if (alias == null || !alias.trim().equalsIgnoreCase(str(company, "CompanyAlias"))
                || d == null || !str(d, "_Password").equals(r.param("Password"))) {
            throw new ApiError(400, 2, "Invalid company, username or password");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, new Session(d, r.param("DeviceId"), r.param("DeviceType")));
        JsonObject reply = clean(d);
        reply.addProperty("Token", token);
        reply.addProperty("UnreadMessageCount", unreadCount(d));
        return reply;
    }

    private JsonObject tokenCheck(Session s) {
        return obj("Affiliate", str(company, "CompanyAlias"), "DeviceToken", s.deviceId, "DeviceType", s.deviceType,
                "ExpirationDateUTC", LocalDateTime.ofInstant(s.loginAt.plusSeconds(14 * 3600), ZoneOffset.UTC).format(DATE_TIME),
                "IdDriver", s.driver.get("IdDriver"));
    }

    private JsonObject cars() {
        JsonArray cars = new JsonArray();
        cars.add(obj("IdCar", 0, "CarCode", "No car", "CarTitle", "No car", "CarType", ""));
        for (JsonObject car : objects(company, "Cars")) cars.add(clean(car));
        return obj("Cars", cars);
    }

    private JsonObject selectCar(Req r, JsonObject d) {
        long id = r.longParam("IdCar");
        if (id != 0 && objects(company, "Cars").stream().noneMatch(c -> c.get("IdCar").getAsLong() == id)) {
            throw new ApiError(404, 4, "No car " + id);
        }
        d.addProperty("IdCar", id);
        return new JsonObject();
    }

    /* Trips
     --------------------------------------------------------------------- */

    private JsonObject search(Req r, JsonObject d) {
        String type = r.param("TripType");
        if (type != null && !List.of("current", "completed", "past").contains(lower(type))) {
            throw new ApiError(400, 3, "Unknown TripType " + type);
        }
        LocalDate from = date(r.param("DateFrom"));
        LocalDate to = date(r.param("DateTo"));
        LocalDate today = LocalDate.now();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject t : trips.values()) {
            LocalDate pickup = LocalDate.parse(str(t, "TripPUDate"));
            boolean closed = CLOSED.contains(str(t, "ReservationState"));
            if (!username(d).equals(str(t, "_Driver")) || "rejected".equals(str(t, "ReservationState"))
                    || "current".equalsIgnoreCase(type) && closed
                    // Completed also holds the trips waiting for the driver's close-out (the app's "Close out" tab).
                    || "completed".equalsIgnoreCase(type) && !closed && !"driver_is_closing_job".equals(str(t, "ReservationState"))
                    || "past".equalsIgnoreCase(type) && !pickup.isBefore(today)
                    || from != null && pickup.isBefore(from) || to != null && pickup.isAfter(to)
                    || !contains(str(t, "TripPassFName"), r.param("PassFName"))
                    || !contains(str(t, "TripPassLName"), r.param("PassLName"))
                    || !contains(str(t, "TripConfNumber"), r.param("ConfNumber"))) {
                continue;
            }
            found.add(t);
        }
        Comparator<JsonObject> byPickup = Comparator.comparing(t -> str(t, "TripPUDate") + " " + str(t, "TripPUTime"));
        found.sort(type == null || "current".equalsIgnoreCase(type) ? byPickup : byPickup.reversed());
        int page = Math.max(1, intOr(r.param("PageIndex"), 1));
        int size = intOr(r.param("PageSize"), 10);
        if (size < 1) size = 10;
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) {
            JsonObject summary = clean(found.get(i));
            DETAIL_KEYS.forEach(summary::remove);
            list.add(summary);
        }
        return obj("ErrorCode", 0, "PageIndex", page, "PageSize", size, "Trips", list, "TripsTotalCount", found.size());
    }

    private JsonObject acceptOrReject(Req r, JsonObject d, String state, String accepted) {
        JsonObject t = tripOf(r, d);
        if (!"offered".equals(str(t, "ReservationState"))) {
            throw new ApiError(409, 3, "Trip " + str(t, "TripConfNumber") + " is no longer offered");
        }
        t.addProperty("ReservationState", state);
        t.addProperty("TripAccepted", accepted);
        return new JsonObject();
    }

    private JsonObject stateReply(JsonObject t) {
        String state = str(t, "ReservationState");
        JsonArray transitions = new JsonArray();
        for (String key : NEXT.getOrDefault(state, List.of())) {
            transitions.add(obj("Transition", key, "Statuses", statuses(key)));
        }
        return obj("ReservationState", state, "Transitions", transitions);
    }

    private JsonArray statuses(String transition) {
        JsonObject all = company.getAsJsonObject("Statuses");
        return all != null && all.has(transition) ? all.getAsJsonArray(transition).deepCopy() : new JsonArray();
    }

    private JsonObject postTransition(Req r, JsonObject t, String key) {
        String state = str(t, "ReservationState");
        if (!NEXT.getOrDefault(state, List.of()).contains(key)) {
            throw new ApiError(409, 3, "The trip can't go from " + state + " to " + key);
        }
        JsonArray statuses = statuses(key);
        JsonObject chosen = statuses.size() == 1 ? statuses.get(0).getAsJsonObject() : null;
        if (r.param("StatusId") != null) {
            long id = r.longParam("StatusId");
            chosen = null;
            for (JsonElement status : statuses) {
                if (status.getAsJsonObject().get("StatusId").getAsLong() == id) chosen = status.getAsJsonObject();
            }
            if (chosen == null) throw new ApiError(400, 3, "Status " + id + " is not offered for " + key);
        }
        if (chosen != null) {
            t.addProperty("TripStatus", chosen.get("StatusId").getAsString());
            t.addProperty("TripStatusDescription", str(chosen, "StatusDescription"));
        }
        // Leaving a state ends its wait time; entering a waiting state starts one.
        closeWait(t);
        if (key.startsWith("driver_is_waiting")) openWait(t, "driver_is_waiting_at_pickup".equals(key));
        t.addProperty("ReservationState", key);
        return stateReply(t);
    }

    private JsonObject closeoutDetails(JsonObject t) {
        boolean require = !"Yes".equalsIgnoreCase(str(t, "TripCloseOut")) && CLOSEOUT_STATES.contains(str(t, "ReservationState"));
        return obj("RequireCloseOut", require, "Trip", clean(t), "TripCharges", clean(t.getAsJsonObject("TripCharges")),
                "TripMiscellaneous", clean(t.getAsJsonObject("TripMiscellaneous")), "TripTimes", clean(t.getAsJsonObject("TripTimes")));
    }

    /** /trips/save and /trips/save_and_closeout: notes, charges, mileage and times, as the driver may edit them. */
    private JsonObject save(Req r, JsonObject d, boolean closeout) {
        JsonObject t = tripOf(r, d);
        if (closeout && !setting(d, "DriverSettings", "IsClosingTripAllowed")) {
            throw new ApiError(403, 3, "This driver may not close out trips");
        }
        if (closeout && !CLOSEOUT_STATES.contains(str(t, "ReservationState"))) {
            throw new ApiError(409, 3, "The trip can't be closed out before the job is done");
        }
        JsonObject charges = member(r.body, "TripCharges");
        JsonObject misc = member(r.body, "TripMiscellaneous");
        JsonObject times = member(r.body, "TripTimes");
        if (times != null && setting(d, "DriverSettings", "IsEditingTripTimesAllowed")) {
            for (String key : TIME_KEYS) {
                String value = str(times, key);
                if (value != null && !value.isEmpty() && !value.matches("([01]\\d|2[0-3]):[0-5]\\d")) {
                    throw new ApiError(400, 3, key + " must be HH:mm");
                }
            }
            for (String key : TIME_KEYS) {
                if (str(times, key) != null) t.getAsJsonObject("TripTimes").addProperty(key, str(times, key));
            }
            if (!orEmpty(str(times, "TripDOTime")).isEmpty()) t.addProperty("TripDOTime", str(times, "TripDOTime"));
        }
        if (charges != null && setting(d, "DriverSettings", "IsEditingRateDataAllowed")) {
            JsonObject held = t.getAsJsonObject("TripCharges");
            for (String key : CHARGE_AMOUNTS) {
                if (str(charges, key) != null) {
                    double amount = number(charges.get(key), key);
                    if (amount < 0) throw new ApiError(400, 3, key + " can't be negative");
                    held.addProperty(key, amount);
                }
            }
            for (String key : List.of("Misc1Descr", "Misc2Descr")) {
                if (str(charges, key) != null) held.addProperty(key, str(charges, key));
            }
        }
        if (misc != null) {
            for (String key : List.of("MillesIn", "MillesOut")) {
                if (str(misc, key) != null) t.getAsJsonObject("TripMiscellaneous").addProperty(key, str(misc, key));
            }
        }
        if (r.param("TripDriverNotes") != null) t.addProperty("TripDriverNotes", r.param("TripDriverNotes"));
        refreshTotals(t);
        if (closeout) {
            t.addProperty("TripCloseOut", "Yes");
            if ("driver_is_closing_job".equals(str(t, "ReservationState"))) t.addProperty("ReservationState", "closed_by_driver");
        }
        return new JsonObject();
    }

    private JsonObject flightStatus(JsonObject t) {
        JsonArray list = t.has("_FlightStatuses") ? t.getAsJsonArray("_FlightStatuses") : new JsonArray();
        if (list.size() == 0 && t.has("FlightStatus")) list.add(t.get("FlightStatus"));
        return obj("FlightStatuses", clean(list));
    }

    /** With idTrip/tripCode (lower-case, as the app sends them) the trip's sign, else the default sign. */
    private JsonObject greetingSign(Req r, JsonObject d) {
        JsonObject sign = company.getAsJsonObject("DefaultGreetingSign").deepCopy();
        String idTrip = r.query.get("idTrip");
        if (idTrip == null) {
            return obj("GreetingSign", sign);
        }
        long id;
        try {
            id = Long.parseLong(idTrip);
        } catch (NumberFormatException e) {
            throw new ApiError(400, 400, "idTrip is not a number");
        }
        JsonObject t = tripOf(d, id, r.query.get("tripCode"));
        if (t.has("_GreetingSign")) {
            return obj("GreetingSign", clean(t.getAsJsonObject("_GreetingSign")));
        }
        // Built from the trip: the default sign's lines with the passenger and the company.
        for (JsonObject line : objects(sign, "Lines")) {
            int index = line.get("LineIndex").getAsInt();
            if (index == 2) line.addProperty("Text", (orEmpty(str(t, "TripPassFName")) + " " + orEmpty(str(t, "TripPassLName"))).trim());
            if (index == 3 && !orEmpty(str(t, "CompanyName")).isEmpty()) line.addProperty("Text", str(t, "CompanyName"));
        }
        sign.addProperty("GreetingSignYesNo", bool(t, "IsGreetingSignRequired") ? "Yes" : "No");
        sign.addProperty("GreetingSignNotes", orEmpty(str(t, "GreetingSignNotes")));
        return obj("GreetingSign", sign);
    }

    private JsonObject terms(JsonObject t) {
        String text = t.has("_TermsHtml") ? str(t, "_TermsHtml") : str(company, "TermsHtml");
        text = text.replace("{TripConfNumber}", orEmpty(str(t, "TripConfNumber")))
                .replace("{PassengerName}", (orEmpty(str(t, "TripPassFName")) + " " + orEmpty(str(t, "TripPassLName"))).trim())
                .replace("{CompanyName}", orEmpty(str(company, "CompanyName")));
        return obj("Text", text);
    }

    /* Extra stops: the trip's routings of RouteType "ST"
     --------------------------------------------------------------------- */

    private JsonObject stops(JsonObject t) {
        JsonArray stops = new JsonArray();
        for (JsonObject routing : objects(t, "TripRoutings")) {
            if ("ST".equalsIgnoreCase(str(routing, "RouteType"))) {
                String descr = str(routing, "RouteToDisplay");
                if (descr == null || descr.isEmpty()) {
                    descr = String.join(", ", nonEmpty(str(routing, "RouteName"), str(routing, "RouteAddress"),
                            str(routing, "RouteCity"), str(routing, "RouteState")));
                }
                stops.add(obj("IdTripRt", routing.get("IdTripRt"), "StopDescr", descr, "IsAddedByDriver", bool(routing, "IsAddedByDriver")));
            }
        }
        return obj("Stops", stops, "StopsExist", stops.size() > 0);
    }

    /** Replaces the driver's own stops with the list sent; known IdTripRt keep their id. */
    private JsonObject addStops(Req r, JsonObject t) {
        JsonArray sent = r.body.has("Stops") && r.body.get("Stops").isJsonArray() ? r.body.getAsJsonArray("Stops") : new JsonArray();
        Map<Long, JsonObject> own = new HashMap<>();
        for (JsonObject routing : objects(t, "TripRoutings")) {
            if (bool(routing, "IsAddedByDriver")) own.put(routing.get("IdTripRt").getAsLong(), routing);
        }
        List<JsonObject> stops = new ArrayList<>();
        for (JsonElement e : sent) {
            JsonObject stop = e.getAsJsonObject();
            String descr = str(stop, "StopDescr");
            if (descr == null || descr.trim().isEmpty()) throw new ApiError(400, 3, "A stop needs a description");
            long id = stop.has("IdTripRt") ? (long) number(stop.get("IdTripRt"), "IdTripRt") : 0;
            JsonObject routing = own.containsKey(id) ? own.get(id) : obj("IdTripRt", nextId(), "RouteType", "ST",
                    "RouteLocation", "ADDR", "IsAddedByDriver", true);
            routing.addProperty("RouteToDisplay", descr.trim());
            routing.addProperty("RouteAddress", descr.trim());
            stops.add(routing);
        }
        setDriverStops(t, stops);
        return new JsonObject();
    }

    private JsonObject removeStops(JsonObject t) {
        setDriverStops(t, List.of());
        return new JsonObject();
    }

    /** Drops the driver's stops and puts the given ones before the first drop-off. */
    private static void setDriverStops(JsonObject t, List<JsonObject> stops) {
        JsonArray routings = new JsonArray();
        boolean placed = false;
        for (JsonObject routing : objects(t, "TripRoutings")) {
            if (bool(routing, "IsAddedByDriver")) continue;
            if (!placed && "DO".equalsIgnoreCase(str(routing, "RouteType"))) {
                stops.forEach(routings::add);
                placed = true;
            }
            routings.add(routing);
        }
        if (!placed) stops.forEach(routings::add);
        t.add("TripRoutings", routings);
    }

    /* Wait time: the trip's open wait ("_OpenWait") and closed ones ("_WaitTimes")
     --------------------------------------------------------------------- */

    private JsonObject startWait(JsonObject t) {
        if (t.has("_OpenWait")) throw new ApiError(409, 3, "A wait time is already running");
        String state = str(t, "ReservationState");
        boolean prePickup = List.of("driver_is_on_the_way", "driver_is_circling", "driver_is_at_pickup").contains(state);
        if (!prePickup && !"driving_passenger".equals(state)) {
            throw new ApiError(409, 3, "A wait time can't start while the trip is " + state);
        }
        openWait(t, prePickup);
        t.addProperty("ReservationState", prePickup ? "driver_is_waiting_at_pickup" : "driver_is_waiting_for_passenger");
        return waitReply(t);
    }

    private static void openWait(JsonObject t, boolean prePickup) {
        long now = System.currentTimeMillis();
        t.add("_OpenWait", obj("DateTimeStart", format(now), "_StartMillis", now, "_IsPrePickup", prePickup));
    }

    private JsonObject stopWait(JsonObject t) {
        if (!t.has("_OpenWait")) throw new ApiError(409, 3, "No wait time is running");
        boolean prePickup = bool(t.getAsJsonObject("_OpenWait"), "_IsPrePickup");
        closeWait(t);
        String state = str(t, "ReservationState");
        if ("driver_is_waiting_at_pickup".equals(state) || "driver_is_waiting_for_passenger".equals(state)) {
            t.addProperty("ReservationState", prePickup ? "driver_is_at_pickup" : "driving_passenger");
        }
        return waitReply(t);
    }

    private void closeWait(JsonObject t) {
        if (!t.has("_OpenWait")) return;
        JsonObject open = t.remove("_OpenWait").getAsJsonObject();
        long now = System.currentTimeMillis();
        long start = open.get("_StartMillis").getAsLong();
        array(t, "_WaitTimes").add(obj("DateTimeStart", str(open, "DateTimeStart"), "DateTimeStop", format(now),
                "Duration", (now - start) / 1000, "_IsPrePickup", bool(open, "_IsPrePickup")));
    }

    private JsonObject waitReply(JsonObject t) {
        JsonObject open = t.getAsJsonObject("_OpenWait");
        JsonArray closed = array(t, "_WaitTimes");
        long seconds = 0;
        for (JsonObject item : objects(t, "_WaitTimes")) seconds += item.get("Duration").getAsLong();
        JsonObject last = closed.size() > 0 ? closed.get(closed.size() - 1).getAsJsonObject() : null;
        if (open != null) {
            seconds = (System.currentTimeMillis() - open.get("_StartMillis").getAsLong()) / 1000;
        }
        JsonObject current = open != null ? open : last;
        String state = str(t, "ReservationState");
        boolean prePickup = current != null ? bool(current, "_IsPrePickup")
                : !List.of("driving_passenger", "driver_is_waiting_for_passenger").contains(state);
        return obj("DateTimeStart", current != null ? str(current, "DateTimeStart") : "",
                "ElapsedTime", String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60),
                "IsPrePickup", prePickup, "OpenWaitTime", open != null, "ReservationState", state, "WaitTimes", clean(closed));
    }

    /* Attachments
     --------------------------------------------------------------------- */

    private JsonObject saveAttachment(Req r, JsonObject t) {
        Part category = r.parts.get("category");
        if (category == null || !CATEGORIES.contains(category.text())) {
            throw new ApiError(400, 3, "category must be one of " + CATEGORIES);
        }
        Part file = r.parts.get("file");
        if (file == null || file.data.length < 3 || (file.data[0] & 0xFF) != 0xFF || (file.data[1] & 0xFF) != 0xD8) {
            throw new ApiError(400, 3, "The file part must be a JPEG image");
        }
        long id = nextId();
        Part description = r.parts.get("description");
        Part reference = r.parts.get("referenceId");
        JsonObject attachment = obj("Id", id, "Category", category.text(),
                "Url", "http://" + r.host + "/da/files/" + id + ".jpg",
                "Description", description == null ? "" : description.text(),
                "CreatedAt", format(System.currentTimeMillis()),
                "_ReferenceId", reference == null ? "0" : reference.text());
        array(t, "_Attachments").add(attachment);
        files.put(id, file.data);
        return obj("Attachment", clean(attachment));
    }

    private JsonObject removeAttachment(JsonObject t, long id) {
        JsonArray attachments = array(t, "_Attachments");
        for (int i = 0; i < attachments.size(); i++) {
            if (attachments.get(i).getAsJsonObject().get("Id").getAsLong() == id) {
                attachments.remove(i);
                files.remove(id);
                return new JsonObject();
            }
        }
        throw new ApiError(404, 4, "Attachment " + id + " not found");
    }

    /* Payments
     --------------------------------------------------------------------- */

    private JsonObject availability(JsonObject t, JsonObject d) {
        boolean paid = "PAID".equalsIgnoreCase(str(t, "PaymentStatus"));
        boolean directBill = DIRECT_BILL.equalsIgnoreCase(str(t, "PaymentMethod"));
        JsonObject global = member(d, "GlobalSettings");
        boolean required = setting(d, "DriverSettings", "IsPaymentProcessingAllowed") && !directBill && global != null
                && contains(global.getAsJsonArray("StatusesToRequirePaymentProcessing"), str(t, "PaymentStatus"));
        return obj("IsAvailable", mayProcess(t, d) && !paid, "IsRequired", required);
    }

    private boolean mayProcess(JsonObject t, JsonObject d) {
        return setting(d, "DriverSettings", "IsPaymentProcessingAllowed") && (!DIRECT_BILL.equalsIgnoreCase(str(t, "PaymentMethod"))
                || setting(d, "GlobalSettings", "IsPaymentProcessingAllowedForDirectBill"));
    }

    private JsonObject processingDetails(JsonObject t, JsonObject d) {
        if (!mayProcess(t, d)) throw new ApiError(403, 3, "This driver may not take payments for this trip");
        JsonArray stored = new JsonArray();
        for (JsonElement id : array(t, "_CreditCards")) {
            JsonObject card = clean(cards.get(id.getAsLong()));
            String number = orEmpty(str(card, "Number"));
            card.addProperty("LastFourNumber", number.length() >= 4 ? number.substring(number.length() - 4) : number);
            card.addProperty("Number", "");
            card.addProperty("Cvc", "");
            stored.add(card);
        }
        return obj("AmountToCharge", t.get("TripTotalBalance"), "TotalCharge", t.get("TotalCharge"), "CreditCards", stored,
                "IsSwipeAvailable", bool(company, "IsSwipeAvailable"), "PaymentTypes", company.getAsJsonArray("PaymentTypes").deepCopy());
    }

    /** Checks the card (Luhn, expiry), the swiped data or the payment type, then records the payment. */
    private JsonObject processPayment(Req r, JsonObject d) {
        JsonObject t = tripOf(r, d);
        if (!mayProcess(t, d)) throw new ApiError(403, 3, "This driver may not take payments for this trip");
        double amount = r.body.has("AmountToCharge") ? number(r.body.get("AmountToCharge"), "AmountToCharge") : 0;
        if (amount <= 0) throw new ApiError(400, 5, "The amount to charge must be above zero");
        JsonObject card = member(r.body, "CreditCard");
        JsonObject swiped = member(r.body, "SwipedCreditCardData");
        String method;
        String lastFour = "";
        if (bool(r.body, "IsCcPayment") && card != null) {
            long cardId = card.has("Id") ? (long) number(card.get("Id"), "Id") : 0;
            JsonObject held = card;
            if (cardId != 0) {
                held = contains(array(t, "_CreditCards"), String.valueOf(cardId)) ? cards.get(cardId) : null;
                if (held == null) throw new ApiError(400, 5, "Unknown stored card " + cardId);
            }
            String number = orEmpty(str(held, "Number")).replaceAll("[\\s-]", "");
            if (!number.matches("\\d{12,19}") || !luhn(number)) throw new ApiError(400, 5, "The card number is not valid");
            YearMonth expiry = expiry(str(held, "ExpDate"));
            if (expiry == null) throw new ApiError(400, 5, "The expiry date is not valid");
            if (expiry.isBefore(YearMonth.now())) throw new ApiError(400, 5, "The card has expired");
            method = "CC";
            lastFour = number.substring(number.length() - 4);
        } else if (bool(r.body, "IsCcPayment") && swiped != null) {
            String track1 = orEmpty(str(swiped, "EncryptedTrack1"));
            String track2 = orEmpty(str(swiped, "EncryptedTrack2"));
            String ksn = orEmpty(str(swiped, "Ksn"));
            // Only the form of the swiped data is checked: the encrypted tracks are never
            // decrypted with the Ksn, which a real processor must do to read the card.
            if (track1.isEmpty() && track2.isEmpty() || !(track1 + track2).matches("[0-9A-Fa-f]*") || !ksn.matches("[0-9A-Fa-f]{10,}")) {
                throw new ApiError(400, 5, "The card could not be read");
            }
            method = "SWIPED";
        } else if (!bool(r.body, "IsCcPayment")) {
            String code = str(r.body, "PaymentTypeCode");
            if (objects(company, "PaymentTypes").stream().noneMatch(p -> str(p, "PaymentCode").equals(code))) {
                throw new ApiError(400, 5, "Unknown payment type " + code);
            }
            method = code;
        } else {
            throw new ApiError(400, 5, "No card data");
        }
        // No card network is contacted: the payment is only added to the in-memory list and to
        // _Paid, whereas a real processor charges the card before it answers.
        long id = nextId();
        payments.add(obj("IdPayment", id, "IdTrip", t.get("IdTrip"), "Amount", amount, "Method", method, "LastFour", lastFour,
                "RefCheckNumber", orEmpty(str(r.body, "RefCheckNumber")), "Driver", username(d), "CreatedAt", format(System.currentTimeMillis())));
        t.addProperty("_Paid", t.get("_Paid").getAsDouble() + amount);
        t.addProperty("PaymentStatus", "PAID");
        refreshTotals(t);
        return obj("IdPayment", id);
    }

    static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) digit -= 9;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** "MM/YY", "MM/YYYY", "MMYY" or "MM-YY"; null when unreadable. */
    static YearMonth expiry(String text) {
        Matcher m = Pattern.compile("(\\d{2})[/-]?(\\d{2}|\\d{4})").matcher(orEmpty(text).trim());
        if (!m.matches()) return null;
        int month = Integer.parseInt(m.group(1));
        int year = Integer.parseInt(m.group(2));
        if (month < 1 || month > 12) return null;
        return YearMonth.of(year < 100 ? 2000 + year : year, month);
    }

    /* Messages: threads newest first (by Id), messages newest first (by Id)
     --------------------------------------------------------------------- */

    private JsonObject threads(Req r, JsonObject d) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject th : threads.values()) {
            if (username(d).equals(str(th, "_Driver")) && !bool(th, "_Archived")) mine.add(th);
        }
        mine.sort(Comparator.comparingLong((JsonObject th) -> th.get("Id").getAsLong()).reversed());
        List<JsonObject> page = page(mine, r);
        JsonArray list = new JsonArray();
        for (JsonObject th : page) {
            List<JsonObject> messages = newestFirst(th);
            JsonArray latest = new JsonArray();
            if (!messages.isEmpty()) latest.add(clean(messages.get(0)));
            list.add(threadReply(th, latest, paging(messages, messages.isEmpty() ? List.of() : messages.subList(0, 1), 10)));
        }
        return obj("Paging", paging(mine, page, limit(r)), "Threads", list, "ThreadsTotalCount", mine.size());
    }

    private JsonObject messages(Req r, JsonObject th) {
        List<JsonObject> all = newestFirst(th);
        List<JsonObject> page = page(all, r);
        JsonArray list = new JsonArray();
        page.forEach(message -> list.add(clean(message)));
        return threadReply(th, list, paging(all, page, limit(r)));
    }

    private JsonObject sendMessage(Req r, JsonObject d, JsonObject th) {
        String text = r.param("Message");
        if (text == null || text.trim().isEmpty()) throw new ApiError(400, 3, "The message is empty");
        long id = nextId();
        array(th, "Messages").add(obj("Id", id, "ThreadId", th.get("Id"), "SenderName", str(d, "Username"), "SenderType", "driver",
                "Text", text, "CreatedAt", format(System.currentTimeMillis()), "IsRead", true, "IsFake", false,
                "_IdParentMessage", orEmpty(r.param("IdParentMessage"))));
        th.addProperty("_Archived", false);
        return obj("IdMessage", id);
    }

    /** A message from dispatch to the thread (unread; what a "Message" push announces). Its Id. */
    long dispatcherMessage(long threadId, String text) {
        JsonObject th = threads.get(threadId);
        long id = nextId();
        array(th, "Messages").add(obj("Id", id, "ThreadId", threadId, "SenderName", "Dispatch", "SenderType", "dispatcher",
                "Text", text, "CreatedAt", format(System.currentTimeMillis()), "IsRead", false, "IsFake", false));
        th.addProperty("_Archived", false);
        return id;
    }

    private JsonObject threadReply(JsonObject th, JsonArray messages, JsonObject paging) {
        JsonObject t = trips.get(th.get("TripId").getAsLong());
        JsonObject source = t != null ? t : th;
        return obj("Id", th.get("Id"), "TripId", th.get("TripId"), "TripCode", str(source, "TripCode"),
                "TripConfNumber", str(source, "TripConfNumber"), "TripPuDate", str(source, t != null ? "TripPUDate" : "TripPuDate"),
                "TripPuTime", str(source, t != null ? "TripPUTime" : "TripPuTime"), "Messages", messages,
                "MessagesTotalCount", array(th, "Messages").size(), "Paging", paging, "IsRead", isRead(th));
    }

    /** Items (newest first) with Id > sinceId and Id < untilId, at most limit of them. */
    private static List<JsonObject> page(List<JsonObject> newestFirst, Req r) {
        long since = longOr(r.query.get("sinceId"));
        long until = longOr(r.query.get("untilId"));
        int limit = limit(r);
        List<JsonObject> page = new ArrayList<>();
        for (JsonObject item : newestFirst) {
            long id = item.get("Id").getAsLong();
            if ((since <= 0 || id > since) && (until <= 0 || id < until) && page.size() < limit) page.add(item);
        }
        return page;
    }

    /** Next: the query for older items, Previous: for newer ones; absent when there are none. */
    private static JsonObject paging(List<JsonObject> all, List<JsonObject> page, int limit) {
        JsonObject paging = new JsonObject();
        if (!page.isEmpty()) {
            long newest = page.get(0).get("Id").getAsLong();
            long oldest = page.get(page.size() - 1).get("Id").getAsLong();
            if (all.stream().anyMatch(i -> i.get("Id").getAsLong() < oldest)) paging.addProperty("Next", "untilId=" + oldest + "&limit=" + limit);
            if (all.stream().anyMatch(i -> i.get("Id").getAsLong() > newest)) paging.addProperty("Previous", "sinceId=" + newest + "&limit=" + limit);
        }
        return paging;
    }

    private static int limit(Req r) {
        int limit = intOr(r.query.get("limit"), 10);
        return limit > 0 ? limit : 10;
    }

    private static List<JsonObject> newestFirst(JsonObject th) {
        List<JsonObject> messages = objects(th, "Messages");
        messages.sort(Comparator.comparingLong((JsonObject m) -> m.get("Id").getAsLong()).reversed());
        return messages;
    }

    private static boolean isRead(JsonObject th) {
        return objects(th, "Messages").stream().allMatch(m -> "driver".equalsIgnoreCase(str(m, "SenderType")) || bool(m, "IsRead"));
    }

    private int unreadCount(JsonObject d) {
        int count = 0;
        for (JsonObject th : threads.values()) {
            if (!username(d).equals(str(th, "_Driver")) || bool(th, "_Archived")) continue;
            for (JsonObject m : objects(th, "Messages")) {
                if (!"driver".equalsIgnoreCase(str(m, "SenderType")) && !bool(m, "IsRead")) count++;
            }
        }
        return count;
    }

    private JsonObject threadOf(JsonObject d, long id) {
        JsonObject th = threads.get(id);
        if (th == null || !username(d).equals(str(th, "_Driver"))) throw new ApiError(404, 4, "Thread " + id + " not found");
        return th;
    }

    /* Ride-now offers
     --------------------------------------------------------------------- */

    /** The offer if it is still open to this driver; otherwise ErrorCode 1 (the app's "offer gone"). */
    private JsonObject offerFor(JsonObject d, long id) {
        JsonObject o = offers.get(id);
        String awardedTo = o == null ? null : str(o, "_AwardedTo");
        if (o == null || bool(o, "_Gone") || contains(array(o, "_RejectedBy"), username(d))
                || awardedTo != null && !awardedTo.equals(username(d))) {
            throw new ApiError(400, 1, "This offer is no longer available");
        }
        return o;
    }

    private JsonObject acceptOffer(Req r, JsonObject d) {
        if (!setting(d, "DriverSettings", "IsAcceptingRideNowRequestsAllowed")) {
            throw new ApiError(403, 3, "This driver may not accept ride-now offers");
        }
        JsonObject o = offerFor(d, r.longParam("IdTrip"));
        if (str(o, "_AwardedTo") == null) {
            // The first driver to accept gets the trip.
            o.addProperty("_AwardedTo", username(d));
            JsonObject t = obj("IdTrip", o.get("IdTrip"), "TripCode", str(o, "_TripCode"), "TripConfNumber", str(o, "_TripConfNumber"),
                    "TripPUDate", str(o, "TripPUDate"), "TripPUTime", str(o, "TripPUTime"), "TripPassFName", str(o, "TripPassFName"),
                    "TripPassLName", str(o, "TripPassLName"), "TripPassPhone", str(o, "TripPassPhone"),
                    "TripRoutings", o.getAsJsonArray("TripRoutings").deepCopy(), "PaxCount", 1, "ReservationState", "assigned",
                    "TripStatus", "5", "TripStatusDescription", "Ride now", "TripAccepted", "Yes", "TripCloseOut", "No",
                    "PaymentStatus", "UNPAID", "PaymentMethod", "Credit Card", "OriginatingFrom", 10, "CompanyName", str(company, "CompanyName"),
                    "TripServiceTypeCode", "RN", "TripServiceTypeDescr", "Ride now", "TotalCharge", o.get("FareTotal"), "_Driver", username(d));
            trips.put(t.get("IdTrip").getAsLong(), t);
            prepareTrip(t);
        }
        return new JsonObject();
    }

    private JsonObject rejectOffer(Req r, JsonObject d) {
        array(offerFor(d, r.longParam("IdTrip")), "_RejectedBy").add(username(d));
        return new JsonObject();
    }

    private JsonObject awardStatus(Req r, JsonObject d) {
        long id = r.longParam("IdTrip");
        JsonObject o = offers.get(id);
        String awardedTo = o == null ? null : str(o, "_AwardedTo");
        String status = username(d).equals(awardedTo) ? "Awarded" : awardedTo != null || o == null || bool(o, "_Gone") ? "NotAwarded" : "Pending";
        return obj("IdTrip", id, "TripCode", o == null ? "" : orEmpty(str(o, "_TripCode")), "Status", status);
    }

    /* Location
     --------------------------------------------------------------------- */

    private JsonObject gpsUpdate(Req r, JsonObject d) {
        double lat = r.body.has("Lat") ? number(r.body.get("Lat"), "Lat") : Double.NaN;
        double lng = r.body.has("Lng") ? number(r.body.get("Lng"), "Lng") : Double.NaN;
        if (!(Math.abs(lat) <= 90) || !(Math.abs(lng) <= 180)) throw new ApiError(400, 3, "Lat/Lng missing or out of range");
        JsonObject position = r.body.deepCopy();
        position.addProperty("Time", format(System.currentTimeMillis()));
        d.add("_LastPosition", position);
        d.addProperty("_Positions", (d.has("_Positions") ? d.get("_Positions").getAsInt() : 0) + 1);
        return company.getAsJsonObject("LocationConfig").deepCopy();
    }

    /* State helpers
     --------------------------------------------------------------------- */

    /** The driver's trip named by IdTrip (and TripCode, when sent) of the request; 404 otherwise. */
    private JsonObject tripOf(Req r, JsonObject d) {
        return tripOf(d, r.longParam("IdTrip"), r.param("TripCode"));
    }

    private JsonObject tripOf(JsonObject d, long id, String code) {
        JsonObject t = trips.get(id);
        if (t == null || !username(d).equals(str(t, "_Driver"))
                || code != null && !code.isEmpty() && !code.equalsIgnoreCase(str(t, "TripCode"))) {
            throw new ApiError(404, 4, "Trip " + id + " not found");
        }
        return t;
    }

    /** Fills what the server keeps for every trip: routing ids, charge/misc/time sections, totals. */
    private void prepareTrip(JsonObject t) {
        for (JsonObject routing : objects(t, "TripRoutings")) {
            if (!routing.has("IdTripRt")) routing.addProperty("IdTripRt", nextId());
        }
        if (!t.has("TripCharges")) t.add("TripCharges", obj("ExtraGr", 0, "Misc1", 0, "Misc1Descr", "", "Misc2", 0, "Misc2Descr", "", "Parking", 0, "Tolls", 0));
        if (!t.has("TripMiscellaneous")) t.add("TripMiscellaneous", obj("MillesIn", "", "MillesOut", "", "TripVoucherNumber", ""));
        if (!t.has("TripTimes")) {
            JsonObject times = new JsonObject();
            TIME_KEYS.forEach(key -> times.addProperty(key, ""));
            t.add("TripTimes", times);
        }
        double total = t.has("TotalCharge") ? t.get("TotalCharge").getAsDouble() : 0;
        if (!t.has("_BaseFare")) t.addProperty("_BaseFare", round(total - chargesSum(t)));
        if (!t.has("_Paid")) {
            double balance = t.has("TripTotalBalance") ? t.get("TripTotalBalance").getAsDouble() : total;
            t.addProperty("_Paid", "PAID".equalsIgnoreCase(str(t, "PaymentStatus")) ? total : round(total - balance));
        }
        refreshTotals(t);
    }

    /** TotalCharge = base fare + charges; TripTotalBalance = what is left after the payments. */
    private static void refreshTotals(JsonObject t) {
        double total = round(t.get("_BaseFare").getAsDouble() + chargesSum(t));
        t.addProperty("TotalCharge", total);
        t.addProperty("TripTotalBalance", round(Math.max(0, total - t.get("_Paid").getAsDouble())));
    }

    private static double chargesSum(JsonObject t) {
        double sum = 0;
        JsonObject charges = t.getAsJsonObject("TripCharges");
        for (String key : CHARGE_AMOUNTS) sum += charges != null && charges.has(key) ? charges.get(key).getAsDouble() : 0;
        return sum;
    }

    private long nextId() {
        return ++lastId;
    }

    private static boolean setting(JsonObject d, String group, String key) {
        JsonObject settings = d.getAsJsonObject(group);
        return settings != null && bool(settings, key);
    }

    private static String username(JsonObject d) {
        return lower(str(d, "Username"));
    }

    /* JSON helpers
     --------------------------------------------------------------------- */

    /** Replaces {today}, {today+N} and {today-N} in every string with that date (yyyy-MM-dd). */
    static JsonElement resolveDates(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) entry.setValue(resolveDates(entry.getValue()));
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) a.set(i, resolveDates(a.get(i)));
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Matcher m = Pattern.compile("\\{today([+-]\\d+)?\\}").matcher(e.getAsString());
            StringBuilder out = new StringBuilder();
            while (m.find()) {
                int days = m.group(1) == null ? 0 : Integer.parseInt(m.group(1).replace("+", ""));
                m.appendReplacement(out, LocalDate.now().plusDays(days).toString());
            }
            m.appendTail(out);
            return new JsonPrimitive(out.toString());
        }
        return e;
    }

    /** A deep copy without the server's own "_" keys. */
    @SuppressWarnings("unchecked")
    static <T extends JsonElement> T clean(T e) {
        if (e == null) return null;
        if (e.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                if (!entry.getKey().startsWith("_")) copy.add(entry.getKey(), clean(entry.getValue()));
            }
            return (T) copy;
        }
        if (e.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement item : e.getAsJsonArray()) copy.add(clean(item));
            return (T) copy;
        }
        return (T) e.deepCopy();
    }

    /** A JSON object from key/value pairs (String, Number, Boolean, JsonElement or null). */
    static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            String key = (String) keyValues[i];
            if (v == null) o.add(key, JsonNull.INSTANCE);
            else if (v instanceof JsonElement) o.add(key, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(key, (Number) v);
            else if (v instanceof Boolean) o.addProperty(key, (Boolean) v);
            else o.addProperty(key, v.toString());
        }
        return o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() && (e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : "true".equalsIgnoreCase(e.getAsString()));
    }

    /** The array under key, created (and stored) when absent. */
    static JsonArray array(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    static List<JsonObject> objects(JsonObject o, String key) {
        List<JsonObject> list = new ArrayList<>();
        if (o != null && o.has(key) && o.get(key).isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray(key)) list.add(e.getAsJsonObject());
        }
        return list;
    }

    private static JsonObject member(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
    }

    private static double number(JsonElement e, String name) {
        try {
            return Double.parseDouble(e.getAsString().trim());
        } catch (RuntimeException ex) {
            throw new ApiError(400, 400, name + " is not a number");
        }
    }

    private static boolean contains(JsonArray array, String value) {
        if (array == null || value == null) return false;
        for (JsonElement e : array) if (e.isJsonPrimitive() && value.equals(e.getAsString())) return true;
        return false;
    }

    /** True when no filter is given, else when the value contains it (ignoring case). */
    private static boolean contains(String value, String filter) {
        return filter == null || filter.trim().isEmpty() || value != null && lower(value).contains(lower(filter.trim()));
    }

    private static LocalDate date(String text) {
        if (text == null || text.isEmpty()) return null;
        try {
            return LocalDate.parse(text);
        } catch (DateTimeParseException e) {
            throw new ApiError(400, 3, "Dates must be yyyy-MM-dd: " + text);
        }
    }

    private static int intOr(String text, int fallback) {
        try {
            return text == null ? fallback : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, 400, text + " is not a number");
        }
    }

    private static long longOr(String text) {
        try {
            return text == null ? 0 : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, 400, text + " is not a number");
        }
    }

    /** Compares dotted versions by their numbers ("1.10" > "1.9"); a missing version counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = orEmpty(a).replaceAll("^[^0-9]+", "").split("[^0-9]+");
        String[] y = orEmpty(b).replaceAll("^[^0-9]+", "").split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    private static Matcher match(Req r, String method, String regex) {
        if (!r.method.equals(method)) return null;
        Matcher m = Pattern.compile(regex).matcher(r.path);
        return m.matches() ? m : null;
    }

    private static List<String> nonEmpty(String... parts) {
        List<String> list = new ArrayList<>();
        for (String p : parts) if (p != null && !p.trim().isEmpty()) list.add(p.trim());
        return list;
    }

    static String format(long millis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), java.time.ZoneId.systemDefault()).format(DATE_TIME);
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    static String lower(String s) {
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }
}
