// Stand-in for the Vungle SDK (also the class the factories probe). Init answers success on the
// main looper; a load fills after a short delay unless the placement id starts with "nofill"
// (NO_SERVE, code 1); a play runs start, viewed, rewarded, end in order. A placement whose id
// contains "inter" is an interstitial placement: it gives no reward callback. Keeps the privacy
// settings the adapters pass.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

import java.util.HashSet;
import java.util.Set;

public class Vungle {
    static final Set<String> loaded = new HashSet<>();
    static Context context;
    public static Boolean coppaStatus;
    public static Consent consentStatus;
    public static String consentMessageVersion;

    public static boolean isInitialized() {
        return context != null;
    }

    /**
     * The app id is ignored here, while the Vungle SDK initialises for that app.
     */
    public static void init(String appId, Context context, InitCallback callback) {
        handler().post(() -> {
            Vungle.context = context;
            callback.onSuccess();
        });
    }

    public static void updateUserCoppaStatus(boolean status) {
        coppaStatus = status;
    }

    public static void updateConsentStatus(Consent status, String messageVersion) {
        consentStatus = status;
        consentMessageVersion = messageVersion;
    }

    public static void loadAd(String placementId, AdConfig config, LoadAdCallback callback) {
        load(placementId, callback);
    }

    static void load(String placementId, LoadAdCallback callback) {
        handler().postDelayed(() -> {
            if (placementId.startsWith("nofill")) {
                callback.onError(placementId, new VungleException(1, "no fill"));
            } else {
                loaded.add(placementId);
                callback.onAdLoad(placementId);
            }
        }, 50);
    }

    public static boolean canPlayAd(String placementId) {
        return loaded.contains(placementId);
    }

    /**
     * The config is ignored here, so the mute, immersive and back button settings change nothing,
     * unlike the Vungle SDK.
     */
    public static void playAd(String placementId, AdConfig config, PlayAdCallback callback) {
        if (!loaded.remove(placementId)) {
            handler().post(() -> callback.onError(placementId, new VungleException(10, "not loaded")));
            return;
        }
        handler().post(() -> callback.onAdStart(placementId));
        handler().post(() -> callback.onAdViewed(placementId));
        if (!placementId.contains("inter")) {
            handler().post(() -> callback.onAdRewarded(placementId));
        }
        handler().post(() -> callback.onAdEnd(placementId, true, false));
        handler().post(() -> callback.onAdEnd(placementId));
    }

    static Handler handler() {
        return new Handler(Looper.getMainLooper());
    }

    public enum Consent {
        OPTED_IN,
        OPTED_OUT
    }
}
