/*
 * Holds per-decode-type option maps, keyed "frameID" and "lightID", that start from defaults
 * filled in by the no-argument constructor. setConfigurations merges caller values into those
 * existing maps, accepting only known keys whose value has the expected type. getConfigurations
 * hands out read-only views of them. The four public presets are built once, through private
 * factories that pass a single-type map to the constructor. equals compares the two objects one
 * decode type at a time, and hashCode uses the whole outer map.
 */
package com.zennolor.lightid.sdk.embedded;

import android.graphics.Bitmap;

import androidx.annotation.Keep;

import com.zennolor.lightid.sdk.embedded.constant.DecodeSequence;
import com.zennolor.lightid.sdk.embedded.constant.DecodeType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@Keep
public class DecodeConfiguration
{
    /**
     * Holds only the defaults: FrameID uses DecodeOnly, LightID does not show the decode image,
     * and there is no overlay.
     */
    @Keep
    public static final DecodeConfiguration DECODE_ONLY_CONFIGURATION = new DecodeConfiguration();

    @Keep
    public static final DecodeConfiguration FRAME_ID_DECODE_AFTER_AUTHENTICATIN_CONFIGURATION =
        getFrameIDDecodeDefaultConfiguration();

    @Keep
    public static final DecodeConfiguration SHOW_LIGHT_ID_NORMAL_PREVIEW_CONFIGURATION =
        getShowLightIdNormalPreviewConfiguration();

    @Keep
    public static final DecodeConfiguration SHOW_LIGHT_ID_DECODE_IMAGE_CONFIGURATION =
        getShowLightIdDecodeImageConfiguration();

    private static final String TAG = DecodeConfiguration.class.getSimpleName();

    /**
     * toString returns the inner-map key; for example, DECODE_SEQUENCE gives "decodeSequence".
     */
    @Keep
    public static enum Key {
        @Keep
        DECODE_SEQUENCE("decodeSequence"),

        @Keep
        SHOW_DECODE_IMAGE_AS_PREVIEW("showDecodeImageAsPreview"),

        @Keep
        OVERLAY_IMAGE("overlayImage");

        private final String mKeyString;

        private Key(String keyString) {
            this.mKeyString = keyString;
        }

        @Override
        @Keep
        public String toString() {
            return this.mKeyString;
        }
    }

    /**
     * Maps the string from getDecodeTypeString to a raw inner map that holds values of mixed
     * types.
     */
    private Map<String, Object> mConfigurations = new HashMap<String, Object>();

    @Keep
    public DecodeConfiguration() {
        Map defaultFrameIDConfigMap = new HashMap();
        defaultFrameIDConfigMap.put(Key.DECODE_SEQUENCE.toString(), DecodeSequence.DecodeOnly);
        mConfigurations.put(getDecodeTypeString(DecodeType.FrameID), defaultFrameIDConfigMap);

        Map defaultLightIDConfigMap = new HashMap();
        defaultLightIDConfigMap.put(Key.SHOW_DECODE_IMAGE_AS_PREVIEW.toString(), Boolean.FALSE);
        // The overlay key is present with a null value, which HashMap allows.
        defaultLightIDConfigMap.put(Key.OVERLAY_IMAGE.toString(), null);
        mConfigurations.put(getDecodeTypeString(DecodeType.LightID), defaultLightIDConfigMap);
    }

    @Keep
    public DecodeConfiguration(DecodeType decodeType, Map<String, Object> configurations) {
        // Calling this() first fills in the defaults, so setConfigurations always finds an inner
        // map to merge into; a null map leaves only the defaults.
        this();
        if (configurations != null)
            setConfigurations(decodeType, configurations);
    }

    @Keep
    public DecodeConfiguration(Map<DecodeType, Map<String, Object>> configurations) {
        this();
        if (configurations != null) {
            // Reads only the FrameID and LightID entries; null entries and any other key are
            // skipped.
            if (configurations.get(DecodeType.FrameID) != null) {
                setConfigurations(DecodeType.FrameID,
                    configurations.get(DecodeType.FrameID));
            }
            if (configurations.get(DecodeType.LightID) != null)
                setConfigurations(DecodeType.LightID,
                    configurations.get(DecodeType.LightID));
        }
    }

    /**
     * When both sides have no map for a decode type, they count as equal; types other than FrameID
     * and LightID resolve to "common", which is never stored, so they always compare equal.
     */
    private boolean equals(DecodeConfiguration otherConfiguration)
    {
        boolean result = true;
        for (DecodeType decodeType : DecodeType.values()) {
            Map<String, Object> thisConfiguration = getConfigurations(decodeType);
            Map<String, Object> otherConfig = otherConfiguration.getConfigurations(decodeType);
            if ((thisConfiguration != null) && (otherConfig != null)) {
                if (!thisConfiguration.equals(otherConfig))
                    result = false;
            }
            else if ((thisConfiguration != null) || (otherConfig != null)) {
                result = false;
            }
        }

        return result;
    }

