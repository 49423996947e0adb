// Stand-in for the IronSource SDK: a demand-only banner view, shown as a placeholder; a tap
// reports a click for the instance it loaded.
package com.ironsource.mediationsdk.demandOnly;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.ironsource.mediationsdk.ISBannerSize;

public class ISDemandOnlyBannerLayout extends TextView {
    public final ISBannerSize size;
    public ISDemandOnlyBannerListener listener;
    public String instanceId;

    public ISDemandOnlyBannerLayout(Context context, ISBannerSize size) {
        super(context);
        this.size = size;
        setBackgroundColor(0xFFB71C1C);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setText("IronSource");
        setOnClickListener(v -> {
            if (listener != null) {
                listener.onBannerAdClicked(instanceId);
            }
        });
    }

    public void setBannerDemandOnlyListener(ISDemandOnlyBannerListener listener) {
        this.listener = listener;
    }

    public void removeBannerListener() {
        listener = null;
    }
}
