// Stand-in for the AdColony SDK (also the class the factories probe). configure keeps the options;
// a request fills after a short delay unless the zone id starts with "nofill" (onRequestNotFilled).
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * configure here only records its arguments and returns true, and getSDKVersion is fixed; the real
 * AdColony SDK starts its services and reports its version.
 */
public class AdColony {
    private static Activity activity;
    public static AdColonyAppOptions appOptions;
    public static String appId;

    public static boolean configure(Activity activity, AdColonyAppOptions options, String appId) {
        AdColony.activity = activity;
        AdColony.appOptions = options;
        AdColony.appId = appId;
        return true;
    }

    public static String getSDKVersion() {
        return "stand-in";
    }

    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        handler().postDelayed(() -> {
            if (zoneId.startsWith("nofill")) {
                listener.onRequestNotFilled(new AdColonyZone(zoneId));
            } else {
                listener.onRequestFilled(new AdColonyInterstitial(zoneId, listener));
            }
        }, 50);
        return true;
    }

    public static boolean requestAdView(String zoneId, AdColonyAdViewListener listener, AdColonyAdSize size) {
        handler().postDelayed(() -> {
            if (zoneId.startsWith("nofill") || activity == null) {
                listener.onRequestNotFilled(new AdColonyZone(zoneId));
            } else {
                listener.onRequestFilled(new AdColonyAdView(activity, zoneId, size, listener));
            }
        }, 50);
        return true;
    }

    static Handler handler() {
        return new Handler(Looper.getMainLooper());
    }
}
