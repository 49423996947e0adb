// Stand-in for the Fyber (DT Exchange) SDK: the playback callbacks of a full-screen video.
package com.fyber.inneractive.sdk.external;

public interface VideoContentListener {
    void onProgress(int progress, int duration);

    void onCompleted();

    void onPlayerError();
}
