// Stand-in for the FIVE SDK: a custom-layout (native) ad, also the class the rectangle factory
// probes. Shortened names as the adapters call them: f() state, i(load listener), j(view event
// listener), g() load. A load fills (a movie) after a short delay unless the slot id starts with
// "nofill" (NO_AD).
package com.five_corp.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class FiveAdNative implements FiveAdInterface {
    private final String slotId;
    private FiveAdState state = FiveAdState.NOT_LOADED;
    private FiveAdLoadListener loadListener;
    FiveAdViewEventListener viewEventListener;

    public FiveAdNative(Context context, String slotId) {
        this.slotId = slotId;
    }

    public FiveAdState f() {
        return state;
    }

    public void i(FiveAdLoadListener listener) {
        loadListener = listener;
    }

    public void j(FiveAdViewEventListener listener) {
        viewEventListener = listener;
    }

    public void g() {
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
        return CreativeType.MOVIE;
    }
}
