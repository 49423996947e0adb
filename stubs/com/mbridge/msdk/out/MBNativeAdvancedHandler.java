// Stand-in for the Mintegral SDK: a native (advanced) ad. A load fills after a short delay unless
// the placement or unit id starts with "nofill", and then gives a placeholder view; resuming it
// reports the impression once per load; a tap reports a click. Keeps the settings the adapter passes.
package com.mbridge.msdk.out;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MBNativeAdvancedHandler {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final MBridgeIds ids;
    private NativeAdvancedAdListener listener;
    private FrameLayout adViewGroup;
    private boolean impressed;
    public int nativeViewWidth;
    public int nativeViewHeight;
    public MBMultiStateEnum closeButtonState;
    public int playMuteState;
    public int autoLoopPlay;

    public MBNativeAdvancedHandler(Activity activity, String placementId, String unitId) {
        this.activity = activity;
        ids = new MBridgeIds(placementId, unitId);
    }

    public void setAdListener(NativeAdvancedAdListener listener) {
        this.listener = listener;
    }

    public void setNativeViewSize(int width, int height) {
        nativeViewWidth = width;
        nativeViewHeight = height;
    }

    public void setCloseButtonState(MBMultiStateEnum state) {
        closeButtonState = state;
    }

    /**
     * These settings are only stored here. The real handler applies them to the view it builds.
     */
    public void setPlayMuteState(int state) {
        playMuteState = state;
    }

    public void autoLoopPlay(int mode) {
        autoLoopPlay = mode;
    }

    public void load() {
        handler.postDelayed(() -> {
            if (ids.isNoFill()) {
                listener.onLoadFailed(ids, "no fill");
                return;
            }
            adViewGroup = new FrameLayout(activity);
            adViewGroup.addView(MintegralPlaceholder.create(activity), new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            adViewGroup.getChildAt(0).setOnClickListener(v -> listener.onClick(ids));
            impressed = false;
            listener.onLoadSuccessed(ids);
        }, 50);
    }

    public ViewGroup getAdViewGroup() {
        return adViewGroup;
    }

    public void onResume() {
        if (adViewGroup != null && !impressed) {
            impressed = true;
            handler.post(() -> listener.onLogImpression(ids));
        }
    }

    /**
     * Empty here. The real handler pauses its playing media.
     */
    public void onPause() {
    }

    public void release() {
        adViewGroup = null;
    }
}
