/*
 * Builds a paged trip search as a GET on /trips/search and reports the outcome through the network
 * events. urlParams() turns the criteria into query parameters. The base GET request drops any
 * null value, including a null type, so the server sees only the criteria that were given. On
 * success a parsed TripsResponse is fired, and on failure the error text.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.TripsResponse;
import com.calreren.driverphase2.network.base.BaseGetRequest;

import java.util.HashMap;

/**
 * Searches the driver's trips by type, date range (yyyy-MM-dd), passenger names and confirmation
 * number, one page at a time. Null criteria are left out of the query.
 */
public class SearchTrip extends BaseGetRequest {
    private TripType type;
    private int page;
    private int pageSize;
    private String dateFrom;
    private String dateTo;
    private String passengerFirstName;
    private String passengerLastName;
    private String confNumber;

    public SearchTrip(TripType type, int page, int pageSize, String dateFrom, String dateTo,
                      String passengerFirstName, String passengerLastName, String confNumber) {
        this.type = type;
        this.page = page;
        this.pageSize = pageSize;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.passengerFirstName = passengerFirstName;
        this.passengerLastName = passengerLastName;
        this.confNumber = confNumber;
    }

    @Override
    public HashMap<String, Object> urlParams() {
        HashMap<String, Object> params = new HashMap<>();
        // The enum constant's name is sent as it stands, so Completed gives TripType=Completed and
        // renaming a constant changes the value sent.
        params.put("TripType", type != null ? type.name() : null);
        // Page index and size are always sent as decimal text, even when zero, because a primitive
        // int is never null and so is never filtered out.
        params.put("PageIndex", Integer.toString(page));
        params.put("PageSize", Integer.toString(pageSize));
        params.put("DateFrom", dateFrom);
        params.put("DateTo", dateTo);
        params.put("PassFName", passengerFirstName);
        params.put("PassLName", passengerLastName);
        params.put("ConfNumber", confNumber);
        return params;
    }

    @Override
    public void success(int statusCode, JsonObject jsonObj) {
        NetworkEvents.searchTripsSuccess.fire(TripsResponse.init(jsonObj));
    }

    @Override
    public void failure(int errorCode, int statusCode, String message) {
        NetworkEvents.searchTripFailure.fire(message);
    }

    @Override
    public String path() {
        return "/trips/search";
    }

    /**
     * The constant names are the literal TripType values in the query.
     */
    public enum TripType {
        Current, Completed, Past
    }
}
