// Stand-in for the Fyber (DT Exchange) SDK: an ad spot with its unit controller. A request fills
// after a short delay unless the spot id, or the app id the SDK was initialized with, starts with
// "nofill" (NO_FILL).
package com.fyber.inneractive.sdk.external;

import android.os.Handler;
import android.os.Looper;

public class InneractiveAdSpot {
    private InneractiveUnitController controller;
    private RequestListener requestListener;
    private String requestedSpotId;
    boolean ready;

    InneractiveAdSpot() {
    }

    public void addUnitController(InneractiveUnitController controller) {
        this.controller = controller;
        if (controller instanceof InneractiveFullscreenUnitController) {
            ((InneractiveFullscreenUnitController) controller).spot = this;
        } else if (controller instanceof InneractiveAdViewUnitController) {
            ((InneractiveAdViewUnitController) controller).spot = this;
        }
    }

    public InneractiveUnitController getSelectedUnitController() {
        return controller;
    }

    public String getRequestedSpotId() {
        return requestedSpotId;
    }

    public void setRequestListener(RequestListener listener) {
        requestListener = listener;
    }

    public void requestAd(InneractiveAdRequest request) {
        requestedSpotId = request.spotId;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (requestListener == null) {
                return;
            }
            // String.valueOf turns a missing app id into "null", so a request made before
            // initialize still fills.
            if (request.spotId.startsWith("nofill") || String.valueOf(InneractiveAdManager.appId).startsWith("nofill")) {
                requestListener.onInneractiveFailedAdRequest(this, InneractiveErrorCode.NO_FILL);
            } else {
                ready = true;
                requestListener.onInneractiveSuccessfulAdRequest(this);
            }
        }, 50);
    }

    public boolean isReady() {
        return ready;
    }

    public void destroy() {
        ready = false;
        requestListener = null;
    }

    public interface RequestListener {
        void onInneractiveSuccessfulAdRequest(InneractiveAdSpot adSpot);

        void onInneractiveFailedAdRequest(InneractiveAdSpot adSpot, InneractiveErrorCode errorCode);
    }
}
