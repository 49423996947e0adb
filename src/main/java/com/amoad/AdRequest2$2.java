package com.amoad;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

/**
 * Forwards every touch on the attached view to the button, so a tap anywhere on that view acts as
 * a button tap.
 */
final class AdRequest2$2 implements View.OnTouchListener {
    public final Button button;

    public AdRequest2$2(Button button) {
        this.button = button;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // タッチイベントをボタンに転送する
        return button.dispatchTouchEvent(event);
    }
}
