/*
 * Exercises the app's request classes against the local test server and checks which events they
 * post on the event bus. A Heard subscriber is registered before each test and unregistered after
 * it. It turns every event it receives into a short string in one shared list. Each test fires
 * requests, waits until an exact string shows up, then compares the list. The token cases use the
 * server's expireAllTokens and the stored last password, which the silent re-login reuses; the
 * last test only builds a request's parameter map.
 */
package com.calreren.driverphase2.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.calreren.driverphase2.AppTestCase;
import com.calreren.driverphase2.events.EventBus;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.TripCharges;
import com.calreren.driverphase2.models.TripMiscellaneous;
import com.calreren.driverphase2.models.TripTimes;
import com.calreren.driverphase2.services.SettingsService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The app's requests against the replacement server: login, silent re-login and the global error events. */
public class NetworkTest extends AppTestCase {
    /**
     * One recorder per test instance; all its handlers append to the same list, which waitFor
     * polls, so tests clear it when only later events should count.
     */
    private final Heard heard = new Heard();

    @Before
    public void listen() {
        // Registered before every test so events fired by the test's requests reach this
        // instance's list.
        EventBus.register(heard);
    }

    @After
    public void stopListening() {
        // Unregistering keeps this instance from collecting events posted while later tests run.
        EventBus.unregister(heard);
    }

    @Test
    public void loginWithGoodAndWrongCredentials() {
        new Login(COMPANY, USER, "wrong").execute();
        waitFor("loginFailure Invalid company, username or password");
        new Login(COMPANY, USER, PASSWORD).execute();
        waitFor("loginSuccess jsmith");

        assertEquals(2, heard.events.size());  // a refused login fires only its own failure
        // A successful login stores a non-empty access token and the password it used; the silent
        // re-login in the next test depends on that stored password.
        assertFalse(SettingsService.getAccessToken().isEmpty());
        assertEquals(PASSWORD, SettingsService.getLastPassword());
    }

    @Test
    public void expiredTokenLogsInAgainSilentlyOrFiresReloginFailure() {
        loggedIn();
        String token = SettingsService.getAccessToken();
        // With every token refused, the cars request logs in again by itself using the stored
        // password.
        server.expireAllTokens();
        new GetCars(0, true).execute();
        waitFor("cars 4");
        // Exactly two entries in this order: the re-login's success comes before the cars result,
        // and no failure event reaches the screen.
        assertEquals(Arrays.asList("loginSuccess jsmith", "cars 4"), heard.events);
        // The re-login replaced the stored token with a new one.
        assertNotEquals(token, SettingsService.getAccessToken());

        heard.events.clear();
        server.expireAllTokens();
        // The stored password no longer matches, so the silent re-login is itself refused.
        SettingsService.setLastPassword("changed on the server");
        new GetCars(0, true).execute();
        waitFor("reloginFailure");
        // Gives any late event, such as an apiFailure or a cars result, time to arrive, so the
        // check below proves only reloginFailure was posted.
        idle(300);
        assertEquals(Arrays.asList("reloginFailure"), heard.events);
    }

    @Test
    public void apiErrorWithoutOwnFailureAndServerDown() {
        loggedIn();
        // The server's error text for an unknown trip arrives through the global apiFailure event.
        new GetTripDetails(999, "NONE").execute();
        waitFor("apiFailure Trip 999 not found");

        server.stop();
        new GetCars(0, true).execute();
        // The prefix "networkFailure " is 15 characters, so a length above 15 means the failure
        // carried some text; the second check shows no cars result was posted.
        waitUntil(() -> heard.events.stream().anyMatch(e -> e.startsWith("networkFailure ") && e.length() > 15));
        assertFalse(heard.events.stream().anyMatch(e -> e.startsWith("cars")));
    }

    @Test
    public void tripSaveSendsTheTripDescription() {
        // Only builds the request's parameters and sends nothing, so no login is needed.
        HashMap<String, Object> params = new UpdateTrip(false, 7, "A7", "Meet in the lobby.", "All fine.",
                new TripCharges(), new TripMiscellaneous(), new TripTimes()).params();
        assertEquals("Meet in the lobby.", params.get("TripNotes"));
        assertEquals("All fine.", params.get("TripDriverNotes"));
    }

    /**
     * Logs in, then empties the list so a test sees only the events its own requests cause.
     */
    private void loggedIn() {
        new Login(COMPANY, USER, PASSWORD).execute();
        waitFor("loginSuccess jsmith");
        heard.events.clear();
    }

    /**
     * Matches whole strings, so a bare "loginFailure" would never match an entry that carries a
     * message.
     */
    private void waitFor(String event) {
        waitUntil(() -> heard.events.contains(event));
    }

    /** Records the events the requests fire, as a screen hears them. */
    public static class Heard {
        /**
         * Each entry is the event kind plus one detail (user name, message or car count), kept in
         * arrival order.
         */
        final List<String> events = new ArrayList<>();

        @Subscribe
        public void on(NetworkEvents.LoginSuccess event) {
            events.add("loginSuccess " + event.content.Username);
        }

        @Subscribe
        public void on(NetworkEvents.LoginFailure event) {
            events.add("loginFailure " + event.content);
        }

        @Subscribe
        public void on(NetworkEvents.ReloginFailure event) {
            events.add("reloginFailure");
        }

        @Subscribe
        public void on(NetworkEvents.ApiFailure event) {
            events.add("apiFailure " + event.content);
        }

        @Subscribe
        public void on(NetworkEvents.NetworkFailure event) {
            events.add("networkFailure " + event.content);
        }

        @Subscribe
        public void on(NetworkEvents.GetCarsSuccess event) {
            events.add("cars " + event.content.cars.size());
        }
    }
}
