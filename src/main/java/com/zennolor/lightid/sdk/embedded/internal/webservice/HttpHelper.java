/*
 * Sends GET requests and returns the body as a JSONObject. requestJson and requestJsonWithHeaders
 * join a relative Uri onto the server address and send the session key. requestJsonFromUrl takes a
 * complete address and sends no key. All three end in get, which maps each failure to a
 * ServiceException kind.
 */
package com.zennolor.lightid.sdk.embedded.internal.webservice;

import android.net.Uri;

import com.zennolor.lightid.sdk.embedded.Authenticator;
import com.zennolor.lightid.sdk.embedded.BaseWebService.ServiceException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * GET requests of the light-ID servers, answered in JSON. A request's path and query are taken
 * relative to the server's address; the session's access key goes along as a header. Failures
 * become ServiceExceptions: no connection, a broken transfer, or the HTTP status the server gave.
 */
final class HttpHelper {
    private static final int TIMEOUT_MILLIS = 15_000;

    private HttpHelper() {
    }

    static JSONObject requestJson(Uri uri, String serverUrl, Authenticator authenticator) {
        return requestJsonWithHeaders(uri, serverUrl, authenticator, Collections.<String, String>emptyMap());
    }

    static JSONObject requestJsonWithHeaders(Uri uri, String serverUrl, Authenticator authenticator,
                                             Map<String, String> headers) {
        // Joins base and path with exactly one slash: base "B" and Uri path "/api/x" give
        // "B/api/x". getEncodedQuery keeps the builder's percent-encoding, so query values are not
        // encoded twice.
        String base = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
        String path = uri.getPath() != null ? uri.getPath() : "";
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        String query = uri.getEncodedQuery();
        String url = base + path + (query != null ? "?" + query : "");
        // With no authenticator, or with an empty session key, get sends no access-key header.
        String accessKey = authenticator != null ? authenticator.getSessionKey() : null;
        return get(url, accessKey, headers);
    }

    static JSONObject requestJsonFromUrl(Uri uri, String url) throws ServiceException {
        String query = uri.getEncodedQuery();
        // Only the query of uri is used here; its path is ignored.
        return get(url + (query != null ? "?" + query : ""), null, Collections.<String, String>emptyMap());
    }

    private static JSONObject get(String url, String accessKey, Map<String, String> headers) {
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Accept", "application/json");
            if (accessKey != null && !accessKey.isEmpty()) {
                connection.setRequestProperty("X-LIDPF-AccessKey", accessKey);
            }
            // These are set after the access key, so an extra header with the same name replaces
            // it.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            connection.connect();
        } catch (ConnectException | UnknownHostException e) {
            throw new ServiceException(ServiceException.CONNECTION, 0, url, e);
        } catch (IOException e) {
            throw new ServiceException(ServiceException.NETWORK, 0, url, e);
        }
        try {
            int status = connection.getResponseCode();
            // Any status of 400 or above becomes an HTTP ServiceException carrying the code, and
            // the body is not read.
            if (status >= 400) {
                throw new ServiceException(ServiceException.HTTP, status, url + " -> " + status, null);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                // A body that is not a single JSON object fails here and is reported as NETWORK,
                // just like a broken transfer.
                return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        } catch (ConnectException e) {
            throw new ServiceException(ServiceException.CONNECTION, 0, url, e);
        } catch (IOException | JSONException e) {
            throw new ServiceException(ServiceException.NETWORK, 0, url, e);
        } finally {
            // Runs after success and after every failure alike.
            connection.disconnect();
        }
    }
}
