/*
 * Drives one Lorlevik ad view for an AppLovin MAX ad view request. loadAdView checks for a
 * leftover view, a privacy error and the placement ID. It then builds the view through the
 * factory, sized from the MAX format, and starts loading it. The view reports back through
 * listener, which goes through the static handle methods to the notify methods and
 * reportLoadFailure, and these turn each event into MAX listener calls. adView and adShown are
 * shared between these steps: destroyAdView clears adView so a later load can start, and adShown
 * decides whether unloading is reported as hidden.
 */
package jp.lorlevik.mediation.applovin.obfuscated;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapters.FluctMediationAdapter;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.Locale;

import jp.lorlevik.fluctsdk.LorlevikAdView;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;

/**
 * Maps LorlevikAdView callbacks onto the MAX ad view listener. It holds at most one adView at a time.
 */
public class AdViewAdapter {
    /**
     * Lets callers supply how the view is built. The default passes null for the two extra
     * constructor arguments.
     */
    public interface AdViewFactory {
        @NonNull
        LorlevikAdView create(
                @NonNull Activity activity,
                @NonNull String lorlevikGroupId,
                @NonNull String lorlevikUnitId,
                int width,
                int height,
                @NonNull LorlevikAdView.Listener lorlevikAdListener
        );
    }

    /**
     * The static handlers only forward. Leaving the application is reported to MAX as a click, and
     * unloading as hidden.
     */
    public static void handleLoaded(AdViewAdapter adViewAdapter) {
        adViewAdapter.notifyLoaded();
    }

    public static void handleFailedToLoad(AdViewAdapter adViewAdapter, LorlevikErrorCode lorlevikErrorCode) {
        adViewAdapter.reportLoadFailure(lorlevikErrorCode);
    }

    public static void handleLeftApplication(AdViewAdapter adViewAdapter) {
        adViewAdapter.notifyClicked();
    }

    public static void handleUnloaded(AdViewAdapter adViewAdapter) {
        adViewAdapter.notifyHidden();
    }

    /**
     * Built before the constructor body runs and handed to the factory in loadAdView, so every
     * event from the view comes back to this instance.
     */
    public final LorlevikAdView.Listener listener = new LorlevikAdView.Listener() {
        @Override
        public void onLoaded() {
            AdViewAdapter.handleLoaded(AdViewAdapter.this);
        }

        @Override
        public void onFailedToLoad(@NonNull LorlevikErrorCode errorCode) {
            AdViewAdapter.handleFailedToLoad(AdViewAdapter.this, errorCode);
        }

        @Override
        public void onLeftApplication() {
            AdViewAdapter.handleLeftApplication(AdViewAdapter.this);
        }

        @Override
        public void onUnloaded() {
            AdViewAdapter.handleUnloaded(AdViewAdapter.this);
        }
    };

    @NonNull
    public final FluctMediationAdapter.ParentBridge bridge;

    @Nullable
    public LorlevikAdView adView = null;

    /**
     * Null before any load, false while a load is in progress, and true once MAX has been told the
     * ad was displayed.
     */
    @Nullable
    public Boolean adShown = null;

    public final MaxAdapterResponseParameters parameters;

    public final MaxAdFormat format;

    public final Activity activity;

    public final MaxAdViewAdapterListener adListener;

    @NonNull
    public final AdViewFactory adViewFactory;

    public AdViewAdapter(@NonNull FluctMediationAdapter.ParentBridge bridge,
                         MaxAdapterResponseParameters parameters,
                         MaxAdFormat format,
                         Activity activity,
                         MaxAdViewAdapterListener listener
    ) {
        this(bridge, parameters, format, activity, listener, new AdViewFactory() {
            @NonNull
            @Override
            public LorlevikAdView create(@NonNull Activity activity, @NonNull String lorlevikGroupId, @NonNull String lorlevikUnitId, int width, int height, @NonNull LorlevikAdView.Listener lorlevikAdListener) {
                return new LorlevikAdView(activity, lorlevikGroupId, lorlevikUnitId, width, height, null, null, lorlevikAdListener);
            }
        });
    }

