/*
 * Checks the licence rules of Authenticator and SDKManager, and how ConvertDispatcher picks links,
 * against a local LightIdServer. Before each test the server starts and the two server URL
 * properties are set; stopServer clears them and closes it. storeActivation writes a stored
 * licence and an activation date straight into the SDK database, so each licence case starts from
 * a known record. convert saves the language and convert filters, builds a new dispatcher and
 * turns ID 77 into its list of redirect URIs.
 */
package com.zennolor.lightid.sdk.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zennolor.lightid.sdk.embedded.constant.DecodeType;
import com.zennolor.lightid.sdk.embedded.constant.SDKMode;
import com.zennolor.lightid.sdk.embedded.constant.ScanMode;
import com.zennolor.lightid.sdk.embedded.internal.controller.ConvertDispatcher;
import com.zennolor.lightid.sdk.embedded.internal.controller.converter.ConvertResult;
import com.zennolor.lightid.sdk.embedded.listener.SDKEventListener;
import com.zennolor.lightid.server.LightIdServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import database.SdkDatabaseHelper;
import db.ConfigRepository;
import repository.ActivationRepository;
import repository.LicenseRepository;

/** The rules the licence check and the link conversion rest on. */
@RunWith(RobolectricTestRunner.class)
public class LightIdRulesTest {
    /** A well-formed licence of no real service: the activation server refuses it. */
    private static final String LICENSE = "{\"osType\":1,\"coreServiceID\":\"svc-A\",\"licenseKey\":\"lk\"}";
    /**
     * 86,400,000 ms, used to date activations two days back or one day ahead.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The SDK's singleton database helper, so rows written here are the ones the SDK classes read.
     */
    private SdkDatabaseHelper helper;
    private LightIdServer server;

    @Before
    public void startServer() throws Exception {
        helper = SdkDatabaseHelper.getInstance(app);
        server = new LightIdServer();
        System.setProperty("lightid.server.url", server.url());
        System.setProperty("lightid.update.info.url", server.updateInfoUrl());
    }

    @After
    public void stopServer() {
        System.clearProperty("lightid.server.url");
        System.clearProperty("lightid.update.info.url");
        server.close();
    }

    /**
     * Every authenticator here uses the same licence for svc-A; only the stored data around it
     * changes.
     */
    private Authenticator authenticator() {
        return Authenticator.create(new ControllerConfig(app, "app", LICENSE), SDKMode.Online);
    }

