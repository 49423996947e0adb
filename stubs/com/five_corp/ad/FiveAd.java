// Stand-in for the FIVE SDK: isInitialized() tells whether the SDK is initialised,
// initialize(context, config) initialises it, keeping the config, which takes a short while on
// the main looper; getSingleton() is the SDK instance and getVersion() its version.
package com.five_corp.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class FiveAd {
    private static final FiveAd INSTANCE = new FiveAd();
    public static FiveAdConfig config;

    public static boolean isInitialized() {
        return config != null;
    }

    public static void initialize(Context context, FiveAdConfig config) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> FiveAd.config = config, 200);
    }

    public static FiveAd getSingleton() {
        return INSTANCE;
    }

    /**
     * A fixed string, where the FIVE SDK returns its version.
     */
    public String getVersion() {
        return "stand-in";
    }
}
