// Stand-in for Meta Audience Network (FAN): a native ad. A load fills after a short delay unless the
// placement id starts with "nofill" (NO_FILL), and gives a headline and a body text.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeAd implements Ad {
    final Context context;
    private final String placementId;
    NativeAdListener listener;
    private boolean loaded;

    public NativeAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public LoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfigBuilder();
    }

    public void loadAd(LoadConfig config) {
        listener = config.listener;
        loaded = false;
        // The request is not sent anywhere; the answer is posted on the main looper after 50 ms,
        // and a destroy before then leaves it silent.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (listener == null) {
                return;
            }
            if (placementId.startsWith("nofill")) {
                listener.onError(this, AdError.NO_FILL);
            } else {
                loaded = true;
                listener.onAdLoaded(this);
            }
        }, 50);
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /**
     * Fixed text once loaded and null before, where the SDK returns the ad's own headline and
     * body.
     */
    public String getAdHeadline() {
        return loaded ? "FAN headline" : null;
    }

    public String getAdBodyText() {
        return loaded ? "FAN body" : null;
    }

    public void destroy() {
        listener = null;
        loaded = false;
    }

    public static class LoadConfig {
        final NativeAdListener listener;

        LoadConfig(NativeAdListener listener) {
            this.listener = listener;
        }
    }

    public static class LoadConfigBuilder {
        private NativeAdListener listener;

        public LoadConfigBuilder withAdListener(NativeAdListener listener) {
            this.listener = listener;
            return this;
        }

        public LoadConfig build() {
            return new LoadConfig(listener);
        }
    }
}
