// Stand-in for the Vungle SDK: the play settings; a test reads what the adapter passed from the fields.
package com.vungle.warren;

public class AdConfig {
    public boolean backButtonImmediatelyEnabled;
    public boolean immersiveMode;
    public boolean muted;

    public void setBackButtonImmediatelyEnabled(boolean enabled) {
        backButtonImmediatelyEnabled = enabled;
    }

    public void setImmersiveMode(boolean immersive) {
        immersiveMode = immersive;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public enum AdSize {
        BANNER,
        VUNGLE_MREC
    }
}
