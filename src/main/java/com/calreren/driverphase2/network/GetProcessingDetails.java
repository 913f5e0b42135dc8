/*
 * Identifies the trip by IdTrip and TripCode in urlParams(). The TripSummary is never sent; it
 * only rides along into the success event so its handler knows which trip the payment details
 * belong to. Failure fires only the server's message, without the trip.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.PaymentProcessDetailResponse;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.network.base.BaseGetRequest;

import java.util.HashMap;

/**
 * Loads what a payment of the trip needs: amount, stored cards, swipe availability and payment
 * types. The caller's TripSummary is passed back on success.
 */
public class GetProcessingDetails extends BaseGetRequest {
    private long tripId;
    private String tripCode;
    private TripSummary tripSummary;

    public GetProcessingDetails(long tripId, String tripCode, TripSummary tripSummary) {
        this.tripId = tripId;
        this.tripCode = tripCode;
        this.tripSummary = tripSummary;
    }

    @Override
    public HashMap<String, Object> urlParams() {
        HashMap<String, Object> params = new HashMap<>();
        // The id goes as its decimal string, the same as in the other trip requests.
        params.put("IdTrip", Long.toString(tripId));
        params.put("TripCode", tripCode);
        return params;
    }

    @Override
    public void success(int statusCode, JsonObject jsonObj) {
        NetworkEvents.getProcessingDetailsSuccess.fire(
                new SuccessResponse(tripSummary, PaymentProcessDetailResponse.init(jsonObj)));
    }

    @Override
    public void failure(int errorCode, int statusCode, String message) {
        NetworkEvents.getProcessingDetailsFailure.fire(message);
    }

    @Override
    public String path() {
        return "/payments/processing_details";
    }

    /**
     * Pairs the trip with its parsed details so one event carries both; the private constructor
     * leaves creating it to this request.
     */
    public static class SuccessResponse {
        public TripSummary tripSummary;
        public PaymentProcessDetailResponse response;

        private SuccessResponse(TripSummary tripSummary, PaymentProcessDetailResponse response) {
            this.tripSummary = tripSummary;
            this.response = response;
        }
    }
}
