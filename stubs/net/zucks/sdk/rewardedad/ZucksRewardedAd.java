// Stand-in for the Zucks SDK: a rewarded ad (also the class the factories probe). A load fills
// after a short delay unless the frame id starts with "nofill" (code 1); a show runs opened,
// started, reward and closed in order.
package net.zucks.sdk.rewardedad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ZucksRewardedAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String frameId;
    private final Listener listener;
    private boolean available;

    public ZucksRewardedAd(String frameId, Listener listener) {
        this.frameId = frameId;
        this.listener = listener;
    }

    public void load(Activity activity) {
        handler.postDelayed(() -> {
            if (frameId.startsWith("nofill")) {
                listener.onLoadFailed(this, new ZucksRewardedAdException(1, "no fill"));
            } else {
                available = true;
                listener.onLoaded(this);
            }
        }, 50);
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * The activity is ignored, and no click is ever reported, so onClicked never runs here, unlike
     * Zucks, which reports a tap.
     */
    public void show(Activity activity) {
        if (!available) {
            handler.post(() -> listener.onPlaybackFailed(this, new ZucksRewardedAdException(2, "not loaded")));
            return;
        }
        available = false;
        handler.post(() -> listener.onOpened(this));
        handler.post(() -> listener.onStarted(this));
        handler.post(() -> listener.onShouldReward(this));
        handler.post(() -> listener.onClosed(this));
    }

    public interface Listener {
        void onLoaded(ZucksRewardedAd ad);

        void onLoadFailed(ZucksRewardedAd ad, ZucksRewardedAdException error);

        void onOpened(ZucksRewardedAd ad);

        void onStarted(ZucksRewardedAd ad);

        void onShouldReward(ZucksRewardedAd ad);

        void onPlaybackFailed(ZucksRewardedAd ad, ZucksRewardedAdException error);

        void onClicked(ZucksRewardedAd ad);

        void onClosed(ZucksRewardedAd ad);
    }
}
