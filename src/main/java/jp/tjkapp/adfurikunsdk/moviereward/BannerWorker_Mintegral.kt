/*
 * Adapts Mintegral's MBBannerView to the BannerWorker lifecycle. initWorker reads four params from
 * getMParams and stops with notifyInitFail if any is blank. Otherwise it applies the privacy
 * flags, starts the Mintegral SDK and builds a view sized 300x250 dp for rectangles or 320x50 dp
 * for banners, with one shared listener. preload calls load on that view, and the listener's
 * onLoadSuccessed stores nativeAdInfo, which together with the view makes isPrepared true. play
 * needs the view that initWorker creates, and destroy releases the view and clears all three
 * fields.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener

open class BannerWorker_Mintegral(private val adNetworkKey: String): BannerWorker() {
    /**
     * Set only in initWorker once all params pass; while null, preload logs and returns and play
     * reports PLAYER_ITEM_PLAY_FAILURE.
     */
    private var bannerView: MBBannerView? = null
    /**
     * Built lazily by getBannerAdListener, so each banner gets the same instance.
     */
    private var bannerAdListener: BannerAdListener? = null
    /**
     * Assigned only by a successful load callback and never cleared on a failed load, so an
     * earlier success keeps isPrepared true.
     */
    private var nativeAdInfo: CytazoNativeAdInfo? = null


    override fun destroy() {
        super.destroy()

        // The SDK view is released before the reference is dropped; any later preload then finds a
        // null view and returns.
        bannerView?.release()
        bannerView = null
        nativeAdInfo = null
        bannerAdListener = null
    }

    override fun getAdNetworkKey() = adNetworkKey

    override fun getAdNetworkName() = "Mintegral"

    override fun getNativeAdView(): View? {
        return bannerView
    }

    override fun initWorker() {
        LogUtil.debug("cytazo", "${getLogTag()}: init")

        // Without an app context nothing is built and no init failure is reported, leaving
        // bannerView null.
        CytazoSdk.appContext?.let { context ->
            val appKey = getMParams()?.getString("app_key") ?: ""
            var appId = getMParams()?.getString("app_id") ?: ""
            // The elvis turns missing keys into "", so an absent value and a blank value both fail
            // here, before the SDK is touched.
            if (appKey.isBlank() || appId.isBlank()) {
                "${getLogTag()}: init is failed. app_key is empty or app_id is empty".let {
                    LogUtil.debug("cytazo", it)
                    notifyInitFail(it)
                }
                return
            }

            val placementId = getMParams()?.getString("placement_id") ?: ""
            val unitId = getMParams()?.getString("unit_id") ?: ""
            if (placementId.isBlank() || unitId.isBlank()) {
                "${getLogTag()}: init is failed. placement_id is empty or unit_id is empty".let {
                    LogUtil.debug("cytazo", it)
                    notifyInitFail(it)
                }
                return
            }

            // If getMBConfigurationMap returns null, the privacy flags and SDK init are skipped,
            // but the banner view below is still created.
            MBridgeSDKFactory.getMBridgeSDK().let { sdk ->
                sdk.getMBConfigurationMap(appId, appKey)?.let { map ->
                    CytazoMovieOptions.isChildDirected?.let {
                        sdk.setCoppaStatus(context, it)
                    }
                    CytazoMovieOptions.hasUserConsent?.let {
                        sdk.setConsentStatus(context, if (it) {
                            1
                        } else {
                            0
                        })
                    }

                    // The init result is only logged, and a failure here does not call
                    // notifyInitFail.
                    sdk.init(map, context, object : SDKInitStatusListener {
                        override fun onInitFail(message: String?) {
                            LogUtil.debug("cytazo","${getLogTag()}: SDKInitStatusListener.onInitFail message: $message")
                        }

                        override fun onInitSuccess() {
                            LogUtil.debug("cytazo","${getLogTag()}: SDKInitStatusListener.onInitSuccess")
                        }
                    })
                }
            }

            // The BannerSize type is picked by isRectangle, with zero width and height passed
            // alongside it.
            bannerView = MBBannerView(context).also { banner ->
                banner.init(
                    BannerSize(if (isRectangle()) {
                        2
                    } else {
                        4
                    }, 0, 0),
                    placementId,
                    unitId)
                banner.setBannerAdListener(getBannerAdListener())

                // サイズはdp単位
                val width = if (isRectangle()) {
                    300
                } else {
                    320
                }
                val height = if (isRectangle()) {
                    250
                } else {
                    50
                }
                // The dp sizes are converted to pixels, so a rectangle gets convertDpToPx(context,
                // 300) by convertDpToPx(context, 250).
                banner.layoutParams = ViewGroup.LayoutParams(
                    Util.convertDpToPx(context, width),
                    Util.convertDpToPx(context, height))
            }
        }
    }

    override fun play() {
        if (bannerView != null) {
            // Repeat calls while isPlaying is true do nothing, so only one viewable checker is
            // created per playing state.
            if (!isPlaying()) {
                setPlaying(true)
                createViewableChecker()
            }
        } else {
            notifyMovieFailed(CytazoMovieError(CytazoMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
        }
    }

    override fun preload() {
        // The loading flag is checked first so a second call during a load starts no new one, and
        // super.preload runs only after the view is known to exist.
        if (getMIsLoading()) {
            LogUtil.debug("cytazo", "${getLogTag()}: preload - already loading... skip")
            return
        }

        val banner = bannerView
        if (banner == null) {
            LogUtil.debug("cytazo", "${getLogTag()}: preload - zone_id is null. can not init")
            return
        }
        super.preload()

        banner.load()
    }

    override fun isPrepared(): Boolean {
        val isPrepared = (bannerView != null) && (nativeAdInfo != null)
        LogUtil.debug("cytazo", "${getLogTag()}: try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    /**
     * All four keys must pass isAdNetworkParamsValid; a null Bundle or any thrown exception yields
     * false.
     */
    override fun isCheckParams(settings: Bundle?): Boolean {
        return try {
            settings?.run {
                isAdNetworkParamsValid(getString("app_key")) &&
                isAdNetworkParamsValid(getString("app_id")) &&
                isAdNetworkParamsValid(getString("placement_id")) &&
                isAdNetworkParamsValid(getString("unit_id"))
            } ?: false
        } catch (e: Exception) {
            false
        }
    }

    fun getBannerAdListener(): BannerAdListener? {
        if (bannerAdListener == null) {
            bannerAdListener = object : BannerAdListener {
                // Apart from the load results, only onClick is forwarded, through notifyClick; the
                // other callbacks just log.
                override fun onCloseBanner(ids: MBridgeIds?) {
                    LogUtil.debug("cytazo", "${getLogTag()}: BannerAdListener.onCloseBanner placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }

                override fun closeFullScreen(ids: MBridgeIds?) {
                    LogUtil.debug("cytazo", "${getLogTag()}: BannerAdListener.closeFullScreen placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }

                override fun showFullScreen(ids: MBridgeIds?) {
                    LogUtil.debug("cytazo", "${getLogTag()}: BannerAdListener.showFullScreen placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }

                override fun onLeaveApp(ids: MBridgeIds?) {
                    LogUtil.debug("cytazo", "${getLogTag()}: BannerAdListener.onLeaveApp placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }

                override fun onClick(ids: MBridgeIds?) {
                    LogUtil.debug("cytazo", "${getLogTag()}: BannerAdListener.onClick placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                    notifyClick()
                }

                override fun onLoadSuccessed(ids: MBridgeIds?) {
                    LogUtil.debug("cytazo", "${getLogTag()}: BannerAdListener.onLoadSuccessed placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")

                    // With null ids nothing is reported and nativeAdInfo stays as it was; the ad
                    // info type follows isRectangle.
                    ids?.let { ids ->
                        val adInfo = if (isRectangle()) {
                            CytazoRectangleAdInfo(this@BannerWorker_Mintegral, adNetworkKey, ids.placementId)
                        } else {
                            CytazoBannerAdInfo(this@BannerWorker_Mintegral, adNetworkKey, ids.placementId)
                        }
                        notifyLoadSuccess(adInfo)
                        nativeAdInfo = adInfo
                    }
                }

                override fun onLogImpression(ids: MBridgeIds?) {
                    LogUtil.debug("cytazo", "${getLogTag()}: BannerAdListener.onLogImpression placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }

                override fun onLoadFailed(ids: MBridgeIds?, message: String?) {
                    LogUtil.debug("cytazo", "${getLogTag()}: BannerAdListener.onLoadFailed placementId: ${ids?.placementId}, unitId: ${ids?.unitId}, message: $message")
                    // The failure is both sent with the network key and passed to listeners as an
                    // AdNetworkError.
                    sendLoadFail(adNetworkKey, errorMessage = message)
                    notifyLoadFail(AdNetworkError(adNetworkKey, errorMessage = message))
                }
            }
        }

        return bannerAdListener
    }

    companion object
}
