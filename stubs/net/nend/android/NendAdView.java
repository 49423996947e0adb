// Stand-in for the Nend SDK: a banner view, shown as a placeholder. A load fills after a short
// delay unless the api key starts with "nofill" (error FAILED_AD_REQUEST).
package net.nend.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public class NendAdView extends TextView {
    private final String apiKey;
    private NendAdInformationListener listener;
    private NendError nendError;
    public final int spotId;

    public NendAdView(Context context, int spotId, String apiKey) {
        super(context);
        this.spotId = spotId;
        this.apiKey = apiKey;
        NendPlaceholder.style(this);
    }

    public void setListener(NendAdInformationListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (apiKey.startsWith("nofill")) {
                nendError = NendError.FAILED_AD_REQUEST;
                listener.onFailedToReceiveAd(this);
            } else {
                nendError = null;
                listener.onReceiveAd(this);
            }
        }, 50);
    }

    public void pause() {
    }

    public void resume() {
    }

    public NendError getNendError() {
        return nendError;
    }

    public enum NendError {
        FAILED_AD_REQUEST("no ad");

        private final String message;

        NendError(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
