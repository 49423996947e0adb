// Stand-in for the Mintegral SDK: a banner view, shown as a placeholder. A load fills after a
// short delay unless the placement or unit id starts with "nofill"; a tap reports a click.
package com.mbridge.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public class MBBannerView extends TextView {
    private MBridgeIds ids;
    private BannerAdListener listener;
    public BannerSize bannerSize;

    public MBBannerView(Context context) {
        super(context);
        MintegralPlaceholder.style(this);
        setOnClickListener(v -> listener.onClick(ids));
    }

    public void init(BannerSize size, String placementId, String unitId) {
        bannerSize = size;
        ids = new MBridgeIds(placementId, unitId);
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (listener == null) {
                return;
            }
            if (ids.isNoFill()) {
                listener.onLoadFailed(ids, "no fill");
            } else {
                listener.onLoadSuccessed(ids);
            }
        }, 50);
    }

    public void release() {
        listener = null;
    }
}
