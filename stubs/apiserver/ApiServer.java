/*
 * Replacement for the measurement API and the DMGR API, which can't be had here: a small HTTP
 * server on loopback (the JDK's com.sun.net.httpserver) that does the work of both as the SDK
 * calls them, and keeps what it is sent in memory. It is not part of the SDK's jar.
 *   /measure            keeps and answers each measurement's parameters with their count.
 *   /dmgr POST          keeps a site's and user's answers and answers them with a checksum.
 *   /dmgr requestType=6 answers the checksum of the record kept for the site and user.
 *   /dmgr requestType=5 answers the record of a checksum.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApiServer {
    /** Posted fields that describe the request rather than the user's answers. */
    private static final List<String> REQUEST_KEYS = Arrays.asList("ish", "siteUrl", "iuid", "uuid",
            "dmgrCheckSum", "requestType", "integralcoreSdkVersion", "statusCode", "partnerCookieId");

    private final HttpServer server;
    private final JSONArray measurements = new JSONArray();
    /** Each site's and user's record, {"data": answers, "request": what identifies them}. */
    private final Map<String, JSONObject> records = new LinkedHashMap<>();

    private ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/measure", exchange -> handle(exchange, true));
        server.createContext("/dmgr", exchange -> handle(exchange, false));
    }

    public static ApiServer start(int port) throws IOException {
        ApiServer apiServer = new ApiServer(port);
        apiServer.server.start();
        return apiServer;
    }

    public void stop() {
        server.stop(0);
    }

    /** What the server keeps: the measurements as answered and the questionnaire records. */
    public synchronized String kept() throws JSONException {
        return new JSONObject().put("measurements", measurements)
                .put("questionnaires", new JSONArray(records.values())).toString(2);
    }

    private void handle(HttpExchange exchange, boolean measure) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
            synchronized (this) {
                if (measure) {
                    answer = measure(params);
                } else if ("POST".equals(exchange.getRequestMethod())) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    exchange.getRequestBody().transferTo(body);
                    answer = store(new JSONObject(body.toString(StandardCharsets.UTF_8)));
                } else {
                    answer = fetch(params);
                }
            }
        } catch (ApiError e) {
            status = e.status;
            answer = e.answer();
        } catch (Exception e) {
            status = 400;
            answer = new ApiError(400, "badRequest", String.valueOf(e.getMessage())).answer();
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject measure(Map<String, String> params) throws JSONException {
        JSONObject answer = new JSONObject().put("count", measurements.length() + 1).put("measurement", new JSONObject(params));
        measurements.put(answer);
        return answer;
    }

    /** requestType 2: keeps the posted answers for the site (ish) and the user (iuid). */
    private JSONObject store(JSONObject body) throws Exception {
        String ish = required(body.optString("ish", null));
        String iuid = body.optString("iuid", "");
        String recordKey = recordKey(ish, iuid);
        JSONObject data = new JSONObject();
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!REQUEST_KEYS.contains(key)) {
                data.put(key, body.get(key));
            }
        }
        data.put("postDatetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        data.put("userCookieId", body.optString("uuid", iuid));
        JSONObject request = new JSONObject().put("ish", ish).put("siteUrl", body.opt("siteUrl"))
                .put("iuid", iuid).put("partnerCookieId", body.opt("partnerCookieId"))
                .put("requestType", body.optInt("requestType", 2))
                .put("dmgrCheckSum", checkSum(recordKey + "\n" + data));
        JSONObject record = new JSONObject().put("data", data).put("request", request);
        records.put(recordKey, record);
        return record;
    }

    /** requestType 6 answers the checksum of the user's record, 5 the record of a checksum. */
    private JSONObject fetch(Map<String, String> params) throws Exception {
        String ish = required(params.get("ish"));
        String requestType = params.get("requestType");
        if ("6".equals(requestType)) {
            JSONObject data = new JSONObject();
            JSONObject record = records.get(recordKey(ish, params.get("iuid")));
            if (record != null) {
                data.put("dmgrCheckSum", record.getJSONObject("request").getString("dmgrCheckSum"));
            }
            return new JSONObject().put("data", data);
        }
        if ("5".equals(requestType)) {
            String dmgrCheckSum = params.get("dmgrCheckSum");
            for (JSONObject record : records.values()) {
                JSONObject request = record.getJSONObject("request");
                if (request.getString("ish").equals(ish) && request.getString("dmgrCheckSum").equals(dmgrCheckSum)) {
                    return new JSONObject().put("data", record.getJSONObject("data"))
                            .put("request", new JSONObject(request.toString()).put("requestType", 5));
                }
            }
            throw new ApiError(404, "notFound", "No data for dmgrCheckSum " + dmgrCheckSum);
        }
        throw new ApiError(400, "badRequest", "Unknown requestType " + requestType);
    }

    /** A record is kept per site (ish) and user (iuid). */
    private static String recordKey(String ish, String iuid) {
        return ish + "\n" + (iuid == null ? "" : iuid);
    }

    private static String required(String ish) throws ApiError {
        if (ish == null || ish.isEmpty()) {
            throw new ApiError(400, "badRequest", "ish is required");
        }
        return ish;
    }

    private static String checkSum(String text) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (Exception e) {
                // A value that was sent without encoding is kept as it came.
            }
            params.put(eq < 0 ? pair : pair.substring(0, eq), value);
        }
        return params;
    }

    private static class ApiError extends Exception {
        final int status;
        final String errorType;

        ApiError(int status, String errorType, String message) {
            super(message);
            this.status = status;
            this.errorType = errorType;
        }

        JSONObject answer() {
            try {
                JSONObject error = new JSONObject().put("errorType", errorType).put("message", getMessage());
                return new JSONObject().put("errors", new JSONArray().put(error));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
