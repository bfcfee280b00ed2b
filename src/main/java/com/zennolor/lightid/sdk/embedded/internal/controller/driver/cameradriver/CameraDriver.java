/*
 * Read-only view of one camera's JSON settings. Each getter reads one key and falls back to a
 * fixed default when the key is missing or cannot be converted, so a sparse object still yields a
 * full set of values. create accepts a flat object without per-facing sections, while
 * fromCalibration requires the section for the facing.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller.driver.cameradriver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The camera parameters for light-ID decoding on this device (from the server's camera parameter
 * list or the device's calibration): capture size, frame rate, ISO and exposure for preview and
 * decode, capture method, and the decoder parameter data.
 */
public class CameraDriver {
    private final JSONObject parameters;
    private final int cameraFacing;

    private CameraDriver(JSONObject parameters, int cameraFacing) {
        this.parameters = parameters;
        this.cameraFacing = cameraFacing;
    }

    /** The parameters of one camera: the object itself, or its "BACK" (1) / "FRONT" (0) part. */
    public static CameraDriver create(JSONObject config, int cameraFacing) {
        // Facing 1 reads "BACK" and any other value reads "FRONT"; for example, {"BACK":{...}}
        // with facing 0 has no FRONT section, so the whole object is used.
        JSONObject camera = config.optJSONObject(cameraFacing == 1 ? "BACK" : "FRONT");
        return new CameraDriver(camera != null ? camera : config, cameraFacing);
    }

    public static CameraDriver fromCalibration(JSONObject calibration, int cameraFacing) throws JSONException {
        // Unlike create, this throws JSONException when the facing's section is missing or is not
        // an object.
        JSONObject camera = calibration.getJSONObject(cameraFacing == 1 ? "BACK" : "FRONT");
        return new CameraDriver(camera, cameraFacing);
    }

    public int getCameraFacing() {
        return cameraFacing;
    }

    /** The decoder parameter data (Base64), as the server gives it. */
    public String getParameters() {
        // Returns null when the key is absent, so callers receive null rather than empty data.
        return parameters.optString("DECODE_PARAMETER", null);
    }

    public boolean isCameraOptionEnabled() {
        return parameters.optBoolean("CAMERA_OPTION", false);
    }

    public String getCameraInfo() {
        return parameters.optString("CAMERA_INFO", "");
    }

    public int getWidth() {
        // Defaults apply per key: a config giving only WIDTH 1920 yields 1920x720 at 30 frames per
        // second.
        return parameters.optInt("WIDTH", 1280);
    }

    public int getHeight() {
        return parameters.optInt("HEIGHT", 720);
    }

    public int getFrameRate() {
        return parameters.optInt("FRAME_RATE", 30);
    }

    public int getPreviewIso() {
        return parameters.optInt("PREVIEW_ISO", 100);
    }

    public long getPreviewExposureRate() {
        // Both exposure rates default to 0, and both ISOs default to 100.
        return parameters.optLong("PREVIEW_EXPOSURE_RATE", 0L);
    }

    public int getDecodeIso() {
        return parameters.optInt("DECODE_ISO", 100);
    }

    public long getDecodeExposureRate() {
        return parameters.optLong("DECODE_EXPOSURE_RATE", 0L);
    }

    public int getDecodeCount() {
        return parameters.optInt("DECODE_COUNT", 1);
    }

    public int getPreviewCount() {
        return parameters.optInt("PREVIEW_COUNT", 1);
    }

    public String getCaptureMethod() {
        return parameters.optString("CAPTURE_METHOD", "REPEATING_BURST");
    }

    public long getSleepMillis() {
        return parameters.optLong("SLEEP_MILLIS", 0L);
    }

    public String getCameraIdOverride() {
        // Null unless CAMERA_ID is given.
        return parameters.optString("CAMERA_ID", null);
    }
}
