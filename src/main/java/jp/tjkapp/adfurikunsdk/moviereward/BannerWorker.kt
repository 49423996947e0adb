/*
 * Maps an ad network key to a banner worker class and builds that worker by reflection.
 * getWorkerClassName groups keys by network and records the SDK class name tied to each group. It
 * returns a full BannerWorker_<suffix> name only when AdNetworkWorkerCommon.isEnable accepts the
 * key and that SDK name. createWorker uses that name, or BannerWorker_Banner for keys starting
 * with 1, 8 or 9, and calls the class's single-String constructor with the key.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import jp.tjkapp.adfurikunsdk.moviereward.LogUtil.Companion.debug
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil.Companion.debug_e

abstract class BannerWorker : NativeAdWorker() {
    companion object {
        /**
         * Returns "" when the key matches no branch or isEnable is false. Otherwise the result is
         * this package plus "BannerWorker_" plus the suffix, so "6002" gives
         * jp.tjkapp.adfurikunsdk.moviereward.BannerWorker_AdColony.
         */
        fun getWorkerClassName(adNetworkKey: String): String {
            // get worker class name from ad network key
            var sdkName = ""
            // Each matching branch sets sdkName as a side effect and yields the class suffix. The
            // else branch yields an empty suffix, which already makes the result blank.
            var className = when (adNetworkKey) {
                // AdMob
                "6019",
                "6060",
                "6160",
                "6161",
                "6162",
                "6163",
                "6164" -> {
                    // Which AdMob class is checked depends on Util.isAdMobHighVersion. Both keep
                    // the same "AdMob" suffix.
                    sdkName = if (Util.isAdMobHighVersion) {
                        "com.google.android.gms.ads.admanager.AdManagerAdView"
                    } else {
                        "com.google.android.gms.ads.doubleclick.PublisherAdView"
                    }
                    "AdMob"
                }
                "6001",
                "6030",
                "6031",
                "6032",
                "6033",
                "6034" -> {
                    sdkName = "com.unity3d.ads.UnityAds"
                    "UnityAds"
                }
                "6016",
                "6040",
                "6041" -> {
                    sdkName = "com.facebook.ads.AdSettings"
                    "Fan"
                }
                "6006" -> {
                    sdkName = "com.vungle.warren.Vungle"
                    "Vungle"
                }
                "6120",
                "6121",
                "6122",
                "6123",
                "6124",
                "6125" -> {
                    sdkName = "com.mbridge.msdk.mbbanner.view.MBBannerWebView"
                    "Mintegral"
                }
                "6002" -> {
                    sdkName = "com.adcolony.sdk.AdColony"
                    "AdColony"
                }
                "6009",
                "6080",
                "6081",
                "6082",
                "6083",
                "6084" -> {
                    sdkName = "net.nend.android.NendAdVideo"
                    "Nend"
                }
                "6000",
                "6011",
                "6012",
                "6013",
                "6014",
                "6015" -> {
                    sdkName = "com.applovin.sdk.AppLovinSdk"
                    "AppLovin"
                }
                "6110",
                "6111",
                "6112",
                "6113",
                "6114",
                "6115" -> {
                    sdkName = "com.ironsource.mediationsdk.IronSource"
                    "IronSource"
                }
                "6140",
                "6141",
                "6142",
                "6143",
                "6144",
                "6145" -> {
                    sdkName = "com.fyber.inneractive.sdk.external.InneractiveAdManager"
                    "Fyber"
                }
                "6150",
                "6151",
                "6152",
                "6153",
                "6154",
                "6155" -> {
                    sdkName = "net.zucks.sdk.rewardedad.ZucksRewardedAd"
                    "Zucks"
                }
                "6017",
                "6090",
                "6091",
                "6092",
                "6093",
                "6094" -> {
                    sdkName = "com.bytedance.sdk.openadsdk.api.init.PAGSdk"
                    "Pangle"
                }
                else -> ""
            }
            // The check receives both the key and its branch's SDK class name, so a key found in
            // the table can still be rejected here.
            val isEnable =
                AdNetworkWorkerCommon.isEnable(adNetworkKey, sdkName)

            if (isEnable.not()) className = ""
            // return class name if we can use the worker
            return if (className.isNotBlank()) {
                "${BannerWorker::class.java.`package`?.name}.BannerWorker_$className"
            } else ""
        }

        /**
         * Returns null in three cases: a blank lookup result, an instance that is not a
         * NativeAdWorker, or any reflection failure caught below (such as a missing class or no
         * public one-String constructor).
         */
        fun createWorker(adNetworkKey: String): NativeAdWorker? {
            // The explicit returns inside exit the function directly, so the value of the try
            // expression only matters on the catch path.
            return try {
                var nativeAdWorker: NativeAdWorker? = null

                val workerName: String
                // These prefixes bypass both the key table and isEnable, so they always map to
                // BannerWorker_Banner.
                if (adNetworkKey.startsWith("1") || adNetworkKey.startsWith("8") || adNetworkKey.startsWith("9")) {
                    // cytazo banner
                    workerName = "${BannerWorker::class.java.`package`?.name}.BannerWorker_Banner"
                    debug("cytazo", "workerName[$workerName]")
                } else {
                    // different sdk load from cytazo sdk
                    workerName = getWorkerClassName(adNetworkKey)
                    if (workerName.isBlank()) {
                        val msg = "createWorker $adNetworkKey: sdk not found."
                        debug_e("cytazo", msg)
                        return null
                    }
                    debug("cytazo", "BannerWorker_ workerName[$workerName]")
                }
                // create instance if we got the class name
                val clss: Class<*>? = Class.forName(workerName)
                // Every worker class reached here must expose a public constructor that takes the
                // ad network key, as BannerWorker_AdColony does.
                val constructor = clss?.getConstructor(String::class.java)
                val instance = constructor?.newInstance(adNetworkKey)

                if (instance is NativeAdWorker) {
                    nativeAdWorker = instance
                }
                return nativeAdWorker
            } catch (e: Exception) {
                debug_e("cytazo", "createWorker failed. $adNetworkKey")
                null
            }
        }
    }
}
