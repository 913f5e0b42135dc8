/*
 * Replacement of the dispatch backend and of the Google web APIs the app calls, written for local
 * runs and tests; it is not the real service. One JDK HttpServer on 127.0.0.1 serves the dispatch
 * API under /da/... (DispatchApi) and the Google stand-ins under /maps/api/... (GoogleApi). State is
 * kept in memory, seeded from a JSON data file (stubs/server/data.json).
 *
 * Start: StubServer.main("8080", "stubs/server/data.json"); the app then uses
 * da.service.url=http://127.0.0.1:8080/da and da.google.url=http://127.0.0.1:8080.
 */
package com.calreren.driverphase2.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    /** The seed data shipped beside the server, relative to the project directory. */
    public static final Path DEFAULT_DATA = Paths.get("stubs/server/data.json");

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService executor;
    private final DispatchApi dispatch;
    private final GoogleApi google;
    private volatile boolean verbose;

    private StubServer(int port, String seedJson) throws IOException {
        JsonObject seed = new JsonParser().parse(seedJson).getAsJsonObject();
        dispatch = new DispatchApi(seed);
        google = new GoogleApi(seed.getAsJsonArray("AddressBook"));
        // Binds to the loopback address only and serves plain HTTP without TLS, unlike the Google
        // web APIs, which are reached over HTTPS on public hosts.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::serve);
        http.start();
    }

    /* Test-facing API
     --------------------------------------------------------------------- */

    /** Starts on 127.0.0.1:port (0 = a free port) with the seed data of the given file. */
    public static StubServer start(int port, Path dataFile) throws IOException {
        return new StubServer(port, new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with the given seed JSON. */
    public static StubServer start(int port, String seedJson) throws IOException {
        return new StubServer(port, seedJson);
    }

    /** Starts on a free port with the shipped data file. */
    public static StubServer start() throws IOException {
        return start(0, DEFAULT_DATA);
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Value for the system property da.service.url. */
    public String serviceUrl() {
        return "http://127.0.0.1:" + getPort() + "/da";
    }

    /** Value for the system property da.google.url. */
    public String googleUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Ends every session: the next call with any token gets 401. */
    public void expireAllTokens() {
        synchronized (dispatch) {
            dispatch.sessions.clear();
        }
    }

    /** Logins from an app whose version is below this one get HTTP 426. */
    public void setMinAppVersion(String version) {
        synchronized (dispatch) {
            dispatch.minAppVersion = version;
        }
    }

    /** A copy of the trip as the server holds it (server-only keys start with "_"), or null. */
    public JsonObject trip(long idTrip) {
        synchronized (dispatch) {
            JsonObject trip = dispatch.trips.get(idTrip);
            return trip == null ? null : trip.deepCopy();
        }
    }

    /** Dispatch moves the trip to another ReservationState (e.g. "cancelled"), as a trip push then announces. */
    public void setTripState(long idTrip, String reservationState) {
        synchronized (dispatch) {
            dispatch.trips.get(idTrip).addProperty("ReservationState", reservationState);
        }
    }

    /** A copy of the message thread as the server holds it, or null. */
    public JsonObject thread(long id) {
        synchronized (dispatch) {
            JsonObject thread = dispatch.threads.get(id);
            return thread == null ? null : thread.deepCopy();
        }
    }

    /** Dispatch writes to the thread: a new unread message, whose Id is returned. */
    public long dispatcherMessage(long threadId, String text) {
        synchronized (dispatch) {
            return dispatch.dispatcherMessage(threadId, text);
        }
    }

    /** The driver's last GPS update (the GpsRequest fields plus "Time"), or null. */
    public JsonObject lastPosition(String username) {
        synchronized (dispatch) {
            JsonElement position = dispatch.driver(username).get("_LastPosition");
            return position == null ? null : position.getAsJsonObject().deepCopy();
        }
    }

    public boolean isOnDuty(String username) {
        synchronized (dispatch) {
            JsonElement onDuty = dispatch.driver(username).get("_OnDuty");
            return onDuty != null && onDuty.getAsBoolean();
        }
    }

    /** The car the driver selected last (0 = none). */
    public long selectedCar(String username) {
        synchronized (dispatch) {
            return dispatch.driver(username).get("IdCar").getAsLong();
        }
    }

    /** Copies of the payments recorded for the trip (IdPayment, Amount, Method, LastFour, RefCheckNumber, ...), oldest first. */
    public JsonArray payments(long idTrip) {
        synchronized (dispatch) {
            JsonArray list = new JsonArray();
            for (JsonObject payment : dispatch.payments) {
                if (payment.get("IdTrip").getAsLong() == idTrip) list.add(payment.deepCopy());
            }
            return list;
        }
    }

    /* Command line
     --------------------------------------------------------------------- */

    /** Arguments: [port (default 8080)] [data file (default stubs/server/data.json)]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = args.length > 1 ? Paths.get(args[1]) : DEFAULT_DATA;
        StubServer server = start(port, data);
        server.verbose = true;
        System.out.println("Stub server on 127.0.0.1:" + server.getPort() + " with " + data);
        System.out.println("  -Dda.service.url=" + server.serviceUrl() + " -Dda.google.url=" + server.googleUrl());
        Thread.currentThread().join();
    }

    /* HTTP plumbing
     --------------------------------------------------------------------- */

    /** An API error: sent as the HTTP status with {ErrorCode, ErrorText}. */
    static class ApiError extends RuntimeException {
        final int status;
        final int code;

        ApiError(int status, int code, String text) {
            super(text);
            this.status = status;
            this.code = code;
        }
    }

    /** A reply that is not JSON (an image). */
    static class Raw {
        final String contentType;
        final byte[] body;

        Raw(String contentType, byte[] body) {
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** One multipart part. */
    static class Part {
        String filename;
        String contentType;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** A parsed request. */
    static class Req {
        String method;
        String path;
        String host;
        String token;
        Map<String, String> query = new HashMap<>();
        JsonObject body = new JsonObject();
        Map<String, Part> parts = new HashMap<>();

        /** A request value: from the query for GET, from the JSON body otherwise (null when absent). */
        String param(String name) {
            if ("GET".equals(method)) {
                return query.get(name);
            }
            JsonElement value = body.get(name);
            return value == null || value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
        }

        long longParam(String name) {
            String value = param(name);
            try {
                return Long.parseLong(value.trim());
            } catch (RuntimeException e) {
                throw new ApiError(400, 400, name + " is missing or not a number");
            }
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Req req = parse(exchange);
            Object reply;
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/da/")) {
                req.path = path.substring(3);
                synchronized (dispatch) {
                    reply = dispatch.handle(req);
                }
            } else if (path.startsWith("/maps/api/")) {
                req.path = path.substring(9);
                reply = google.handle(req);
            } else {
                throw new ApiError(404, 404, "Not found: " + path);
            }
            if (reply instanceof Raw) {
                type = ((Raw) reply).contentType;
                out = ((Raw) reply).body;
            } else {
                out = GSON.toJson((JsonElement) reply).getBytes(StandardCharsets.UTF_8);
            }
        } catch (ApiError e) {
            status = e.status;
            out = error(e.code, e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            out = error(500, "Server error: " + e);
            e.printStackTrace();
        }
        if (verbose) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] error(int code, String text) {
        JsonObject error = new JsonObject();
        error.addProperty("ErrorCode", code);
        error.addProperty("ErrorText", text);
        return GSON.toJson(error).getBytes(StandardCharsets.UTF_8);
    }

    private static Req parse(HttpExchange exchange) throws IOException {
        Req req = new Req();
        req.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        req.host = exchange.getRequestHeaders().getFirst("Host");
        if (req.host == null) {
            req.host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) {
            req.token = auth.substring(7).trim();
        }
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (pair.isEmpty()) continue;
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                req.query.put(key, value);
            }
        }
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            req.parts = multipart(body, contentType);
        } else if (body.length > 0) {
            try {
                JsonElement json = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
                if (!json.isJsonObject()) {
                    throw new ApiError(400, 400, "The body must be a JSON object");
                }
                req.body = json.getAsJsonObject();
            } catch (JsonParseException e) {
                throw new ApiError(400, 400, "The body is not JSON");
            }
        }
        return req;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    /** Splits a multipart/form-data body into its parts, by the name of each. */
    static Map<String, Part> multipart(byte[] body, String contentType) {
        Map<String, Part> parts = new HashMap<>();
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            throw new ApiError(400, 400, "multipart without boundary");
        }
        String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            start += 2; // CRLF after the delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headerEnd < 0 ? -1 : indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headerEnd + 4);
            if (headerEnd < 0 || next < 0) {
                throw new ApiError(400, 400, "Malformed multipart body");
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            String name = null;
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    name = attribute(line, "name");
                    part.filename = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = line.substring(13).trim();
                }
            }
            part.data = java.util.Arrays.copyOfRange(body, headerEnd + 4, next);
            if (name != null) {
                parts.put(name, part);
            }
            pos = next + 2;
        }
        return parts;
    }

    private static String attribute(String header, String name) {
        for (String piece : header.split(";")) {
            String p = piece.trim();
            if (p.startsWith(name + "=")) {
                return p.substring(name.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
