// Stand-in for the Fyber (DT Exchange) SDK (also the class the factories probe). Keeps the privacy
// settings the adapters pass; init answers SUCCESSFULLY on the main looper.
package com.fyber.inneractive.sdk.external;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InneractiveAdManager {
    public static boolean appliesToCoppa;
    public static boolean audienceIsAChild;
    public static Boolean gdprConsent;
    public static String appId;

    public static void currentAudienceAppliesToCoppa() {
        appliesToCoppa = true;
    }

    public static void currentAudienceIsAChild() {
        audienceIsAChild = true;
    }

    public static void setGdprConsent(boolean consent) {
        gdprConsent = consent;
    }

    public static void clearGdprConsentData() {
        gdprConsent = null;
    }

    /**
     * Only keeps the app id and always posts SUCCESSFULLY, where the SDK can report a failed init.
     */
    public static void initialize(Context context, String appId, OnFyberMarketplaceInitializedListener listener) {
        InneractiveAdManager.appId = appId;
        new Handler(Looper.getMainLooper()).post(() -> listener.onFyberMarketplaceInitialized(
                OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY));
    }
}
