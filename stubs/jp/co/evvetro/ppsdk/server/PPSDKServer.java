package jp.co.evvetro.ppsdk.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the push SDK's servers (jp.co.evvetro.ppsdk.core), which can't be had: the resource bucket
 * and its test host, the app auth API, the user info API and the log endpoint, as one HTTP server on
 * 127.0.0.1 serving a data folder:
 * <ul>
 * <li>GET /resources/... and /resources-test/...: the file at that path below the data folder; a path
 * ending in .gz is served gzipped from the file of that name or, without it, from the file without ".gz".</li>
 * <li>POST /api/app/auth and /api/user/info: checks the request's PPAUTH signature against the key in
 * app.json ({"app", "app_auth_key"}) and answers auth.json or userinfo.json; 401 for a bad signature.</li>
 * <li>POST /api/log: checks PPAUTH over "PP3API-LOG1.0.0_android_app_timestamp_uuid" (from the body) and
 * keeps the body; 401 for a bad signature.</li>
 * </ul>
 * While set unavailable it answers 503 to everything. It records each request's method and path.
 */
public class PPSDKServer {
    private final File dataDir;
    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<JSONObject> receivedLogs = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> receivedLogHeaders = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean available = true;

    public PPSDKServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The server's origin, e.g. http://127.0.0.1:40123. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    /** "METHOD path" of each request so far, queries left out. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The log bodies accepted. */
    public List<JSONObject> getReceivedLogs() {
        synchronized (receivedLogs) {
            return new ArrayList<>(receivedLogs);
        }
    }

    /** The headers of the log uploads accepted, by lower-case name. */
    public List<Map<String, String>> getReceivedLogHeaders() {
        synchronized (receivedLogHeaders) {
            return new ArrayList<>(receivedLogHeaders);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + path);
        try {
            if (!available) {
                respond(exchange, 503, "unavailable".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/resources/") || path.startsWith("/resources-test/")) {
                serveFile(exchange, path);
            } else if (path.equals("/api/app/auth")) {
                serveSigned(exchange, "AUTH", "auth.json");
            } else if (path.equals("/api/user/info")) {
                serveSigned(exchange, "USER", "userinfo.json");
            } else if (path.equals("/api/log")) {
                receiveLog(exchange);
            } else {
                respond(exchange, 404, new byte[0]);
            }
        } catch (Exception e) {
            respond(exchange, 500, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        File file = new File(dataDir, path.substring(1));
        boolean gzip = false;
        if (!file.isFile() && path.endsWith(".gz")) {
            file = new File(dataDir, path.substring(1, path.length() - 3));
            gzip = true;
        }
        if (!file.getCanonicalPath().startsWith(dataDir.getCanonicalPath()) || !file.isFile()) {
            respond(exchange, 404, new byte[0]);
            return;
        }
        byte[] content = Files.readAllBytes(file.toPath());
        if (gzip) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
                zip.write(content);
            }
            content = out.toByteArray();
        }
        respond(exchange, 200, content);
    }

    private void serveSigned(HttpExchange exchange, String api, String answerFile) throws Exception {
        JSONObject body = new JSONObject(readBody(exchange));
        String data = "PP3API-" + api + "1.0.0_android_" + body.getString("app") + "_" + body.get("timestamp")
                + "_" + body.getString("uuid");
        if (!signatureValid(exchange, body.getString("app"), data)) {
            respond(exchange, 401, new byte[0]);
            return;
        }
        File answer = new File(dataDir, answerFile);
        if (!answer.isFile()) {
            respond(exchange, 404, new byte[0]);
            return;
        }
        respond(exchange, 200, Files.readAllBytes(answer.toPath()));
    }

    private void receiveLog(HttpExchange exchange) throws Exception {
        JSONObject body = new JSONObject(readBody(exchange));
        String data = "PP3API-LOG1.0.0_android_" + body.getString("app") + "_" + body.get("timestamp") + "_"
                + body.getString("uuid");
        if (!signatureValid(exchange, body.getString("app"), data)) {
            respond(exchange, 401, new byte[0]);
            return;
        }
        Map<String, String> headers = new HashMap<>();
        for (String name : exchange.getRequestHeaders().keySet()) {
            headers.put(name.toLowerCase(java.util.Locale.ROOT), exchange.getRequestHeaders().getFirst(name));
        }
        receivedLogHeaders.add(headers);
        receivedLogs.add(body);
        respond(exchange, 200, "{\"status_code\":2000}".getBytes(StandardCharsets.UTF_8));
    }

    private boolean signatureValid(HttpExchange exchange, String app, String data) throws Exception {
        JSONObject appSetting = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "app.json").toPath()),
                StandardCharsets.UTF_8));
        if (!appSetting.getString("app").equals(app)
                || !app.equals(exchange.getRequestHeaders().getFirst("App-Name"))) {
            return false;
        }
        String signature = exchange.getRequestHeaders().getFirst("PPAUTH");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(appSetting.getString("app_auth_key").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        return expected.equals(signature);
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return out.toString("UTF-8");
    }

    private static void respond(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
