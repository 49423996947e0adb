// Stand-in for the Vungle SDK: a banner view, shown as a placeholder. Rendering reports start and
// viewed; a tap reports a click.
package com.vungle.warren;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class VungleBanner extends TextView {
    private final String placementId;
    private final PlayAdCallback callback;

    VungleBanner(Context context, String placementId, PlayAdCallback callback) {
        super(context);
        this.placementId = placementId;
        this.callback = callback;
        setBackgroundColor(0xFF6A1B9A);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setText("Vungle");
        setOnClickListener(v -> callback.onAdClick(placementId));
    }

    public void renderAd() {
        Vungle.handler().post(() -> callback.onAdStart(placementId));
        Vungle.handler().post(() -> callback.onAdViewed(placementId));
    }

    /**
     * Does nothing here, whereas the Vungle SDK releases the banner.
     */
    public void destroyAd() {
    }
}
