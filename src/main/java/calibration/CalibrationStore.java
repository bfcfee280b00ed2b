/*
 * Reads the bundled JSON asset in full on every load call and picks a calibration object by device
 * model, then by OS version. Nothing is cached between calls.
 */
package calibration;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Camera calibrations shipped with the app (asset lightid/calibration.json: model, then Android
 * version, then the calibration), for devices the server has none for.
 */
public class CalibrationStore {
    private static final String ASSET = "lightid/calibration.json";
    private final Context context;

    public CalibrationStore(Context context) {
        this.context = context;
    }

    public JSONObject load(String model, String osVersion) {
        try (InputStream in = context.getAssets().open(ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            JSONObject models = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            JSONObject versions = models.optJSONObject(model);
            // An unknown model or version, or an entry that is not an object, gives null.
            return versions != null ? versions.optJSONObject(osVersion) : null;
        } catch (IOException | JSONException e) {
            // An unreadable asset or malformed JSON also gives null, so callers handle one absent
            // case.
            return null;
        }
    }
}
