// Stand-in for the Nend SDK: a full-screen video ad (also the class the factories probe). A load
// fills after a short delay unless the api key starts with "nofill" (no-fill code 204); a show
// runs shown, started, completed, rewarded (rewarded video only) and closed in order.
package net.nend.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class NendAdVideo {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final NendAdVideoPlayingState playingState = new NendAdVideoPlayingState();
    private final String apiKey;
    private boolean loaded;
    NendAdVideoActionListener actionListener;
    public final int spotId;
    public String mediationName;

    NendAdVideo(Context context, int spotId, String apiKey) {
        this.spotId = spotId;
        this.apiKey = apiKey;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd() {
        handler.postDelayed(() -> {
            if (apiKey.startsWith("nofill")) {
                actionListener.onFailedToLoad(this, 204);
            } else {
                loaded = true;
                actionListener.onLoaded(this);
            }
        }, 50);
    }

    /**
     * The activity is ignored here, while Nend shows the ad from it.
     */
    public void showAd(Activity activity) {
        if (!loaded) {
            handler.post(() -> actionListener.onFailedToPlay(this));
            return;
        }
        loaded = false;
        handler.post(() -> actionListener.onShown(this));
        handler.post(() -> {
            if (playingState.listener != null) {
                playingState.listener.onStarted(this);
            }
        });
        handler.post(() -> {
            if (playingState.listener != null) {
                playingState.listener.onCompleted(this);
            }
        });
        if (this instanceof NendAdRewardedVideo) {
            handler.post(() -> ((NendAdRewardedActionListener) actionListener).onRewarded(this, new NendAdRewardItem()));
        }
        handler.post(() -> actionListener.onClosed(this));
    }

    public void releaseAd() {
        loaded = false;
    }

    public void setMediationName(String name) {
        mediationName = name;
    }

    /**
     * Always NORMAL here, whereas Nend reports a playable ad as PLAYABLE.
     */
    public NendAdVideoType getType() {
        return NendAdVideoType.NORMAL;
    }

    public NendAdVideoPlayingState playingState() {
        return playingState;
    }
}
