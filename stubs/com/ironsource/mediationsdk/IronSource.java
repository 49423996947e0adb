// Stand-in for the IronSource SDK, demand-only mode (also the class the factories probe). Keeps the
// init, meta data and consent the adapters pass. A load fills after a short delay unless the
// instance id starts with "nofill" (code 509); a show runs opened, rewarded (rewarded video only)
// and closed in order. Callbacks carry the instance id. A loaded banner is kept per instance id
// until it is destroyed, as the SDK keeps it: the adapter holds its layout only weakly.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.logger.IronSourceError;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IronSource {
    private static final Set<String> interstitialReady = new HashSet<>();
    private static final Set<String> rewardedReady = new HashSet<>();
    private static final Map<String, ISDemandOnlyBannerLayout> banners = new HashMap<>();
    private static ISDemandOnlyInterstitialListener interstitialListener;
    private static ISDemandOnlyRewardedVideoListener rewardedVideoListener;
    public static String appKey;
    public static AD_UNIT[] adUnits;
    public static final Map<String, String> metaData = new HashMap<>();
    public static Boolean consent;
    public static boolean paused;

    /**
     * Only stores the key and units and ignores the context; the SDK itself starts initializing
     * here, which this stub never does.
     */
    public static void initISDemandOnly(Context context, String appKey, AD_UNIT... adUnits) {
        IronSource.appKey = appKey;
        IronSource.adUnits = adUnits;
    }

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    public static void setConsent(boolean consent) {
        IronSource.consent = consent;
    }

    /**
     * Only sets the flag; the activity argument is ignored.
     */
    public static void onPause(Activity activity) {
        paused = true;
    }

    public static void onResume(Activity activity) {
        paused = false;
    }

    private static boolean isNoFill(String instanceId) {
        return String.valueOf(instanceId).startsWith("nofill");
    }

    private static IronSourceError noFill() {
        return new IronSourceError(509, "no fill");
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void loadISDemandOnlyInterstitial(Activity activity, String instanceId) {
        handler().postDelayed(() -> {
            if (isNoFill(instanceId)) {
                interstitialListener.onInterstitialAdLoadFailed(instanceId, noFill());
            } else {
                interstitialReady.add(instanceId);
                interstitialListener.onInterstitialAdReady(instanceId);
            }
        }, 50);
    }

    public static boolean isISDemandOnlyInterstitialReady(String instanceId) {
        return interstitialReady.contains(instanceId);
    }

    /**
     * A ready ad is opened and then closed at once, both posted to the main looper with no user
     * step; the SDK reports the close only when the user dismisses the ad.
     */
    public static void showISDemandOnlyInterstitial(String instanceId) {
        if (!interstitialReady.remove(instanceId)) {
            handler().post(() -> interstitialListener.onInterstitialAdShowFailed(instanceId, noFill()));
            return;
        }
        handler().post(() -> interstitialListener.onInterstitialAdOpened(instanceId));
        handler().post(() -> interstitialListener.onInterstitialAdClosed(instanceId));
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void loadISDemandOnlyRewardedVideo(Activity activity, String instanceId) {
        handler().postDelayed(() -> {
            if (isNoFill(instanceId)) {
                rewardedVideoListener.onRewardedVideoAdLoadFailed(instanceId, noFill());
            } else {
                rewardedReady.add(instanceId);
                rewardedVideoListener.onRewardedVideoAdLoadSuccess(instanceId);
            }
        }, 50);
    }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) {
        return rewardedReady.contains(instanceId);
    }

    /**
     * Opened, rewarded and closed are posted at once in that order; the SDK sends them only as the
     * video plays and is dismissed.
     */
    public static void showISDemandOnlyRewardedVideo(String instanceId) {
        if (!rewardedReady.remove(instanceId)) {
            handler().post(() -> rewardedVideoListener.onRewardedVideoAdShowFailed(instanceId, noFill()));
            return;
        }
        handler().post(() -> rewardedVideoListener.onRewardedVideoAdOpened(instanceId));
        handler().post(() -> rewardedVideoListener.onRewardedVideoAdRewarded(instanceId));
        handler().post(() -> rewardedVideoListener.onRewardedVideoAdClosed(instanceId));
    }

    public static ISDemandOnlyBannerLayout createBannerForDemandOnly(Activity activity, ISBannerSize size) {
        return new ISDemandOnlyBannerLayout(activity, size);
    }

    public static void loadISDemandOnlyBanner(Activity activity, ISDemandOnlyBannerLayout layout, String instanceId) {
        layout.instanceId = instanceId;
        banners.put(instanceId, layout);
        handler().postDelayed(() -> {
            if (layout.listener == null) {
                return;
            }
            if (isNoFill(instanceId)) {
                layout.listener.onBannerAdLoadFailed(instanceId, noFill());
            } else {
                layout.listener.onBannerAdLoaded(instanceId);
            }
        }, 50);
    }

    public static void destroyISDemandOnlyBanner(String instanceId) {
        banners.remove(instanceId);
    }

    private static Handler handler() {
        return new Handler(Looper.getMainLooper());
    }

    public enum AD_UNIT {
        REWARDED_VIDEO,
        INTERSTITIAL,
        BANNER
    }
}
