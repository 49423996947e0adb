// Stand-in for the Mintegral SDK: the callbacks of a splash (app-open) show.
package com.mbridge.msdk.out;

public interface MBSplashShowListener {
    void onShowSuccessed(MBridgeIds ids);

    void onShowFailed(MBridgeIds ids, String message);

    void onDismiss(MBridgeIds ids, int type);
}
