// Stand-in for the Zucks SDK: the callbacks of a banner.
package net.zucks.listener;

import net.zucks.view.AdBanner;

public abstract class AdBannerListener {
    public void onReceiveAd(AdBanner banner) {
    }

    public void onFailure(AdBanner banner, Exception e) {
    }

    public void onTapAd(AdBanner banner) {
    }

    public void onBackApplication(AdBanner banner) {
    }
}
