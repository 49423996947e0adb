// Stand-in for the Vungle SDK: the banner settings (its size).
package com.vungle.warren;

public class BannerAdConfig {
    public final AdConfig.AdSize adSize;

    public BannerAdConfig(AdConfig.AdSize adSize) {
        this.adSize = adSize;
    }
}
