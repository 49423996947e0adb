/*
 * Serves AdColony banner and medium-rectangle ads through the NativeAdWorker lifecycle. initWorker
 * reads app_id, zone_id and all_zones, maps the CytazoMovieOptions privacy flags onto
 * AdColonyAppOptions and configures the SDK. preload then requests a view for zoneId, so it does
 * nothing until initWorker has stored a zone id. A single, lazily built listener keeps the filled
 * view and reports success or no fill, play starts viewability checking once, and destroy releases
 * the view.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdSize
import com.adcolony.sdk.AdColonyAdView
import com.adcolony.sdk.AdColonyAdViewListener
import com.adcolony.sdk.AdColonyAppOptions
import com.adcolony.sdk.AdColonyZone

import jp.tjkapp.adfurikunsdk.moviereward.LogUtil.Companion.debug
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil.Companion.debug_e

open class BannerWorker_AdColony(private val adNetworkKey: String) :
    BannerWorker() {
    companion object {
    }

    var zoneId: String? = null
    /**
     * Read only in initWorker, where a non-empty array lets init pass even when zoneId is blank;
     * preload still needs zoneId.
     */
    var allZones: Array<String>? = null
    /**
     * Set by the listener on fill. Whether it is non-null is what isPrepared reports, and destroy
     * clears it.
     */
    var adView: AdColonyAdView? = null
    /**
     * Built on the first getAdListener call and reused for every later request.
     */
    private var adListener: AdColonyAdViewListener? = null

    /**
     * Afterwards adView is null, so isPrepared returns false and play reports a failure.
     */
    override fun destroy() {
        super.destroy()
        adView?.destroy()
        adView = null
    }

    fun getAdListener(): AdColonyAdViewListener {
        if (null == adListener) {
            // Captured because inside the object expression below, this refers to the listener.
            val worker = this

            adListener = object : AdColonyAdViewListener() {
                override fun onClicked(ad: AdColonyAdView) {
                    super.onClicked(ad)
                    debug("cytazo", "${logTag}: onClicked")
                    notifyClick()
                }

                override fun onClosed(ad: AdColonyAdView) {
                    super.onClosed(ad)
                    debug("cytazo", "${logTag}: onClosed")
                }

                override fun onLeftApplication(ad: AdColonyAdView) {
                    super.onLeftApplication(ad)
                    debug("cytazo", "${logTag}: onLeftApplication")
                }

                override fun onOpened(ad: AdColonyAdView) {
                    super.onOpened(ad)
                    debug("cytazo", "${logTag}: onOpened")
                }

                override fun onRequestFilled(ads: AdColonyAdView) {
                    debug("cytazo", "${logTag}: onRequestFilled")
                    // Stored before notifyLoadSuccess, so isPrepared and getNativeAdView already
                    // return this view when success is reported.
                    adView = ads
                    // isRectangle, which also picks the requested size in preload, decides the
                    // info type. Both types carry the key and the filled view's zone id.
                    val adInfo: CytazoNativeAdInfo =
                        if (isRectangle) {
                            CytazoRectangleAdInfo(
                                worker,
                                getAdNetworkKey(),
                                ads.zoneId
                            )
                        } else {
                            CytazoBannerAdInfo(
                                worker,
                                getAdNetworkKey(),
                                ads.zoneId
                            )
                        }
                    worker.notifyLoadSuccess(adInfo)
                }

                override fun onRequestNotFilled(zone: AdColonyZone) {
                    super.onRequestNotFilled(zone)
                    debug("cytazo", "${logTag}: onRequestNotFilled")
                    // The failure is sent with code 0, then notified with a null second argument.
                    sendLoadFail(getAdNetworkKey(), 0, "no fill")
                    notifyLoadFail(AdNetworkError(getAdNetworkKey(), null, "no fill"))
                }
            }
        }
        return adListener!!
    }

    override fun initWorker() {
        debug("cytazo", "${logTag}: init")
        // With no current activity, init returns without calling notifyInitFail.
        val activity = CytazoSdk.currentActivity ?: return

        adNetworkParams?.getString("app_id")?.let { appId ->
            allZones = adNetworkParams?.getStringArray("all_zones")
            zoneId = adNetworkParams?.getString("zone_id")

            var isInitFail = false
            // Init fails only when both all_zones and zone_id are missing; either one alone is
            // enough.
            if (allZones.isNullOrEmpty()) {
                if (zoneId.isNullOrBlank()) {
                    val message = "${logTag}: init is failed. zone_id & all_zones is empty"
                    debug_e("cytazo", message)
                    notifyInitFail(message)
                    isInitFail = true
                }
            }
            if (!isInitFail) {
                val adOptions = AdColonyAppOptions()
                val cytazoUserOptions = CytazoMovieOptions
                // Child Directed
                if (cytazoUserOptions.isChildDirected != null) {
                    adOptions.setPrivacyFrameworkRequired(
                        AdColonyAppOptions.COPPA,
                        cytazoUserOptions.isChildDirected!!
                    )
                }
                // Google Families Policy
                if (cytazoUserOptions.isGoogleFamiliesPolicy != null) {
                    // The families flag also drives COPPA unless isChildDirected is true. With
                    // isChildDirected=false and isGoogleFamiliesPolicy=true, COPPA is first set
                    // false above, then overwritten with true here. With isChildDirected=true, it
                    // stays true.
                    adOptions.setIsChildDirectedApp(cytazoUserOptions.isGoogleFamiliesPolicy!!)
                    if (cytazoUserOptions.isChildDirected != true) {
                        adOptions.setPrivacyFrameworkRequired(
                            AdColonyAppOptions.COPPA,
                            cytazoUserOptions.isGoogleFamiliesPolicy!!
                        )
                    }
                }
                // userConsent
                if (cytazoUserOptions.hasUserConsent != null) {
                    // Any non-null hasUserConsent marks GDPR as required, with consent string "1"
                    // for true and "0" for false.
                    adOptions.setPrivacyFrameworkRequired(AdColonyAppOptions.GDPR, true)
                    adOptions.setPrivacyConsentString(
                        AdColonyAppOptions.GDPR,
                        if (cytazoUserOptions.hasUserConsent == true) "1" else "0"
                    )
                }
                // テストモード設定
                adOptions.setTestModeEnabled(CytazoSdk.isAdNetworkTestMode() || mIsTestMode)

                // 初期化
                AdColony.configure(activity, adOptions, appId)
            }
            // Read outside the if block, so the version is recorded even when the zone check
            // failed.
            mSdkVersion = AdColony.getSDKVersion()

            debug("cytazo", "${logTag}: >>>>>> sdk_version:$mSdkVersion")
        } ?: run {
            val message = "${logTag}: init is failed. app_id is empty"
            debug_e("cytazo", message)
            notifyInitFail(message)
        }
    }

    override fun isPrepared(): Boolean {
        val isPrepared: Boolean = adView != null
        debug("cytazo", "${logTag}: try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun play() {
        // With no filled view, play reports PLAYER_ITEM_PLAY_FAILURE instead.
        adView?.let {
            // isPlaying = true and the viewable checker run only while isPlaying is false.
            if (!isPlaying) {
                isPlaying = true
                createViewableChecker()
            }
        } ?: run {
            notifyMovieFailed(CytazoMovieError(CytazoMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
        }
    }

    override fun preload() {

        // mIsLoading is set only after the zone check passes, so a request skipped for a blank
        // zone does not block later ones.
        if (mIsLoading) {
            debug("cytazo", "${logTag}: preload - already loading... skip")
            return
        }

        // 動画ID設定
        val zoneId = this@BannerWorker_AdColony.zoneId
        // The property is copied into a local so the blank check smart-casts it to a non-null
        // String for requestAdView.
        if (zoneId.isNullOrBlank()) {
            debug("cytazo", "${logTag}: preload - zone_id is null. can not init")
            return
        }

        super.preload()
        mIsLoading = true

        val size = if (isRectangle) {
            AdColonyAdSize.MEDIUM_RECTANGLE
        } else {
            AdColonyAdSize.BANNER
        }
        AdColony.requestAdView(zoneId, getAdListener(), size)
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "AdColony"
    }

    override fun getNativeAdView(): View? {
        return adView
    }

    override fun isProvideTestMode(): Boolean =
        false

    /**
     * A null bundle or an exception gives false. Both app_id and zone_id must pass
     * isAdNetworkParamsValid, although initWorker accepts all_zones in place of zone_id.
     */
    override fun isCheckParams(bundle: Bundle?): Boolean {
        return try {
            bundle?.let {
                return isAdNetworkParamsValid(bundle.getString("app_id"))
                        && isAdNetworkParamsValid(bundle.getString("zone_id"))
            } ?: false
        } catch (e: Exception) {
            false
        }
    }
}