    private String getDecodeTypeString(DecodeType decodeType)
    {
        // A null type and any type other than LightID or FrameID both resolve to "common".
        if (decodeType == null)
            return "common";
        if (decodeType == DecodeType.LightID)
            return "lightID";
        if (decodeType == DecodeType.FrameID)
            return "frameID";
        return "common";
    }

    private static DecodeConfiguration getFrameIDDecodeDefaultConfiguration()
    {
        Map configMap = new HashMap();
        configMap.put(Key.DECODE_SEQUENCE.toString(), DecodeSequence.DecodeAfterAuthentication);
        return new DecodeConfiguration(DecodeType.FrameID, configMap);
    }

    private static DecodeConfiguration getShowLightIdDecodeImageConfiguration() {
        Map configMap = new HashMap();
        configMap.put(Key.SHOW_DECODE_IMAGE_AS_PREVIEW.toString(), Boolean.TRUE);
        return new DecodeConfiguration(DecodeType.LightID, configMap);
    }

    private static DecodeConfiguration getShowLightIdNormalPreviewConfiguration() {
        Map configMap = new HashMap();
        configMap.put(Key.SHOW_DECODE_IMAGE_AS_PREVIEW.toString(), Boolean.FALSE);
        return new DecodeConfiguration(DecodeType.LightID, configMap);
    }

    @Override
    public boolean equals(Object other) {
        if ((other instanceof DecodeConfiguration)) {
            return equals((DecodeConfiguration)other);
        }
        // For anything that is not a DecodeConfiguration, falls back to Object.equals, which
        // compares references.
        return super.equals(other);
    }

    @Override
    public int hashCode() {
        return mConfigurations.hashCode();
    }

    @Keep
    public Map<String, Object> getConfigurations(DecodeType decodeType) {
        // The returned map is a view, so later setConfigurations calls show through it, and
        // modifying it throws UnsupportedOperationException.
        Map configurations = (Map)this.mConfigurations.get(getDecodeTypeString(decodeType));
        if (configurations == null) {
            return null;
        }
        return Collections.unmodifiableMap(configurations);
    }

    @Keep
    public void setConfigurations(DecodeType decodeType, Map<String, Object> configurations)
    {
        Map config;
        // Switching on a null decodeType throws NullPointerException, and a null configurations
        // map fails at its first get.
        switch (decodeType) {
        case FrameID:
            config = (Map)this.mConfigurations.get(getDecodeTypeString(decodeType));
            // Only a DecodeSequence value is copied; a String such as "DecodeOnly" is ignored, and
            // the current sequence stays.
            if ((configurations.get(Key.DECODE_SEQUENCE.toString()) != null) &&
                ((configurations.get(Key.DECODE_SEQUENCE.toString()) instanceof DecodeSequence))) {
                config.put(Key.DECODE_SEQUENCE.toString(), configurations.get(Key.DECODE_SEQUENCE.toString()));
            }
            // Puts back the same inner map object that was modified in place above.
            this.mConfigurations.put(getDecodeTypeString(decodeType), config);
            break;
        case LightID:
            config = (Map)this.mConfigurations.get(getDecodeTypeString(decodeType));
            if ((configurations.get(Key.SHOW_DECODE_IMAGE_AS_PREVIEW.toString()) != null) &&
                ((configurations.get(Key.SHOW_DECODE_IMAGE_AS_PREVIEW.toString()) instanceof Boolean))) {
                config.put(Key.SHOW_DECODE_IMAGE_AS_PREVIEW.toString(), configurations.get(Key.SHOW_DECODE_IMAGE_AS_PREVIEW.toString()));
            }
            // The overlay can only be replaced by a non-null Bitmap, so this method cannot clear
            // it back to null.
            if ((configurations.get(Key.OVERLAY_IMAGE.toString()) != null) &&
                ((configurations.get(Key.OVERLAY_IMAGE.toString()) instanceof Bitmap))) {
                config.put(Key.OVERLAY_IMAGE.toString(), configurations.get(Key.OVERLAY_IMAGE.toString()));
            }
            this.mConfigurations.put(getDecodeTypeString(decodeType), config);
            break;
        // Decode types other than FrameID and LightID leave the configuration unchanged.
        default:
            break;
        }
    }
}
