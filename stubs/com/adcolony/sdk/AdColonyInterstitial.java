// Stand-in for the AdColony SDK: a loaded full-screen ad; a show runs opened then closed.
package com.adcolony.sdk;

/**
 * isExpired here is always false; a real AdColony interstitial expires over time.
 */
public class AdColonyInterstitial {
    private final String zoneId;
    private final AdColonyInterstitialListener listener;

    AdColonyInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        this.zoneId = zoneId;
        this.listener = listener;
    }

    public String getZoneID() {
        return zoneId;
    }

    public boolean show() {
        AdColony.handler().post(() -> listener.onOpened(this));
        AdColony.handler().post(() -> listener.onClosed(this));
        return true;
    }

    public boolean isExpired() {
        return false;
    }

    public boolean cancel() {
        return true;
    }

    public boolean destroy() {
        return true;
    }
}
