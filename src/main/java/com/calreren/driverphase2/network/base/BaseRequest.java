/*
 * Runs every server and Google call. execute() starts a new thread, which builds the URL from
 * baseUrl(), path() and query(), lets the subclass's send() set the method and write any body, and
 * reads the reply as JSON. A 2xx reply goes to success(), any other status goes to failure() with
 * the body's ErrorCode and ErrorText, and an I/O error is fired as networkFailure. On an
 * authenticated call, a 401 triggers one login with the stored credentials and a single retry.
 * Every callback runs on that worker thread, not the UI thread.
 */
package com.calreren.driverphase2.network.base;

import com.calreren.driverphase2.Const;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.network.Login;
import com.calreren.driverphase2.services.JsonService;
import com.calreren.driverphase2.services.SettingsService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Transport shared by the GET, POST and upload requests. execute() returns at once; the call runs
 * on its own thread and its outcome comes back through success(), failure() or the global events.
 */
abstract class BaseRequest {

    public abstract String path();

    /**
     * Called on the request thread with the parsed body, which is never null but may be an empty
     * object.
     */
    public abstract void success(int statusCode, JsonObject response);

    /**
     * errorCode is the reply's ErrorCode, statusCode the HTTP status.
     */
    public void failure(int errorCode, int statusCode, String message) {
        // This default is used by subclasses that don't override it and fires the message on the
        // shared apiFailure event.
        NetworkEvents.apiFailure.fire(message);
    }

    /**
     * When false, no Authorization header is sent and a 401 goes to failure() instead of
     * triggering a login.
     */
    public boolean includeAuth() {
        return true;
    }

    /**
     * Base URL the path is appended to.
     */
    protected String baseUrl() {
        return Const.serviceUrl();
    }

    /** Query string for the URL, "" for none. */
    abstract String query();

    /** Sets the method and writes the body, if any. */
    abstract void send(HttpURLConnection connection) throws IOException;

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                perform(true);
            }
        }).start();
    }

    private void perform(boolean mayRelogin) {
        try {
            Reply reply = call();
            // mayRelogin is false on the retry, so a second 401 falls through to failure() instead
            // of looping.
            if (reply.statusCode == 401 && mayRelogin && includeAuth()) {
                // Expired session: log in again with the stored credentials, then repeat this call once.
                BaseRequest login = new Login(SettingsService.getLastCompanyName(), SettingsService.getLastUsername(),
                        SettingsService.getLastPassword());
                Reply loginReply = login.call();
                if (!loginReply.isSuccess()) {
                    // When the login fails, the original request gets neither success() nor
                    // failure(); only reloginFailure is fired.
                    NetworkEvents.reloginFailure.fire(loginReply.message());
                    return;
                }
                // The login's own success handler runs before the retry, and call() reads the
                // access token again when the retry builds its header.
                login.success(loginReply.statusCode, loginReply.body);
                perform(false);
            } else if (reply.isSuccess()) {
                success(reply.statusCode, reply.body);
            } else {
                // errorCode falls back to the HTTP status when the body has no numeric ErrorCode,
                // so a bare 500 gives errorCode 500.
                failure(JsonService.asInt(JsonService.getProperty(reply.body, "ErrorCode"), reply.statusCode),
                        reply.statusCode, reply.message());
            }
        } catch (IOException e) {
            // Only the exception's text is published; failure() is not called for transport
            // errors.
            NetworkEvents.networkFailure.fire(e.toString());
        }
    }

    Reply call() throws IOException {
        // Example: the base URL plus "/trips/search" plus "?PageSize=10" forms the full URL.
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl() + path() + query()).openConnection();
        try {
            // The 30-second limits apply separately to connecting and to each read.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (includeAuth()) {
                // Headers must be set here, before send() opens the output stream.
                connection.setRequestProperty("Authorization", "Bearer " + SettingsService.getAccessToken());
            }
            send(connection);
            int statusCode = connection.getResponseCode();
            // An error status carries its body on the error stream, which can be null; that case
            // reads as an empty string.
            InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : IOUtils.toString(in, "UTF-8");
            return new Reply(statusCode, parse(text));
        } finally {
            // The connection is released on every path, including after an exception.
            connection.disconnect();
        }
    }

    /**
     * Never returns null: empty text, text that isn't JSON, and JSON that isn't an object all
     * become an empty JsonObject.
     */
    private static JsonObject parse(String text) {
        try {
            JsonElement element = new JsonParser().parse(text);
            if (element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        } catch (JsonParseException e) {
            // not JSON: treated as an empty reply
        }
        return new JsonObject();
    }

    static class Reply {
        final int statusCode;
        final JsonObject body;

        Reply(int statusCode, JsonObject body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        boolean isSuccess() {
            // Only 200–299 count as success; e.g. 204 succeeds, while 304 and 401 do not.
            return statusCode / 100 == 2;
        }

        String message() {
            // Uses ErrorText from the body, or else text such as "HTTP 503".
            return JsonService.asString(JsonService.getProperty(body, "ErrorText"), "HTTP " + statusCode);
        }
    }
}
