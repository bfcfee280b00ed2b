/*
 * Turns a decoded ID into the link entries stored for it, keeping only the entries that fit the
 * current settings. decodeResults looks up stored converters for a key built from the ID. It skips
 * targets that do not accept the decode type, then runs each target's link array through
 * applyConvertSettings. That method chains four filters in a fixed order: language with a default
 * fallback, convert-attribute prefix, frame ID branch, and finally one newest entry per language
 * and convert pair. buildResult applies the same chain to a given array using the stored
 * configuration.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller.converter;

import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.Keep;

import com.zennolor.lightid.sdk.embedded.Authenticator;
import com.zennolor.lightid.sdk.embedded.BaseWebService;
import com.zennolor.lightid.sdk.embedded.ControllerConfig;
import com.zennolor.lightid.sdk.embedded.constant.DecodeType;
import com.zennolor.lightid.sdk.embedded.constant.LanguageAttribute;
import com.zennolor.lightid.sdk.embedded.constant.SDKMode;
import com.zennolor.lightid.sdk.embedded.internal.controller.ConvertDispatcher;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

import collection.DualKeyMap;

import db.ConfigRepository;

import model.DecodeTarget;

import strings.StringUtils;

import util.DateUtils;

/**
 * Convert id data to links
 */
public class ID2LinkConverter extends ConvertDispatcher {
    /**
     * Keep stops code shrinking from removing this constructor; it only passes the collaborators
     * to ConvertDispatcher, whose authenticator, dbHelper and contentRepository the methods below
     * use.
     */
    @Keep
    protected ID2LinkConverter(Authenticator authenticator, ControllerConfig controllerConfig, SDKMode sdkMode, BaseWebService webService) {
        super(authenticator, controllerConfig, sdkMode, webService);

    }

    /**
     * The class declares no fields, so it has nothing of its own to free on release.
     */
    @Override
    public void onRelease() {

    }

    /**
     * Filters an already loaded content array with the language and convert attributes read from
     * the config table. Unlike decodeResults, it puts no FRAME_ID_BRANCH entry and adds no
     * decodeInfo to the entries.
     */
    @Override
    public ConvertResult buildResult(DecodeTarget target, JSONArray dbContentArray) {

        // DB Access
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ConfigRepository configRepository = new ConfigRepository(db);
        String languageAttribute = configRepository.getLanguageAttribute();
        String convertAttribute = configRepository.getConvertAttribute();
        Map<String, String> localConvertParams = new HashMap<>();
        localConvertParams.put("LANGUAGE_ATTRIBUTE", languageAttribute);
        localConvertParams.put("CONVERT_ATTRIBUTE", convertAttribute);
        // Both config values must be non-null, because applyConvertSettings calls toString on
        // them.
        dbContentArray = applyConvertSettings(dbContentArray, localConvertParams);
        return new ConvertResult(target, dbContentArray);
    }

