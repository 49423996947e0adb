// Stand-in for the Fyber (DT Exchange) SDK: shows a full-screen ad. A show runs impression, video
// completed, rewarded (when a rewarded listener is set) and dismissed in order.
package com.fyber.inneractive.sdk.external;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InneractiveFullscreenUnitController implements InneractiveUnitController {
    private InneractiveFullscreenVideoContentController content;
    private InneractiveFullscreenAdEventsListener eventsListener;
    private InneractiveFullScreenAdRewardedListener rewardedListener;
    InneractiveAdSpot spot;

    public void addContentController(InneractiveFullscreenVideoContentController controller) {
        content = controller;
    }

    public void setEventsListener(InneractiveFullscreenAdEventsListener listener) {
        eventsListener = listener;
    }

    public void setRewardedListener(InneractiveFullScreenAdRewardedListener listener) {
        rewardedListener = listener;
    }

    /**
     * Opens no activity and ignores the one given; it only posts the events and clears the spot's
     * ready flag, so a second show, or one before a fill, gets an AdDisplayError "not ready".
     */
    public void show(Activity activity) {
        Handler handler = new Handler(Looper.getMainLooper());
        InneractiveAdSpot adSpot = spot;
        if (adSpot == null || !adSpot.ready) {
            handler.post(() -> eventsListener.onAdEnteredErrorState(adSpot, new AdDisplayError("not ready")));
            return;
        }
        adSpot.ready = false;
        handler.post(() -> eventsListener.onAdImpression(adSpot));
        handler.post(() -> {
            if (content != null && content.listener != null) {
                content.listener.onCompleted();
            }
        });
        handler.post(() -> {
            if (rewardedListener != null) {
                rewardedListener.onAdRewarded(adSpot);
            }
        });
        handler.post(() -> eventsListener.onAdDismissed(adSpot));
    }
}
