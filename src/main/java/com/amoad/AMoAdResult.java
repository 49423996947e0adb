/*
 * Immutable outcome handed to OnReceiveListener: the result, the ad id, the container and an error
 * that is always null when notifyReceived reports.
 */
package com.amoad;

import android.view.ViewGroup;

final class AMoAdResult {
    final AMoAdNativeListener.Result result;
    final String adId;
    final ViewGroup container;
    final AMoAdError error;

    AMoAdResult(AMoAdNativeListener.Result result, String adId, ViewGroup container, AMoAdError error) {
        this.result = result;
        this.adId = adId;
        this.container = container;
        this.error = error;
    }
}
