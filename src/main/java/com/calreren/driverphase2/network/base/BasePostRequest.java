/*
 * Sends a request's params() as a JSON object in a POST body, serialized by the shared Gson in
 * JsonService, with no query string.
 */
package com.calreren.driverphase2.network.base;

import com.calreren.driverphase2.services.JsonService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * POST request: params() are sent as a JSON object body, keeping numbers, booleans and nested maps/lists.
 */
public abstract class BasePostRequest extends BaseRequest {

    public HashMap<String, Object> params() {
        return new HashMap<>();
    }

    @Override
    String query() {
        return "";
    }

    @Override
    void send(HttpURLConnection connection) throws IOException {
        HashMap<String, Object> params = params();
        // A null map is sent as an empty object. The body is encoded before anything is written so
        // that its exact byte length is known.
        byte[] body = (params == null ? "{}" : JsonService.toJson(params)).getBytes("UTF-8");
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        // Fixed-length streaming requires exactly body.length bytes to be written, and it must be
        // set before getOutputStream().
        connection.setFixedLengthStreamingMode(body.length);
        OutputStream out = connection.getOutputStream();
        out.write(body);
        // Closing the stream ends the body; call() reads the response afterwards.
        out.close();
    }
}
