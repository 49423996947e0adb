// Stand-in for the AMoAd ad server: answers a zone's ad request after a short main-looper delay,
// with a video ad, or with no ad when the zone id starts with "nofill".
package com.amoad;

import android.os.Handler;
import android.os.Looper;

final class AMoAdServer {
    private static int served;

    static void request(final AdResponseStore store, final String zoneId) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> store.onResponse(zoneId, zoneId.startsWith("nofill")
                ? new AdResponse(null, null, 0, 0, null)
                : new AdResponse(zoneId + "-" + ++served, "video", 1, 3600, "http://localhost/amoad/" + zoneId + ".mp4")), 50);
    }
}
