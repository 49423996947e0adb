/*
 * Chooses and builds the rectangle-format worker for an ad network key by reflection. createWorker
 * sends keys beginning with 8, 1 or 9 to RectangleWorker_Banner and all others through
 * getWorkerClassName. That function maps the key to an SDK name and a probe class and yields a
 * class name in this package only when AdNetworkWorkerCommon.isEnable accepts that key and class.
 * The chosen class is built through a constructor taking one String, and any failure returns null
 * instead of throwing.
 */
package jp.tjkapp.adfurikunsdk.moviereward

internal abstract class RectangleWorker : NativeAdWorker() {
    companion object {
        /**
         * The probe class depends on Util.isAdMobHighVersion, while the SDK name stays AdMob
         * either way.
         */
        private fun admob(): Array<String> {
            return arrayOf(
                "AdMob",
                if (Util.isAdMobHighVersion)
                    "com.google.android.gms.ads.admanager.AdManagerAdView"
                else "com.google.android.gms.ads.doubleclick.PublisherAdView"
            )
        }
        private fun getWorkerClassName(adNetworkKey: String): String {
            // Element 0 becomes the suffix of the worker class name and element 1 is the class
            // passed to isEnable; unknown keys get two empty strings.
            val sdkNameAndClass: Array<String> = when (adNetworkKey) {
                "6002"
                    -> {
                    // AdColony
                    arrayOf("AdColony", "com.adcolony.sdk.AdColony")
                }
                "6006"
                     -> {
                    // Vungle
                    arrayOf("Vungle", "com.vungle.warren.Vungle")
                }
                "6009",
                "6080",
                "6081",
                "6082",
                "6083",
                "6084"
                    -> {
                    // Nend
                    arrayOf("Nend", "net.nend.android.NendAdVideo")
                }
                "6016",
                "6040",
                "6041"
                    -> {
                    // Fan
                    arrayOf("Fan", "com.facebook.ads.AdSettings")
                }
                "6019",
                "6060",
                "6160",
                "6161",
                "6162",
                "6163",
                "6164"
                    -> {
                    // AdMob
                    admob()
                }
                "6017",
                "6090",
                "6091",
                "6092",
                "6093",
                "6094"
                    -> {
                    // Pangle
                    arrayOf("Pangle", "com.bytedance.sdk.openadsdk.api.init.PAGSdk")
                }
                "6018"
                    -> {
                    // FIVE
                    arrayOf("FiveCustom", "com.five_corp.ad.FiveAdNative")
                }
                "6110",
                "6111",
                "6112",
                "6113",
                "6114",
                "6115"
                    -> {
                    // IronSource
                    arrayOf("IronSource", "com.ironsource.mediationsdk.IronSource")
                }
                "6120",
                "6121",
                "6122",
                "6123",
                "6124",
                "6125"
                    -> {
                    // Mintegral
                    arrayOf("Mintegral", "com.mbridge.msdk.mbbanner.view.MBBannerWebView")
                }
                "6140",
                "6141",
                "6142",
                "6143",
                "6144",
                "6145"
                    -> {
                    // Fyber
                    arrayOf("Fyber", "com.fyber.inneractive.sdk.external.InneractiveAdManager")
                }
                "6150",
                "6151",
                "6152",
                "6153",
                "6154",
                "6155"
                    -> {
                    // Zucks
                    arrayOf("Zucks", "net.zucks.sdk.rewardedad.ZucksRewardedAd")
                }
                else -> arrayOf("", "")
            }

            val sdkName = sdkNameAndClass[0]
            val sdkClass = sdkNameAndClass[1]
            // Example: key 6080 maps to Nend and, if enabled, yields the package name followed by
            // RectangleWorker_Nend; an unknown key or a disabled SDK yields an empty string.
            return if (AdNetworkWorkerCommon.isEnable(adNetworkKey, sdkClass) && !sdkName.isBlank()) {
                "${RectangleWorker::class.java.`package`?.name}.RectangleWorker_$sdkName"
            } else {
                ""
            }
        }

        fun createWorker(adNetworkKey: String): NativeAdWorker? {
            return try {
                // Only the first character decides this branch, so a key such as 8123 never
                // reaches getWorkerClassName.
                val worker = if (adNetworkKey.startsWith("8")
                    || adNetworkKey.startsWith("1")
                    || adNetworkKey.startsWith("9")) {

                    val bannerWorkerName = "${RectangleWorker::class.java.`package`?.name}.RectangleWorker_Banner"
                    LogUtil.debug("cytazo", "Rectangle workerName[$bannerWorkerName]")
                    Class.forName(bannerWorkerName).getConstructor(String::class.java)
                        .newInstance(adNetworkKey)

                } else {
                    val workerName = getWorkerClassName(adNetworkKey)
                    // Returns null from createWorker itself without trying to load any class.
                    if (workerName.isBlank()) {
                        LogUtil.debug_e("cytazo", "createWorker $adNetworkKey: sdk not found.")
                        return null
                    }

                    LogUtil.debug("cytazo", "RectangleWorker_ workerName[$workerName]")

                    // The class needs a public constructor taking one String; a missing class or
                    // constructor throws and is caught below, giving null.
                    Class.forName(workerName).getConstructor(String::class.java)
                        .newInstance(adNetworkKey)
                }

                // A constructed object that is not a NativeAdWorker is discarded as null.
                if (worker is NativeAdWorker) worker
                else null
            } catch (e: Exception) {
                LogUtil.debug_e("cytazo", "createWorker failed. $adNetworkKey")
                null
            }
        }
    }
}
