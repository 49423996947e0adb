// Stand-in for the Mintegral SDK: a rewarded video. A load fills after a short delay unless the
// placement or unit id starts with "nofill"; a show runs show, complete, end card and close in
// order. Keeps the mute setting the adapter passes (1 muted, 2 sound on).
package com.mbridge.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MBRewardVideoHandler {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MBridgeIds ids;
    private RewardVideoListener listener;
    private boolean ready;
    public int playVideoMute;

    public MBRewardVideoHandler(Context context, String placementId, String unitId) {
        ids = new MBridgeIds(placementId, unitId);
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The value is only stored here. The real handler mutes or unmutes playback with it.
     */
    public void playVideoMute(int mute) {
        playVideoMute = mute;
    }

    public void load() {
        handler.postDelayed(() -> {
            if (ids.isNoFill()) {
                listener.onVideoLoadFail(ids, "no fill");
                return;
            }
            listener.onLoadSuccess(ids);
            ready = true;
            listener.onVideoLoadSuccess(ids);
        }, 50);
    }

    public void show() {
        if (!ready) {
            handler.post(() -> listener.onShowFail(ids, "not ready"));
            return;
        }
        ready = false;
        handler.post(() -> listener.onAdShow(ids));
        handler.post(() -> listener.onVideoComplete(ids));
        handler.post(() -> listener.onEndcardShow(ids));
        handler.post(() -> listener.onAdClose(ids, new RewardInfo()));
    }

    /**
     * Empty here, as is clearVideoCache. The real handler clears its cached bitmaps and videos.
     */
    public void clearBitmapCache() {
    }

    public void clearVideoCache() {
    }
}
