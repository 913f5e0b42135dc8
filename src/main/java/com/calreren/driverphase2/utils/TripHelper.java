/*
 * Static helpers turn trip, routing, card and driver records into display text, colours, icons and
 * yes/no decisions for the driver screens. Most answers come from string checks on trip fields:
 * ReservationState is compared case-insensitively against fixed state names, and PaymentStatus and
 * PaymentMethod against the constants below. Time and date text depends on the driver from
 * DriverService.getDriver(), which sets 12- or 24-hour mode and the date pattern, so that driver
 * must be available before those methods run. Routing helpers first pick out the pickup, the
 * dropoff and the stops, and getRouteOptions then builds navigation choices from them.
 */
package com.calreren.driverphase2.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.calreren.driverphase2.Const;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.models.Car;
import com.calreren.driverphase2.models.ChildSeat;
import com.calreren.driverphase2.models.CreditCard;
import com.calreren.driverphase2.models.Driver;
import com.calreren.driverphase2.models.RNTripDetails;
import com.calreren.driverphase2.models.RouteFlightInfo;
import com.calreren.driverphase2.models.RouteOption;
import com.calreren.driverphase2.models.Routing;
import com.calreren.driverphase2.models.Transition;
import com.calreren.driverphase2.models.TripDetails;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.services.DriverService;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TripHelper {
    /**
     * Compared case-insensitively against trip.PaymentMethod to tell direct-billed trips from
     * those the driver may charge.
     */
    public static final String DIRECT_BILL = "Direct Bill/Invoice";
    /**
     * Compared case-insensitively against trip.PaymentStatus; several payment checks below only
     * proceed when the status is not this value.
     */
    public static final String PAID = "PAID";
    public static final String UNPAID = "UNPAID";
    public static final String COLLECT = "COLLECT";

    /**
     * Builds "first last" from the trip, skipping empty parts, so a trip with only a last name
     * still yields that name once trimmed. The fallback resource is used only when nothing remains
     * and showPlaceName is true.
     */
    public static String getPassengerName(Context context, TripSummary trip, boolean showPlaceName){
        String name = "";
        if (!TextUtils.isEmpty(trip.TripPassFName)) {
            name += trip.TripPassFName;
        }

        if (!TextUtils.isEmpty(trip.TripPassLName)) {
            name += " " + trip.TripPassLName;
        }

        // The emptiness test runs before showPlaceName, and both must pass before context is
        // touched, so the overload that passes a null context never dereferences it.
        if (TextUtils.isEmpty(name.trim()) && showPlaceName) {
            name = context.getString(R.string.no_passenger_name);
        }

        return name.trim();
    }

    public static String getPassengerName(Context context, TripSummary trip){
        return getPassengerName(context, trip, true);
    }

    /**
     * Has no fallback text, so it returns an empty string when the trip has no name;
     * getTripPaxNameNumber relies on that.
     */
    public static String getPassengerName(TripSummary trip){
        return getPassengerName(null, trip, false);
    }

    /**
     * Same joining as the TripSummary version, but it always falls back to the no-name resource,
     * so context must be non-null.
     */
    public static String getPassengerName(Context context, RNTripDetails trip){
        String name = "";
        if (!TextUtils.isEmpty(trip.TripPassFName)) {
            name += trip.TripPassFName;
        }

        if (!TextUtils.isEmpty(trip.TripPassLName)) {
            name += " " + trip.TripPassLName;
        }

        if (TextUtils.isEmpty(name.trim())) {
            name = context.getString(R.string.no_passenger_name);
        }

        return name.trim();
    }

    /**
     * Differs from getPassengerName only in its fallback, which uses the list-specific no-name
     * resource.
     */
    public static String getPassengerNameList(Context context, TripSummary trip){
        String name = "";
        if (!TextUtils.isEmpty(trip.TripPassFName)) {
            name += trip.TripPassFName;
        }

        if (!TextUtils.isEmpty(trip.TripPassLName)) {
            name += " " + trip.TripPassLName;
        }

        if (TextUtils.isEmpty(name.trim())) {
            name = context.getString(R.string.no_passenger_name_list);
        }

        return name.trim();
    }

    /**
     * Returns an empty string when there is no phone, even if a name exists. Otherwise it gives
     * "first last: phone", or only the phone when the name is empty.
     */
    public static String getTripPaxNameNumber(TripSummary trip) {
        String text = "";

        if (!TextUtils.isEmpty(trip.TripPassPhone)) {
            if(!TextUtils.isEmpty(getPassengerName(trip))) {
                text = getPassengerName(trip) + ": ";
            }
            text += trip.TripPassPhone;
        }

        return text;
    }


    /**
     * TripPUTime must be in "HH:mm" form or parseDateTime throws. The time is reprinted in the
     * driver's format, so "17:30" becomes "05:30 PM" in 12-hour mode.
     */
    public static String getTripTime(TripSummary trip) {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm");
        DateTime time = formatter.parseDateTime(trip.TripPUTime);

        formatter = DateTimeFormat.forPattern(getTripTimeFormat());

        // The US locale keeps the AM/PM marker in English whatever the device language.
        return formatter.withLocale(Locale.US).print(time);
    }

    /**
     * Gives "today" or "tomorrow" from resources when the pickup date matches the device's current
     * date or the next day, and otherwise a US-locale "MMM dd" label. Parse errors are not caught
     * here.
     */
    public static String getTripDate(Context context, TripSummary trip) {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("YYYY-MM-dd");
        DateTime time = formatter.parseDateTime(trip.TripPUDate);

        formatter = DateTimeFormat.forPattern("MMM dd");

        if (time.toLocalDate().equals(new DateTime().toLocalDate())) {
            return context.getResources().getString(R.string.today);
        } else if (time.toLocalDate().equals(new DateTime().toLocalDate().plusDays(1))) {
            return context.getResources().getString(R.string.tomorrow);
        } else {
            return formatter.withLocale(Locale.US).print(time);
        }
    }

    /**
     * Returns null unless both the pickup date and the pickup time are present; otherwise it
     * delegates to the string overload, which may also return null.
     */
    public static String getTripDateTime(Context context, TripSummary trip) {
        if (!TextUtils.isEmpty(trip.TripPUDate) && !TextUtils.isEmpty(trip.TripPUTime)) {
            return getTripDateTime(context, trip.TripPUDate, trip.TripPUTime);
        }

        return null;
    }

    /**
     * Both times are parsed against the pickup date, so only their time-of-day parts matter for
     * printing. Any failure, such as a missing dropoff time, is caught and gives null.
     */
    public static String getTripDateTimeWithDropoff(Context context, TripSummary trip) {
        try {
            String date = getTripDate(context, trip);

            DateTimeFormatter formatter = DateTimeFormat.forPattern("YYYY-MM-dd HH:mm");
            DateTimeFormatter formatter_time = DateTimeFormat.forPattern(getTripTimeFormat());
            DateTime time_pu = formatter.parseDateTime(trip.TripPUDate + " " + trip.TripPUTime);
            DateTime time_do = formatter.parseDateTime(trip.TripPUDate + " " + trip.TripDOTime);

            String time_pu_str = formatter_time.withLocale(Locale.US).print(time_pu);
            String time_do_str = formatter_time.withLocale(Locale.US).print(time_do);

            return context.getResources().getString(R.string.trip_details_hourly_pickup_dropoff, date, time_pu_str, time_do_str);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same guard as the TripSummary version, applied to the details model.
     */
    public static String getTripDateTime(Context context, RNTripDetails trip) {
        if (!TextUtils.isEmpty(trip.TripPUDate) && !TextUtils.isEmpty(trip.TripPUTime)) {
            return getTripDateTime(context, trip.TripPUDate, trip.TripPUTime);
        }

        return null;
    }

    /**
     * Combines a relative or "MMM dd" day label with the pickup time in the driver's format. For
     * example, a pickup tomorrow at "09:05" in 12-hour mode gives the tomorrow string followed by
     * ", 09:05 AM". Parse errors print a stack trace and give null.
     */
    public static String getTripDateTime(Context context, String date, String time) {
        try {
            DateTimeFormatter formatter = DateTimeFormat.forPattern("YYYY-MM-dd HH:mm");
            DateTime pickup_time = formatter.parseDateTime(date + " " + time);
            formatter = DateTimeFormat.forPattern(getTripTimeFormat());

            String text_date = "";

            DateTimeFormatter formatter_date = DateTimeFormat.forPattern("MMM dd");
            // Today and tomorrow are judged by the device's default time zone, because new
            // DateTime() uses it.
            if (pickup_time.toLocalDate().equals(new DateTime().toLocalDate())) {
                text_date = context.getResources().getString(R.string.today);
            } else if (pickup_time.toLocalDate().equals(new DateTime().toLocalDate().plusDays(1))) {
                text_date = context.getResources().getString(R.string.tomorrow);
            } else {
                text_date = formatter_date.withLocale(Locale.US).print(pickup_time);
            }

            return text_date + ", " + formatter.withLocale(Locale.US).print(pickup_time);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads the current service driver on each call, so a change to the driver's clock setting
     * applies to the next formatted time.
     */
    public static String getTripTimeFormat() {
        return DriverUtils.time24hMode(DriverService.getDriver()) ? "HH:mm" : "hh:mm a";
    }

    /**
     * Maps the driver's DateFormat code to a Joda pattern by exact, case-sensitive match. Any
     * other value, including null, falls back to "MMM dd", so "D M Y" is the only code that gives
     * a month name with a year.
     */
    public static String getTripDateFormat() {
        String dateFormat = DriverService.getDriver().DateFormat;

        if ("M/D/Y".equals(dateFormat)) {
            return "MM/dd/yyyy";
        } else if ("D/M/Y".equals(dateFormat)) {
            return "dd/MM/yyyy";
        } else if ("Y-M-D".equals(dateFormat)) {
            return "yyyy-MM-dd";
        } else if ("D.M.Y".equals(dateFormat)) {
            return "dd.MM.yyyy";
        } else if ("Y.M.D".equals(dateFormat)) {
            return "yyyy.MM.dd";
        } else if ("D M Y".equals(dateFormat)) {
            return "dd MMM yyyy";
        } else {
            return "MMM dd";
        }
    }


    public static void setTripTextColor(Context context, TripSummary trip, TextView textView) {
        setTripTextColor(context, trip, textView, false);
    }

    /**
     * Colours a row orange when the trip is neither completed nor offered and its pickup is still
     * ahead but less than three hours away. Otherwise it uses the address colour when addr_field
     * is set and the empty colour when not.
     */
    public static void setTripTextColor(Context context, TripSummary trip, TextView textView, boolean addr_field) {
        if (!tripCompleted(trip) && !"offered".equalsIgnoreCase(trip.ReservationState)) {
            // For open trips, TripPUDate and TripPUTime must parse as "YYYY-MM-dd HH:mm", because
            // this parse has no exception handling.
            DateTimeFormatter formatter = DateTimeFormat.forPattern("YYYY-MM-dd HH:mm");
            DateTime time = formatter.parseDateTime(trip.TripPUDate + " " + trip.TripPUTime);

            // Highlight trips starting within the next three hours
            if (new DateTime().isBefore(time) && new DateTime().plusHours(3).isAfter(time)) {
                textView.setTextColor(context.getResources().getColor(R.color.orange));
                // Returning here keeps the later default colours from overwriting the highlight.
                return;
            }
        }

        if(addr_field){
            textView.setTextColor(context.getResources().getColor(R.color.text_color));
        }else {
            textView.setTextColor(context.getResources().getColor(R.color.empty_color));
        }
    }

    /**
     * Builds a one-line card address from street, second line and city, joined by ", ", and adds a
     * "Tail# " line for FBO locations that have a tail number.
     */
    public static String getCardAddress(Routing routing, boolean showAddr) {
        String address = "";

        // The "ADDR" match is case-sensitive, unlike the FBO check below. When it matches and
        // display text exists, that text replaces all other fields, with its line breaks turned
        // into ", ".
        if (showAddr && "ADDR".equals(routing.RouteLocation) && routing.RouteToDisplay != null && routing.RouteToDisplay.length() > 0) {
            return routing.RouteToDisplay.replace("\n", ", ");
        }

        if (!TextUtils.isEmpty(routing.RouteAddress)) {
            address = address + routing.RouteAddress;
        }

        if (!TextUtils.isEmpty(routing.RouteAddress2)) {
            if (!TextUtils.isEmpty(address)) {
                address = address + ", ";
            }

            address = address + routing.RouteAddress2;
        }

        if (!TextUtils.isEmpty(routing.RouteCity)) {
            if (!TextUtils.isEmpty(address)) {
                address = address + ", ";
            }

            address = address + routing.RouteCity;
        }

        if ("FBO".equalsIgnoreCase(routing.RouteLocation) && routing.RouteFlightInfo_2 != null && !TextUtils.isEmpty(routing.RouteFlightInfo_2.TailNumber)) {
            if (!TextUtils.isEmpty(address)) {
                address = address + "\n";
            }

            address = address + "Tail# " + routing.RouteFlightInfo_2.TailNumber;
        }

        return address;
    }

    /**
     * Multi-line form of the address: name, street, second line, city, a state/zip/country line,
     * the FBO tail number and notes, each on its own line when not empty.
     */
    public static String getFullAddress(Routing routing, boolean showAddr) {
        String address = "";

        if (showAddr && "ADDR".equals(routing.RouteLocation) && routing.RouteToDisplay != null && routing.RouteToDisplay.length() > 0) {
            return routing.RouteToDisplay.replace("\n", ", ");
        }

        if (!TextUtils.isEmpty(routing.RouteName)) {
            address = address + routing.RouteName;
        }

        if (!TextUtils.isEmpty(routing.RouteAddress)) {
            if (!TextUtils.isEmpty(address)) {
                address = address + "\n";
            }

            address = address + routing.RouteAddress;
        }

        if (!TextUtils.isEmpty(routing.RouteAddress2)) {
            if (!TextUtils.isEmpty(address)) {
                address = address + "\n";
            }

            address = address + routing.RouteAddress2;
        }

        if (!TextUtils.isEmpty(routing.RouteCity)) {
            if (!TextUtils.isEmpty(address)) {
                address = address + "\n";
            }

            address = address + routing.RouteCity;
        }

        // Country joins only when a zip is present. State "NY", zip "10001" and country "US" give
        // "NY 10001 US", while state "NY" with no zip gives just "NY".
        String stateZip = "";

        if (!TextUtils.isEmpty(routing.RouteState)) {
            stateZip = stateZip + routing.RouteState;
        }

        if (!TextUtils.isEmpty(routing.RouteZip)) {
            if (!TextUtils.isEmpty(stateZip)) {
                stateZip = stateZip + " ";
            }

            stateZip = stateZip + routing.RouteZip;

            if (!TextUtils.isEmpty(routing.RouteCountry)) {
                if (!TextUtils.isEmpty(stateZip)) {
                    stateZip = stateZip + " ";
                }

                stateZip = stateZip + routing.RouteCountry;
            }
        }

        if (!TextUtils.isEmpty(stateZip)) {
            if (!TextUtils.isEmpty(address)) {
                address = address + "\n";
            }

            address = address + stateZip;
        }

        if ("FBO".equalsIgnoreCase(routing.RouteLocation) && routing.RouteFlightInfo_2 != null && !TextUtils.isEmpty(routing.RouteFlightInfo_2.TailNumber)) {
            if (!TextUtils.isEmpty(address)) {
                address = address + "\n";
            }

            address = address + "Tail# " + routing.RouteFlightInfo_2.TailNumber;
        }

        if (!TextUtils.isEmpty(routing.RouteNotes)) {
            if (!TextUtils.isEmpty(address)) {
                address = address + "\n";
            }

            address = address + routing.RouteNotes;
        }

        return address;
    }

    /**
     * The four states treated as finished, cancelled among them; the same set appears in
     * driverClosedJob.
     */
    public static boolean tripCompleted(TripSummary trip) {
        if ("driver_is_closing_job".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        if ("closed_by_driver".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        if ("closed".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        if ("cancelled".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        return false;
    }

    /**
     * Delegates to driverInActiveJob, so in-progress means one of the six active states and
     * excludes closing or closed.
     */
    public static boolean tripInProgress(TripSummary trip) {
        return driverInActiveJob(trip);
    }

    /**
     * Each origin check compares OriginatingFrom with one fixed code; the codes are used only
     * here.
     */
    public static boolean isGlTrip(TripSummary trip) {
        return trip.OriginatingFrom == 9;
    }

    public static boolean isDATrip(TripSummary trip) {
        return trip.OriginatingFrom == 10;
    }

    public static boolean isLATrip(TripSummary trip) {
        return trip.OriginatingFrom == 6;
    }

    public static boolean isDEBCTrip(TripSummary trip) {
        return trip.OriginatingFrom == 19;
    }

    /**
     * A trip passes when it has a phone number, or when it is a GL trip even without one.
     */
    public static boolean isValidPhone(TripSummary trip) {
        // For GL trips the phone may be missing
        return !TextUtils.isEmpty(trip.TripPassPhone) || isGlTrip(trip);
    }

    /**
     * Needs a driver whose DriverSettings_2 allows payment processing and a trip not marked PAID.
     * A null driver or null settings gives false. The direct-bill rule is then applied.
     */
    public static boolean canCollectPayment(TripSummary trip, Driver driver) {
        if (driver != null && driver.DriverSettings_2 != null && driver.DriverSettings_2.IsPaymentProcessingAllowed) {
            if (!PAID.equalsIgnoreCase(trip.PaymentStatus)) {
                return canCollectDirectBill(trip, driver);
            }
        }

        return false;
    }

    /**
     * Non-direct-bill trips always pass. For direct-bill trips the permission comes from the
     * driver returned by DriverService, not from the driver argument.
     */
    public static boolean canCollectDirectBill(TripSummary trip, Driver driver) {
        if (!DIRECT_BILL.equalsIgnoreCase(trip.PaymentMethod)) {
            return true;
        }

        // Direct bill trip
        return DriverUtils.canTakePaymentDirect(DriverService.getDriver());
    }

    /**
     * Unlike canCollectPayment, this does not check IsPaymentProcessingAllowed here. It hands the
     * passed driver to the DriverUtils check that matches the payment method, and returns false
     * for PAID trips.
     */
    public static boolean canTakeIntermediatePayment(TripSummary trip, Driver driver) {
        if (!PAID.equalsIgnoreCase(trip.PaymentStatus)) {
            if (DIRECT_BILL.equalsIgnoreCase(trip.PaymentMethod)) {
                return DriverUtils.canTakePaymentDirect(driver);
            } else {
                return DriverUtils.canTakePayment(driver);
            }
        }

        return false;
    }

    /**
     * True only when processing is allowed, the trip's non-empty PaymentStatus is in the driver's
     * StatusesToRequirePaymentProcessing, and the trip is not direct bill. Every null on the way
     * gives false.
     */
    public static boolean mustCollectPayment(TripSummary trip, Driver driver) {
        if (driver != null && driver.DriverSettings_2 != null && driver.DriverSettings_2.IsPaymentProcessingAllowed) {
            if (driver.GlobalSettings_2 != null && driver.GlobalSettings_2.StatusesToRequirePaymentProcessing != null) {
                // The status lookup uses contains, so it must match the configured entries exactly
                // rather than ignoring case.
                if (!TextUtils.isEmpty(trip.PaymentStatus) && driver.GlobalSettings_2.StatusesToRequirePaymentProcessing.contains(trip.PaymentStatus)) {
                    if (!DIRECT_BILL.equalsIgnoreCase(trip.PaymentMethod)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * A null car, a null car code or a null trip car gives false; otherwise the codes are compared
     * ignoring case.
     */
    public static boolean compatibleCar(TripSummary trip, Car car) {
        String carCode = car != null ? car.CarCode : null;
        return carCode != null && trip.TripCar != null && trip.TripCar.equalsIgnoreCase(carCode);
    }

    public static Routing getPickup(TripSummary trip) {
        return trip.TripRoutings != null ? getPickup(trip.TripRoutings) : null;
    }

    /**
     * Scans from the start and returns the first routing of type PU that also passes the default
     * address check, so an empty PU entry is skipped in favour of a later valid one.
     */
    public static Routing getPickup(List<Routing> routings) {
        if (routings != null && routings.size() > 0) {
            for (int a = 0; a < routings.size(); a++) {
                if ("PU".equalsIgnoreCase(routings.get(a).RouteType) && isValidRouting(routings.get(a))) {
                    return routings.get(a);
                }
            }
        }
        return null;
    }

    public static Routing getDropoff(TripSummary trip) {
        return trip.TripRoutings != null ? getDropoff(trip.TripRoutings) : null;
    }

    /**
     * Scans from the end, so with several valid DO routings the last one wins.
     */
    public static Routing getDropoff(List<Routing> routings) {
        if (routings != null && routings.size() > 0) {
            for (int a = routings.size() - 1; a >= 0; a--) {
                if ("DO".equalsIgnoreCase(routings.get(a).RouteType) && isValidRouting(routings.get(a))) {
                    return routings.get(a);
                }
            }
        }
        return null;
    }

    public static List<Routing> getStops(TripSummary trip) {
        return getStops(trip, false);
    }

    /**
     * Returns null when there are fewer than three routings, and otherwise the valid entries
     * between the first and last index, which may be an empty list. Callers must handle both null
     * and empty.
     */
    public static List<Routing> getStops(TripSummary trip, boolean validationDetails) {
        if (trip.TripRoutings != null && trip.TripRoutings.size() > 2) {
            List<Routing> stops = new ArrayList<>();

            // Stops are chosen by position rather than RouteType: index 0 and the last index are
            // assumed to be pickup and dropoff and are left out.
            for (int a = 1; a < trip.TripRoutings.size() - 1; a++) {
                if (isValidRouting(trip.TripRoutings.get(a), validationDetails)) {
                    stops.add(trip.TripRoutings.get(a));
                }
            }

            return stops;
        }

        return null;
    }

    public static boolean isValidRouting(Routing routing) {
        return isValidRouting(routing, false);
    }

    /**
     * The strict mode used for navigation stops accepts only an address or a city. The default
     * mode also accepts a country or a state alone, so a routing holding only "CA" passes by
     * default and fails in strict mode.
     */
    public static boolean isValidRouting(Routing routing, boolean validationDetails) {
        if (validationDetails) {
            if (!TextUtils.isEmpty(routing.RouteAddress)) {
                return true;
            }

            if (!TextUtils.isEmpty(routing.RouteCity)) {
                return true;
            }
        } else {
            if (!TextUtils.isEmpty(routing.RouteAddress)) {
                return true;
            }

            if (!TextUtils.isEmpty(routing.RouteCity)) {
                return true;
            }

            if (!TextUtils.isEmpty(routing.RouteCountry)) {
                return true;
            }

            if (!TextUtils.isEmpty(routing.RouteState)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when any routing has usable address parts or a location other than ADDR (ignoring
     * case), so an airport entry without an address still counts. A null list gives false.
     */
    public static boolean hasValidRoutings(TripSummary trip) {
        if (trip.TripRoutings != null) {
            for (Routing routing : trip.TripRoutings) {
                if (isValidRouting(routing) || !"ADDR".equalsIgnoreCase(routing.RouteLocation)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a query for maps or search. Display text wins first, then coordinates when both are
     * non-zero, and then an address string joined with commas.
     */
    public static String getSearchAddress(Routing routing, boolean showAddr) {
        String text = "";

        if (showAddr && "ADDR".equals(routing.RouteLocation) && routing.RouteToDisplay != null && routing.RouteToDisplay.length() > 0) {
            return routing.RouteToDisplay.replace("\n", ", ");
        }

        // A point with either coordinate exactly 0 is treated as missing and falls through to the
        // text fields.
        if (routing.latitude != 0 && routing.longitude != 0) {
            return routing.latitude + "," + routing.longitude;
        }

        text = joinNonEmpty(text, routing.RouteAddress, ",");

        // For airports the city is left out and "Airport" follows the address after a space:
        // address "JFK", state "NY" and country "US" give "JFK Airport,NY,US".
        if ("AIR".equalsIgnoreCase(routing.RouteLocation)) {
            text = joinNonEmpty(text, "Airport", " ");
            text = joinNonEmpty(text, routing.RouteState, ",");
        } else {
            text = joinNonEmpty(text, routing.RouteCity, ",");
            text = joinNonEmpty(text, routing.RouteState, ",");
        }

        text = joinNonEmpty(text, routing.RouteCountry, ",");

        return text;
    }

    /**
     * The inverse of the card formatting: display text has its ", " separators turned into line
     * breaks. Without display text it gives address and city on separate lines.
     */
    public static String getStopAddress(Routing routing) {
        if (!TextUtils.isEmpty(routing.RouteToDisplay)) {
            return routing.RouteToDisplay.replace(", ", "\n");
        }

        String text = "";
        text = joinNonEmpty(text, routing.RouteAddress, "\n");
        text = joinNonEmpty(text, routing.RouteCity, "\n");

        return text;
    }

    /**
     * Appends component only when it is non-empty, putting the separator in front only when text
     * already holds something. text must be non-null because text.isEmpty() is called on it.
     */
    private static String joinNonEmpty(String text, String component, String separator) {
        if (!TextUtils.isEmpty(component)) {
            if (!text.isEmpty()) {
                text = text + separator;
            }

            text = text + component;
        }
        return text;
    }

    public static boolean driverOnTheWay(TripSummary trip) {
        if ("driver_is_on_the_way".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }
        return false;
    }

    /**
     * The six states from on the way through waiting for passenger. Closing and closed states are
     * not included.
     */
    public static boolean driverInActiveJob(TripSummary trip) {
        if ("driver_is_on_the_way".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        if ("driver_is_at_pickup".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        if ("driver_is_circling".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        if ("driver_is_waiting_at_pickup".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        if ("driving_passenger".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        if ("driver_is_waiting_for_passenger".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        return false;
    }

    /**
     * The active states plus the closing, closed and cancelled states, so a finished trip still
     * counts as started.
     */
    public static boolean driverStartedJob(TripSummary trip) {
        if ("driver_is_on_the_way".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        if ("driver_is_at_pickup".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        if ("driver_is_circling".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        if ("driver_is_waiting_at_pickup".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        if ("driver_is_at_pickup".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        if ("driving_passenger".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        if ("driver_is_waiting_for_passenger".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        if ("driver_is_closing_job".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        if ("closed_by_driver".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        if ("closed".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        if ("cancelled".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        return false;
    }

    public static boolean driverClosedJob(TripSummary trip) {
        if ("driver_is_closing_job".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        if ("closed_by_driver".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        if ("closed".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        if ("cancelled".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        return false;
    }

    /**
     * Like driverStartedJob but without "driver_is_on_the_way", so it becomes true once the driver
     * reaches pickup and stays true through completion.
     */
    public static boolean driverAtPickup(TripSummary trip) {
        if ("driver_is_at_pickup".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        if ("driver_is_circling".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        if ("driver_is_waiting_at_pickup".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        if ("driver_is_at_pickup".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        if ("driving_passenger".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        if ("driver_is_waiting_for_passenger".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        if ("driver_is_closing_job".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        if ("closed_by_driver".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        if ("closed".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        if ("cancelled".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        return false;
    }

    /**
     * True from the time the passenger is being driven, or awaited, through every terminal state,
     * cancelled included.
     */
    public static boolean customerInCar(TripSummary trip) {
        if ("driving_passenger".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        if ("driver_is_waiting_for_passenger".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        if ("driver_is_closing_job".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        if ("closed_by_driver".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        if ("closed".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        if ("cancelled".equalsIgnoreCase(trip.ReservationState)) {
            return true;
        }

        return false;
    }

    /**
     * AdditionalPaxes is counted with one more for the lead passenger, and the larger of that and
     * PaxCount is used. Two additional passengers and PaxCount 1 give 3. With a null list the
     * result is PaxCount.
     */
    public static int getRealPaxNumber(TripSummary trip) {
        int allPax = trip.AdditionalPaxes != null ? trip.AdditionalPaxes.size() + 1 : 0;
        return Math.max(allPax, trip.PaxCount);
    }

    /**
     * The TripDetails object is passed where a TripSummary is expected. The count is formatted
     * into the details_pax_no resource as a string argument.
     */
    public static String getRealPaxTex(Context context, TripDetails trip) {
        int pax = getRealPaxNumber(trip);
        String text = context.getString(R.string.details_pax_no);
        return String.format(text, String.valueOf(pax));
    }

    /**
     * Adds up the Count of each seat with a type and a positive count; other entries are ignored.
     */
    public static int getRelaChildSeatNumber(TripSummary trip) {
        int child_seats_number = 0;

        if (trip.ChildSeats != null) {
            for (ChildSeat seat : trip.ChildSeats) {
                if (isValidChildSeat(seat)) {
                    child_seats_number += seat.Count;
                }
            }
        }

        return child_seats_number;
    }

    /**
     * When all valid seats share one type (ignoring case), it returns the summed count, "X", a
     * line break and that type: Booster x1 and booster x2 give "3X\nBooster" using the first
     * seat's spelling. A second type returns the multi-seat resource. No valid seats give "0X\n".
     */
    public static String getChildSeatType(Context context, TripSummary trip) {
        String type = "";
        int children = 0;
        if (trip.ChildSeats != null) {
            for (ChildSeat seat : trip.ChildSeats) {
                if (isValidChildSeat(seat)) {
                    if (TextUtils.isEmpty(type) || type.equalsIgnoreCase(seat.Type)) {
                        type = seat.Type;
                        children += seat.Count;
                    } else {
                        return context.getString(R.string.detail_infant_seat_multi);
                    }
                }
            }
        }

        return children + "X\n" + type;
    }

    public static boolean isValidChildSeat(ChildSeat seat) {
        return !TextUtils.isEmpty(seat.Type) && seat.Count > 0;
    }

    /**
     * The active passenger icon is shown only when the passenger count from getRealPaxNumber
     * exceeds one.
     */
    public static int getPaxIcon(TripSummary trip) {
        if (getRealPaxNumber(trip) > 1) {
            return R.drawable.multiple_passengers_large;
        } else {
            return R.drawable.multiple_passengers_large_inactive;
        }

    }

    /**
     * Changes a "yyyy-MM-ddTHH:mm:ss" timestamp into "MMM dd,HH:mm". No locale is set, so the
     * month name follows the device default. A parse failure returns null and logs only in debug
     * builds.
     */
    public static String getSignatureTime(String time) {
        try {
            DateTimeFormatter formater = DateTimeFormat.forPattern("YYYY-MM-dd'T'HH:mm:ss");
            DateTime date = formater.parseDateTime(time);
            formater = DateTimeFormat.forPattern("MMM dd','HH:mm");
            return formater.print(date);
        } catch (Exception e) {
            if (Const.DEBUG) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Empty input gives null. The time is always printed in 24-hour form, whatever the driver's
     * clock setting.
     */
    public static String getFlightInfoTime(String time) {
        if (TextUtils.isEmpty(time)) {
            return null;
        }
        try {
            DateTimeFormatter formater = DateTimeFormat.forPattern("YYYY-MM-dd'T'HH:mm:ss");
            DateTime date = formater.parseDateTime(time);
            formater = DateTimeFormat.forPattern("HH:mm");
            return formater.print(date);
        } catch (Exception e) {
            if (Const.DEBUG) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Maps card brand names, ignoring case, to two-letter codes. An unknown name, or null, is
     * returned unchanged.
     */
    public static String getCCType(String type) {
        if ("Visa".equalsIgnoreCase(type)) {
            return "VI";
        } else if ("MasterCard".equalsIgnoreCase(type)) {
            return "MC";
        } else if ("American Express".equalsIgnoreCase(type)) {
            return "AX";
        } else if ("Dinners".equalsIgnoreCase(type)) {
            return "DC";
        } else if ("Discover".equalsIgnoreCase(type)) {
            return "DS";
        }


        return type;
    }

    /**
     * The ": xxxx-" mask is always added, so a card with no type or last four still yields ":
     * xxxx-". The expiry follows after a space and the holder name on a new line.
     */
    public static String getCCScreenName(CreditCard card) {
        StringBuilder sb = new StringBuilder();

        if (!TextUtils.isEmpty(card.Type)) {
            sb.append(card.Type);
        }

        sb.append(": xxxx-");

        if (!TextUtils.isEmpty(card.LastFourNumber)) {
            sb.append(card.LastFourNumber);
        }

        if (!TextUtils.isEmpty(card.ExpDate)) {
            sb.append(" ");
            sb.append(card.ExpDate);
        }

        if (!TextUtils.isEmpty(card.Name)) {
            sb.append("\n");
            sb.append(card.Name);
        }

        return sb.toString();
    }


    /**
     * False only when TripCloseOut is not "No" and the payment status is PAID; any other pair
     * allows closeout, including a null status.
     */
    public static boolean canCloseoutTrip(TripSummary trip) {
        if ("No".equalsIgnoreCase(trip.TripCloseOut)) {
            return true;
        } else if (!"PAID".equalsIgnoreCase(trip.PaymentStatus)) {
            return true;
        }

        return false;
    }

    /**
     * DecimalFormat rounds half-even to two places, not upward: 1.234 gives 1.23 and 3.0 gives
     * 3.0. The result is parsed back from the formatted text, which uses a decimal point in any
     * device locale.
     */
    public static double roundUpPrice(double price) {
        DecimalFormat floatF = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        return (Double.valueOf(floatF.format(price)));
    }

    /**
     * Matches when the trip's service type code contains the driver's hourly code as a substring.
     * An empty hourly code always gives false.
     */
    public static boolean isHourlyJob(TripSummary trip, Driver driver) {
        String hourly_service_code = driver.getHourlyServiceType();

        if (TextUtils.isEmpty(hourly_service_code)) {
            return false;
        }

        return !TextUtils.isEmpty(trip.TripServiceTypeCode) && trip.TripServiceTypeCode.contains(hourly_service_code);
    }

    public static boolean isPaymentCollected(TripSummary trip) {
        return "PAID".equalsIgnoreCase(trip.PaymentStatus);
    }

    /**
     * Any state other than "offered", null included, counts as checked.
     */
    public static boolean isTripChecked(TripSummary trip) {
        return !"offered".equalsIgnoreCase(trip.ReservationState);
    }

    /**
     * Turns underscores into spaces, so "driver_is_on_the_way" becomes "driver is on the way". A
     * null title throws.
     */
    public static String formatTransitionTitle(String title) {
        return title.replace("_", " ");
    }

    /**
     * Uses the chosen status description only when the transition has statuses and a non-empty
     * description is selected. Otherwise it falls back to the transition label, which may be null.
     */
    public static String getSelectedStatusName(Transition transition) {
        if (transition.Statuses.size() > 0 && transition.selectedStatus != null && !TextUtils.isEmpty(transition.selectedStatus.StatusDescription)) {
            return transition.selectedStatus.StatusDescription;
        }

        return getTransition(transition);
    }

    /**
     * "assigned" is shown as the literal "Set Status" instead of its mapped name. Other states are
     * looked up in the TripStates singleton, and a null state returns null.
     */
    public static String getTripState(Context context, TripSummary trip) {
        if (trip.ReservationState != null) {
            if ("assigned".equalsIgnoreCase(trip.ReservationState)) {
                return "Set Status";
            } else {
                return TripStates.getInstance().getState(trip.ReservationState);
            }
        }

        return null;
    }

    /**
     * Only the "accepted" state blocks status updates; every other value, null included, allows
     * them.
     */
    public static boolean canUpdateStatus(TripSummary trip) {
        if ("accepted".equalsIgnoreCase(trip.ReservationState)) {
            return false;
        }

        return true;
    }


    public static String getTransition(Transition transition) {
        return transition.Transition != null ? TripTransitions.getInstance().getTransition(transition.Transition) : null;
    }

    /**
     * Validity depends on RouteFlightInfo.toString() producing non-empty text; flightInfo must be
     * non-null.
     */
    public static boolean isValidFlightInfo(RouteFlightInfo flightInfo) {
        return !TextUtils.isEmpty(flightInfo.toString());
    }

    /**
     * Options follow a fixed order: the full trip first, then from-my-location legs to pickup, to
     * each stop and to dropoff. A trip with pickup, two valid stops and dropoff gives five
     * options, or one when plannedRouteOnly is set.
     */
    public static List<RouteOption> getRouteOptions(Context context, TripSummary trip, boolean plannedRouteOnly) {
        List<RouteOption> options = new ArrayList<>();

        // Add Complete Trip option
        if (getDropoff(trip) != null) {
            // The full-trip option uses the default stop check, while the my-location stops below
            // use the strict check, so a stop holding only a state or country is in the full route
            // but gets no option of its own.
            options.add(new RouteOption(context.getString(R.string.ro_complete_trip), getPickup(trip), getDropoff(trip), getStops(trip), RouteOption.PU_DO));
        }

        // My location options are only added when the flag is not set
        if (plannedRouteOnly) {
            return options;
        }

        // My location to PU
        options.add(new RouteOption(context.getString(R.string.ro_myloc_pu), getPickup(trip), RouteOption.MY_LOC_PU));

        // Add my location stops
        List<Routing> stops = getStops(trip, true);
        if (stops != null) {
            for (int a = 0; a < stops.size(); a++) {
                // Stop labels are numbered from 1 in list order, so the first valid stop is
                // labelled with "1".
                options.add(new RouteOption(String.format(context.getString(R.string.ro_myloc_st), String.valueOf(a + 1)), stops.get(a), RouteOption.MY_LOC_STOP));
            }
        }

        // Add my location to DO
        if (getDropoff(trip) != null) {
            // Added only when a dropoff exists, as with the full-trip option.
            options.add(new RouteOption(context.getString(R.string.ro_myloc_do), getDropoff(trip), RouteOption.MY_LOC_DO));
        }

        return options;
    }
}
