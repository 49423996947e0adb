package com.amoad;

import android.view.View;
import android.view.ViewGroup;

final class AdRequest2$1 extends NativeListenerAdapter {
    public final AdRequest2 request;
    public final OnReceiveListener listener;
    public final ViewGroup container;

    public AdRequest2$1(AdRequest2 request, OnReceiveListener listener, ViewGroup container) {
        // The base listener is null because both notify methods are overridden.
        super(null);
        this.request = request;
        this.listener = listener;
        this.container = container;
    }

    @Override
    public final void notifyReceived(
            final String zoneId,
            final String adId,
            final View view,
            final Result result) {
        // 成功時は画像受信時に通知する
        if (listener != null && result != Result.Success) {
            // Non-success results are reported here with a null error. A success waits for
            // notifyImageReceived, so it is reported once, together with the image error. The zone
            // passed on is request.zoneId, not the callback argument.
            listener.onReceive(request.zoneId,
                               new AMoAdResult(NativeAdUtils.toListenerResult(result),
                                               adId,
                                               container,
                                               null));
        }
    }

    @Override
    public final void notifyImageReceived(
            final String zoneId,
            final String adId,
            final View view,
            final Result result,
            final AMoAdError error) {
        if (listener != null) {
            listener.onReceive(request.zoneId,
                               new AMoAdResult(NativeAdUtils.toListenerResult(result),
                                               adId,
                                               container,
                                               error));
        }
    }
}
