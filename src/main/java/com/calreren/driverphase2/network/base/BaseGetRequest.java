/*
 * Turns a request's urlParams() into a query string and issues a GET with no body. Keys and values
 * are URL-encoded as UTF-8 and null values are skipped. The order follows HashMap iteration, so it
 * is not fixed.
 */
package com.calreren.driverphase2.network.base;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * GET request: urlParams() go in the query string; entries with a null value are left out.
 */
public abstract class BaseGetRequest extends BaseRequest {

    /**
     * Subclasses override this; the default gives no query at all.
     */
    public HashMap<String, Object> urlParams() {
        return new HashMap<>();
    }

    @Override
    String query() {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, Object> entry : urlParams().entrySet()) {
                if (entry.getValue() != null) {
                    // The first kept entry opens with "?" and the rest with "&". For example
                    // {input: "a b", key: null} gives "?input=a+b", and a map whose values are all
                    // null gives "".
                    query.append(query.length() == 0 ? "?" : "&")
                            .append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java runtime must support UTF-8, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
        return query.toString();
    }

    @Override
    void send(HttpURLConnection connection) throws IOException {
        connection.setRequestMethod("GET");
    }
}
