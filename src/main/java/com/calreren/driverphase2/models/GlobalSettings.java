/*
 * Holds settings on payment processing and on when a signature is required, parsed from one JSON
 * object by init. Every boolean key passes false as its default, and the status list is always
 * created, so it stays empty rather than null when the array is read as null.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GlobalSettings implements Serializable {

    public boolean IsPaymentProcessingAllowedForDirectBill;
    public List<String> StatusesToRequirePaymentProcessing;
    public boolean IsSignatureOnKeyInCCTransactionsRequired;
    public boolean IsSignatureOnNonCCTransactionsRequired;
    public boolean IsSignatureOnStoredCCTransactionsRequired;
    public boolean IsSignatureOnSwipedCCTransactionsRequired;

    public static GlobalSettings init(JsonObject json) {
        GlobalSettings settings = new GlobalSettings();
        settings.IsPaymentProcessingAllowedForDirectBill = JsonService.asBoolean(
                JsonService.getProperty(json, "IsPaymentProcessingAllowedForDirectBill"), false);
        // Created before reading the array so it is never null, whatever the JSON holds.
        settings.StatusesToRequirePaymentProcessing = new ArrayList<>();
        JsonArray statuses = JsonService.asJsonArray(JsonService.getProperty(json, "StatusesToRequirePaymentProcessing"));
        if (statuses != null) {
            for (JsonElement element : statuses) {
                // Elements are read as strings with null as default and those read as null are
                // skipped, so three elements with one read as null leave two entries.
                String status = JsonService.asString(element, null);
                if (status != null) {
                    settings.StatusesToRequirePaymentProcessing.add(status);
                }
            }
        }
        // Each of the four signature flags is read from its own key with false passed as the
        // default.
        settings.IsSignatureOnKeyInCCTransactionsRequired = JsonService.asBoolean(
                JsonService.getProperty(json, "IsSignatureOnKeyInCCTransactionsRequired"), false);
        settings.IsSignatureOnNonCCTransactionsRequired = JsonService.asBoolean(
                JsonService.getProperty(json, "IsSignatureOnNonCCTransactionsRequired"), false);
        settings.IsSignatureOnStoredCCTransactionsRequired = JsonService.asBoolean(
                JsonService.getProperty(json, "IsSignatureOnStoredCCTransactionsRequired"), false);
        settings.IsSignatureOnSwipedCCTransactionsRequired = JsonService.asBoolean(
                JsonService.getProperty(json, "IsSignatureOnSwipedCCTransactionsRequired"), false);
        return settings;
    }

}
