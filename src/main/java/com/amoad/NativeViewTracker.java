/*
 * Keeps a weakly held native ad view with its listeners and analytics so the ad can be bound again
 * on refresh and released later. bind must run first: it stores its arguments, sets the coder and
 * binds at once. refresh repeats the same binding only after bind, and release frees the view only
 * while it is still reachable.
 */
package com.amoad;

import android.content.Context;
import android.view.View;

import java.lang.ref.WeakReference;

final class NativeViewTracker extends BaseAdTask {
    private AMoAdNativeFailureListener failureListener;
    private NativeListenerAdapter nativeListener;
    /**
     * Weak so the tracker does not keep the view alive; once the view is collected, release does
     * nothing, while refresh still passes the empty reference to NativeAdUtils.
     */
    private WeakReference<View> viewRef;
    private Analytics analytics;

    public NativeViewTracker(final Context context, final String zoneId, final String adType) {
        super(context, zoneId, adType);
    }

    @Override
    public final void refresh() {
        if (viewRef != null) {
            // 登録済みのビューに広告を適用する
            NativeAdUtils.bindNativeView(context, zoneId, adType, viewRef, failureListener, nativeListener, extra, analytics);
        }
    }

    public final void bind(final View adView,
                           final AMoAdNativeFailureListener failureListener,
                           final NativeListenerAdapter nativeListener,
                           final AMoAdNativeViewCoder coder,
                           final Analytics analytics) {
        // 広告ビュー登録
        this.failureListener = failureListener;
        this.nativeListener = nativeListener;
        this.analytics = analytics;
        viewRef = new WeakReference<>(adView);
        setCoder(coder);

        // 登録したビューに広告を適用する
        NativeAdUtils.bindNativeView(context, zoneId, adType, viewRef, failureListener, this.nativeListener, extra, analytics);
    }

    @Override
    public final void release() {
        if (viewRef != null) {
            final View adView = viewRef.get();
            if (adView != null) {
                NativeAdUtils.release(adView);
            }
        }
    }
}
