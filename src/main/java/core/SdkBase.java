/*
 * Holds what every SDK part shares: a ControllerConfig, an SDKMode and the database helper. A part
 * built with a parent and a null config inherits the parent's config. The helper is the single one
 * for that config's application, so parents and children write to the same database.
 */
package core;

import android.content.Context;
import android.provider.Settings;

import com.zennolor.lightid.sdk.embedded.ControllerConfig;
import com.zennolor.lightid.sdk.embedded.constant.SDKMode;

import database.SdkDatabaseHelper;

/**
 * The base of the SDK's working parts (authenticators, controllers, converters, tasks): their
 * configuration, mode and the SDK database. A part made with another part takes its settings
 * where it is given no configuration of its own.
 */
public abstract class SdkBase {
    protected final ControllerConfig controllerConfig;
    protected final SDKMode sdkMode;
    protected final SdkDatabaseHelper dbHelper;

    /**
     * The parent is read only when controllerConfig is null, and with both null the constructor
     * throws. sdkMode is never inherited from the parent.
     */
    protected SdkBase(SdkBase parent, ControllerConfig controllerConfig, SDKMode sdkMode) {
        this.controllerConfig = controllerConfig != null ? controllerConfig : parent.controllerConfig;
        this.sdkMode = sdkMode;
        this.dbHelper = SdkDatabaseHelper.getInstance(this.controllerConfig.getContext());
    }

    public ControllerConfig getControllerConfig() {
        return controllerConfig;
    }

    public void reset() {
    }

    /** The device this SDK runs on, as the link records name it: model and Android version. */
    public String getClientInfo() {
        return android.os.Build.MODEL + "/" + android.os.Build.VERSION.RELEASE;
    }

    public String getDeviceId() {
        Context context = controllerConfig.getContext();
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID becomes "", so callers never receive null.
        return id != null ? id : "";
    }
}
