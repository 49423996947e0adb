// Stand-in for the Nend SDK: the playing state of a video ad, which takes a playing-state listener.
package net.nend.android;

public class NendAdVideoPlayingState {
    NendAdVideoPlayingStateListener listener;

    public void setPlayingStateListener(NendAdVideoPlayingStateListener listener) {
        this.listener = listener;
    }
}
