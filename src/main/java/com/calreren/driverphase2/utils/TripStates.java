/*
 * A lazily created singleton holding a fixed map from server state codes to labels. The map is
 * filled once in the private constructor and only read afterwards. getInstance is synchronized so
 * two threads asking first still share one instance.
 */
package com.calreren.driverphase2.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Display names of the server's reservation states. An unknown state has none.
 */
public class TripStates {
    private static TripStates instance;

    /**
     * Lookups are exact and case-sensitive: "closed" finds "Closed", but "Closed" finds nothing.
     */
    private final Map<String, String> states = new HashMap<>();

    private TripStates() {
        states.put("offered", "Offered");
        states.put("accepted", "Accepted");
        states.put("assigned", "Assigned");
        states.put("driver_is_on_the_way", "On the Way");
        states.put("driver_is_at_pickup", "At Pickup");
        states.put("driver_is_circling", "Circling");
        states.put("driver_is_waiting_at_pickup", "Waiting at Pickup");
        states.put("driving_passenger", "Passenger on Board");
        states.put("driver_is_waiting_for_passenger", "Waiting for Passenger");
        states.put("driver_is_closing_job", "Closing Job");
        states.put("closed_by_driver", "Closed by Driver");
        states.put("closed", "Closed");
        states.put("cancelled", "Cancelled");
    }

    public static synchronized TripStates getInstance() {
        if (instance == null) {
            instance = new TripStates();
        }
        return instance;
    }

    /**
     * Null when the state is unknown.
     */
    public String getState(String reservationState) {
        return states.get(reservationState);
    }
}
