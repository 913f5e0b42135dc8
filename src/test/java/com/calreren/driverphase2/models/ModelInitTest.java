/*
 * Checks the models' static init factories against hand-written server JSON. Each test parses one
 * document and asserts how its fields are read. This covers nested objects and lists, numbers
 * given as strings, and keys that are null or missing along with the defaults then used. No server
 * or activity is involved.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The models' init() on server JSON: missing keys, defaults and nested paths.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelInitTest {

    /**
     * Lets the JSON be written with single quotes inside Java strings. Every single quote becomes
     * a double quote, so values here cannot hold an apostrophe.
     */
    private static JsonObject json(String text) {
        return new JsonParser().parse(text.replace('\'', '"')).getAsJsonObject();
    }

    @Test
    public void driverReadsNestedSettingsAndDefaultsMissingKeys() {
        // UnreadMessageCount is given as the string '3' and must be read as an int;
        // IsAcceptsRideNow is given as null.
        Driver d = Driver.init(json("{'IdDriver': 7, 'Token': 't1', 'UnreadMessageCount': '3', 'IsAcceptsRideNow': null,"
                + " 'DriverSettings': {'IsClosingTripAllowed': true},"
                + " 'GlobalSettings': {'StatusesToRequirePaymentProcessing': ['DONE', null, {}, 'NOSHOW'],"
                + "   'IsSignatureOnKeyInCCTransactionsRequired': true},"
                + " 'DefaultServiceTypesMapping': {'DefaultHourlyServiceType': 'HOURLY'}}"));

        assertEquals(7, d.IdDriver);
        // IdCar is absent from the JSON, so -1 is its default.
        assertEquals(-1, d.IdCar);
        assertEquals("", d.DateFormat);
        assertEquals(3, d.UnreadMessageCount);
        // A null boolean reads as false.
        assertFalse(d.IsAcceptsRideNow);
        assertEquals("HOURLY", d.getHourlyServiceType());
        assertTrue(d.DriverSettings_2.IsClosingTripAllowed);
        // A key absent from the nested DriverSettings object reads as false.
        assertFalse(d.DriverSettings_2.IsPaymentProcessingAllowed);
        // The list keeps only its string entries, in order; the null and the object are dropped.
        assertEquals(Arrays.asList("DONE", "NOSHOW"), d.GlobalSettings_2.StatusesToRequirePaymentProcessing);
        assertTrue(d.GlobalSettings_2.IsSignatureOnKeyInCCTransactionsRequired);
    }

    @Test
    public void tripDetailsReadsSummaryAndOptionalNestedObjects() {
        TripDetails t = TripDetails.init(json("{'IdTrip': 42, 'TripCode': 'A42', 'IdCar': 5,"
                + " 'TripRoutings': [{'RouteType': 'PU', 'RouteFlightInfo': {'Number': '12'}}, {'RouteType': 'DO'}],"
                + " 'TripMiscellaneous': {'MillesIn': '100', 'MillesOut': '180'},"
                + " 'TripTimes': {'TripSpotTime': '09:45'}}"));

        assertEquals(42, t.IdTrip);
        assertEquals(5, t.IdCar);
        assertEquals(2, t.TripRoutings.size());
        // Each routing's RouteFlightInfo is read into RouteFlightInfo_2, which is null when the
        // key is absent.
        assertEquals("12", t.TripRoutings.get(0).RouteFlightInfo_2.Number);
        assertNull(t.TripRoutings.get(1).RouteFlightInfo_2);
        assertEquals("180", t.TripMiscellaneous.MillesOut);
        assertEquals("09:45", t.TripTimes.TripSpotTime);
        // An absent nested object stays null, while an absent list such as ChildSeats comes back
        // empty rather than null.
        assertNull(t.TripCharges);
        assertTrue(t.ChildSeats.isEmpty());
    }

    @Test
    public void transitionsAndReservationStateKeepTheirKeys() {
        TripStateListResponse r = TripStateListResponse.init(json("{'ReservationState': 'accepted', 'Transitions': ["
                + "{'Transition': 'driver_is_on_the_way', 'Statuses': [{'StatusId': 3, 'StatusDescription': 'On the way'}]},"
                + "{'Transition': 'driver_is_at_pickup'}]}"));

        assertEquals("accepted", r.ReservationState);
        assertEquals("driver_is_on_the_way", r.Transitions.get(0).Transition);
        assertEquals(3, r.Transitions.get(0).Statuses.get(0).StatusId);
        assertEquals("driver_is_at_pickup", r.Transitions.get(1).Transition);
        // A transition without Statuses gets an empty list, and isFake is false for a transition
        // read from JSON.
        assertTrue(r.Transitions.get(1).Statuses.isEmpty());
        assertFalse(r.Transitions.get(1).isFake);

        ReservationState s = ReservationState.init(json("{'ReservationState': 'closed'}"));
        assertEquals("closed", s.ReservationState);
        // ReservationState.init reads its own Statuses list the same way: empty when the key is
        // missing.
        assertTrue(s.Statuses.isEmpty());
    }

    @Test
    public void placeDetailsPickCityByPriorityAndStateCode() {
        GooglePlacesAddress a = GooglePlacesAddress.initGooglePlacesDetail(json("{'result': {"
                + " 'geometry': {'location': {'lat': 40.5, 'lng': -74.25}},"
                + " 'address_components': ["
                + "  {'long_name': '12', 'types': ['street_number']},"
                + "  {'long_name': 'Brooklyn', 'types': ['sublocality_level_1']},"
                + "  {'long_name': 'New York', 'types': ['locality']},"
                + "  {'long_name': 'New York', 'short_name': 'NY', 'types': ['administrative_area_level_1']},"
                + "  {'long_name': 'United States', 'short_name': 'US', 'types': ['country']}]}}"));

        assertEquals(40.5, a.latitude, 0);
        assertEquals(-74.25, a.longitude, 0);
        assertEquals("12", a.street);
        // Both a sublocality and a locality are given, and city takes the locality.
        assertEquals("New York", a.city);
        // State and country take short_name, while street takes the long_name of the street_number
        // component.
        assertEquals("NY", a.state);
        assertEquals("US", a.country);
    }

    @Test
    public void flightStatusListReadsCorrectlySpelledScheduledArrival() {
        // The first entry uses the key spelled Arrival, the second the one spelled Arrivale. Both
        // must land in FlightScheduledArrivaleDateTime.
        FlightStatusResponse r = FlightStatusResponse.init(json("{'FlightStatuses': ["
                + "{'FlightNumber': 'UA12', 'FlightScheduledArrivalDateTime': '2024-05-01T15:35:00'},"
                + "{'FlightNumber': 'DL7', 'FlightScheduledArrivaleDateTime': '2024-05-01T16:10:00'}]}"));

        assertEquals(2, r.FlightStatuses.size());
        assertEquals("2024-05-01T15:35:00", r.FlightStatuses.get(0).FlightScheduledArrivaleDateTime);
        assertEquals("2024-05-01T16:10:00", r.FlightStatuses.get(1).FlightScheduledArrivaleDateTime);
    }
}