    /**
     * Get compatible id info.
     *
     * @param decodeData           ID decoded data
     * @return Compatible ID information
     */
    @Override
    @SneakyThrows
    public List<ConvertResult> decodeResults(int bodyBitLength, int packetDataBitLength, int packetDivisionSize, Object decodeData) {

        // now is the reference time handed to fetchConverters together with the key.
        Date now = DateUtils.now();
        Map<String, Object> decodeDataMap = (Map<String, Object>) decodeData;
        DecodeType decodeType = (DecodeType) decodeDataMap.get("decodeType");
        String id = decodeDataMap.get("ID").toString();
        // The map must hold decodeType and ID, and SUB_ID is read only for FrameID. For every
        // other decode type subId stays the empty string and no idBranchNo is added to decodeInfo.
        String subId = "";
        if (DecodeType.FrameID.equals(decodeType)) {
            subId = decodeDataMap.get("SUB_ID").toString();
        }

        String key = buildKey(bodyBitLength, id);
        // For startup sequence values 11 and 21 no lookup is made: getResultInfo is called and the
        // method ends by throwing instead of returning a list.
        if (authenticator.getStartupSequence().getValue() == 11 || authenticator.getStartupSequence().getValue() == 21) {
            authenticator.getResultInfo();
            throw null;
        }
        // Each fetched converter carries a decode target and its stored link array; results keeps
        // a target only if its array is still non-empty after filtering.
        List<ConvertResult> convertResults = contentRepository.fetchConverters(key, now, "");
        List<ConvertResult> results = new ArrayList<>();
        for (ConvertResult convertResult : convertResults) {
            DecodeTarget target = convertResult.getDecodeTarget();
            int additionalTargetType = target.getTargetType();
            Set<Integer> valid = target.getSupportedDecodeTypes();
            // A null supported-type set means the target accepts every decode type; otherwise the
            // decode type's value must be in the set.
            if (valid != null && !valid.contains(decodeType.getValue())) {
                continue;
            }

            String localLanguageAttribute = "";
            String localConvertAttribute = "";

            // Only target type 1 applies the configured attributes. For other types both stay
            // empty, so the language filter keeps entries whose languageAttribute is missing or
            // empty (optString returns the empty string for a missing key), falling back to
            // DEFAULT entries.
            if (1 == additionalTargetType) {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                ConfigRepository configRepository = new ConfigRepository(db);
                localLanguageAttribute = configRepository.getLanguageAttribute();
                localConvertAttribute = configRepository.getConvertAttribute();

            } else if (4 == additionalTargetType && authenticator.getStartupSequence().getValue() == 21) {
                authenticator.getResultInfo();
                throw null;
            }

            Map<String, String> localConvertParams = new HashMap<>();
            localConvertParams.put("LANGUAGE_ATTRIBUTE", localLanguageAttribute);
            localConvertParams.put("CONVERT_ATTRIBUTE", localConvertAttribute);
            localConvertParams.put("FRAME_ID_BRANCH", subId);
            JSONArray dbContentArray = convertResult.getLinks();
            dbContentArray = applyConvertSettings(dbContentArray, localConvertParams);
            // Targets left with no entries after filtering are dropped from the results.
            if(dbContentArray.length() > 0) {
                // A single decodeInfo object is put into every entry of this target by reference,
                // so all of them share it.
                JSONObject decodeInfo = new JSONObject();
                decodeInfo.put("decodeType", decodeType.getValue());
                if (DecodeType.FrameID.equals(decodeType) && subId != null) {
                    decodeInfo.put("idBranchNo", subId);
                }
                for(int i = 0; i < dbContentArray.length(); ++i) {
                    JSONObject dbContent = dbContentArray.getJSONObject(i);
                    dbContent.put("decodeInfo", decodeInfo);
                }
                results.add(new ConvertResult(target, dbContentArray));
            }
        }
        return results;
    }

    /**
     * Chains the filters so that each one works on the previous one's output. The
     * LANGUAGE_ATTRIBUTE and CONVERT_ATTRIBUTE entries must be present and non-null, because
     * toString is called on them.
     */
    private JSONArray applyConvertSettings(JSONArray dbContentArray, Map<String, String> localConvertParams) {
        String languageAttribute = localConvertParams.get("LANGUAGE_ATTRIBUTE").toString();
        String convertAttribute = localConvertParams.get("CONVERT_ATTRIBUTE").toString();
        String frameIDBranch = localConvertParams.get("FRAME_ID_BRANCH");

        dbContentArray = filterByLanguageAttribute(dbContentArray, languageAttribute);
        if (!StringUtils.isEmpty(convertAttribute)) {
            dbContentArray = filterByConvertAttribute(dbContentArray, convertAttribute);
        }
        if (!StringUtils.isEmpty(frameIDBranch)) {
            dbContentArray = filterByFrameIdBranch(dbContentArray, frameIDBranch);
        }
        // Deduplication runs last, so it only compares entries that survived every filter.
        dbContentArray = keepLatestByTimestamp(dbContentArray);

        return dbContentArray;
    }

    /**
     * Keeps entries whose languageAttribute equals the requested one, and returns the
     * DEFAULT-language entries only if none match. Example: requesting en over entries en, DEFAULT
     * and fr gives [en]; requesting de gives [DEFAULT]; if neither exists the result is empty.
     */
    private JSONArray filterByLanguageAttribute(JSONArray dbContentArray, String languageAttribute) {
        JSONArray newDbContentArray = new JSONArray();
        JSONArray dbContentsDefault = new JSONArray();
        // execute convert.
        for (int index = 0; index < dbContentArray.length(); index++) {
            JSONObject jsonObject = dbContentArray.optJSONObject(index);
            String targetLanguageAttribute = jsonObject.optString("languageAttribute");

            if (languageAttribute.equals(targetLanguageAttribute)) {
                newDbContentArray.put(jsonObject);  // return only for the applicable language type
            }

            if (LanguageAttribute.DEFAULT.equals(targetLanguageAttribute)) {
                dbContentsDefault.put(jsonObject); // default language type is a fallback option
            }
        }
        if (newDbContentArray.length() < 1) {
            newDbContentArray = dbContentsDefault;
        }
        return newDbContentArray;
    }

