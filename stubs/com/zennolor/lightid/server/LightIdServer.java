package com.zennolor.lightid.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the light-ID SDK's servers (licence/activation, link conversion, service and camera
 * parameters, SDK agreement info), on 127.0.0.1 at a free port. The
 * activation server always refuses (403): it activates no licence. The others answer from what
 * they hold: links per system id and service, services, camera parameters per model, and the
 * current agreement version.
 */
public final class LightIdServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, Map<String, JSONArray>> links = new LinkedHashMap<>();
    private final Map<String, JSONObject> services = new LinkedHashMap<>();
    private final Map<String, JSONObject> cameraParameters = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile String agreementVersion = "1";

    public LightIdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address the SDK's settings point at (lightid.server.url). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The agreement info's address (lightid.update.info.url). */
    public String updateInfoUrl() {
        return url() + "embedded_kit/update/v1/android/sdkUpdateInfo.json";
    }

    public synchronized void addLink(String systemID, String serviceID, JSONObject link) {
        links.computeIfAbsent(systemID, k -> new LinkedHashMap<>())
                .computeIfAbsent(serviceID, k -> new JSONArray()).put(link);
    }

    public synchronized void addService(JSONObject service) throws JSONException {
        services.put(service.getString("serviceID"), service);
    }

    public synchronized void addCameraParameters(String model, JSONObject parameters) {
        cameraParameters.put(model, parameters);
    }

    public void setAgreementVersion(String version) {
        agreementVersion = version;
    }

    /** The paths asked for, in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                query.put(key, value);
            }
        }
        return query;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        Map<String, String> query = query(exchange);
        try {
            synchronized (this) {
                switch (path) {
                    case "/api/v1/sdk/activate":
                        send(exchange, 403, new JSONObject().put("error", "license refused").toString(), "application/json");
                        return;
                    case "/api/v1/sdk/convertURI": {
                        JSONObject answer = new JSONObject();
                        Map<String, JSONArray> bySystem = links.getOrDefault(query.get("systemID"),
                                Collections.emptyMap());
                        String cooperation = query.get("cooperationServiceID");
                        for (Map.Entry<String, JSONArray> entry : bySystem.entrySet()) {
                            if (cooperation == null || cooperation.equals(entry.getKey())) {
                                answer.put(entry.getKey(), new JSONArray(entry.getValue().toString()));
                            }
                        }
                        send(exchange, 200, answer.toString(), "application/json");
                        return;
                    }
                    case "/api/v1/sdk/service": {
                        String serviceID = query.get("serviceID");
                        if (serviceID == null) {
                            send(exchange, 200, new JSONObject().put("services",
                                    new JSONArray(services.values())).toString(), "application/json");
                        } else if (services.containsKey(serviceID)) {
                            send(exchange, 200, services.get(serviceID).toString(), "application/json");
                        } else {
                            send(exchange, 404, "{}", "application/json");
                        }
                        return;
                    }
                    case "/api/v1/sdk/cameraparameter": {
                        JSONObject parameters = cameraParameters.get(query.get("model"));
                        send(exchange, parameters != null ? 200 : 404, parameters != null ? parameters.toString() : "{}",
                                "application/json");
                        return;
                    }
                    case "/embedded_kit/update/v1/android/sdkUpdateInfo.json":
                        send(exchange, 200, new JSONObject().put("sdkAgreement", new JSONObject()
                                .put("version", agreementVersion)
                                .put("url", url() + "agreement")).toString(), "application/json");
                        return;
                    default:
                        send(exchange, 404, "{}", "application/json");
                }
            }
        } catch (JSONException e) {
            send(exchange, 500, "{}", "application/json");
        }
    }

    private static void send(HttpExchange exchange, int status, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
