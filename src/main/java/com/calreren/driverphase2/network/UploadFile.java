/*
 * Uploads an attachment for a trip, either from a File or from an in-memory byte array handed to
 * the base upload class. The trip id goes into the path, while category, description and reference
 * id travel as parameters. Success fires the parsed attachment. Failure fires the reference id
 * together with the error, so the caller can tell which upload failed.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.AttachmentSingleResponse;
import com.calreren.driverphase2.network.base.BaseUploadRequest;

import java.io.File;
import java.util.HashMap;

public class UploadFile extends BaseUploadRequest {
    private String category;
    private long tripId;
    private String description;
    private long referenceId;

    public UploadFile(String category, long tripId, String description, long referenceId, File file) {
        super(file);
        this.category = category;
        this.tripId = tripId;
        this.description = description;
        this.referenceId = referenceId;
    }

    public UploadFile(String category, long tripId, String description, long referenceId, byte[] imageData) {
        super(imageData);
        this.category = category;
        this.tripId = tripId;
        this.description = description;
        this.referenceId = referenceId;
    }

    @Override
    public String path() {
        // For trip 7 the path is /trips/7/attachments/save.
        return "/trips/" + tripId + "/attachments/save";
    }

    @Override
    public HashMap<String, Object> params() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("category", category);
        params.put("description", description);
        // referenceId is sent as a decimal string; category and description are passed as given.
        params.put("referenceId", Long.toString(referenceId));
        return params;
    }

    @Override
    public void success(int statusCode, JsonObject response) {
        NetworkEvents.uploadFileSuccess.fire(AttachmentSingleResponse.init(response));
    }

    @Override
    public void failure(int errorCode, int statusCode, String error) {
        NetworkEvents.uploadFileFailure.fire(new FailureResponse(referenceId, error));
    }

    public static class FailureResponse {
        /**
         * Boxed Long that holds the primitive referenceId, autoboxed at construction.
         */
        public Long referenceId;
        public String error;

        FailureResponse(Long referenceId, String error) {
            this.referenceId = referenceId;
            this.error = error;
        }
    }
}
