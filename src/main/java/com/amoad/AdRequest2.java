package com.amoad;

import android.content.Context;

/**
 * Carries the request's context, zone and type; analytics is assigned after construction.
 */
final class AdRequest2 {
    public final Context context;
    public final String zoneId;
    public final String adType;
    public Analytics analytics;

    public AdRequest2(final Context context, final String zoneId, final String adType) {
        this.context = context;
        this.zoneId = zoneId;
        this.adType = adType;
    }
}
