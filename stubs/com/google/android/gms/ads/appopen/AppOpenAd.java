// Stand-in for the Google Mobile Ads SDK: an app-open ad. A load fills after a short delay unless
// the ad unit id starts with "nofill"; a show runs shown, impression and dismissed in order.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class AppOpenAd {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;
    private static final int NO_FILL = 3;

    private FullScreenContentCallback callback;

    private AppOpenAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request, int orientation,
                            AppOpenAdLoadCallback loadCallback) {
        // The request and orientation are ignored here. The real SDK requests an ad using them.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (adUnitId.startsWith("nofill")) {
                loadCallback.onAdFailedToLoad(new LoadAdError(NO_FILL, "No fill."));
            } else {
                loadCallback.onAdLoaded(new AppOpenAd());
            }
        }, 50);
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        Handler handler = new Handler(Looper.getMainLooper());
        FullScreenContentCallback c = callback;
        // Without a callback nothing is shown here, while the real ad still shows.
        if (c == null) {
            return;
        }
        handler.post(c::onAdShowedFullScreenContent);
        handler.post(c::onAdImpression);
        handler.post(c::onAdDismissedFullScreenContent);
    }

    public abstract static class AppOpenAdLoadCallback {
        public void onAdLoaded(AppOpenAd ad) {
        }

        public void onAdFailedToLoad(LoadAdError loadAdError) {
        }
    }
}
