/*
 * Holds what every ID-to-link converter shares and builds the one converter in use. create finds
 * the ID2LinkConverter class by name at run time through reflection. It constructs that class in
 * online SDK mode, with the authenticator's controller config and the given web service.
 * Subclasses turn raw decode data into ConvertResult lists through decodeResults and build one
 * result from a target and its link rows through buildResult. onRelease is how the owner hands the
 * converter's resources back.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller;

import com.zennolor.lightid.sdk.embedded.Authenticator;
import com.zennolor.lightid.sdk.embedded.BaseWebService;
import com.zennolor.lightid.sdk.embedded.ControllerConfig;
import com.zennolor.lightid.sdk.embedded.constant.SDKMode;
import com.zennolor.lightid.sdk.embedded.constant.ScanMode;
import com.zennolor.lightid.sdk.embedded.internal.controller.converter.ConvertResult;

import org.json.JSONArray;

import java.lang.reflect.Constructor;
import java.util.List;

import core.SdkBase;
import database.SdkDatabaseHelper;
import model.DecodeTarget;

/**
 * Converts a decoded ID to the links of the services it belongs to, from the link data the web
 * service holds or fetches (the content repository). {@link #create} builds the converter of a
 * scan mode by its class name.
 */
public abstract class ConvertDispatcher extends SdkBase {
    private static final String LINK_CONVERTER =
            "com.zennolor.lightid.sdk.embedded.internal.controller.converter.ID2LinkConverter";

    protected final Authenticator authenticator;
    protected final BaseWebService contentRepository;

    protected ConvertDispatcher(Authenticator authenticator, ControllerConfig controllerConfig, SDKMode sdkMode,
                                BaseWebService webService) {
        super(authenticator, controllerConfig, sdkMode);
        this.authenticator = authenticator;
        this.contentRepository = webService;
    }

    public static ConvertDispatcher create(Authenticator authenticator, SdkDatabaseHelper dbHelper,
                                           BaseWebService webService, ScanMode scanMode) {
        try {
            // asSubclass fails with ClassCastException for a class that does not extend
            // ConvertDispatcher, and getDeclaredConstructor finds only the exact four-argument
            // constructor; both failures end in the catch below.
            Constructor<? extends ConvertDispatcher> constructor = Class.forName(LINK_CONVERTER)
                    .asSubclass(ConvertDispatcher.class)
                    .getDeclaredConstructor(Authenticator.class, ControllerConfig.class, SDKMode.class,
                            BaseWebService.class);
            // The constructor may be protected or private in the subclass, so reflection has to be
            // allowed to call it from here.
            constructor.setAccessible(true);
            // The SDK mode passed is always SDKMode.Online, and the controller config always comes
            // from the authenticator.
            return constructor.newInstance(authenticator, authenticator.getControllerConfig(), SDKMode.Online,
                    webService);
        } catch (Exception e) {
            // Every reflection failure becomes one unchecked exception with the cause kept: a
            // missing class, no matching constructor, or the constructor throwing.
            throw new RuntimeException("Unsupported!!", e);
        }
    }

    /** The system id the link data knows a decoded ID by: its bit length and the ID. */
    protected String buildKey(int bitLength, String id) {
        // Example: bitLength 32 and id "1A2B" give "32-1A2B".
        return bitLength + "-" + id;
    }

    public abstract void onRelease();

    public abstract ConvertResult buildResult(DecodeTarget target, JSONArray dbContentArray);

    /**
     * The three lengths carry the same names as DecodeProgress's values, where the body bit length
     * is packetDivisionSize times packetDataBitLength; decodeData is untyped, so its shape is up
     * to the subclass.
     */
    public abstract List<ConvertResult> decodeResults(int bodyBitLength, int packetDataBitLength, int packetDivisionSize,
                                                      Object decodeData);
}