    public AdViewAdapter(@NonNull FluctMediationAdapter.ParentBridge bridge,
                         MaxAdapterResponseParameters parameters,
                         MaxAdFormat format,
                         Activity activity,
                         MaxAdViewAdapterListener listener,
                         @NonNull AdViewFactory adViewFactory
    ) {
        this.bridge = bridge;
        this.parameters = parameters;
        this.format = format;
        this.activity = activity;
        this.adListener = listener;
        this.adViewFactory = adViewFactory;
    }

    @Nullable
    public final PlacementParser parsePlacement() throws PlacementParser.PlacementParseException {
        return PlacementParser.parse(parameters.getThirdPartyAdPlacementId());
    }

    public void loadAdView() {
        adShown = false;

        log("Start LorlevikMaxAdViewAdapter#loadAdViewAd");
        // A leftover view means an earlier load was never cleared. The load fails, and the view is
        // destroyed so the next call can start cleanly.
        if (adView != null) {
            log("Invalid initialization state detected");
            adListener.onAdViewAdLoadFailed(MaxAdapterError.INVALID_LOAD_STATE);
            destroyAdView();
            return;
        }

        // No destroyAdView is needed on this path, because the check above has already made sure
        // adView is null.
        final MaxAdapterError err = new ErrorChecker().check(bridge, parameters);
        if (err != null) {
            log("Privacy violation detected");
            adListener.onAdViewAdLoadFailed(err);
            return;
        }

        final PlacementParser placement;
        // A malformed ID throws, while a well-formed but unusable value returns null. Both cases
        // end in INVALID_CONFIGURATION.
        try {
            placement = parsePlacement();
        } catch (PlacementParser.PlacementParseException e) {
            log("Invalid placement id format detected");
            adListener.onAdViewAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION);
            destroyAdView();
            return;
        }

        if (placement == null) {
            log("Invalid placement id value detected");
            adListener.onAdViewAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION);
            destroyAdView();
            return;
        }

        // Width and height come from the MAX ad format, not from the placement.
        AppLovinSdkUtils.Size size = format.getSize();
        adView = adViewFactory.create(activity, placement.getGroupId(), placement.getUnitId(), size.getWidth(), size.getHeight(), listener);

        log("Start LorlevikAdView#loadAd");
        adView.loadAd();
    }

    /**
     * The Lorlevik code is mapped to a MAX error, and its numeric code and message are logged
     * before the view is destroyed.
     */
    public final void reportLoadFailure(@NonNull LorlevikErrorCode errorCode) {
        final MaxAdapterError adErr = ErrorMapper.map(errorCode);
        log(String.format(Locale.ROOT, "Failed to load: %d %s", adErr.getErrorCode(), adErr.getErrorMessage()));
        adListener.onAdViewAdLoadFailed(adErr);
        destroyAdView();
    }

    /**
     * unloadAd is skipped for a view that is already unloaded, but the reference is always
     * cleared, so a second call does nothing.
     */
    public void destroyAdView() {
        if (adView != null) {
            if (!adView.isUnloaded()) {
                adView.unloadAd();
            }
            adView = null;
        }
    }

    public final void log(@NonNull String msg) {
        bridge.log(msg);
    }

    public final void notifyClicked() {
        log("Left application");
        adListener.onAdViewAdClicked();
    }

    /**
     * A load callback after the view was destroyed counts as a state error. A normal load is
     * reported as loaded and then displayed right away, with adShown set to true in between.
     */
    public final void notifyLoaded() {
        if (adView == null) {
            log("Invalid loading state detected");
            adListener.onAdViewAdLoadFailed(MaxAdapterError.INVALID_LOAD_STATE);
            destroyAdView();
            return;
        }

        log("Loaded");
        adListener.onAdViewAdLoaded(adView);
        adShown = true;
        adListener.onAdViewAdDisplayed();
    }

    public final void notifyHidden() {
        log("Unloaded");
        // The reference comparison works because autoboxing true yields Boolean.TRUE, so both null
        // and false skip the hidden callback.
        if (adShown == Boolean.TRUE) {
            adListener.onAdViewAdHidden();
        }
        destroyAdView();
    }
}
