/*
 * Base for the tasks kept per sid and tag. It holds the context, zone, ad type and an untyped
 * extra; setCoder has an empty body here.
 */
package com.amoad;

import android.content.Context;

/** A task the view manager holds per (sid, tag): refresh() applies the ad again, release() frees its view. */
abstract class BaseAdTask {
    final Context context;
    final String zoneId;
    final String adType;
    Object extra;

    BaseAdTask(Context context, String zoneId, String adType) {
        this.context = context;
        this.zoneId = zoneId;
        this.adType = adType;
    }

    void setCoder(AMoAdNativeViewCoder coder) {
    }

    public abstract void refresh();

    public abstract void release();
}
