// Stand-in for Meta Audience Network (FAN): the SDK's start, once per process.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    private static boolean initialized;

    public static boolean isInitialized(Context context) {
        return initialized;
    }

    /**
     * Only sets the flag at once, where the SDK starts asynchronously.
     */
    public static void initialize(Context context) {
        initialized = true;
    }
}
