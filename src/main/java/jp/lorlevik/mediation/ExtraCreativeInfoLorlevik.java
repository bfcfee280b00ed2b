/*
 * Collects the creative details of a VAST ad and writes them as JSON for a fullscreen video log
 * event. The details are the ad systems, the creative IDs, the URI of the chosen media file, an
 * optional OMSDK message and an optional VAST error. The public constructor accepts nullable VAST
 * objects and turns them into values the private constructor stores. toJsonObject always writes
 * the two arrays and adds the other keys only when they are present, with the nested classes
 * writing their own objects.
 */
package jp.lorlevik.mediation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;
import jp.lorlevik.fluctsdk.shared.vast.ErrorContainer;
import jp.lorlevik.fluctsdk.shared.vast.VastAd;
import jp.lorlevik.fluctsdk.shared.vast.models.VastMediaFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creative Information.
 */
public class ExtraCreativeInfoLorlevik extends FullscreenVideoLogEventBuilder.ExtraCreativeInfo {
    @NonNull
    public final List<String> adSystems;

    @NonNull
    public final List<String> creativeIds;

    @Nullable
    public final String selectedVastMediaFileUrl;

    @Nullable
    private final OmsdkInfo omsdkInfo;

    @Nullable
    private final VastErrorInfo vastErrorInfo;

    /**
     * A null vastAd gives two empty lists, so the JSON still holds "adSystems": [] and
     * "creativeIds": [] instead of missing keys. A null selectedVastMediaFile leaves the URL null.
     */
    public ExtraCreativeInfoLorlevik(@Nullable VastAd vastAd,
                            @Nullable VastMediaFile selectedVastMediaFile,
                            @Nullable OmsdkInfo omsdkInfo,
                            @Nullable VastErrorInfo vastErrorInfo
    ) {
        this(
                vastAd != null ? vastAd.getAdSystems() : new ArrayList<String>(),
                vastAd != null ? vastAd.getCreativeIds() : new ArrayList<String>(),
                selectedVastMediaFile != null ? selectedVastMediaFile.uri : null,
                omsdkInfo,
                vastErrorInfo
        );
    }

    private ExtraCreativeInfoLorlevik(
            @NonNull List<String> adSystems,
            @NonNull List<String> creativeIds,
            @Nullable String selectedVastMediaFileUrl,
            @Nullable OmsdkInfo omsdkInfo,
            @Nullable VastErrorInfo vastErrorInfo
    ) {
        this.adSystems = adSystems;
        this.creativeIds = creativeIds;
        this.selectedVastMediaFileUrl = selectedVastMediaFileUrl;

        this.omsdkInfo = omsdkInfo;
        this.vastErrorInfo = vastErrorInfo;
    }

    @Override
    @NonNull
    public JSONObject toJsonObject() {
        final JSONObject result = new JSONObject();
        // A JSONException is only printed, and the object is returned with whatever keys were put
        // before it.
        try {
            result.put("adSystems", new JSONArray(adSystems));
            result.put("creativeIds", new JSONArray(creativeIds));

            // A null URL is left out instead of written as JSON null, and the same holds for
            // omsdkInfo and vastErrorInfo below.
            if (selectedVastMediaFileUrl != null) {
                result.put("selectedVastMediaFileUrl", selectedVastMediaFileUrl);
            }

            if (omsdkInfo != null) {
                result.put("omsdkInfo", omsdkInfo.toJsonObject());
            }

            if (vastErrorInfo != null) {
                result.put("vastErrorInfo", vastErrorInfo.toJsonObject());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * OMSDK の情報.
     */
    public static class OmsdkInfo {
        @Nullable
        private final String msg;

        public OmsdkInfo(@Nullable String msg) {
            this.msg = msg;
        }
        public JSONObject toJsonObject() {
            final JSONObject result = new JSONObject();
            try {
                // With a null msg the object stays empty, because JSONObject.put with a null value
                // removes the key.
                result.put("msg", this.msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    /**
     * VAST のエラー情報.
     */
    public static class VastErrorInfo {
        @NonNull
        private final ErrorContainer error;

        public VastErrorInfo(@NonNull ErrorContainer error) {
            this.error = error;
        }
        @NonNull
        public JSONObject toJsonObject() {
            final JSONObject result = new JSONObject();
            try {
                // The code is written as a nested object built by the error code itself, while the
                // message is a plain value.
                result.put("code", this.error.errorCode.toJsonObject());
                result.put("message", this.error.message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }
    }
}