    /**
     * Keeps entries whose convertAttribute starts with the given value. With ab, entries abc and
     * ab stay, while a and entries lacking the field (read as the empty string) are dropped.
     */
    private JSONArray filterByConvertAttribute(JSONArray dbContentArray, String convertAttribute) {
        JSONArray newDbContentArray = new JSONArray();
        for (int index = 0; index < dbContentArray.length(); index++) {
            JSONObject jsonObject = dbContentArray.optJSONObject(index);
            if (jsonObject.optString("convertAttribute").startsWith(convertAttribute)) {
                newDbContentArray.put(jsonObject);
            }
        }
        return newDbContentArray;
    }

    /**
     * Entries without a frameIDBranch field always pass. An entry with the field passes when it is
     * * or a comma list containing the branch after each item is trimmed, and fails when the field
     * is empty. Example: branch 3 passes "1, 3" and fails "1,2".
     */
    private JSONArray filterByFrameIdBranch(JSONArray dbContentArray, String frameIdBranch) {
        JSONArray newDbContentArray = new JSONArray();
        for (int index = 0; index < dbContentArray.length(); ++index) {
            JSONObject jsonObject = dbContentArray.optJSONObject(index);
            boolean isContained = true;
            if (jsonObject.has("frameIDBranch")) {
                String frameIdBranchOfJsonObject = jsonObject.optString("frameIDBranch");
                isContained = false;
                if (!StringUtils.isEmpty(frameIdBranchOfJsonObject)) {
                    if ("*".equals(frameIdBranchOfJsonObject)) {
                        isContained = true;
                    } else {
                        for(String frameIdBranchConverted: frameIdBranchOfJsonObject.split(",")) {
                            if (frameIdBranch.equals(frameIdBranchConverted.trim())) {
                                isContained = true;
                                break;
                            }
                        }
                    }
                }
            }
            if (isContained) {
                newDbContentArray.put(jsonObject);
            }
        }
        return newDbContentArray;
    }

    /**
     * Keeps one entry per languageAttribute and convertAttribute pair. A later entry replaces the
     * stored one unless the stored timestamp is strictly newer, so on equal timestamps the later
     * entry wins. Example: two en/ab entries stamped t2 then t1 with t1 < t2 leave the t2 entry.
     * Output order is whatever DualKeyMap.entrySet yields.
     */
    private JSONArray keepLatestByTimestamp(JSONArray dbContentArray) {
        DualKeyMap<String, String, JSONObject> mergedDbContentsMap = new DualKeyMap<>();
        for (int index = 0; index < dbContentArray.length(); index++) {
            JSONObject jsonObject = dbContentArray.optJSONObject(index);
            String languageAttribute = jsonObject.optString("languageAttribute");
            String convertAttribute = jsonObject.optString("convertAttribute");
            if (mergedDbContentsMap.containsKey(languageAttribute, convertAttribute)) {
                JSONObject jsonObjectRegisteredOnMap = mergedDbContentsMap.get(languageAttribute, convertAttribute);
                // if a newer timestamp has been merged
                Date date = DateUtils.parse(jsonObject.optString("timestamp"));
                Date dateRegisteredOnMap = DateUtils.parse(jsonObjectRegisteredOnMap.optString("timestamp"));
                if (dateRegisteredOnMap.getTime() > date.getTime())
                    continue;
            }
            mergedDbContentsMap.put(languageAttribute, convertAttribute, jsonObject);
        }
        JSONArray newDbContentArray = new JSONArray();
        for (Map.Entry<String, JSONObject> entry : mergedDbContentsMap.entrySet()) {
            newDbContentArray.put(entry.getValue());
        }
        return newDbContentArray;
    }
}
