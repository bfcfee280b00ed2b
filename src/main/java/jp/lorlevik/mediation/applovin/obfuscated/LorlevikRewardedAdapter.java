/*
 * Puts the Lorlevik rewarded video behind AppLovin MAX's rewarded adapter. loadRewardedAd and
 * showRewardedAd each store the MAX listener they get and read the group and unit IDs from the
 * parameters. Both then get a video from the factory. Load attaches videoListener and starts
 * loading unless the video is already loaded, and show plays it only when it is loaded.
 * videoListener turns SDK events into calls on the most recently stored MAX listener. The reward
 * is held in rewardGranted until the ad closes.
 */
package jp.lorlevik.mediation.applovin.obfuscated;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapters.FluctMediationAdapter;

import java.util.Locale;

import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideo;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;

public class LorlevikRewardedAdapter implements MaxRewardedAdapter {
    @NonNull
    public final FluctMediationAdapter.ParentBridge bridge;

    @NonNull
    public final RewardedVideoFactory factory;

    /**
     * Null until loadRewardedAd or showRewardedAd runs. videoListener uses it without a null
     * check, and it is attached only during a load, so a load must come first.
     */
    @Nullable
    public MaxRewardedAdapterListener rewardedListener = null;

    /**
     * Set when the SDK says to reward, and read and cleared when the ad closes.
     */
    public boolean rewardGranted = false;

    /**
     * By default the video comes from LorlevikRewardedVideo.getInstance with the placement's IDs.
     * Show can find a loaded ad only if this yields the loaded video for the same placement.
     */
    public LorlevikRewardedAdapter(@NonNull FluctMediationAdapter.ParentBridge bridge) {
        this(new RewardedVideoFactory() {
            @NonNull
            @Override
            public LorlevikRewardedVideo create(@NonNull String lorlevikGroupId, @NonNull String lorlevikUnitId, @NonNull Activity activity, @NonNull LorlevikRewardedVideoSettings settings) {
                return LorlevikRewardedVideo.getInstance(lorlevikGroupId, lorlevikUnitId, activity, settings);
            }
        }, bridge);
    }

    public LorlevikRewardedAdapter(@NonNull RewardedVideoFactory factory, @NonNull FluctMediationAdapter.ParentBridge bridge) {
        this.bridge = bridge;
        this.factory = factory;
    }

    @NonNull
    public final LorlevikRewardedVideo.Listener videoListener = new LorlevikRewardedVideo.Listener() {
        @Override
        public void onLoaded(String lorlevikGroupId, String lorlevikUnitId) {
            bridge.log("Rewarded ad loaded");
            rewardedListener.onRewardedAdLoaded();
        }

        @Override
        public void onStarted(String lorlevikGroupId, String lorlevikUnitId) {
            // Only logged; MAX is told about display in onOpened.
            bridge.log("Rewarded ad started");
        }

        @Override
        public void onOpened(String lorlevikGroupId, String lorlevikUnitId) {
            bridge.log("Rewarded ad shown");
            rewardedListener.onRewardedAdDisplayed();
        }

        @Override
        public void onShouldReward(String lorlevikGroupId, String lorlevikUnitId) {
            // The reward is not paid here but held until onClosed.
            rewardGranted = true;
            bridge.log("Scheduled rewards for onClosed event");
        }

        @Override
        public void onClosed(String lorlevikGroupId, String lorlevikUnitId) {
            // The reward is reported before hidden, and its content comes from the bridge. The
            // flag is then cleared so a later ad that never calls onShouldReward pays nothing.
            if (rewardGranted) {
                bridge.log("Rewarded ad granted reward");
                // The reward content comes from the bridge, not from the Lorlevik callback.
                rewardedListener.onUserRewarded(bridge.getReward());
                rewardGranted = false;
            }

            bridge.log("Rewarded ad hidden");
            rewardedListener.onRewardedAdHidden();
        }

        @Override
        public void onFailedToLoad(String lorlevikGroupId, String lorlevikUnitId, LorlevikErrorCode error) {
            // Only the numeric Lorlevik code is logged, and ErrorMapper picks the MAX error passed
            // on.
            bridge.log(String.format(Locale.ROOT, "Rewarded ad failed to load: %d", error.getCode()));
            rewardedListener.onRewardedAdLoadFailed(ErrorMapper.map(error));
        }

        @Override
        public void onFailedToPlay(String lorlevikGroupId, String lorlevikUnitId, LorlevikErrorCode error) {
            bridge.log(String.format(Locale.ROOT, "Rewarded ad failed to play: %d", error.getCode()));
            rewardedListener.onRewardedAdDisplayFailed(ErrorMapper.map(error));
        }
    };

