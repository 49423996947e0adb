// Stand-in for the Pangle SDK: an app-open ad. A load fills after a short delay unless the slot id
// starts with "nofill"; a show runs showed then dismissed.
package com.bytedance.sdk.openadsdk.api.open;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class PAGAppOpenAd {
    private static final int NO_FILL = 20001;

    private PAGAppOpenAdInteractionCallback callback;

    private PAGAppOpenAd() {
    }

    public static void loadAd(String slotId, PAGAppOpenRequest request, PAGAppOpenAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (slotId.startsWith("nofill")) {
                listener.onError(NO_FILL, "no fill");
            } else {
                listener.onAdLoaded(new PAGAppOpenAd());
            }
        }, 50);
    }

    public void setAdInteractionListener(PAGAppOpenAdInteractionCallback callback) {
        this.callback = callback;
    }

    /**
     * Opens no screen and ignores the activity: it only posts showed then dismissed, and does
     * nothing at all when no callback is set.
     */
    public void show(Activity activity) {
        Handler handler = new Handler(Looper.getMainLooper());
        PAGAppOpenAdInteractionCallback c = callback;
        if (c == null) {
            return;
        }
        handler.post(c::onAdShowed);
        handler.post(c::onAdDismissed);
    }
}
