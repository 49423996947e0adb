/*
 * Shows the video that show published in AMoAdInterstitialVideo.showing, and registers itself as
 * that video's screen so dismiss can finish it. Back is ignored until the video allows it.
 */
package com.amoad;

import android.app.Activity;
import android.os.Bundle;

/** Plays the interstitial video that show() started; back closes it once playback ended, or at once if cancellable. */
public class AMoAdInterstitialVideoActivity extends Activity {
    private AMoAdInterstitialVideo video;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        video = AMoAdInterstitialVideo.showing;
        video.screen = this;
        setContentView(video.container);
    }

    @Override
    public void onBackPressed() {
        if (video.cancellable || video.ended) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the activity is destroyed for a configuration change, so
        // closed runs only when the screen really goes away.
        if (isFinishing()) {
            video.closed();
        }
    }
}
