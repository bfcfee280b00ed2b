/*
 * Base of the card tasks. A subclass passes its path and name/value pairs to the constructor, the
 * caller hands execute an Executor, and run performs the POST on that thread. run then releases
 * the SDK lock and calls exactly one of onAnswer or onError. Every failure ends in onError:
 * network errors, a non-200 status, unreadable JSON, a result other than OK, or a JSONException
 * inside onAnswer. The static post is also called directly, for example by CardArtLoader, as a
 * blocking request without a callback.
 */
package com.dorvero.trsdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.Executor;

import lock.LockHolder;

/**
 * What every task of CardManager does: it builds its request from its constructor values, sends it
 * to the card backend on the executor it is given, gives the SDK's lock back, and then answers its
 * callback with the backend's answer or an ErrorData.
 *
 * <p>The backend's address is the setting backend.url of trsdk.properties, or the system property
 * trsdk.backend.url when that is set. Each request is a JSON object POSTed to the address plus the
 * task's path; the backend answers a JSON object whose "result" is "OK", or "NG" with
 * "errorCode" and "errorMessage".
 */
public abstract class CardBackendTask implements Runnable {

    /**
     * Each timeout bounds one wait: a stalled connect fails after 15 s and a stalled read after 30
     * s, each as an IOException.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private final String path;

    /** The request's members as name, value, name, value, ... */
    private final Object[] request;

    /**
     * request must alternate a String name with its value. buildRequest casts each even index to
     * String and reads the element after it.
     */
    protected CardBackendTask(String path, Object... request) {
        this.path = path;
        this.request = request;
    }

    /** The request's JSON object. */
    private JSONObject buildRequest() throws JSONException {
        JSONObject json = new JSONObject();
        for (int i = 0; i < request.length; i += 2) {
            // Pairs are taken two at a time: for ("cid", "x"), i is 0, so the name is request[0]
            // and the value is request[1]. A null value leaves the name out.
            json.put((String) request[i], request[i + 1]);
        }
        return json;
    }

    /** Answers the callback with a successful answer of the backend. */
    protected abstract void onAnswer(JSONObject answer) throws JSONException;

    /** Answers the callback with an error. */
    protected abstract void onError(ErrorData errorData);

    public void execute(Executor executor) {
        executor.execute(this);
    }

    @Override
    public void run() {
        JSONObject answer = null;
        ErrorData error = null;
        try {
            answer = post(path, buildRequest());
            // The backend's verdict picks the outcome, so an answer with no result member counts
            // as a failure.
            if (!"OK".equals(answer.optString("result"))) {
                // With no errorCode the fallback is COMMUNICATION_ERROR, and a missing
                // errorMessage becomes an empty string.
                error = new ErrorData(answer.optString("errorCode", ErrorData.COMMUNICATION_ERROR),
                        answer.optString("errorMessage"));
            }
        } catch (IOException | JSONException e) {
            error = new ErrorData(ErrorData.COMMUNICATION_ERROR, String.valueOf(e));
        } finally {
            // The lock is free again before the caller hears the outcome, so its callback may
            // start the next operation.
            LockHolder.release();
        }
        // onAnswer runs only when no error was recorded. A JSONException it throws, such as a
        // missing field, becomes COMMUNICATION_ERROR, so the caller still hears back exactly once.
        if (error == null) {
            try {
                onAnswer(answer);
                return;
            } catch (JSONException e) {
                error = new ErrorData(ErrorData.COMMUNICATION_ERROR, String.valueOf(e));
            }
        }
        onError(error);
    }

    /** Sends one request to the card backend and returns its JSON answer. */
    public static JSONObject post(String path, JSONObject request)
            throws IOException, JSONException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(backendUrl() + path).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Asking for the status after the body is written sends the request. Any status but
            // 200 becomes an IOException, so error bodies are never parsed.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                // The body is decoded as UTF-8 whatever the response headers say. Text that is not
                // a JSON object throws JSONException, which run reports as COMMUNICATION_ERROR.
                return new JSONObject(body.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String backendUrl() throws IOException {
        // The system property is checked on every call and wins. trsdk.properties is read only
        // when the property is unset, and is loaded again each time.
        String url = System.getProperty("trsdk.backend.url");
        if (url == null) {
            Properties properties = new Properties();
            try (InputStream in = CardBackendTask.class.getClassLoader()
                    .getResourceAsStream("trsdk.properties")) {
                if (in == null) {
                    throw new IOException("trsdk.properties is missing");
                }
                properties.load(in);
            }
            url = properties.getProperty("backend.url");
        }
        return url.endsWith("/") ? url : url + "/";
    }
}
