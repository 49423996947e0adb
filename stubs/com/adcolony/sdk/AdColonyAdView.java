// Stand-in for the AdColony SDK: a banner view, shown as a placeholder; a tap reports a click.
package com.adcolony.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * destroy here just returns true; the real AdColony destroy releases the banner.
 */
public class AdColonyAdView extends TextView {
    private final String zoneId;
    public final AdColonyAdSize adSize;

    AdColonyAdView(Context context, String zoneId, AdColonyAdSize adSize, AdColonyAdViewListener listener) {
        super(context);
        this.zoneId = zoneId;
        this.adSize = adSize;
        setBackgroundColor(0xFFE65100);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setText("AdColony");
        setOnClickListener(v -> listener.onClicked(this));
    }

    public String getZoneId() {
        return zoneId;
    }

    public boolean destroy() {
        return true;
    }
}
