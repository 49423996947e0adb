// Stand-in for the FIVE SDK (shortened member names as the adapters call them): e() tells whether
// the SDK is initialised, d(context, config) initialises it, keeping the config, which takes a
// short while on the main looper; b() is the SDK instance and c() its version.
package com.five_corp.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class FiveAd {
    private static final FiveAd INSTANCE = new FiveAd();
    public static FiveAdConfig config;

    public static boolean e() {
        return config != null;
    }

    public static void d(Context context, FiveAdConfig config) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> FiveAd.config = config, 200);
    }

    public static FiveAd b() {
        return INSTANCE;
    }

    public String c() {
        return "stand-in";
    }
}
