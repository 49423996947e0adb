// Stand-in for the Mintegral SDK: a splash (app-open) ad. preLoad fills after a short delay unless
// the placement or unit id starts with "nofill"; show puts a placeholder in the container, then
// answers shown and dismissed (or failed when nothing is loaded).
package com.mbridge.msdk.out;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

public class MBSplashHandler {
    private final MBridgeIds ids;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MBSplashLoadListener loadListener;
    private MBSplashShowListener showListener;
    private boolean ready;
    public int orientation;
    public View logoView;

    public MBSplashHandler(String placementId, String unitId) {
        ids = new MBridgeIds(placementId, unitId);
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setSplashLoadListener(MBSplashLoadListener listener) {
        loadListener = listener;
    }

    public void setSplashShowListener(MBSplashShowListener listener) {
        showListener = listener;
    }

    /**
     * Width and height are ignored, and the logo is never shown here. The real splash shows the
     * logo with the ad.
     */
    public void setLogoView(View view, int width, int height) {
        logoView = view;
    }

    public void preLoad() {
        handler.postDelayed(() -> {
            ready = !ids.isNoFill();
            if (loadListener == null) {
                return;
            }
            if (ready) {
                loadListener.onLoadSuccessed(ids, 1);
            } else {
                loadListener.onLoadFailed(ids, "no fill", 3);
            }
        }, 50);
    }

    public boolean isReady() {
        return ready;
    }

    public void show(ViewGroup container) {
        MBSplashShowListener listener = showListener;
        if (!ready) {
            if (listener != null) {
                handler.post(() -> listener.onShowFailed(ids, "not ready"));
            }
            return;
        }
        ready = false;
        View view = MintegralPlaceholder.create(container.getContext());
        container.addView(view);
        handler.post(() -> {
            if (listener != null) {
                listener.onShowSuccessed(ids);
            }
        });
        // Dismissal follows straight after showing here. The real splash stays up until its
        // countdown ends or the user skips it.
        handler.post(() -> {
            container.removeView(view);
            if (listener != null) {
                listener.onDismiss(ids, 1);
            }
        });
    }

    public void onDestroy() {
        ready = false;
        loadListener = null;
        showListener = null;
    }
}
