// Stand-in for the Nend SDK: the playback callbacks of a native video view.
package net.nend.android;

public interface NendAdNativeMediaViewListener {
    void onStartPlay(NendAdNativeMediaView mediaView);

    void onStopPlay(NendAdNativeMediaView mediaView);

    void onCompletePlay(NendAdNativeMediaView mediaView);

    void onOpenFullScreen(NendAdNativeMediaView mediaView);

    void onCloseFullScreen(NendAdNativeMediaView mediaView);

    void onError(int errorCode, String errorMessage);
}
