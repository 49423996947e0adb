// Stand-in for the Zucks SDK: a full-screen interstitial. A load fills after a short delay unless
// the frame id starts with "nofill"; a show runs show then close.
package net.zucks.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import net.zucks.listener.AdFullscreenInterstitialListener;

public class AdFullscreenInterstitial {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String frameId;
    private final AdFullscreenInterstitialListener listener;
    private boolean loaded;

    /**
     * The activity argument is never used here, whereas the real SDK needs an activity to present
     * a full-screen ad.
     */
    public AdFullscreenInterstitial(Activity activity, String frameId, AdFullscreenInterstitialListener listener) {
        this.frameId = frameId;
        this.listener = listener != null ? listener : new AdFullscreenInterstitialListener();
    }

    public void load() {
        handler.postDelayed(() -> {
            if (frameId.startsWith("nofill")) {
                listener.onLoadFailure(new Exception("no fill"));
            } else {
                loaded = true;
                listener.onReceiveAd();
            }
        }, 50);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            handler.post(() -> listener.onShowFailure(new Exception("not loaded")));
            return;
        }
        loaded = false;
        // Nothing is displayed; only the show and close callbacks run, in that order.
        handler.post(listener::onShowAd);
        handler.post(listener::onCloseAd);
    }

    public void dismiss() {
    }
}
