/*
 * Helpers for native ads. bindNativeView applies a zone's stored response to a view and reports
 * the outcome through a NativeListenerAdapter. release clears the click handler that
 * bindNativeView installs. computeScale compares a view with a base size of 320 by 480 dp.
 */
package com.amoad;

import android.content.Context;
import android.view.View;

import java.lang.ref.WeakReference;

final class NativeAdUtils {
    /** Base size in dp of the ad view that computeScale measures against. */
    private static final float BASE_WIDTH = 320;
    private static final float BASE_HEIGHT = 480;

    /**
     * Applies the zone's stored ad to the view whose tag is adType, inside the template view, and
     * reports it: a success is reported to notifyReceived and then always to notifyImageReceived.
     */
    static void bindNativeView(final Context context, final String zoneId, final String adType,
                               final WeakReference<View> viewRef,
                               final AMoAdNativeFailureListener failureListener,
                               final NativeListenerAdapter nativeListener,
                               final Object extra, final Analytics analytics) {
        final View view = viewRef.get();
        if (view == null) {
            // The view was collected before the bind ran, so nothing is reported.
            return;
        }
        final View target = view.findViewWithTag(adType);
        if (target == null) {
            // A template without a child tagged adType goes only to the failure listener; no
            // receive callback follows.
            failureListener.onFailure(zoneId, adType, view);
            return;
        }
        final AdResponse response = AdResponseStore.getInstance(context).getResponse(zoneId);
        if (response == null || response.adId == null) {
            // A missing response and a response without an ad both count as Empty. Only
            // notifyReceived is called, so no image callback follows.
            nativeListener.notifyReceived(zoneId, adType, view, Result.Empty);
            return;
        }
        if (target instanceof AMoAdNativeMainVideoView) {
            ((AMoAdNativeMainVideoView) target).setVideo(response.videoUrl);
        }
        view.setOnClickListener(v -> {
            // Reads the listener at tap time and skips the report when it is null.
            if (nativeListener.listener != null) {
                nativeListener.listener.onClicked(zoneId, adType, v);
            }
        });
        nativeListener.notifyReceived(zoneId, adType, view, Result.Success);
        nativeListener.notifyImageReceived(zoneId, adType, view, Result.Success, null);
    }

    static void release(View view) {
        view.setOnClickListener(null);
    }

    static AMoAdNativeListener.Result toListenerResult(Result result) {
        return NativeListenerAdapter.toListenerResult(result);
    }

    /** The ad view's size relative to the base size; the smaller of the two ratios, so it fits. */
    static float computeScale(Context context, int width, int height) {
        final float density = DensityHelper.getDensity(context);
        // Example: at density 2.0 a 640x480 pixel view is 320x240 dp, giving ratios 1.0 and 0.5,
        // so the scale is 0.5.
        return Math.min(width / density / BASE_WIDTH, height / density / BASE_HEIGHT);
    }
}
