// Stand-in for the Pangle SDK: a banner ad. A load fills after a short delay unless the slot id
// starts with "nofill"; its view is a placeholder that reports the show once it is on screen and a
// click on a tap.
package com.bytedance.sdk.openadsdk.api.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.api.init.PAGSdk;

public class PAGBannerAd {
    private static final int NO_FILL = 20001;

    private final View bannerView;
    private PAGBannerAdInteractionListener listener;

    private PAGBannerAd(Context context) {
        TextView view = new TextView(context) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                if (listener != null) {
                    listener.onAdShowed();
                }
            }
        };
        view.setBackgroundColor(0xFF212121);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setText("Pangle");
        view.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdClicked();
            }
        });
        bannerView = view;
    }

    /**
     * The request and its size are ignored, while the Pangle SDK sizes the banner from them;
     * nothing here ever calls onAdDismissed.
     */
    public static void loadAd(String slotId, PAGBannerRequest request, PAGBannerAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (slotId.startsWith("nofill")) {
                listener.onError(NO_FILL, "no fill");
            } else {
                listener.onAdLoaded(new PAGBannerAd(PAGSdk.context));
            }
        }, 50);
    }

    public void setAdInteractionListener(PAGBannerAdInteractionListener listener) {
        this.listener = listener;
    }

    public View getBannerView() {
        return bannerView;
    }

    public void destroy() {
        listener = null;
    }
}