    /**
     * Returns null when the placement cannot be read from the parameters, before any video is
     * requested.
     */
    @Nullable
    public final LorlevikRewardedVideo createVideo(@NonNull Activity activity, @NonNull MaxAdapterResponseParameters parameters) {
        final PlacementParser placement = PlacementParser.from(parameters);
        if (placement == null) {
            return null;
        }

        bridge.log(String.format(
                Locale.ROOT,
                "Parameters detected. g: %s, u: %s",
                placement.getGroupId(),
                placement.getUnitId()
        ));

        return factory.create(
                placement.getGroupId(),
                placement.getUnitId(),
                activity,
                buildSettings(parameters)
        );
    }

    @NonNull
    public final LorlevikRewardedVideoSettings buildSettings(@NonNull MaxAdapterParameters parameters) {
        final LorlevikRewardedVideoSettings.Builder builder = new LorlevikRewardedVideoSettings.Builder();
        // testMode is set only when MAX is in testing mode, and otherwise the builder's default
        // stays.
        if (parameters.isTesting()) {
            bridge.log("testMode enabled");
            builder.testMode(parameters.isTesting());
        }
        return builder.build();
    }

    @Override
    public void loadRewardedAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxRewardedAdapterListener maxRewardedAdapterListener) {
        this.rewardedListener = maxRewardedAdapterListener;

        bridge.log("Loading rewarded ad...");
        // A privacy error fails the load before any video is created or any listener attached.
        final MaxAdapterError err = new ErrorChecker().check(bridge, maxAdapterResponseParameters);
        if (err != null) {
            rewardedListener.onRewardedAdLoadFailed(err);
            return;
        }

        final LorlevikRewardedVideo lorlevikVideo = createVideo(activity, maxAdapterResponseParameters);
        if (lorlevikVideo == null) {
            bridge.log("Invalid parameters");
            rewardedListener.onRewardedAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION);
            return;
        }

        // An already loaded video fails with INVALID_LOAD_STATE without attaching the listener or
        // loading again.
        if (lorlevikVideo.isAdLoaded()) {
            bridge.log("Already loaded");
            rewardedListener.onRewardedAdLoadFailed(MaxAdapterError.INVALID_LOAD_STATE);
            return;
        }

        // The listener is attached before loadAd, so load callbacks reach MAX through the listener
        // stored above.
        lorlevikVideo.setListener(videoListener);
        lorlevikVideo.loadAd();
    }

    @Override
    public void showRewardedAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxRewardedAdapterListener maxRewardedAdapterListener) {
        this.rewardedListener = maxRewardedAdapterListener;
        bridge.log("Showing rewarded ad...");

        final LorlevikRewardedVideo lorlevikVideo = createVideo(activity, maxAdapterResponseParameters);
        if (lorlevikVideo == null) {
            bridge.log("Invalid parameters");
            rewardedListener.onRewardedAdDisplayFailed(MaxAdapterError.INVALID_CONFIGURATION);
            return;
        }

        // Show runs no privacy check and attaches no listener. It relies on the listener attached
        // during load, and fails with AD_NOT_READY when nothing is loaded.
        if (!lorlevikVideo.isAdLoaded()) {
            rewardedListener.onRewardedAdDisplayFailed(MaxAdapterError.AD_NOT_READY);
            return;
        }

        lorlevikVideo.show();
    }

    public interface RewardedVideoFactory {
        @NonNull
        LorlevikRewardedVideo create(@NonNull String lorlevikGroupId, @NonNull String lorlevikUnitId, @NonNull Activity activity, @NonNull LorlevikRewardedVideoSettings settings);
    }
}
