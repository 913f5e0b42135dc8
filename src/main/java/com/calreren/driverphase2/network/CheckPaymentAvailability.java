/*
 * GET request that checks payment availability for a trip identified by id and code. The required
 * flag never reaches the server. It is held until the reply arrives and is then paired with the
 * parsed PaymentAvailabilityResponse, so listeners can act on the flag the caller chose for this
 * particular check.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.PaymentAvailabilityResponse;
import com.calreren.driverphase2.network.base.BaseGetRequest;

import java.util.HashMap;

    public class CheckPaymentAvailability extends BaseGetRequest {
        private long tripId;
        private String tripCode;
        private boolean required;
        public CheckPaymentAvailability(long tripId, String tripCode, boolean required) {
            this.tripId = tripId;
            this.tripCode = tripCode;
            this.required = required;
        }

        @Override
        public HashMap<String, Object> urlParams() {
            HashMap<String, Object> params = new HashMap<>();
            params.put("IdTrip", Long.toString(tripId));
            params.put("TripCode", tripCode);
            return params;
        }

        @Override
        public void success(int statusCode, JsonObject obj) {
            NetworkEvents.checkPaymentAvailabilitySuccess.fire(new SuccessResponse(PaymentAvailabilityResponse.init(obj), required));
        }

        @Override
        public String path() {
            return "/payments/availability";
        }

        /**
         * Payload of checkPaymentAvailabilitySuccess; required is the constructor argument,
         * unchanged.
         */
        public static class SuccessResponse {
            public PaymentAvailabilityResponse response;
            public boolean required;

            private SuccessResponse(PaymentAvailabilityResponse response, boolean required) {
                this.response = response;
                this.required = required;
            }
        }
    }
