/*
 * Static helper that performs one blocking HTTP GET and returns the body as UTF-8 text, for the
 * loaders to call from their background threads. It joins baseUrl and the path, appends every map
 * entry as an encoded query parameter, and applies the resource timeout to both connecting and
 * reading. Any status other than 200 throws IOException before the body is read.
 */
package app.sync;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import jp.co.welsalor.tapps.R;

/**
 * The app's web API as the loaders call it: GET {base URL}/{path}?{params}, answer JSON text. The
 * base URL is the setting tapps.web_api_base_url (a system property) or else the string resource
 * web_api_base_url.
 */
public final class WebApi {

    static final String BASE_URL_SETTING = "tapps.web_api_base_url";

    private WebApi() {
    }

    /**
     * A system property set at runtime overrides the string resource. The resource is still read
     * on every call, because it is the default argument.
     */
    static String baseUrl(Context context) {
        return System.getProperty(BASE_URL_SETTING, context.getString(R.string.web_api_base_url));
    }

    public static String get(Context context, String path, Map<String, String> params) throws IOException {
        // Uri.Builder percent-encodes keys and values, so the path token_status with tlsc mapped
        // to "a b" becomes base/token_status?tlsc=a%20b.
        Uri.Builder builder = Uri.parse(baseUrl(context) + "/" + path).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(builder.build().toString()).openConnection();
        connection.setConnectTimeout(context.getResources().getInteger(R.integer.web_api_timeout_ms));
        connection.setReadTimeout(context.getResources().getInteger(R.integer.web_api_timeout_ms));
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
