// Stand-in for the Vungle SDK: banner loading; fills or answers no-fill as Vungle.loadAd does.
package com.vungle.warren;

public class Banners {
    /**
     * The config's banner size is ignored here, unlike the Vungle SDK.
     */
    public static void loadBanner(String placementId, BannerAdConfig config, LoadAdCallback callback) {
        Vungle.load(placementId, callback);
    }

    public static VungleBanner getBanner(String placementId, BannerAdConfig config, PlayAdCallback callback) {
        if (!Vungle.loaded.remove(placementId)) {
            return null;
        }
        return new VungleBanner(Vungle.context, placementId, callback);
    }
}
