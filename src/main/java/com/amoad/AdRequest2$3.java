package com.amoad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * レイアウト確定時にボタンのサイズを設定するリスナー
 */
final class AdRequest2$3 implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * The view and button are held weakly so this listener does not keep them alive.
     */
    public final AdRequest2 request;
    public final WeakReference viewRef;
    public final WeakReference buttonRef;

    public AdRequest2$3(AdRequest2 request, WeakReference viewRef, WeakReference buttonRef) {
        this.request = request;
        this.viewRef = viewRef;
        this.buttonRef = buttonRef;
    }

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
        final int gravity = 81;
        layoutParams.gravity = gravity;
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
