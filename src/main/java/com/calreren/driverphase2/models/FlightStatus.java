package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

import java.io.Serializable;

/**
 * Every field is a raw string copied from JSON. Times are not parsed here, and any missing key
 * leaves its field null.
 */
public class FlightStatus implements Serializable {

    public String AirlineName;
    public String FlightArrivalGate;
    public String FlightArrivalTerminal;
    public String FlightDepartureGate;
    public String FlightDepartureTerminal;
    public String FlightEstimatedArrivalDateTime;
    public String FlightEstimatedDepartureDateTime;
    public String FlightNumber;
    /**
     * The field is spelled "Arrivale" to match the JSON key it is read from first; init falls back
     * to the correctly spelled "Arrival" key. Renaming it means changing the keys read in init as well.
     */
    public String FlightScheduledArrivaleDateTime;
    public String FlightScheduledDepartureDateTime;
    public String FlightStatus;

    /**
     * Reads the scheduled arrival under the "Arrival" spelling when the "Arrivale" key is absent.
     */
    public static FlightStatus init(JsonObject json) {
        FlightStatus status = new FlightStatus();
        status.AirlineName = JsonService.asString(JsonService.getProperty(json, "AirlineName"), null);
        status.FlightArrivalGate = JsonService.asString(JsonService.getProperty(json, "FlightArrivalGate"), null);
        status.FlightArrivalTerminal = JsonService.asString(JsonService.getProperty(json, "FlightArrivalTerminal"), null);
        status.FlightDepartureGate = JsonService.asString(JsonService.getProperty(json, "FlightDepartureGate"), null);
        status.FlightDepartureTerminal = JsonService.asString(JsonService.getProperty(json, "FlightDepartureTerminal"), null);
        status.FlightEstimatedArrivalDateTime = JsonService.asString(JsonService.getProperty(json, "FlightEstimatedArrivalDateTime"), null);
        status.FlightEstimatedDepartureDateTime = JsonService.asString(JsonService.getProperty(json, "FlightEstimatedDepartureDateTime"), null);
        status.FlightNumber = JsonService.asString(JsonService.getProperty(json, "FlightNumber"), null);
        status.FlightScheduledArrivaleDateTime = JsonService.asString(JsonService.getProperty(json, "FlightScheduledArrivaleDateTime"), null);
        // Read the correctly spelled "Arrival" key when only it is present
        if (status.FlightScheduledArrivaleDateTime == null && JsonService.getProperty(json, "FlightScheduledArrivalDateTime") != null) {
            status.FlightScheduledArrivaleDateTime = JsonService.asString(JsonService.getProperty(json, "FlightScheduledArrivalDateTime"), null);
        }
        status.FlightScheduledDepartureDateTime = JsonService.asString(JsonService.getProperty(json, "FlightScheduledDepartureDateTime"), null);
        status.FlightStatus = JsonService.asString(JsonService.getProperty(json, "FlightStatus"), null);
        return status;
    }
}
