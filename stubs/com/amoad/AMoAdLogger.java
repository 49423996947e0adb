// Stand-in for the AMoAd SDK's debug logger: it only keeps the switch.
package com.amoad;

public final class AMoAdLogger {
    private static final AMoAdLogger instance = new AMoAdLogger();
    private boolean enabled;

    public static AMoAdLogger getInstance() {
        return instance;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
