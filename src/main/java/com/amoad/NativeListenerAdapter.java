/*
 * Wraps an optional AMoAdNativeListener and forwards native ad receive events to it, translating
 * the package's Result codes into the listener's own Result enum; each notify call does nothing
 * when the wrapped listener is null.
 */
package com.amoad;

import android.view.View;

class NativeListenerAdapter {
    public final AMoAdNativeListener listener;

    public NativeListenerAdapter(final AMoAdNativeListener listener) {
        this.listener = listener;
    }

    /**
     * Maps each package Result constant to the listener constant of the same name, and the
     * trailing return falls back to Failure for any constant the switch does not list. A null
     * resultCode throws NullPointerException at the switch.
     */
    public static AMoAdNativeListener.Result toListenerResult(final Result resultCode) {
        switch (resultCode) {
        case Success:
            return AMoAdNativeListener.Result.Success;
        case Empty:
            return AMoAdNativeListener.Result.Empty;
        case Failure:
            return AMoAdNativeListener.Result.Failure;
        }
        return AMoAdNativeListener.Result.Failure;
    }

    public void notifyReceived(
            final String zoneId,
            final String adId,
            final View view,
            final Result result) {
        if (listener != null) {
            listener.onReceived(zoneId, adId, view, toListenerResult(result));
        }
    }

    public void notifyImageReceived(
            final String zoneId,
            final String adId,
            final View view,
            final Result result,
            final AMoAdError error) {
        // The error argument is dropped here; AdRequest.OnReceiveAdapter overrides this method to forward it.
        if (listener != null) {
            listener.onImageReceived(zoneId, adId, view, toListenerResult(result));
        }
    }
}
