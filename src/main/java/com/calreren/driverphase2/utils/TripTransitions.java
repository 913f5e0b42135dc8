/*
 * Has the same lazy singleton shape as TripStates, but holds only the transitions a driver can
 * pick, some labelled as actions rather than states. getTransition returns a label, and
 * knownTransition decides whether the status dialog offers one. Both are plain map lookups.
 */
package com.calreren.driverphase2.utils;

import com.calreren.driverphase2.models.Transition;

import java.util.HashMap;
import java.util.Map;

/**
 * Display names of the status changes a driver can make. A transition's code is the reservation
 * state it leads to, and it is also the action in UpdateTripState's path. The status dialog
 * leaves out transitions without a name here.
 */
public class TripTransitions {
    private static TripTransitions instance;

    private final Map<String, String> transitions = new HashMap<>();

    private TripTransitions() {
        transitions.put("driver_is_on_the_way", "On the Way");
        transitions.put("driver_is_at_pickup", "At Pickup");
        transitions.put("driver_is_circling", "Circling");
        transitions.put("driver_is_waiting_at_pickup", "Waiting at Pickup");
        transitions.put("driving_passenger", "Passenger on Board");
        transitions.put("driver_is_waiting_for_passenger", "Waiting for Passenger");
        // Labels here name the driver's action: this code reads "Drop Off", where TripStates shows
        // "Closing Job".
        transitions.put("driver_is_closing_job", "Drop Off");
        transitions.put("closed_by_driver", "Close Job");
    }

    public static synchronized TripTransitions getInstance() {
        if (instance == null) {
            instance = new TripTransitions();
        }
        return instance;
    }

    /**
     * Null when the code is unknown.
     */
    public String getTransition(String transitionCode) {
        return transitions.get(transitionCode);
    }

    public boolean knownTransition(Transition transition) {
        // Matches the model's Transition code exactly. Codes outside the eight keys above, such as
        // "cancelled" or "offered", are unknown.
        return transitions.containsKey(transition.Transition);
    }
}
