/*
 * Holds the context and zone of one ad request, plus three helpers that the load code attaches to
 * views. OnReceiveAdapter turns the receive and image callbacks into one OnReceiveListener report
 * per outcome, tagged with the request's zone and the container. TouchForwarder sends a view's
 * touches to a button. ButtonSizeListener sizes that button from the ad view after layout and then
 * unregisters itself.
 */
package com.amoad;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Carries the request's context, zone and type; analytics is assigned after construction.
 */
final class AdRequest {
    /**
     * ButtonSizeListener reads density and scale from this context.
     */
    public final Context context;
    public final String zoneId;
    public final String adType;
    /**
     * load's bind lambda reads this field when it runs, so a value assigned before the response
     * arrives is the one bindNativeView gets.
     */
    public Analytics analytics;

    public AdRequest(final Context context, final String zoneId, final String adType) {
        this.context = context;
        this.zoneId = zoneId;
        this.adType = adType;
    }

    /**
     * Every report carries request.zoneId and the container, whatever zone the caller passed in.
     */
    static final class OnReceiveAdapter extends NativeListenerAdapter {
        public final AdRequest request;
        public final OnReceiveListener listener;
        /**
         * The layout the ad lives in, sent back in every AMoAdResult so the receiver knows what to
         * show.
         */
        public final ViewGroup container;

        public OnReceiveAdapter(AdRequest request, OnReceiveListener listener, ViewGroup container) {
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
            // Reached for any result. With bindNativeView, a success arrives here with a null
            // error.
            if (listener != null) {
                listener.onReceive(request.zoneId,
                                   new AMoAdResult(NativeAdUtils.toListenerResult(result),
                                                   adId,
                                                   container,
                                                   error));
            }
        }
    }

    /**
     * Forwards every touch on the attached view to the button, so a tap anywhere on that view acts as
     * a button tap.
     */
    static final class TouchForwarder implements View.OnTouchListener {
        /**
         * The button that receives the forwarded touches; its own click listener decides what a
         * tap does.
         */
        public final Button button;

        public TouchForwarder(Button button) {
            this.button = button;
        }

        /**
         * Returning the button's result marks the touch as consumed whenever the button handled
         * it, so the view's own touch handling is skipped.
         */
        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            // タッチイベントをボタンに転送する
            return button.dispatchTouchEvent(event);
        }
    }

    /**
     * レイアウト確定時にボタンのサイズを設定するリスナー
     */
    static final class ButtonSizeListener implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * The view and button are held weakly so this listener does not keep them alive.
         */
        public final AdRequest request;
        /**
         * Raw WeakReferences; onGlobalLayout casts their referents to View and Button.
         */
        public final WeakReference viewRef;
        public final WeakReference buttonRef;

        public ButtonSizeListener(AdRequest request, WeakReference viewRef, WeakReference buttonRef) {
            this.request = request;
            this.viewRef = viewRef;
            this.buttonRef = buttonRef;
        }

        /**
         * Runs after each layout pass until it once finds both views alive. Example: a 640x960
         * pixel view at density 2.0 gives scale 1.0, so the button becomes 412 by 96 pixels.
         */
        @Override
        public final void onGlobalLayout() {
            final View view = (View) viewRef.get();
            final Button button = (Button) buttonRef.get();
            // 利用可能なViewがあるか確認、利用できない場合はスキップ
            if ((view == null) || (button == null)) {
                // nullの場合はlistenerのリリースがされない
                return;
            }

            // ボタンのサイズを更新
            // 外部広告枠サイズを基準に表示を定める
            final Context ctx = request.context;
            final float density = DensityHelper.getDensity(ctx);
            final LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            // The scale comes from the ad view's current size, which is known only after layout.
            final float scale = NativeAdUtils.computeScale(ctx, view.getWidth(), view.getHeight());
            // 下部中央
            layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            // 固定値を基準に幅と高さを設定する
            float width = 206;
            float height = 48;
            // The base size of 206x48 is in dp. For example, density 2.0 and scale 1.5 give 206*3 =
            // 618 by 48*3 = 144 pixels.
            width *= density * scale;
            height *= density * scale;

            // Adding 0.5 before the int cast rounds positive sizes to the nearest pixel.
            layoutParams.width = (int) (width + 0.5f);
            layoutParams.height = (int) (height + 0.5f);
            // 幅と高さを更新する
            button.setLayoutParams(layoutParams);
            // リスナの削除を実施
            button.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }
}
