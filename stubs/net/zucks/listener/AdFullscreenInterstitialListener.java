// Stand-in for the Zucks SDK: the callbacks of a full-screen interstitial.
package net.zucks.listener;

public class AdFullscreenInterstitialListener {
    public void onReceiveAd() {
    }

    public void onLoadFailure(Exception error) {
    }

    public void onShowAd() {
    }

    public void onShowFailure(Exception error) {
    }

    public void onTapAd() {
    }

    public void onCloseAd() {
    }

    public void onCancelDisplayRate() {
    }
}
