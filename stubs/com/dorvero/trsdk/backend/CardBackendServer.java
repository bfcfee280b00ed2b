/*
 * Stand-in for the card backend that the card SDK (com.dorvero.trsdk) talks to: a payment-card
 * token service that cannot be had. A small HTTP server on 127.0.0.1 that keeps the cards and the
 * provisionings it is told about: register adds a card (or renews its FCM token), the card list
 * returns the cards, and a provisioning (requestcard / enrolltoken -> idvoptions -> chooseidv ->
 * verifyotp -> deploytoken) ends as a new card. Point the SDK at it with the system property
 * trsdk.backend.url = url().
 */
package com.dorvero.trsdk.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class CardBackendServer {

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private int serial;
    /** The cards, first the default one; each card: cid, idm, fcmToken, registerType. */
    private final List<Map<String, String>> cards = new ArrayList<>();
    /** The provisionings by id; each: token, phone, fcmToken, otp, verified. */
    private final Map<String, Map<String, String>> provisionings = new HashMap<>();

    private CardBackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/trsdk/", this::handle);
        server.start();
    }

    public static CardBackendServer start() throws IOException {
        return new CardBackendServer();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/trsdk/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The one-time password sent for a provisioning (what the member receives), or null. */
    public synchronized String sentOtp(String provisioningId) {
        Map<String, String> provisioning = provisionings.get(provisioningId);
        return provisioning == null ? null : provisioning.get("otp");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/trsdk/".length());
        JSONObject answer;
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            answer = answer(path, request);
        } catch (JSONException e) {
            answer = error("E0001", "bad request: " + e.getMessage());
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject answer(String path, JSONObject request) throws JSONException {
        switch (path) {
            case "cardlist":
                return cardList(request.optString("cid", null));
            case "register":
                return register(request.getString("idm"), request.optString("fcmToken"));
            case "changepriority": {
                Map<String, String> card = card(request.getString("cid"));
                if (card == null) {
                    return error("E0002", "no card " + request.getString("cid"));
                }
                cards.remove(card);
                cards.add(0, card);
                return ok("priority changed");
            }
            case "deletecard":
            case "issuerdelete": {
                Map<String, String> card = card(request.getString("cid"));
                if (card == null) {
                    return error("E0002", "no card " + request.getString("cid"));
                }
                cards.remove(card);
                return ok("deleted");
            }
            case "requestcard":
            case "enrolltoken":
                return provision(request);
            case "idvoptions":
            case "chooseidv":
            case "verifyotp":
            case "deploytoken":
                return verification(path, request);
            case "cardart":
                return cardArt(request.getString("tenantId"));
            default:
                return null;
        }
    }

    private JSONObject cardList(String cid) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map<String, String> card : cards) {
            list.put(new JSONObject().put("cid", card.get("cid")));
        }
        Map<String, String> asked = cid == null ? null : card(cid);
        String cardStatus = cards.isEmpty() ? "0" : (cid == null || asked != null) ? "1" : "2";
        Map<String, String> shown = asked != null ? asked : cards.isEmpty() ? null : cards.get(0);
        return ok("card list")
                .put("idm", shown == null ? "" : shown.get("idm"))
                .put("cardStatus", cardStatus)
                .put("registerType", shown == null ? "" : shown.get("registerType"))
                .put("cards", list);
    }

    private JSONObject register(String idm, String fcmToken) throws JSONException {
        for (Map<String, String> card : cards) {
            if (card.get("idm").equalsIgnoreCase(idm)) {
                card.put("fcmToken", fcmToken);
                return ok("updated").put("cid", card.get("cid"));
            }
        }
        Map<String, String> card = newCard(idm, fcmToken, "1");
        cards.add(card);
        return ok("registered").put("cid", card.get("cid"));
    }

    private JSONObject provision(JSONObject request) throws JSONException {
        Map<String, String> provisioning = new HashMap<>();
        provisioning.put("token", request.getString("provisioningToken"));
        provisioning.put("phone", request.optString("phoneNumberLast4digits", null));
        provisioning.put("fcmToken", request.optString("fcmToken"));
        String id = "P" + (++serial);
        provisionings.put(id, provisioning);
        return ok("provisioning started").put("provisioningId", id);
    }

    private JSONObject verification(String path, JSONObject request) throws JSONException {
        String id = request.getString("provisioningId");
        Map<String, String> provisioning = provisionings.get(id);
        if (provisioning == null) {
            return error("E0003", "no provisioning " + id);
        }
        // A member who gave a phone number is reached by SMS, any other by e-mail.
        String option = provisioning.get("phone") != null ? "SMS" : "EMAIL";
        switch (path) {
            case "idvoptions":
                return ok("options").put("options", new JSONArray().put(option));
            case "chooseidv":
                if (!option.equals(request.getString("optionId"))) {
                    return error("E0006", "no option " + request.getString("optionId"));
                }
                provisioning.put("otp", String.format(Locale.US, "%06d", random.nextInt(1000000)));
                return ok("sent by " + option);
            case "verifyotp":
                String otp = provisioning.get("otp");
                if (otp == null || !otp.equals(request.getString("otp"))) {
                    return error("E0004", "wrong one-time password");
                }
                provisioning.put("verified", "true");
                return ok("verified");
            default:
                if (provisioning.get("verified") == null) {
                    return error("E0005", "identity not verified");
                }
                provisionings.remove(id);
                byte[] idm = new byte[8];
                random.nextBytes(idm);
                StringBuilder hex = new StringBuilder();
                for (byte b : idm) {
                    hex.append(String.format("%02X", b));
                }
                Map<String, String> card = newCard(hex.toString(), provisioning.get("fcmToken"), "2");
                if ("true".equals(request.optString("setAsDefault"))) {
                    cards.add(0, card);
                } else {
                    cards.add(card);
                }
                return ok("deployed").put("cid", card.get("cid"));
        }
    }

    /** The tenant's card art: a card-shaped PNG in a colour of the tenant's own. */
    private JSONObject cardArt(String tenantId) throws JSONException {
        BufferedImage image = new BufferedImage(86, 54, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(tenantId.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, 86, 54);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            return error("E0007", String.valueOf(e));
        }
        return ok("card art").put("image", Base64.getEncoder().encodeToString(png.toByteArray()));
    }

    private Map<String, String> newCard(String idm, String fcmToken, String registerType) {
        Map<String, String> card = new HashMap<>();
        card.put("cid", String.format(Locale.US, "%016d", ++serial));
        card.put("idm", idm);
        card.put("fcmToken", fcmToken);
        card.put("registerType", registerType);
        return card;
    }

    private Map<String, String> card(String cid) {
        for (Map<String, String> card : cards) {
            if (card.get("cid").equals(cid)) {
                return card;
            }
        }
        return null;
    }

    private static JSONObject ok(String message) throws JSONException {
        return new JSONObject().put("result", "OK").put("message", message);
    }

    private static JSONObject error(String code, String message) {
        try {
            return new JSONObject().put("result", "NG").put("errorCode", code)
                    .put("errorMessage", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
