/*
 * Turns a PaymentProcessRequest into the parameter map for a payment post and reports the outcome
 * through the submitPayment events. params() copies the trip fields and adds the reference and
 * type codes only when they are set. It nests a card map or a swiped-card map, built by the two
 * helpers, when those parts are present. On success the server's IdPayment is read and fired
 * together with the amount; on failure only the amount is fired.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.CreditCard;
import com.calreren.driverphase2.models.PaymentProcessRequest;
import com.calreren.driverphase2.models.SwipedCreditCardData;
import com.calreren.driverphase2.network.base.BasePostRequest;
import com.calreren.driverphase2.services.JsonService;

import java.util.HashMap;

/**
 * Posts a payment for a trip. amountToCharge, the total sent, is kept apart from the request (whose
 * own AmountToCharge is left as the caller set it) so that both the success and failure events can
 * report the amount, even though the server reply is not read for it.
 */
public class SubmitPayment extends BasePostRequest {
    private PaymentProcessRequest paymentRequest;
    private double amountToCharge;

    public SubmitPayment(PaymentProcessRequest paymentRequest, double amountToCharge) {
        this.paymentRequest = paymentRequest;
        this.amountToCharge = amountToCharge;
    }

    @Override
    public String path() {
        return "/payments/process";
    }

    @Override
    public HashMap<String, Object> params() {
        HashMap<String, Object> params = new HashMap<String, Object>();

        // With a null request the map is empty, so neither trip data nor amount is posted.
        if (paymentRequest != null) {
            params.put("IdTrip", paymentRequest.IdTrip);
            params.put("TripCode", paymentRequest.TripCode);
            // The amount comes from the constructor argument, not from the request object.
            params.put("AmountToCharge", amountToCharge);
            params.put("IsCcSwiped", paymentRequest.IsCcSwiped);

            if (paymentRequest.RefCheckNumber != null) {
                params.put("RefCheckNumber", paymentRequest.RefCheckNumber);
            }
            if (paymentRequest.PaymentTypeCode != null) {
                params.put("PaymentTypeCode", paymentRequest.PaymentTypeCode);
            }
            // Each helper call builds a fresh map, so the check and the put use two separate but
            // equal maps.
            if (buildCreditCardData() != null) {
                params.put("IsCcPayment", true);
                params.put("CreditCard", buildCreditCardData());
            }
            if (buildSwipedCardData() != null) {
                params.put("IsCcPayment", true);
                params.put("SwipedCreditCardData", buildSwipedCardData());
            }
            // IsCcPayment ends true when either card form is present and false only when both are
            // absent; when both are present, both nested maps are sent.
            if (paymentRequest.CreditCard_2 == null && paymentRequest.SwipedCreditCardData_2 == null) {
                params.put("IsCcPayment", false);
            }
        }

        return params;
    }

    private HashMap<String, Object> buildCreditCardData() {
        if (paymentRequest != null && paymentRequest.CreditCard_2 != null) {
            CreditCard cc = paymentRequest.CreditCard_2;
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("Id", cc.Id);
            // Missing card fields are sent as empty strings rather than left out, so the nested
            // map always holds all eight keys; Id is copied as it is.
            params.put("Cvc", cc.Cvc != null ? cc.Cvc : "");
            params.put("ExpDate", cc.ExpDate != null ? cc.ExpDate : "");
            params.put("LastFourNumber", cc.LastFourNumber != null ? cc.LastFourNumber : "");
            params.put("Name", cc.Name != null ? cc.Name : "");
            params.put("Number", cc.Number != null ? cc.Number : "");
            params.put("Type", cc.Type != null ? cc.Type : "");
            params.put("Zip", cc.Zip != null ? cc.Zip : "");
            return params;
        } else {
            return null;
        }
    }

    private HashMap<String, Object> buildSwipedCardData() {
        if (paymentRequest != null && paymentRequest.SwipedCreditCardData_2 != null) {
            SwipedCreditCardData swiped = paymentRequest.SwipedCreditCardData_2;
            HashMap<String, Object> params = new HashMap<String, Object>();
            // Same empty-string rule as for the typed card: all three keys are always present.
            params.put("EncryptedTrack1", swiped.EncryptedTrack1 != null ? swiped.EncryptedTrack1 : "");
            params.put("EncryptedTrack2", swiped.EncryptedTrack2 != null ? swiped.EncryptedTrack2 : "");
            params.put("Ksn", swiped.Ksn != null ? swiped.Ksn : "");
            return params;
        } else {
            return null;
        }
    }

    @Override
    public void success(int statusCode, JsonObject response) {
        // 0 is the default value handed to asLong for the payment id.
        long paymentId = JsonService.asLong(JsonService.getProperty(response, "IdPayment"), 0);
        NetworkEvents.submitPaymentSuccess.fire(new SuccessResponse(paymentId, amountToCharge));
    }

    @Override
    public void failure(int errorCode, int statusCode, String message) {
        // The failure event carries just the amount as a double; the message and both codes are
        // discarded.
        NetworkEvents.submitPaymentFailure.fire(amountToCharge);
    }

    /**
     * Success payload that pairs the server's payment id with the amount sent in the request.
     */
    public static class SuccessResponse {
        public long paymentId;
        public double amountToCharge;

        private SuccessResponse(long paymentId, double amountToCharge) {
            this.paymentId = paymentId;
            this.amountToCharge = amountToCharge;
        }
    }
}