    /** A licence this device activated earlier, and when. */
    private void storeActivation(Authenticator authenticator, String serviceId, String agreementVersion, Date activated)
            throws Exception {
        // The licence and the activation date go in one transaction, and endTransaction in finally
        // closes it even if a save throws.
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            new LicenseRepository(db, null).saveLicense(serviceId, new JSONObject().put("accessKey", "ak")
                    .put("allowedDecodeType", new JSONArray().put(1)), agreementVersion, 0);
            // The activation date is keyed by this authenticator's device ID.
            new ActivationRepository(db, null).saveActivationDate(authenticator.getDeviceId(), activated);
            helper.commitTransaction(db);
        } finally {
            helper.endTransaction(db);
        }
    }

    @Test
    public void licenceCheckRefusesEveryWayIntoActive() throws Exception {
        Authenticator.AuthResult result;

        // Bad licence: not JSON, or not for Android.
        Authenticator bad = authenticator();
        // An empty string is not JSON, and osType 2 differs from LICENSE's 1. Both stop at
        // InvalidSDKLicense, and the state stays None.
        assertEquals(Authenticator.AuthResult.InvalidSDKLicense, bad.processIntent(app, "", null));
        assertEquals(Authenticator.AuthResult.InvalidSDKLicense, bad.processIntent(app, "{\"osType\":2}", null));
        assertEquals(Authenticator.State.None, bad.getState());

        // First start: the activation server refuses the licence.
        Authenticator first = authenticator();
        // With no stored activation the SDK calls the activate endpoint, and the server's refusal
        // leaves the state Inactive.
        assertEquals(Authenticator.AuthResult.ActivateError, first.processIntent(app, LICENSE, null));
        assertEquals(Authenticator.State.Inactive, first.getState());
        assertTrue(server.requests().contains("/api/v1/sdk/activate"));

        // A licence stored for another service.
        Authenticator other = authenticator();
        // The stored record is for svc-B while LICENSE names svc-A, so the licence is refused as
        // invalid.
        storeActivation(other, "svc-B", "1", new Date());
        assertEquals(Authenticator.AuthResult.InvalidSDKLicense, other.processIntent(app, LICENSE, null));

        // An activation older than a day, or dated in the future, must be renewed: refused again.
        Authenticator expired = authenticator();
        // A date two days old and a date one day ahead are both outside the accepted window, so
        // each attempt goes back to activation and fails.
        storeActivation(expired, "svc-A", "1", new Date(System.currentTimeMillis() - 2 * DAY));
        assertEquals(Authenticator.AuthResult.ActivateError, expired.processIntent(app, LICENSE, null));
        storeActivation(expired, "svc-A", "1", new Date(System.currentTimeMillis() + DAY));
        assertEquals(Authenticator.AuthResult.ActivateError, expired.processIntent(app, LICENSE, null));
        assertEquals(Authenticator.State.Inactive, expired.getState());

        // Terms never agreed to: the terms page opens, the result is NoAgreement, the state not Active.
        Authenticator agreement = authenticator();
        // Stored agreement version 0 against server version 2.
        storeActivation(agreement, "svc-A", "0", new Date());
        server.setAgreementVersion("2");
        // An activity rather than the application is passed, so the terms page can be started from
        // it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        result = agreement.processIntent(activity, LICENSE, null);
        assertEquals(Authenticator.AuthResult.NoAgreement, result);
        assertNotEquals(Authenticator.State.Active, agreement.getState());
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        Uri page = terms.getData();
        // The page is the server's agreement path, and its query carries the service ID and the
        // random code the SDK stored with the licence.
        assertEquals(server.url() + "agreement", page.toString().substring(0, page.toString().indexOf('?')));
        assertEquals("svc-A", page.getQueryParameter("serviceID"));
        assertEquals(String.valueOf(new LicenseRepository(helper.getReadableDatabase(), null).getLicense()
                .getInt("agreement_random_code")), page.getQueryParameter("randomCode"));

        // The SDK reports the refusal as its error code and refuses preview and decoding.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            // The stored licence is deleted, so the SDK's resume starts with none.
            db.delete("license", null, null);
            helper.commitTransaction(db);
        } finally {
            helper.endTransaction(db);
        }
        BlockingQueue<String> codes = new LinkedBlockingQueue<>();
        SDKManager sdk = new SDKManager(activity, "app", LICENSE);
        // The listener queues the error code because resume answers asynchronously.
        sdk.resumeSDKAsync(new ErrorInfo(), activity, activity.getIntent(), new SDKEventListener() {
            @Override
            public void onResumeSDKFinished(ErrorInfo errorInfo, SDKInfo sdkInfo) {
                codes.add(errorInfo.getErrorCode());
            }

            @Override
            public void onResponseFromID(ErrorInfo errorInfo, JSONArray jsonArray) {
            }
        });
        // Waits up to ten seconds for the resume to finish.
        assertEquals(SDKCore.ACTIVATE_ERROR, codes.poll(10, TimeUnit.SECONDS));
        ErrorInfo preview = new ErrorInfo();
        // With the licence refused, preview and decode requests both fail at once, and
        // NOT_AUTHENTICATED is set in the ErrorInfo passed in.
        sdk.startPreviewAsync(preview, null, null);
        assertEquals(SDKCore.NOT_AUTHENTICATED, preview.getErrorCode());
        ErrorInfo decode = new ErrorInfo();
        sdk.startDecodeAsync(decode, ScanMode.LinkConvert, null, null);
        assertEquals(SDKCore.NOT_AUTHENTICATED, decode.getErrorCode());
        sdk.destroySDK(new ErrorInfo());
    }

    /**
     * The links differ only by language, convert attribute, URI and timestamp.
     */
    private static JSONObject link(String language, String convert, String uri, String timestamp) throws Exception {
        return new JSONObject().put("languageAttribute", language).put("convertAttribute", convert)
                .put("redirectURI", uri).put("timestamp", timestamp);
    }

    /**
     * Returns the URIs in the dispatcher's order, or an empty list when the dispatcher gives no
     * result.
     */
    private List<String> convert(String language, String convert) throws Exception {
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            new ConfigRepository(db).saveLanguageAttribute(language);
            new ConfigRepository(db).saveConvertAttribute(convert);
            helper.commitTransaction(db);
        } finally {
            helper.endTransaction(db);
        }
        Authenticator authenticator = authenticator();
        ConvertDispatcher converter = ConvertDispatcher.create(authenticator, helper,
                BaseWebService.getInstance(app, authenticator, helper), ScanMode.LinkConvert);
        Map<String, Object> data = new HashMap<>();
        data.put("ID", "77");
        data.put("decodeType", DecodeType.LightID);
        List<String> uris = new ArrayList<>();
        // 16 body bits, an 8-bit data field per packet and 2 packets: 8 times 2 is 16, matching
        // the key 16-77 the links are stored under.
        List<ConvertResult> results = converter.decodeResults(16, 8, 2, data);
        if (results.isEmpty()) {
            return uris;
        }
        JSONArray links = results.get(0).getLinks();
        for (int i = 0; i < links.length(); i++) {
            uris.add(links.getJSONObject(i).getString("redirectURI"));
        }
        return uris;
    }

    @Test
    public void linksFollowLanguageConvertAttributeAndLatestTimestamp() throws Exception {
        server.addService(new JSONObject().put("serviceID", "svc").put("targetType", 1)
                .put("updateDate", "2020-01-01T00:00:00Z"));
        // Two ja app.top links that differ only in timestamp; only the later one should remain.
        server.addLink("16-77", "svc", link("ja", "app.top", "ja-app-old", "2026-01-01T00:00:00Z"));
        server.addLink("16-77", "svc", link("ja", "app.top", "ja-app-new", "2026-02-01T00:00:00Z"));
        server.addLink("16-77", "svc", link("ja", "web", "ja-web", "2026-01-01T00:00:00Z"));
        // The default-language link, expected when the chosen language has no links.
        server.addLink("16-77", "svc", link("default", "app", "default-app", "2026-01-01T00:00:00Z"));

        // The language's links, the newest of each language and convert attribute.
        assertEquals(List.of("ja-app-new", "ja-web"), convert("ja", ""));
        // A convert attribute keeps the links whose attribute starts with it.
        assertEquals(List.of("ja-app-new"), convert("ja", "app"));
        // A language without links falls back to the default ones.
        assertEquals(List.of("default-app"), convert("en", ""));
        // No link left: no result at all.
        assertEquals(List.of(), convert("en", "web"));
    }
}
