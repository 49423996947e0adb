// Stand-in for the Nend SDK: an interstitial video ad; keeps the mute setting the adapter passes.
package net.nend.android;

import android.content.Context;

public class NendAdInterstitialVideo extends NendAdVideo {
    public boolean muteStartPlaying = true;

    public NendAdInterstitialVideo(Context context, int spotId, String apiKey) {
        super(context, spotId, apiKey);
    }

    public void setActionListener(NendAdVideoActionListener listener) {
        actionListener = listener;
    }

    public void setMuteStartPlaying(boolean mute) {
        muteStartPlaying = mute;
    }
}
