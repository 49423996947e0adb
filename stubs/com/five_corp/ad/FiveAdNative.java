// Stand-in for the FIVE SDK: a custom-layout (native) ad, also the class the rectangle factory
// probes. A load fills (a movie) after a short delay unless the slot id starts with "nofill"
// (NO_AD). Its main view is a placeholder: once on screen it reports the impression and
// the start, and a little later the view-through; a tap reports a click.
package com.five_corp.ad;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class FiveAdNative implements FiveAdInterface {
    private final Context context;
    private final String slotId;
    private View mainView;
    private FiveAdState state = FiveAdState.NOT_LOADED;
    private FiveAdLoadListener loadListener;
    FiveAdViewEventListener viewEventListener;

    public FiveAdNative(Context context, String slotId) {
        this.context = context;
        this.slotId = slotId;
    }

    /**
     * Null until a load succeeds, then the same placeholder on every call, with no video; each
     * attach to a window reports impression and start, and view-through 100 ms later.
     */
    public View getAdMainView() {
        if (mainView == null && state == FiveAdState.LOADED) {
            TextView view = new TextView(context) {
                @Override
                protected void onAttachedToWindow() {
                    super.onAttachedToWindow();
                    viewEventListener.onFiveAdImpression(FiveAdNative.this);
                    viewEventListener.onFiveAdStart(FiveAdNative.this);
                    postDelayed(() -> viewEventListener.onFiveAdViewThrough(FiveAdNative.this), 100);
                }
            };
            view.setBackgroundColor(0xFFE65100);
            view.setTextColor(Color.WHITE);
            view.setGravity(Gravity.CENTER);
            view.setText("FIVE");
            view.setOnClickListener(v -> viewEventListener.onFiveAdClick(this));
            mainView = view;
        }
        return mainView;
    }

    public FiveAdState getState() {
        return state;
    }

    public void setLoadListener(FiveAdLoadListener listener) {
        loadListener = listener;
    }

    public void setViewEventListener(FiveAdViewEventListener listener) {
        viewEventListener = listener;
    }

    public void loadAdAsync() {
        state = FiveAdState.LOADING;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (slotId.startsWith("nofill")) {
                state = FiveAdState.NOT_LOADED;
                loadListener.onFiveAdLoadError(this, FiveAdErrorCode.NO_AD);
            } else {
                state = FiveAdState.LOADED;
                loadListener.onFiveAdLoad(this);
            }
        }, 50);
    }

    @Override
    public String getSlotId() {
        return slotId;
    }

    @Override
    public CreativeType getCreativeType() {
        // Always MOVIE here, where the SDK reports the kind of the creative it loaded.
        return CreativeType.MOVIE;
    }
}
