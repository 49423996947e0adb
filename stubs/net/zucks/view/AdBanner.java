// Stand-in for the Zucks SDK: a banner view, shown as a placeholder. A load fills after a short
// delay unless the frame id starts with "nofill"; a tap reports the tap, then the return to the app.
package net.zucks.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import net.zucks.listener.AdBannerListener;

public class AdBanner extends TextView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String frameId;
    private final AdBannerListener listener;

    public AdBanner(Context context, String frameId, AdBannerListener listener) {
        super(context);
        this.frameId = frameId;
        this.listener = listener;
        setBackgroundColor(0xFF00695C);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        // Only this fixed text is drawn and no ad content is fetched, unlike the real SDK banner,
        // which loads its ad creative over the network.
        setText("Zucks");
        setOnClickListener(v -> {
            listener.onTapAd(this);
            handler.post(() -> listener.onBackApplication(this));
        });
    }

    public void load() {
        handler.postDelayed(() -> {
            if (frameId.startsWith("nofill")) {
                listener.onFailure(this, new Exception("no fill"));
            } else {
                listener.onReceiveAd(this);
            }
        }, 50);
    }

    public void destroy() {
    }
}
