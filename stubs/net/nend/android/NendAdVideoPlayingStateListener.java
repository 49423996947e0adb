// Stand-in for the Nend SDK: the playback callbacks of a video ad.
package net.nend.android;

public interface NendAdVideoPlayingStateListener {
    void onStarted(NendAdVideo nendAdVideo);

    void onStopped(NendAdVideo nendAdVideo);

    void onCompleted(NendAdVideo nendAdVideo);
}
