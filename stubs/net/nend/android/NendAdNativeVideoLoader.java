// Stand-in for the Nend SDK: loads native video ads. A load fills after a short delay unless the
// api key starts with "nofill" (no-fill code 204).
package net.nend.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NendAdNativeVideoLoader {
    private final String apiKey;
    public final int spotId;
    public final NendAdNativeVideo.VideoClickOption clickOption;

    public NendAdNativeVideoLoader(Context context, int spotId, String apiKey,
                                   NendAdNativeVideo.VideoClickOption clickOption) {
        this.spotId = spotId;
        this.apiKey = apiKey;
        this.clickOption = clickOption;
    }

    public void loadAd(Callback callback) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (apiKey.startsWith("nofill")) {
                callback.onFailure(204);
            } else {
                callback.onSuccess(new NendAdNativeVideo());
            }
        }, 50);
    }

    /**
     * Does nothing here, unlike Nend's loader, which releases its resources.
     */
    public void releaseLoader() {
    }

    public interface Callback {
        void onSuccess(NendAdNativeVideo nativeVideo);

        void onFailure(int errorCode);
    }
}
