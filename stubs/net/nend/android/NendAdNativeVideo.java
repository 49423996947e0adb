// Stand-in for the Nend SDK: a loaded native video ad; keeps the fullscreen mute setting the
// adapter passes.
package net.nend.android;

import android.view.View;

import java.util.List;

public class NendAdNativeVideo {
    public boolean mutePlayingFullscreen = true;

    /**
     * Fixed values here: every ad has video and the same texts and orientation, unlike Nend's
     * per-ad values.
     */
    public boolean hasVideo() {
        return true;
    }

    public void deactivate() {
    }

    public void setMutePlayingFullscreen(boolean mute) {
        mutePlayingFullscreen = mute;
    }

    public String getTitleText() {
        return "Nend title";
    }

    public String getDescriptionText() {
        return "Nend description";
    }

    public int getVideoOrientation() {
        return 2;
    }

    public void registerInteractionViews(List<View> views) {
    }

    public enum VideoClickOption {
        FullScreen(0),
        LP(1);

        private final int value;

        VideoClickOption(int value) {
            this.value = value;
        }

        public int intValue() {
            return value;
        }
    }
}
