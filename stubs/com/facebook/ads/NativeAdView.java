// Stand-in for Meta Audience Network (FAN): draws a loaded native ad in the SDK's template, here a
// placeholder that logs the impression once it is on screen and reports a click on a tap.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class NativeAdView {
    /**
     * A colored text placeholder showing the headline, not the SDK's template; it logs an
     * impression on every attach to a window.
     */
    public static View render(Context context, NativeAd ad) {
        TextView view = new TextView(context) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                if (ad.listener != null) {
                    ad.listener.onLoggingImpression(ad);
                }
            }
        };
        view.setBackgroundColor(0xFF1877F2);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setText("FAN " + ad.getAdHeadline());
        view.setOnClickListener(v -> {
            if (ad.listener != null) {
                ad.listener.onAdClicked(ad);
            }
        });
        return view;
    }
}
